/*
 * Tab-host base activity that stores getResources() in recursos during onCreate, so subclasses may
 * use that field only after calling super.onCreate.
 */
package com.weltefen.controladores;

import android.app.TabActivity;
import android.content.res.Resources;
import android.os.Bundle;

/**
 * Actividad base con pestañas (pantalla principal).
 */
@SuppressWarnings("deprecation")
public abstract class BetterTabActivity extends TabActivity {

	/** Recursos de la actividad, disponibles en cuanto termina super.onCreate */
	protected Resources recursos;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		recursos = getResources();
	}
}
