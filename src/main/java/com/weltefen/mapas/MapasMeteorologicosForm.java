/*
 * A static, process-wide list of frames shared by the map screen and the download tasks. A flag
 * marks a complete list that can be reused, and limpiar resets both the list and the flag. getMapa
 * turns an out-of-range index into null.
 */
package com.weltefen.mapas;

import java.util.ArrayList;

/**
 * Lista de fotogramas compartida por la pantalla de mapas y las tareas de descarga.
 */
public final class MapasMeteorologicosForm {
	private static final ArrayList<Mapa> mapas = new ArrayList<Mapa>();
	/** Hay una lista completa descargada que puede reutilizarse. */
	private static boolean acabado = false;

	public static ArrayList<Mapa> getMapasEstaticos() {
		return mapas;
	}

	/**
	 * El fotograma de ese &iacute;ndice, o null si ya no est&aacute; en la lista.
	 */
	public static Mapa getMapa(int i) {
		// Returns null instead of throwing, so a caller still holding an index from before limpiar
		// gets null.
		try {
			return mapas.get(i);
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	public static int cantidad() {
		return mapas.size();
	}

	/**
	 * Vac&iacute;a la lista; una lista vac&iacute;a ya no es un conjunto acabado que reutilizar.
	 */
	public static void limpiar() {
		mapas.clear();
		acabado = false;
	}

	public static boolean isAcabado() {
		return acabado;
	}

	public static void setAcabado(boolean acabado) {
		MapasMeteorologicosForm.acabado = acabado;
	}

	/**
	 * Cierto si todos los fotogramas de la lista est&aacute;n ya almacenados.
	 */
	public static boolean almacenadosMapasCache() {
		// An empty list counts as fully stored, and so does an index that has just disappeared
		// (getMapa gives null).
		for (int i = 0; i < cantidad(); i++) {
			Mapa mapa = getMapa(i);
			if (mapa != null && !mapa.isDescargado()) {
				return false;
			}
		}
		return true;
	}
}
