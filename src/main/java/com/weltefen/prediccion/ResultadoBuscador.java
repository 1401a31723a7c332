/*
 * An immutable value for one locality returned by the server, read once from the attributes of its
 * element. Every numeric attribute goes through numero. There, any value that Double.parseDouble
 * rejects with a NumberFormatException becomes 0.
 */
package com.weltefen.prediccion;

import com.weltefen.utiles.Util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Localidad devuelta por el servidor en una búsqueda (por id, por nombre o por coordenadas).
 */
public final class ResultadoBuscador {

	private final int id;
	private final String nombre;
	private final String provincia;
	private final String url;
	private final double longitud;
	private final double latitud;
	/** Código de país de la aplicación; 0 si la respuesta no lo trae */
	private final int pais;
	/** Código de continente del servidor; 0 si la respuesta no lo trae */
	private final int continente;

	/**
	 * @param nodo elemento localidad, con los atributos id, nombre, provincia, url, longitud,
	 *            latitud y, en las búsquedas por coordenadas, pais y continente
	 */
	public ResultadoBuscador(Node nodo) {
		NamedNodeMap atributos = nodo.getAttributes();
		// The id is parsed as a double and then cast, which drops any fraction: "12.0" gives 12.
		id = (int) numero(atributos, "id");
		nombre = Util.atributo(atributos, "nombre");
		provincia = Util.atributo(atributos, "provincia");
		url = Util.atributo(atributos, "url");
		longitud = numero(atributos, "longitud");
		latitud = numero(atributos, "latitud");
		// pais and continente get the same cast, so a result that lacks a numeric value for them
		// keeps 0.
		pais = (int) numero(atributos, "pais");
		continente = (int) numero(atributos, "continente");
	}

	/**
	 * A single helper parses both coordinates and integer codes; the integer fields are truncated
	 * by their callers.
	 */
	private static double numero(NamedNodeMap atributos, String nombre) {
		try {
			return Double.parseDouble(Util.atributo(atributos, nombre));
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getId() {
		return id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getProvincia() {
		return provincia;
	}

	public String getUrl() {
		return url;
	}

	public double getLongitud() {
		return longitud;
	}

	public double getLatitud() {
		return latitud;
	}

	public int getPais() {
		return pais;
	}

	public int getContinente() {
		return continente;
	}
}
