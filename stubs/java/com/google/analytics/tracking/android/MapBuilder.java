// Stand-in for this project of Google Analytics' (SDK v3) MapBuilder: the hits it builds are empty, since the
// trackers send nothing.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private MapBuilder() {
	}

	public static MapBuilder createAppView() {
		return new MapBuilder();
	}

	public static MapBuilder createEvent(String categoria, String accion, String etiqueta, Long valor) {
		return new MapBuilder();
	}

	/**
	 * Pair dropped; the real builder stores it.
	 */
	public MapBuilder set(String clave, String valor) {
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>();
	}
}
