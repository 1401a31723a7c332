/*
 * Downloads and parses the alerts away from the UI thread in doInBackground. Then onPostExecute,
 * on the UI thread, stores a non-empty result in the Alertas cache and passes the list to the
 * subclass's finalizacion.
 */
package com.weltefen.alertas;

import android.os.AsyncTask;

import com.weltefen.utiles.PeticionURL;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Descarga las alertas (tipo=8) de la direccion dada: un Alertas por cada dia de la respuesta.
 * Una lista con datos queda en la cache de Alertas; finalizacion recibe siempre una lista, vacia
 * si la descarga falla.
 */
public abstract class AlertasCarga extends AsyncTask<String, Void, ArrayList<Alertas>>
{
	@Override
	protected ArrayList<Alertas> doInBackground(String... urls)
	{
		ArrayList<Alertas> lista = new ArrayList<Alertas>();
		// A null root, from a failed request or an unreadable reply, leaves the list empty.
		Node raiz = PeticionURL.peticionXMLInterpretada(urls[0]);
		if (raiz != null)
		{
			// Checking isCancelled stops parsing early, but the days already built are still
			// returned.
			for (Node xmlDia = raiz.getFirstChild(); xmlDia != null && !isCancelled(); xmlDia = xmlDia.getNextSibling())
			{
				lista.add(new Alertas(xmlDia));
			}
		}
		return lista;
	}


	@Override
	protected void onPostExecute(ArrayList<Alertas> lista)
	{
		// An empty result does not overwrite the cache, so alerts from an earlier download survive
		// a failed one.
		if (!lista.isEmpty())
		{
			Alertas.setAlertas(lista);
		}
		finalizacion(lista);
	}


	protected abstract void finalizacion(ArrayList<Alertas> lista);
}
