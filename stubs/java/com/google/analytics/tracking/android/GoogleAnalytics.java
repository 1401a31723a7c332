// Stand-in for this project of Google Analytics' (SDK v3) GoogleAnalytics: hands out trackers that do nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	private static GoogleAnalytics instancia;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context contexto) {
		if (instancia == null) {
			instancia = new GoogleAnalytics();
		}
		return instancia;
	}

	/** Nunca devuelve null: la aplicacion envia por el sin comprobarlo */
	public Tracker getTracker(String idSeguimiento) {
		// New each call; real one reuses per tracking ID.
		return new Tracker();
	}
}
