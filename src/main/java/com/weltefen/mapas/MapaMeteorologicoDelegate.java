package com.weltefen.mapas;

/**
 * Avisos de MapaMeteorologico, siempre en el hilo de la interfaz.
 */
public interface MapaMeteorologicoDelegate {
	/** Se ha almacenado el fotograma de ese &iacute;ndice. */
	void cargadoMapa(int indice);

	/** Ha terminado el almacenamiento de los fotogramas. */
	void acabadaCargaMapaIndividual();

	/** Ha terminado la descarga de la lista de fotogramas. */
	void descargado();
}
