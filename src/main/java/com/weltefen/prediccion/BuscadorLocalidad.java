/*
 * Searches localities by name. The constructor builds the request URL and immediately starts an
 * AsyncTask. That task fetches and parses the XML off the main thread, wraps each child element in
 * a ResultadoBuscador, and hands the array to the subclass's procesoTerminado on the main thread.
 * A subclass cannot delay the request.
 */
package com.weltefen.prediccion;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Búsqueda de localidades por nombre (tipo=3). Las subclases reciben los resultados en
 * procesoTerminado, en el hilo principal: null si no hay respuesta y un array vacío si no se
 * encuentra nada, para que quien espera pueda cerrar su diálogo de progreso.
 */
public abstract class BuscadorLocalidad {

	private final class HiloBuscador extends AsyncTask<String, Void, ResultadoBuscador[]> {

		@Override
		protected ResultadoBuscador[] doInBackground(String... params) {
			// No parsed root means no usable answer. It is passed on as null, distinct from an
			// empty array.
			Node raiz = PeticionURL.peticionXMLInterpretada(params[0]);
			if (raiz == null) {
				return null;
			}
			// Cada hijo de la raíz es una localidad, la que mejor coincide primero.
			ArrayList<ResultadoBuscador> resultados = new ArrayList<ResultadoBuscador>();
			for (Node nodo = raiz.getFirstChild(); nodo != null; nodo = nodo.getNextSibling()) {
				// Text and whitespace nodes have no attribute map, so only element children become
				// results, in server order.
				if (nodo.getAttributes() != null) {
					resultados.add(new ResultadoBuscador(nodo));
				}
			}
			return resultados.toArray(new ResultadoBuscador[resultados.size()]);
		}

		@Override
		protected void onPostExecute(ResultadoBuscador[] resultados) {
			procesoTerminado(resultados);
		}
	}

	/**
	 * Empieza la búsqueda en cuanto se crea el objeto.
	 * @param url URL base de las peticiones
	 * @param texto nombre a buscar
	 * @param pais código del país, que el servidor usa para ordenar los resultados
	 * @throws UnsupportedEncodingException si no se puede codificar el texto
	 */
	public BuscadorLocalidad(String url, String texto, int pais) throws UnsupportedEncodingException {
		// The name is URL-encoded as UTF-8, for example "San Sebastián" becomes
		// "San+Sebasti%C3%A1n". AsyncTask.execute has to be called on the main thread, so this
		// object must be created there.
		url += "?tipo=3&nombre=" + URLEncoder.encode(texto, "UTF-8") + "&p=" + Integer.toString(pais) + "&v=3";
		new HiloBuscador().execute(url);
	}

	public abstract void procesoTerminado(ResultadoBuscador[] resultados);
}
