// Stand-in for this project of Google Analytics' (SDK v3) MapBuilder: builds the map of hit parameters the
// trackers (which send nothing) receive.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> parametros = new HashMap<String, String>();

	private MapBuilder() {
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public static MapBuilder createEvent(String categoria, String accion, String etiqueta, Long valor) {
		return new MapBuilder().set("&t", "event").set("&ec", categoria).set("&ea", accion).set("&el", etiqueta)
				.set("&ev", valor == null ? null : valor.toString());
	}

	/** Un valor null quita el parametro */
	public MapBuilder set(String clave, String valor) {
		if (valor == null) {
			parametros.remove(clave);
		} else {
			parametros.put(clave, valor);
		}
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(parametros);
	}
}
