// Stand-in for this project of Google Analytics' (SDK v3) EasyTracker: a Tracker whose calls do nothing.
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker extends Tracker {

	private static EasyTracker instancia;

	private EasyTracker() {
	}

	/**
	 * Context ignored; real class reads settings there.
	 */
	public static synchronized EasyTracker getInstance(Context contexto) {
		if (instancia == null) {
			instancia = new EasyTracker();
		}
		return instancia;
	}
}
