/*
 * Keeps the satellite list and downloads both the list and its images through two AsyncTasks.
 * descargar(String) fetches and parses the list in the background and appends it on the main
 * thread. descargar(int) fetches the image of an entry already in that list. Each task reports to
 * whatever delegate is set when it finishes, so setting the delegate to null silences pending
 * results.
 */
package com.weltefen.radar;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Lista de sat&eacute;lites (tipo=11) y descarga de sus im&aacute;genes. Los resultados van al
 * delegado que haya cuando termina cada descarga.
 */
public class Satelites {
	private final ArrayList<Satelite> satelites = new ArrayList<Satelite>();
	private SatelitesDelegate delegate;

	public ArrayList<Satelite> getSatelites() {
		return satelites;
	}

	public void setDelegate(SatelitesDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Descarga la lista de sat&eacute;lites de esa direcci&oacute;n.
	 */
	public DescargarSatelites descargar(String url) {
		DescargarSatelites tarea = new DescargarSatelites();
		tarea.execute(url);
		return tarea;
	}

	/**
	 * Descarga la imagen del sat&eacute;lite de esa posici&oacute;n de la lista.
	 */
	public DescargarImagen descargar(int posicion) {
		DescargarImagen tarea = new DescargarImagen();
		// posicion must be a valid index into the list already downloaded; otherwise get throws
		// before the task starts.
		tarea.execute(satelites.get(posicion).getImagen());
		return tarea;
	}

	public class DescargarSatelites extends AsyncTask<String, Void, ArrayList<Satelite>> {
		@Override
		protected ArrayList<Satelite> doInBackground(String... urls) {
			ArrayList<Satelite> lista = new ArrayList<Satelite>();
			Node raiz = PeticionURL.peticionXMLInterpretada(urls[0]);
			if (raiz != null) {
				// Parsing stops once the task is cancelled. A cancelled AsyncTask does not run
				// onPostExecute, so a partial list is never added.
				for (Node n = raiz.getFirstChild(); n != null && !isCancelled(); n = n.getNextSibling()) {
					NamedNodeMap atributos = n.getAttributes();
					if (atributos != null) {
						// Each element needs zona, imagen and a numeric tipo attribute.
						lista.add(new Satelite(atributos.getNamedItem("zona").getNodeValue(),
								atributos.getNamedItem("imagen").getNodeValue(),
								Integer.parseInt(atributos.getNamedItem("tipo").getNodeValue())));
					}
				}
			}
			return lista;
		}

		@Override
		protected void onPostExecute(ArrayList<Satelite> lista) {
			// The list is appended, not replaced, so downloading it twice repeats its entries.
			satelites.addAll(lista);
			if (delegate != null) {
				delegate.descargadoSatelite();
			}
		}
	}

	public class DescargarImagen extends AsyncTask<String, Void, Drawable> {
		@Override
		protected Drawable doInBackground(String... urls) {
			return PeticionURL.peticionDrawable(urls[0]);
		}

		@Override
		protected void onPostExecute(Drawable imagen) {
			if (delegate != null) {
				delegate.descargadoSateliteImagen(imagen);
			}
		}
	}
}
