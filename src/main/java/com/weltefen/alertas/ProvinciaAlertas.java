package com.weltefen.alertas;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class ProvinciaAlertas implements Serializable
{
	private static final long serialVersionUID = 7715212915558651597L;

	// ATRIBUTOS
	private int id; // Contiene el id de la provincia.
	private String nombre; // Contiene el nombre de la provincia.
	private int cantidad; // Contiene la cantidad de alertas.
	private double longitud; // Contiene la longitud del centro de la ciudad
	private double latitud; // Contiene la latitud del centro de la ciudad
	private int riesgo; // Contiene el riesgo actual de alerta
	private Context contexto; // Contiene el contexto de la aplicacion.
	private ArrayList<Alerta> alertas; // Contiene un array con todas las alertas que tiene una misma provincia.


	/**
	 * Reads the id, nombre, cantidad, longitud, latitud and riesgo attributes. A node with no
	 * attributes or no id gets the defaults instead. Once id is present, every other attribute
	 * must also exist and the numbers must parse, or the constructor throws.
	 */
	public ProvinciaAlertas(Node xmlProvincia)
	{
		NamedNodeMap atributos = xmlProvincia.getAttributes();
		if(atributos != null)
		{
			Node id = atributos.getNamedItem("id");
			
			if(id != null)
			{
				setId(Integer.parseInt(id.getNodeValue()));
				setNombre(atributos.getNamedItem("nombre").getNodeValue());
				setCantidad(Integer.parseInt(atributos.getNamedItem("cantidad").getNodeValue()));
				setLongitud(Double.parseDouble(atributos.getNamedItem("longitud").getNodeValue()));
				setLatitud(Double.parseDouble(atributos.getNamedItem("latitud").getNodeValue()));
				setRiesgo(Integer.parseInt(atributos.getNamedItem("riesgo").getNodeValue()));
				// The context never comes from XML; callers set it with setContexto.
				setContexto(null);
				setAlertas(new ArrayList<Alerta>());
				
				// Cada nodo hijo es una alerta de la provincia.
				for(Node xmlNode = xmlProvincia.getFirstChild(); xmlNode != null;)
				{
					anadirAlerta(new Alerta(xmlNode));

					try
					{
						xmlNode = xmlNode.getNextSibling();
					}
					catch(IndexOutOfBoundsException e)
					{
						xmlNode = null;
					}
				}
			}
			else
			{
				camposVacios();
			}
		}
		else
		{
			camposVacios();
		}
	}
	
	
	/**
	 * Defaults for a node without usable attributes: zero id and coordinates, empty name, riesgo 1
	 * and an empty alert list.
	 */
	private void camposVacios()
	{
		setId(0);
		setNombre("");
		setCantidad(0);
		setLongitud(0);
		setLatitud(0);
		setRiesgo(1);
		setAlertas(new ArrayList<Alerta>());
		setContexto(null);
	}
	
	
	public final int getId()
	{
		return id;
	}
	
	
	private void setId(int id)
	{
		this.id = id;
	}
	
	
	public final String getNombre()
	{
		return nombre;
	}
	
	
	private void setNombre(String nombre)
	{
		this.nombre = nombre;
	}


	public final int getCantidad()
	{
		return cantidad;
	}


	private void setCantidad(int cantidad)
	{
		this.cantidad = cantidad;
	}


	public final double getLongitud()
	{
		return longitud;
	}


	private void setLongitud(double longitud)
	{
		this.longitud = longitud;
	}


	public final double getLatitud()
	{
		return latitud;
	}


	private void setLatitud(double latitud)
	{
		this.latitud = latitud;
	}


	public final int getRiesgo()
	{
		return riesgo;
	}


	private void setRiesgo(int riesgo)
	{
		this.riesgo = riesgo;
	}


	public final Context getContexto()
	{
		return contexto;
	}


	public final void setContexto(Context contexto)
	{
		this.contexto = contexto;
	}

	
	public final ArrayList<Alerta> getAlertas()
	{
		return alertas;
	}


	private void setAlertas(ArrayList<Alerta> alertas)
	{
		this.alertas = alertas;
	}

	
	/**
	 * Appends only; alertas must already exist, and both construction paths create it first.
	 */
	private void anadirAlerta(Alerta alerta)
	{
		alertas.add(alerta);
	}
}
