package com.weltefen.radar;

import android.graphics.drawable.Drawable;

/**
 * Avisos de Satelites, en el hilo de la interfaz.
 */
public interface SatelitesDelegate {
	/** La lista de sat&eacute;lites se ha descargado. */
	void descargadoSatelite();

	/** La imagen pedida se ha descargado; null si ha fallado. */
	void descargadoSateliteImagen(Drawable imagen);
}
