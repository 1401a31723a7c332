/*
 * Groups the provinces of one alert day and adds up their alert counts. The constructor walks the
 * day node once, so cantidad is fixed after construction. The class also holds the static cache of
 * downloaded days, which AlertasCarga fills and the alerts screen reads.
 */
package com.weltefen.alertas;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Las provincias con alertas de un dia. La lista de dias descargada (hoy primero) se guarda en
 * una cache estatica que se descarta al cambiar de pais.
 */
public final class Alertas
{
	/** Dias de alertas descargados del pais seleccionado, o null si no hay. */
	private static ArrayList<Alertas> alertas;

	private final ArrayList<ProvinciaAlertas> provincias = new ArrayList<ProvinciaAlertas>();
	private int cantidad; // Suma de las alertas de las provincias del dia.


	/**
	 * Cada hijo del nodo del dia es una provincia.
	 */
	Alertas(Node xmlDia)
	{
		// Each child node, in document order, becomes a province and adds its alert count to
		// cantidad.
		for (Node xmlProvincia = xmlDia.getFirstChild(); xmlProvincia != null; xmlProvincia = xmlProvincia.getNextSibling())
		{
			ProvinciaAlertas provincia = new ProvinciaAlertas(xmlProvincia);
			provincias.add(provincia);
			cantidad += provincia.getCantidad();
		}
	}


	public static ArrayList<Alertas> getAlertas()
	{
		return alertas;
	}


	/**
	 * Passing null empties the cache, so the next onResume of the alerts screen downloads the
	 * alerts again.
	 */
	public static void setAlertas(ArrayList<Alertas> alertas)
	{
		Alertas.alertas = alertas;
	}


	public final ArrayList<ProvinciaAlertas> getProvincias()
	{
		return provincias;
	}


	public final int getCantidad()
	{
		return cantidad;
	}
}
