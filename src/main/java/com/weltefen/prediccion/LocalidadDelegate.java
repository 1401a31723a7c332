package com.weltefen.prediccion;

/**
 * Recibe el final de la comprobación de una localidad en el servidor, en el hilo principal.
 */
public interface LocalidadDelegate {

	/**
	 * @param localidad localidad comprobada
	 * @param exito true si el servidor ha devuelto sus datos
	 */
	void actualizada(Localidad localidad, boolean exito);
}
