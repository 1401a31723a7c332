package com.weltefen.controladores;

import java.util.ArrayList;

/**
 * Adaptadores de las listas de días y de horas, cuyas filas se sustituyen al recargar la
 * predicción.
 */
public interface InterfaceAdaptadorDiaHora {

	/**
	 * Sustituye las filas del adaptador por las de la lista dada y refresca la vista.
	 */
	void recargar(ArrayList<Object> objetos);
}
