/*
 * Base activity for the simple screens. It stores getResources() in recursos during onCreate, so
 * subclasses such as ConfiguracionWidgetInterface must call super.onCreate before reading that
 * field.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Actividad base de las pantallas sencillas (inicial, opciones, configuracion de widgets).
 */
public abstract class GoogleAnalyticsActivity extends Activity {

	/** Recursos de la actividad, disponibles en cuanto termina super.onCreate */
	protected Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recursos = getResources();
	}
}
