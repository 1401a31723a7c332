package com.weltefen.prediccion;

import android.net.Uri;
import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import org.w3c.dom.Node;

/**
 * Subclasses receive the search result through procesoTerminado, called on the UI thread.
 */
public abstract class BuscadorId {

	/**
	 * Clase que se conecta a la fuente de datos para la localidad.
	 */
	private final class HiloBuscador extends AsyncTask<String, Void, Node> {

		@Override
		protected Node doInBackground(String... params) {
			return PeticionURL.peticionXMLInterpretada(params[0]);
		}

		@Override
		protected void onPostExecute(Node n) {
			// procesoTerminado is called only when the first child of the response has attributes.
			// With no response or an empty one, it is never called.
			if (n != null) {
				ResultadoBuscador[] resultado = null;
				Node nodo = n.getFirstChild();
				if (nodo != null) {
					if (nodo.getAttributes() != null) {
						// The result always holds exactly one entry.
						resultado = new ResultadoBuscador[1];
						resultado[0] = new ResultadoBuscador(nodo);
						// Se obtiene el resultado esperado. Se avisa de ello a
						// la vista
						procesoTerminado(resultado);
					}
				}
				n = nodo;
			}
			super.onPostExecute(n);
		}
	}

	/**
	 * Realiza la búsqueda de las localidades que vengan solicitadas.
	 * 
	 * @param url
	 *            URL base dónde se alojan los ficheros XML que
	 *            nutrirán la aplicación.
	 * @param localidad
	 *            Texto de la localidad a buscar.
	 * @param idioma Código que se envía en el parámetro p de la petición.
	 *            
	 */
	public BuscadorId(String url, String localidad, int idioma) {
		// The request starts as soon as the object is built. The text goes URL-encoded as UTF-8.
		url += "?tipo=1&id=" + Uri.encode(localidad) + "&p=" + Integer.toString(idioma)+"&v=3";
		HiloBuscador hilo = new HiloBuscador();
		hilo.execute(url);
	}

	public abstract void procesoTerminado(final ResultadoBuscador[] resultados);
}
