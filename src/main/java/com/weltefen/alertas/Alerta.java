/*
 * Builds one alert from the attributes of its XML node. Every field is read once in the
 * constructor and then only exposed through getters, so an alert never changes after it is parsed.
 * It implements Serializable with a fixed serialVersionUID, so serialized alerts stay readable for
 * as long as the field set stays the same.
 */
package com.weltefen.alertas;

import com.weltefen.utiles.Util;

import java.io.Serializable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Una alerta de una provincia, leida de los atributos de su nodo. Los atributos que faltan
 * quedan como cadenas vacias, que AdapterAlertas oculta.
 */
public final class Alerta implements Serializable
{
	private static final long serialVersionUID = 3416782250393461188L;

	// ATRIBUTOS
	private int riesgo; // Nivel de riesgo de la alerta (0-3).
	private String fenomeno; // Fenomeno meteorologico.
	private String actualizacion; // Fecha de emision, "dd/mm/aaaa hh:mm".
	private String ambito; // Zona a la que afecta.
	private String inicio; // Comienzo de la alerta.
	private String fin; // Final de la alerta.
	private String probabilidad; // Probabilidad del fenomeno.
	private String comentario; // Descripcion de la alerta.


	/**
	 * Package-private, so only code in com.weltefen.alertas can create alerts from nodes.
	 */
	Alerta(Node xmlAlerta)
	{
		NamedNodeMap atributos = xmlAlerta.getAttributes();
		String nivel = Util.atributo(atributos, "riesgo");
		// An empty riesgo value becomes level 0, the lowest risk. A value that is not numeric
		// makes Integer.parseInt throw NumberFormatException out of the constructor.
		riesgo = nivel.length() > 0 ? Integer.parseInt(nivel) : 0;
		fenomeno = Util.atributo(atributos, "fenomeno");
		actualizacion = Util.atributo(atributos, "actualizacion");
		ambito = Util.atributo(atributos, "ambito");
		inicio = Util.atributo(atributos, "inicio");
		fin = Util.atributo(atributos, "fin");
		probabilidad = Util.atributo(atributos, "probabilidad");
		comentario = Util.atributo(atributos, "comentario");
	}


	public final int getRiesgo()
	{
		return riesgo;
	}


	public final String getFenomeno()
	{
		return fenomeno;
	}


	public final String getActualizacion()
	{
		return actualizacion;
	}


	public final String getAmbito()
	{
		return ambito;
	}


	public final String getInicio()
	{
		return inicio;
	}


	public final String getFin()
	{
		return fin;
	}


	public final String getProbabilidad()
	{
		return probabilidad;
	}


	public final String getComentario()
	{
		return comentario;
	}
}
