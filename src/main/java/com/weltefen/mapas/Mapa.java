/*
 * Holds one map or radar frame, read from the url, fecha and hora attributes of an XML element,
 * together with its download state. That state is written by the download task and read by the UI,
 * so both mutable fields are volatile. isAntiguo decides age by comparing the yyyymmdd date as
 * text against today's date.
 */
package com.weltefen.mapas;

import com.weltefen.prediccion.Dia;
import com.weltefen.utiles.Util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Un fotograma de mapa meteorol&oacute;gico o de radar: direcci&oacute;n de la imagen, fecha
 * (aaaammdd) y hora (hh:mm), y d&oacute;nde se ha almacenado una vez descargado.
 */
public final class Mapa {
	private final String url;
	private final String fecha;
	private final String hora;
	/** Se marca desde la tarea de descarga y se lee desde la interfaz. */
	private volatile boolean descargado = false;
	private volatile String rutaAlmacenado;

	Mapa(Node nodo) {
		NamedNodeMap atributos = nodo.getAttributes();
		url = Util.atributo(atributos, "url");
		fecha = Util.atributo(atributos, "fecha");
		hora = Util.atributo(atributos, "hora");
	}

	/**
	 * Un fotograma de un d&iacute;a anterior a hoy (o sin fecha) no se muestra.
	 */
	public boolean isAntiguo() {
		String hoy = Integer.toString(Dia.diaActual());
		// Equal-length digit strings compare lexically in the same order as the dates they encode.
		// A date whose length differs from today's, empty included, counts as old.
		return fecha.length() != hoy.length() || fecha.compareTo(hoy) < 0;
	}

	public boolean isDescargado() {
		return descargado;
	}

	public void setDescargado() {
		descargado = true;
	}

	public String getUrl() {
		return url;
	}

	public String getRutaAlmacenado() {
		return rutaAlmacenado;
	}

	public void setRutaAlmacenado(String rutaAlmacenado) {
		this.rutaAlmacenado = rutaAlmacenado;
	}

	public String getFecha() {
		return fecha;
	}

	public String getHora() {
		return hora;
	}
}
