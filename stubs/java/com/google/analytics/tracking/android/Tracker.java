// Stand-in for this project of Google Analytics' (SDK v3) Tracker: every call does nothing and never throws
// (no analytics service is reached).
package com.google.analytics.tracking.android;

import java.util.Map;

public class Tracker {

	Tracker() {
	}

	public void set(String clave, String valor) {
	}

	/**
	 * Google Analytics' own Tracker sends these parameters as a hit; here they are dropped.
	 */
	public void send(Map<String, String> parametros) {
	}
}
