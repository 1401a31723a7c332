/*
 * Shows a short Toast with the given text in the given context, so callers don't repeat the Toast
 * call.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.widget.Toast;

/**
 * Avisos breves al usuario
 */
public final class Notificaciones {

	/**
	 * Muestra un aviso de duración corta
	 * @param texto texto a mostrar
	 * @param contexto Contexto
	 */
	public static void corta(final String texto, final Context contexto) {
		Toast.makeText(contexto, texto, Toast.LENGTH_SHORT).show();
	}
}
