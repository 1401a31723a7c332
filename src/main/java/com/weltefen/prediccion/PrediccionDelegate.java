package com.weltefen.prediccion;

/**
 * Recibe el final de la recarga de una predicción, en el hilo principal.
 */
public interface PrediccionDelegate {

	/**
	 * @param prediccion predicción recargada
	 * @param exito false si no ha llegado respuesta o venía vacía
	 */
	void recargada(Prediccion prediccion, boolean exito);
}
