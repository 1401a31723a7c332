/*
 * An empty abstract base: its constructor takes the creating activity but keeps nothing, so
 * subclasses hold their own state.
 */
package com.weltefen.utiles;

import android.app.Activity;

/**
 * Base de los objetos que reciben las coordenadas de la ubicación del dispositivo. La actividad
 * que la crea gestiona el LocationManager y llama a coordenadasCargadas(latitud, longitud) de su
 * subclase, que decide su visibilidad; por eso esta clase no la declara.
 */
public abstract class UbicacionGPS {

	public UbicacionGPS(final Activity actividad) {
	}
}
