package com.weltefen.prediccion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Esta clase almacena datos referentes a las predicciones que hay durante un
 * d&iacute;a y a las predicciones horarias.
 */
public final class Dia extends DatosComunes {

	/** Fecha para la que se realiza la previsi&oacute;n. */
	private String fecha;
	private String sdia;
	private String smes;
	private String sano;
	/** Fecha normalizada. Esto es, con formato aaaammdd. */
	private int fecha_normalizada;
	/** Día de la semana de la predicción. */
	private int diaSemana;
	/** Temperatura mínima prevista. */
	private int temperaturaMinima;
	/** Temperatura máxima prevista. */
	private int temperaturaMaxima;
	/** Definición de atmósfera para el día. */
	private int defAtmosfera;
	/**
	 * The "--:--" defaults mark a time that is not known. obtenSalidaPuesta skips them.
	 */
	private int zona_horaria = 0;
	private String sol_salida = "--:--";
	private String sol_puesta = "--:--";
	private String sol_centro = "--:--";
	private String luna_salida = "--:--";
	private String luna_puesta = "--:--";
	private double luna_iluminada = 0;
	private int luna_simbolo = 0;
	private int indice = 0;
	private int sol_in = 0;
	private int sol_out = 0;
	/**
	 * Kept in the order the source gives them. The hour searches assume increasing times.
	 */
	private final ArrayList<Hora> horas = new ArrayList<Hora>();

	/**
	 * Utilizado para concatenar la fecha de tal forma que se indique la fecha
	 * actual en formato aaaammdd.
	 * 
	 * @return Fecha actual.
	 */
	public static final int diaActual() {
		SimpleDateFormat formato = new SimpleDateFormat("yyyyMMdd");
		String fecha = formato.format(Calendar.getInstance().getTime());
		// yyyyMMdd read as a number, so a later day always compares as greater.
		return Integer.parseInt(fecha);
	}

	/**
	 * Construye un objeto a partir de los datos que da un nodo de un fichero
	 * XML.
	 * 
	 * @param nodo
	 *            Información XML total.
	 * 
	 */
	public Dia(Node nodo) {
		// Obtener datos del fichero XML.
		if (nodo.hasAttributes()) {
			NamedNodeMap atributos = nodo.getAttributes();
			setFecha(atributos.getNamedItem("fecha").getNodeValue());
			// Must run after setFecha, which has already turned an aaaammdd value into dd/mm/aaaa.
			crearFechaNormalizada();
			setDiaSemana(Integer.parseInt(atributos.getNamedItem("dia")
					.getNodeValue()));
			setZonaHoraria(Integer.parseInt(atributos.getNamedItem("desfase")
					.getNodeValue()));
			setSolSalida(atributos.getNamedItem("solin").getNodeValue());
			setSolPuesta(atributos.getNamedItem("solout").getNodeValue());
			setSolCentro(atributos.getNamedItem("solmed").getNodeValue());
			setLunaSalida(atributos.getNamedItem("lunain").getNodeValue());
			setLunaPuesta(atributos.getNamedItem("lunaout").getNodeValue());
			setLunaIluminada(Double.parseDouble(atributos.getNamedItem("iluminada").getNodeValue()));
			setLunaSimbolo(Integer.parseInt(atributos.getNamedItem("luna_simb")
																	.getNodeValue()));
			setSimbolo(Integer.parseInt(atributos.getNamedItem("simb")
					.getNodeValue()));
			setTemperaturaMinima(Integer.parseInt(atributos
					.getNamedItem("tmin").getNodeValue()));
			setTemperaturaMaxima(Integer.parseInt(atributos
					.getNamedItem("tmax").getNodeValue()));
			setSimboloViento(Integer.parseInt(atributos.getNamedItem("v_simb")
					.getNodeValue()));
			setVelocidadViento(Integer.parseInt(atributos
					.getNamedItem("v_med").getNodeValue()));
			setRachas(Integer.parseInt(atributos.getNamedItem("v_max")
					.getNodeValue()));
			setLluvia(Float.parseFloat(atributos.getNamedItem("lluvia")
					.getNodeValue()));
			setPresion(Integer.parseInt(atributos.getNamedItem("pres")
					.getNodeValue()));
			setHumedad(Integer.parseInt(atributos.getNamedItem("humed")
					.getNodeValue()));
			setCape(Integer.parseInt(atributos.getNamedItem("cape")
					.getNodeValue()));
			setCotaNieve(Integer.parseInt(atributos.getNamedItem("cnieve")
					.getNodeValue()));
		}
		// Must run before the hours are read, because sol_in and sol_out decide which hours get
		// the +20 symbol offset.
		obtenSalidaPuesta();
		// Ahora se procesan las horas.
		Node hija = nodo.getFirstChild();
		// Counts every child node, not only "hora" ones, so the positions passed to Hora can skip
		// numbers.
		int indice = 0;
		while (hija != null) {
			if (hija.getNodeName().compareTo("hora") == 0) {
				Hora hora = new Hora(hija, this.fecha_normalizada,
						this.getLluvia(), indice, this.getSimbolo());
				int h = hora.getHoraNormalizada();
				// Hours before rounded sunrise or after rounded sunset get their symbol raised by
				// 20.
				if (h < this.sol_in || h > this.sol_out) {
					hora.setSimbolo(hora.getSimbolo() + 20);
				}
				horas.add(hora);
			}
			try {
				hija = hija.getNextSibling();
			} catch (IndexOutOfBoundsException e) {
				// No hay más hijos, el bucle debe terminarse.
				hija = null;
			}
			indice++;
		}
	}

	/**
	 * Construye un objeto Dia a partir de los datos guardados en una base de
	 * datos.
	 * 
	 * @param cursor
	 *            Una vez ubicado sobre un conjunto de resultados determinado,
	 *            &eacute;ste puede convertirse en una pedazo de la predicci&oacute;n.
	 * @param bd
	 *            Base de datos de la que se han extraído los resultados.
	 */
	public Dia(Cursor cursor, SQLiteDatabase bd) {
		// Obtener datos desde la base de datos
		this.setFecha(cursor.getString(cursor.getColumnIndex("fecha")));
		this.setFechaNormalizada(cursor.getInt(cursor
				.getColumnIndex("nfecha")));
		this.setDiaSemana(cursor.getInt(cursor.getColumnIndex("dia_semana")));
		this.setSimbolo(cursor.getInt(cursor.getColumnIndex("simbolo")));
		this.setTemperaturaMinima(cursor.getInt(cursor.getColumnIndex("minima")));
		this.setTemperaturaMaxima(cursor.getInt(cursor.getColumnIndex("maxima")));
		this.setDefAtmosfera(cursor.getInt(cursor.getColumnIndex("def_atmosfera")));
		this.setSimboloViento(cursor.getInt(cursor.getColumnIndex("simbolo_viento")));
		this.setVelocidadViento(cursor.getInt(cursor.getColumnIndex("velocidad_viento")));
		this.setRachas(cursor.getInt(cursor.getColumnIndex("rachas")));
		this.setLluvia(cursor.getFloat(cursor.getColumnIndex("lluvia")));
		this.setPresion(cursor.getInt(cursor.getColumnIndex("presion")));
		this.setHumedad(cursor.getInt(cursor.getColumnIndex("humedad")));
		this.setCape(cursor.getInt(cursor.getColumnIndex("cape")));
		this.setCotaNieve(cursor.getInt(cursor.getColumnIndex("cota_nieve")));
		this.setZonaHoraria(cursor.getInt(cursor.getColumnIndex("dhlocal")));
		this.setSolSalida(cursor.getString(cursor.getColumnIndex("sol_in")));
		this.setSolPuesta(cursor.getString(cursor.getColumnIndex("sol_out")));
		this.setSolCentro(cursor.getString(cursor.getColumnIndex("sol_mid")));
		this.setLunaSalida(cursor.getString(cursor.getColumnIndex("luna_in")));
		this.setLunaPuesta(cursor.getString(cursor.getColumnIndex("luna_out")));
		this.setLunaIluminada(cursor.getDouble(cursor.getColumnIndex("luna_iluminada")));
		this.setLunaSimbolo(cursor.getInt(cursor.getColumnIndex("luna_simbolo")));
		obtenSalidaPuesta();
		// Loads this day's hours for the same locality, keyed by the normalised date and ordered
		// by hour.
		Cursor horas_por_dia = bd.rawQuery("SELECT * FROM horas WHERE localidad=? AND dia=? ORDER BY dia ASC,hora ASC", new String[] {
				cursor.getString(cursor.getColumnIndex("localidad")),
				Integer.toString(this.fecha_normalizada) });
		if (horas_por_dia.moveToFirst()) {
			int indice = 0;
			do {
				Hora hora = new Hora(horas_por_dia, this.fecha_normalizada,
						this.getSimbolo(), this.getLluvia(), indice);
				int h = hora.getHoraNormalizada();
				// Same +20 symbol rule as in the XML constructor.
				if (h < this.sol_in || h > this.sol_out) {
					hora.setSimbolo(hora.getSimbolo() + 20);
				}
				this.horas.add(hora);
				indice++;
			} while (horas_por_dia.moveToNext());
		}
		horas_por_dia.close();
	}

	// Métodos.

	/**
	 * Calcula las horas de salida y puesta del sol redondeadas hacia dentro
	 * del día. Si no hay dato ("--:--") se conserva el valor anterior.
	 */
	private void obtenSalidaPuesta() {
		int h_inicial = this.sol_in;
		int h_final = this.sol_out;
		String horas_inicial = this.getSolSalida();
		if (!horas_inicial.equalsIgnoreCase("--:--")) {
			// Expects "hh:mm". Minutes past 30 push sunrise to the next hour, and minutes under 30
			// pull sunset back one hour. Example: "06:45" gives 7 and "20:15" gives 19.
			String inicial = horas_inicial.substring(0, 2);
			h_inicial = Integer.parseInt(inicial);
			String minutos = horas_inicial.substring(3);
			int salida = Integer.parseInt(minutos);
			if (salida > 30) {
				h_inicial++;
			}
		}
		horas_inicial = this.getSolPuesta();
		if (!horas_inicial.equalsIgnoreCase("--:--")) {
			String inicial = horas_inicial.substring(0, 2);
			h_final = Integer.parseInt(inicial);
			String minutos = horas_inicial.substring(3);
			int puesta = Integer.parseInt(minutos);
			if (puesta < 30) {
				h_final--;
			}
		}
		this.sol_in = h_inicial;
		this.sol_out = h_final;
	}

	// Métodos de acceso.

	public final String getFecha() {
		return this.getFecha(false);
	}

	public final String getFecha(boolean cortar) {
		// The stored date is dd/mm/aaaa, so cutting keeps only the day.
		return (!cortar ? this.fecha : this.fecha.substring(0, 2));
	}

	public final int getDia() {
		return Integer.parseInt(this.getSDia());
	}
	
	public final String getDia(boolean forzar) {
		String salida = this.getSDia();
		if (!forzar) {
			// Without forcing, the leading zero is dropped: "05" becomes "5".
			salida = Integer.toString(Integer.parseInt(salida));
		}
		return salida;
	}

	public final int getMes() {
		return Integer.parseInt(this.getSMes());
	}
	
	public final String getMes(boolean forzar) {
		String salida = this.getSMes();
		if (!forzar) {
			salida = Integer.toString(Integer.parseInt(salida));
		}
		return salida;
	}

	/**
	 * @param fecha
	 *            the fecha to set
	 */
	private final void setFecha(String fecha) {
		// Accepts aaaammdd or dd/mm/aaaa. Either way, the stored fecha ends up as dd/mm/aaaa.
		if (fecha.length() == 8) {
			this.setSDia(fecha.substring(6));
			this.setSMes(fecha.substring(4,6));
			this.setSAno(fecha.substring(0,4));
			fecha = this.getSDia()+"/"+this.getSMes()+"/"+this.getSAno();
		} else {
			this.setSDia(fecha.substring(0,2));
			this.setSMes(fecha.substring(3,5));
			this.setSAno(fecha.substring(6));
		}
		this.fecha = fecha;
	}
	
	private final void crearFechaNormalizada() {
		String fecha = this.getFecha();
		if (fecha.length() == 8) {
			this.setFechaNormalizada(Integer.parseInt(fecha));
		} else {
			// Fecha con formato dd/mm/aaaa
			this.setFechaNormalizada(Integer.parseInt(
							fecha.substring(6)+
							fecha.substring(3,5)+
							fecha.substring(0,2)));
		}
	}

	/**
	 * @return the diaSemana
	 */
	public final int getDiaSemana() {
		return diaSemana;
	}

	/**
	 * @param diaSemana
	 *            the diaSemana to set
	 */
	private final void setDiaSemana(int diaSemana) {
		this.diaSemana = diaSemana;
	}

	/**
	 * @return the temperatura_minima
	 */
	public final int getTemperaturaMinima() {
		return temperaturaMinima;
	}

	/**
	 * @param temperatura_minima
	 *            the temperatura_minima to set
	 */
	private final void setTemperaturaMinima(int temperatura_minima) {
		this.temperaturaMinima = temperatura_minima;
	}

	/**
	 * @return the temperatura_maxima
	 */
	public final int getTemperaturaMaxima() {
		return temperaturaMaxima;
	}

	/**
	 * @param temperatura_maxima
	 *            the temperatura_maxima to set
	 */
	private final void setTemperaturaMaxima(int temperatura_maxima) {
		this.temperaturaMaxima = temperatura_maxima;
	}

	/**
	 * @return the def_atmosfera
	 */
	public final int getDefAtmosfera() {
		return defAtmosfera;
	}

	/**
	 * @param def_atmosfera
	 *            the def_atmosfera to set
	 */
	private final void setDefAtmosfera(int def_atmosfera) {
		this.defAtmosfera = def_atmosfera;
	}

	/**
	 * Consigue la hora posterior a un tiempo indicado.
	 * 
	 * @param hora
	 *            La hora de comparaci&oacute;n.
	 * @return La hora que marca el d&iacute;a que es posterior a la hora
	 *         introducida.
	 */
	public final Hora buscarHora(final int hora) {
		Iterator<Hora> iterador = this.horas.iterator();
		while (iterador.hasNext()) {
			Hora actual = iterador.next();
			// Returns the first hour strictly after the given time, or null if there is none.
			if (actual.getHoraNormalizada() > hora) {
				return actual;
			}
		}
		return null;
	}

	/**
	 * Busca la hora m&aacute;s cercana anterior a la indicada.
	 * 
	 * @param hora
	 *            La hora de comparaci&oacute;n.
	 * @return La hora inmediatamente anterior a la especificada.
	 */
	public final Hora buscarHoraAnterior(final int hora) {
		int longitud = this.horas.size();
		for (int i = 0; i < longitud; i++) {
			Hora actual = this.horas.get(i);
			// Returns null when even the first hour is already later than the given time.
			if (actual.getHoraNormalizada() > hora) {
				// Se ha encontrado. Se sale del buble.
				if (i > 0) {
					return this.horas.get(i - 1);
				} else {
					return null;
				}
			}
		}
		// Todas las horas son inferiores. Se devuelve la última, o null si no hay horas.
		return longitud > 0 ? this.horas.get(longitud - 1) : null;
	}

	public final Hora getHora(final int posicion) {
		// Out-of-range positions fall back to the first hour. The list must not be empty.
		int pos = (posicion < 0 || posicion >= this.horas.size() ? 0 : posicion);
		return this.horas.get(pos);
	}

	public final ArrayList<Hora> getHoras() {
		// Returns the live list, not a copy.
		return this.horas;
	}

	public final int getCantidadHoras() {
		return this.horas.size();
	}

	/**
	 * @return the fecha_normalizada
	 */
	public final int getFechaNormalizada() {
		return fecha_normalizada;
	}

	/**
	 * @param fecha_normalizada
	 *            the fecha_normalizada to set
	 */
	private void setFechaNormalizada(int fecha_normalizada) {
		this.fecha_normalizada = fecha_normalizada;
	}

	public final void guardar(Localidad loc, SQLiteDatabase bd) {
		this.guardar(loc.getId(), bd);
	}

	/**
	 * Guarda el día completo y sus horas en la base de datos.
	 * 
	 * @param identificador
	 *            Código de localidad a la que pertenece.
	 * @param bd
	 *            Base de datos.
	 */
	private final void guardar(final int identificador, SQLiteDatabase bd) {
		int fechaNormalizada = this.getFechaNormalizada();
		// Guardar datos del día.
		ContentValues cv = new ContentValues();
		cv.put("localidad", identificador);
		cv.put("fecha", this.getFecha());
		cv.put("nfecha", fechaNormalizada);
		cv.put("dia_semana", this.getDiaSemana());
		cv.put("simbolo", this.getSimbolo());
		cv.put("minima", this.getTemperaturaMinima());
		cv.put("maxima", this.getTemperaturaMaxima());
		cv.put("def_atmosfera", this.getDefAtmosfera());
		cv.put("simbolo_viento", this.getSimboloViento());
		cv.put("velocidad_viento", this.getVelocidadViento());
		cv.put("rachas", this.getRachas());
		cv.put("lluvia", this.getLluvia());
		cv.put("presion", this.getPresion());
		cv.put("humedad", this.getHumedad());
		cv.put("cape", this.getCape());
		cv.put("cota_nieve", this.getCotaNieve());
		cv.put("dhlocal", this.getZonaHoraria());
		cv.put("sol_in", this.getSolSalida());
		cv.put("sol_out", this.getSolPuesta());
		cv.put("sol_mid", this.getSolCentro());
		cv.put("luna_in", this.getLunaSalida());
		cv.put("luna_out", this.getLunaPuesta());
		cv.put("luna_iluminada", this.getLunaIluminada());
		cv.put("luna_simbolo", this.getLunaSimbolo());
		// replace inserts the row, or overwrites a row that clashes on a unique key, so saving
		// again does not duplicate the day.
		bd.replace("dias", null, cv);
		// Guardar las horas.
		int cantidad = this.getCantidadHoras();
		for (int i = 0; i < cantidad; i++) {
			this.getHora(i).guardar(identificador, fechaNormalizada, bd);
		}
	}

	/**
	 * Marca como anticuadas las horas que ya han pasado y numera las
	 * restantes.
	 */
	public final void limpiarDia() {
		int hora_actual = Hora.horaActual();
		int indice = 0;
		for (Hora hora : this.horas) {
			// Hours at or before the current hour are marked stale. Only the remaining ones are
			// numbered, starting at 0.
			boolean caducado = hora.getHoraNormalizada() <= hora_actual;
			hora.setAnticuada(caducado);
			if (!caducado) {
				hora.setPosHora(indice);
				indice++;
			}
		}
	}

	/**
	 * @return the zona_horaria
	 */
	public final int getZonaHoraria() {
		return zona_horaria;
	}

	/**
	 * @param zona_horaria
	 *            the zona_horaria to set
	 */
	private final void setZonaHoraria(int zona_horaria) {
		this.zona_horaria = zona_horaria;
	}

	/**
	 * @return the sol_salida
	 */
	public final String getSolSalida() {
		return sol_salida;
	}

	/**
	 * @param sol_salida
	 *            the sol_salida to set
	 */
	private final void setSolSalida(String sol_salida) {
		this.sol_salida = sol_salida;
	}

	/**
	 * @return the sol_puesta
	 */
	public final String getSolPuesta() {
		return sol_puesta;
	}

	/**
	 * @param sol_puesta
	 *            the sol_puesta to set
	 */
	private final void setSolPuesta(String sol_puesta) {
		this.sol_puesta = sol_puesta;
	}

	/**
	 * @return the sol_centro
	 */
	public final String getSolCentro() {
		return sol_centro;
	}

	/**
	 * @param sol_centro
	 *            the sol_centro to set
	 */
	private final void setSolCentro(String sol_centro) {
		this.sol_centro = sol_centro;
	}

	/**
	 * @return the luna_salida
	 */
	public final String getLunaSalida() {
		return luna_salida;
	}

	/**
	 * @param luna_salida
	 *            the luna_salida to set
	 */
	private final void setLunaSalida(String luna_salida) {
		this.luna_salida = luna_salida;
	}

	/**
	 * @return the luna_puesta
	 */
	public final String getLunaPuesta() {
		return luna_puesta;
	}

	/**
	 * @param luna_puesta
	 *            the luna_puesta to set
	 */
	private final void setLunaPuesta(String luna_puesta) {
		this.luna_puesta = luna_puesta;
	}

	/**
	 * @return the luna_iluminada
	 */
	public final double getLunaIluminada() {
		return luna_iluminada;
	}

	/**
	 * @param luna_iluminada
	 *            the luna_iluminada to set
	 */
	private final void setLunaIluminada(double luna_iluminada) {
		this.luna_iluminada = luna_iluminada;
	}

	/**
	 * @return the luna_simbolo
	 */
	public final int getLunaSimbolo() {
		return luna_simbolo;
	}

	/**
	 * @param luna_simbolo
	 *            the luna_simbolo to set
	 */
	private final void setLunaSimbolo(int luna_simbolo) {
		this.luna_simbolo = luna_simbolo;
	}

	/**
	 * @return the indice
	 */
	public final int getIndice() {
		return indice;
	}

	/**
	 * @param indice the indice to set
	 */
	public final void setIndice(int indice) {
		this.indice = indice;
	}

	/**
	 * @return the sDia
	 */
	public final String getSDia() {
		return sdia;
	}

	/**
	 * @param dia the sDia to set
	 */
	private final void setSDia(String dia) {
		sdia = dia;
	}

	/**
	 * @return the sMes
	 */
	public final String getSMes() {
		return smes;
	}

	/**
	 * @param mes the sMes to set
	 */
	private final void setSMes(String mes) {
		smes = mes;
	}

	/**
	 * @return the sAno
	 */
	public final String getSAno() {
		return sano;
	}

	/**
	 * @param ano the sAno to set
	 */
	private final void setSAno(String ano) {
		sano = ano;
	}
}
