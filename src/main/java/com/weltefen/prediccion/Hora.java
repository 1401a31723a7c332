/*
 * A single hourly forecast, built either from an XML hora element or from the current row of the
 * horas table, and written back with guardar. Both constructors fall back to the day's symbol and
 * rain when the hour lacks its own values. Both parse hh:mm into an hour of day. The raw server
 * symbol is kept apart from the displayed one, so saving always stores the unmodified value.
 * posHora and anticuada stay mutable for whoever arranges a day's hours; anticuada starts false.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Calendar;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Predicción de una hora de un día.
 */
public final class Hora extends DatosComunes {

	/** Hora con formato hh:mm */
	private String hora;
	/** Hora del día, de 0 a 23 */
	private int horaNormalizada;
	/** Fecha del día al que pertenece, con formato aaaammdd */
	private final int fechaNormalizadaDia;
	private int temperatura;
	private int sensacion;
	private int nubosidad;
	private int niebla;
	/** Posición de la hora entre las que se muestran de su día */
	private int posHora;
	/** Indica si la hora ya ha pasado */
	private boolean anticuada = false;
	/**
	 * Símbolo tal como lo da el servidor. Dia le suma 20 en las horas de noche al construirla, y
	 * se guarda este para que la siguiente lectura no lo sume dos veces.
	 */
	private int simboloServidor;

	/**
	 * Construye la hora desde un elemento hora del XML de predicción.
	 * @param nodo elemento hora
	 * @param fechaNormalizadaDia fecha del día (aaaammdd)
	 * @param lluviaDia precipitación del día, si la hora no trae la suya
	 * @param indice posición de la hora en su día
	 * @param simboloDia símbolo del día, si la hora no trae el suyo
	 */
	public Hora(Node nodo, int fechaNormalizadaDia, float lluviaDia, int indice, int simboloDia) {
		this.fechaNormalizadaDia = fechaNormalizadaDia;
		this.posHora = indice;
		NamedNodeMap atributos = nodo.getAttributes();
		Node valor = atributos.getNamedItem("hora");
		// A missing hora attribute becomes "00:00", which is hour 0.
		setHora(valor != null ? valor.getNodeValue() : "00:00");
		this.temperatura = entero(atributos, "temp", 0);
		// A missing feels-like value falls back to the temperature just read, so this line must
		// stay after temperatura is set.
		this.sensacion = entero(atributos, "sens", this.temperatura);
		this.simboloServidor = entero(atributos, "simb", simboloDia);
		setSimbolo(this.simboloServidor);
		setSimboloViento(entero(atributos, "v_simb", 0));
		setVelocidadViento(entero(atributos, "v_med", 0));
		setRachas(entero(atributos, "v_max", 0));
		valor = atributos.getNamedItem("lluvia");
		// Rain is parsed as a float; when the attribute is missing, the day's precipitation is
		// used.
		setLluvia(valor != null ? Float.parseFloat(valor.getNodeValue()) : lluviaDia);
		setPresion(entero(atributos, "pres", 0));
		setHumedad(entero(atributos, "humed", 0));
		setCape(entero(atributos, "cape", 0));
		setCotaNieve(entero(atributos, "cnieve", 0));
		this.nubosidad = entero(atributos, "nubes", 0);
		this.niebla = entero(atributos, "niebla", 0);
	}

	/**
	 * Construye la hora desde la fila actual de la tabla horas. El cursor no se mueve ni se cierra.
	 * @param c cursor situado en la fila
	 * @param fechaNormalizadaDia fecha del día (aaaammdd)
	 * @param simboloDia símbolo del día, si la fila no tiene el suyo
	 * @param lluviaDia precipitación del día, si la fila no tiene la suya
	 * @param indice posición de la hora en su día
	 */
	public Hora(Cursor c, int fechaNormalizadaDia, int simboloDia, float lluviaDia, int indice) {
		this.fechaNormalizadaDia = fechaNormalizadaDia;
		this.posHora = indice;
		setHora(c.getString(c.getColumnIndex("hora")));
		this.temperatura = c.getInt(c.getColumnIndex("temperatura"));
		this.sensacion = c.getInt(c.getColumnIndex("sensacion"));
		int columna = c.getColumnIndex("simbolo");
		// Only simbolo and lluvia fall back to the day's values when their column is NULL. The
		// other columns are read as stored.
		this.simboloServidor = c.isNull(columna) ? simboloDia : c.getInt(columna);
		setSimbolo(this.simboloServidor);
		setSimboloViento(c.getInt(c.getColumnIndex("simbolo_viento")));
		setVelocidadViento(c.getInt(c.getColumnIndex("velocidad_viento")));
		setRachas(c.getInt(c.getColumnIndex("rachas")));
		columna = c.getColumnIndex("lluvia");
		setLluvia(c.isNull(columna) ? lluviaDia : c.getFloat(columna));
		setPresion(c.getInt(c.getColumnIndex("presion")));
		setHumedad(c.getInt(c.getColumnIndex("humedad")));
		setCape(c.getInt(c.getColumnIndex("cape")));
		setCotaNieve(c.getInt(c.getColumnIndex("cota_nieve")));
		this.nubosidad = c.getInt(c.getColumnIndex("nubosidad"));
		this.niebla = c.getInt(c.getColumnIndex("niebla"));
	}

	/**
	 * Returns the integer attribute, or defecto when the attribute is absent. A value that is
	 * present but not numeric makes Integer.parseInt throw out of the constructor.
	 */
	private static int entero(NamedNodeMap atributos, String nombre, int defecto) {
		Node nodo = atributos.getNamedItem(nombre);
		return nodo != null ? Integer.parseInt(nodo.getNodeValue()) : defecto;
	}

	/**
	 * @return la hora actual del dispositivo, de 0 a 23
	 */
	public static int horaActual() {
		// Uses the device's default time zone.
		return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * Guarda la hora en la tabla horas, dentro de la transacción de quien la llama.
	 * @param localidad id de la localidad
	 * @param diaNormalizado fecha del día (aaaammdd)
	 * @param bd base de datos, que no se cierra
	 */
	void guardar(int localidad, int diaNormalizado, SQLiteDatabase bd) {
		// guardar stores simboloServidor rather than getSimbolo(). An hour rebuilt from the table
		// therefore starts from the raw symbol, and the night offset is applied only once.
		ContentValues cv = new ContentValues();
		cv.put("localidad", localidad);
		cv.put("dia", diaNormalizado);
		cv.put("hora", getHora());
		cv.put("temperatura", getTemperatura());
		cv.put("sensacion", getSensacion());
		cv.put("simbolo", simboloServidor);
		cv.put("simbolo_viento", getSimboloViento());
		cv.put("velocidad_viento", getVelocidadViento());
		cv.put("rachas", getRachas());
		cv.put("lluvia", getLluvia());
		cv.put("presion", getPresion());
		cv.put("humedad", getHumedad());
		cv.put("cape", getCape());
		cv.put("cota_nieve", getCotaNieve());
		cv.put("nubosidad", getNubosidad());
		cv.put("niebla", getNiebla());
		// replace inserts the row or overwrites the one with the same (localidad, dia, hora) key,
		// so saving an hour twice leaves a single row. Errors show up only as a -1 return value.
		bd.replace("horas", null, cv);
	}

	public String getHora() {
		return hora;
	}

	/** Guarda la hora hh:mm y la hora del día que indica */
	private void setHora(String hora) {
		this.hora = hora;
		// Only the part before the colon is used, so "07:30" gives 7. Text without a colon, such
		// as "7", is parsed whole, and non-numeric text throws NumberFormatException.
		int dosPuntos = hora.indexOf(':');
		this.horaNormalizada = Integer.parseInt(dosPuntos < 0 ? hora : hora.substring(0, dosPuntos));
	}

	public int getHoraNormalizada() {
		return horaNormalizada;
	}

	public int getFechaNormalizadaDia() {
		return fechaNormalizadaDia;
	}

	public int getTemperatura() {
		return temperatura;
	}

	public int getSensacion() {
		return sensacion;
	}

	public int getNubosidad() {
		return nubosidad;
	}

	public int getNiebla() {
		return niebla;
	}

	public int getPosHora() {
		return posHora;
	}

	public void setPosHora(int posHora) {
		this.posHora = posHora;
	}

	public boolean isAnticuada() {
		return anticuada;
	}

	public void setAnticuada(boolean anticuada) {
		this.anticuada = anticuada;
	}
}
