/*
 * Base class holding the weather fields shared by a day forecast and an hour forecast. The setters
 * are final and package-private, so only code in the prediccion package fills them while parsing
 * XML or reading rows. The getters give final, public, read-only access. Values stay in server
 * units; converting to user units happens on the way out, as Grafica does for temperature.
 */
package com.weltefen.prediccion;

/**
 * Datos que comparten la predicción de un día y la de una hora: símbolo del cielo, viento,
 * precipitación, presión, humedad, CAPE y cota de nieve, en las unidades del servidor.
 */
public abstract class DatosComunes {

	/** Símbolo del estado del cielo (más 20 en las horas de noche) */
	private int simbolo;
	/** Símbolo de la dirección del viento */
	private int simboloViento;
	/** Velocidad media del viento en km/h */
	private int velocidadViento;
	/** Rachas máximas de viento en km/h */
	private int rachas;
	/** Precipitación en mm */
	private float lluvia;
	/** Presión en mb */
	private int presion;
	/** Humedad en % */
	private int humedad;
	/** CAPE en J/Kg */
	private int cape;
	/** Cota de nieve en metros */
	private int cotaNieve;

	public final int getSimbolo() {
		return simbolo;
	}

	final void setSimbolo(int simbolo) {
		this.simbolo = simbolo;
	}

	public final int getSimboloViento() {
		return simboloViento;
	}

	final void setSimboloViento(int simboloViento) {
		this.simboloViento = simboloViento;
	}

	public final int getVelocidadViento() {
		return velocidadViento;
	}

	final void setVelocidadViento(int velocidadViento) {
		this.velocidadViento = velocidadViento;
	}

	public final int getRachas() {
		return rachas;
	}

	final void setRachas(int rachas) {
		this.rachas = rachas;
	}

	/**
	 * Precipitation is the only fractional field and keeps decimals. Every other value is a whole
	 * number.
	 */
	public final float getLluvia() {
		return lluvia;
	}

	final void setLluvia(float lluvia) {
		this.lluvia = lluvia;
	}

	public final int getPresion() {
		return presion;
	}

	final void setPresion(int presion) {
		this.presion = presion;
	}

	public final int getHumedad() {
		return humedad;
	}

	final void setHumedad(int humedad) {
		this.humedad = humedad;
	}

	public final int getCape() {
		return cape;
	}

	final void setCape(int cape) {
		this.cape = cape;
	}

	public final int getCotaNieve() {
		return cotaNieve;
	}

	final void setCotaNieve(int cotaNieve) {
		this.cotaNieve = cotaNieve;
	}
}
