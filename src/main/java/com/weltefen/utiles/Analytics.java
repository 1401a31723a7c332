/*
 * Sends a Google Analytics event whose category is the variable name and whose action is its
 * value. The same value is also attached as custom dimension &cdN. The tracker comes from the
 * application class and may not exist yet. The int overload only turns the number into text.
 */
package com.weltefen.utiles;

import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.weltefen.controladores.AplicacionAbstract;

/**
 * Envío de datos de uso a Google Analytics a través del tracker de la aplicación
 */
public final class Analytics {

	/**
	 * Envía un evento con la variable personalizada indicada
	 * @param indice índice de la variable personalizada (dimensión &amp;cdN)
	 * @param nombre nombre de la variable, que es también la categoría del evento
	 * @param valor valor de la variable
	 */
	public static void trackCustomVar(final int indice, final String nombre, final String valor) {
		// Antes de que la aplicación haya creado el tracker no se envía nada.
		Tracker tracker = AplicacionAbstract.getGaTracker();
		if (tracker != null) {
			// Example: indice 2, nombre "unidad", valor "1" sends category "unidad", action "1"
			// and the parameter &cd2 = "1", with no label or value.
			tracker.send(MapBuilder.createEvent(nombre, valor, null, null).set("&cd" + indice, valor).build());
		}
	}

	/**
	 * Envía un evento con la variable personalizada indicada
	 * @param indice índice de la variable personalizada
	 * @param nombre nombre de la variable
	 * @param valor valor numérico de la variable
	 */
	public static void trackCustomVar(final int indice, final String nombre, final int valor) {
		trackCustomVar(indice, nombre, Integer.toString(valor));
	}
}
