/*
 * An immutable entry for one satellite image: the zone, the image address and a numeric type.
 * Satelites builds one from each element of the downloaded list.
 */
package com.weltefen.radar;

/**
 * Una imagen de sat&eacute;lite: zona que muestra, direcci&oacute;n de la imagen y tipo
 * (1 infrarrojo, 2 visible, 3 vapor de agua).
 */
public final class Satelite {
	private final String zona;
	private final String imagen;
	private final int tipo;

	public Satelite(String zona, String imagen, int tipo) {
		this.zona = zona;
		this.imagen = imagen;
		this.tipo = tipo;
	}

	public String getZona() {
		return zona;
	}

	public String getImagen() {
		return imagen;
	}

	public int getTipo() {
		return tipo;
	}
}
