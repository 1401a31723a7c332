/*
 * Keeps the user's units in static fields and converts the server's values to them. cargar reads
 * the stored units, and guardar writes them back only after a load has happened in this process.
 * The nested classes are pure conversions: each takes the server value and a unit index, and any
 * unknown index returns the value unchanged. The getters and setters only touch the static fields,
 * so a change takes effect everywhere at once and is persisted only by guardar.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Unidades elegidas por el usuario y conversión de los valores del servidor (ºC, km/h, mm y m).
 * Cada unidad es la posición en sus arrays de recursos (temperatura_unidad, velocidad_unidad,
 * precipitacion_unidad y longitud_unidad) y se guarda en la tabla configuracion:
 * id 1 temperatura, 3 velocidad, 4 precipitación y 8 longitud.
 */
public final class Unidades {

	private static final int ID_TEMPERATURA = 1;
	private static final int ID_VELOCIDAD = 3;
	private static final int ID_PRECIPITACION = 4;
	private static final int ID_LONGITUD = 8;

	/** 0 ºC, 1 ºF */
	private static int unidadTemperatura = 0;
	/** 0 km/h, 1 m/s, 2 mph, 3 nudos */
	private static int unidadVelocidad = 0;
	/** 0 mm, 1 pulgadas */
	private static int unidadPrecipitacion = 0;
	/** 0 metros, 1 pies */
	private static int unidadLongitud = 0;
	/** Indica si ya se han leído de la base de datos, para no guardar los valores por defecto encima */
	private static boolean cargado = false;

	/**
	 * Lee las unidades de la base de datos. Una fila que falta deja el valor que había.
	 * @param db Base de datos iniciada; quien la pasa la cierra
	 */
	public static void cargar(final SQLiteDatabase db) {
		if (db != null) {
			// Each read passes the current value as its default, so a missing row keeps what was
			// there.
			unidadTemperatura = leer(db, ID_TEMPERATURA, unidadTemperatura);
			unidadVelocidad = leer(db, ID_VELOCIDAD, unidadVelocidad);
			unidadPrecipitacion = leer(db, ID_PRECIPITACION, unidadPrecipitacion);
			unidadLongitud = leer(db, ID_LONGITUD, unidadLongitud);
			cargado = true;
		}
	}

	private static int leer(final SQLiteDatabase db, final int id, final int defecto) {
		int valor = defecto;
		Cursor s = db.rawQuery("SELECT valor FROM configuracion WHERE id=?", new String[] { Integer.toString(id) });
		// Only the first matching row is used. The cursor is closed on both paths.
		if (s.moveToFirst()) {
			valor = s.getInt(0);
		}
		s.close();
		return valor;
	}

	/**
	 * Guarda las unidades. No hace nada antes de cargar, para que los valores por defecto no
	 * sustituyan a los guardados.
	 * @param contexto Contexto de la aplicación
	 */
	public static void guardar(final Context contexto) {
		if (cargado) {
			// If the database can't be opened, nothing is saved and no error is reported.
			SQLiteDatabase db = DB.iniciar(contexto);
			if (db != null) {
				escribir(db, ID_TEMPERATURA, unidadTemperatura);
				escribir(db, ID_VELOCIDAD, unidadVelocidad);
				escribir(db, ID_PRECIPITACION, unidadPrecipitacion);
				escribir(db, ID_LONGITUD, unidadLongitud);
				db.close();
			}
		}
	}

	private static void escribir(final SQLiteDatabase db, final int id, final int valor) {
		ContentValues valores = new ContentValues();
		valores.put("valor", valor);
		// update only changes rows that already exist. An id with no row in configuracion is not
		// written.
		db.update("configuracion", valores, "id=?", new String[] { Integer.toString(id) });
	}

	public static int getUnidadTemperatura() {
		return unidadTemperatura;
	}

	public static void setUnidadTemperatura(final int unidad) {
		unidadTemperatura = unidad;
	}

	public static int getUnidadVelocidad() {
		return unidadVelocidad;
	}

	public static void setUnidadVelocidad(final int unidad) {
		unidadVelocidad = unidad;
	}

	public static int getUnidadPrecipitacion() {
		return unidadPrecipitacion;
	}

	public static void setUnidadPrecipitacion(final int unidad) {
		unidadPrecipitacion = unidad;
	}

	public static int getUnidadLongitud() {
		return unidadLongitud;
	}

	public static void setUnidadLongitud(final int unidad) {
		unidadLongitud = unidad;
	}

	/** Temperatura a partir de grados Celsius */
	public static final class Temperatura {

		/**
		 * @param valor grados Celsius
		 * @param unidad 0 ºC, 1 ºF
		 * @return la temperatura redondeada en la unidad pedida
		 */
		public static int convertir(final int valor, final int unidad) {
			switch (unidad) {
				case 1:
					// Example: 21 ºC gives 69.8, rounded to 70 ºF; -40 stays -40.
					return Math.round(valor * 9f / 5f + 32f);
				default:
					return valor;
			}
		}
	}

	/** Velocidad a partir de km/h */
	public static final class Velocidad {

		/**
		 * @param valor velocidad en km/h
		 * @param unidad 0 km/h, 1 m/s, 2 mph, 3 nudos
		 * @return la velocidad en la unidad pedida (quien la muestra la trunca)
		 */
		public static double convertir(final double valor, final int unidad) {
			switch (unidad) {
				case 1:
					// Example: 36 km/h gives 10 m/s, about 22.37 mph or 19.44 knots.
					return valor / 3.6;
				case 2:
					return valor / 1.609344;
				case 3:
					return valor / 1.852;
				default:
					return valor;
			}
		}
	}

	/** Precipitación a partir de milímetros */
	public static final class Precipitacion {

		/**
		 * @param valor milímetros
		 * @param unidad 0 mm, 1 pulgadas
		 * @return la cantidad en la unidad pedida; en pulgadas, con dos decimales
		 */
		public static float convertir(final float valor, final int unidad) {
			switch (unidad) {
				case 1:
					// Example: 10 mm gives 0.3937 inches, times 100 is 39.37, rounded to 39, and
					// divided by 100 is 0.39.
					return Math.round(valor / 25.4f * 100f) / 100f;
				default:
					return valor;
			}
		}
	}

	/** Longitud (cota de nieve) a partir de metros */
	public static final class Longitud {

		/**
		 * @param valor metros
		 * @param unidad 0 metros, 1 pies
		 * @return la longitud en la unidad pedida (quien la muestra la trunca)
		 */
		public static double convertir(final double valor, final int unidad) {
			switch (unidad) {
				case 1:
					// Example: 1000 m gives 3280.84 feet.
					return valor * 3.28084;
				default:
					return valor;
			}
		}
	}
}
