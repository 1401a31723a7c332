/*
 * A custom View that plots the hours of the given days as one chart. All hours are flattened into
 * a single list, and each hour gets an equal-width slot. Temperature, converted to the user's
 * unit, is drawn as a path, and rain as bars rising from the bottom. Strings, the unit and the
 * paints are read once in the constructor, so a unit change needs a new view. onDraw first finds
 * the temperature range and the rain maximum. It then draws the day separators and names, and
 * finally the bars, the extreme values and the hour labels.
 */
package com.weltefen.grafica;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import com.weltefen.controladores.R;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

/**
 * Gráfica de las horas de los días dados: la temperatura como línea y la lluvia como barras, con
 * una separación y el nombre de cada día. Con nombre de localidad, éste va de título.
 */
public class Grafica extends View {

	private final ArrayList<Dia> dias;
	private final String nombreLocalidad;
	private final String[] semana;
	private final String hoy, manana, simboloTemperatura;
	private final int unidadTemperatura;
	private final float densidad;
	private final Paint pincelLinea = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pincelLluvia = new Paint();
	private final Paint pincelTexto = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint pincelSeparador = new Paint();

	public Grafica(Context ctx, ArrayList<Dia> dias, String nombreLocalidad) {
		super(ctx);
		this.dias = dias;
		this.nombreLocalidad = nombreLocalidad;
		Resources recursos = ctx.getResources();
		semana = recursos.getStringArray(R.array.semana);
		hoy = recursos.getString(R.string.hoy);
		manana = recursos.getString(R.string.manana);
		unidadTemperatura = Unidades.getUnidadTemperatura();
		simboloTemperatura = recursos.getStringArray(R.array.temperatura_simbolo)[unidadTemperatura];
		densidad = recursos.getDisplayMetrics().density;
		setBackgroundColor(0xF0202830);
		pincelLinea.setColor(0xFFFF8C1A);
		pincelLinea.setStyle(Paint.Style.STROKE);
		pincelLinea.setStrokeWidth(2 * densidad);
		pincelLluvia.setColor(0xFF3D8FE0);
		pincelTexto.setColor(Color.WHITE);
		pincelTexto.setTextSize(11 * densidad);
		pincelSeparador.setColor(0xFF7D8896);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float margen = 8 * densidad;
		float alto = getHeight(), ancho = getWidth();
		// The plot top leaves one text line for the day names, or 2.5 lines when a title is drawn
		// too. The bottom leaves one line for the hour labels.
		float arriba = margen + pincelTexto.getTextSize() * (nombreLocalidad == null ? 1 : 2.5f);
		float abajo = alto - margen - pincelTexto.getTextSize();
		if (nombreLocalidad != null) {
			canvas.drawText(nombreLocalidad, margen, margen + pincelTexto.getTextSize(), pincelTexto);
		}

		ArrayList<Hora> horas = new ArrayList<Hora>();
		int minima = Integer.MAX_VALUE, maxima = Integer.MIN_VALUE;
		// Starting at 1 prevents a division by zero on dry days. It also scales light rain against
		// 1: 0.5 mm gives a bar one sixth of the plot height.
		float maximaLluvia = 1;
		for (Dia dia : dias) {
			for (Hora hora : dia.getHoras()) {
				horas.add(hora);
				int t = Unidades.Temperatura.convertir(hora.getTemperatura(), unidadTemperatura);
				minima = Math.min(minima, t);
				maxima = Math.max(maxima, t);
				maximaLluvia = Math.max(maximaLluvia, hora.getLluvia());
			}
		}
		// With no hours, or a view too short to hold the plot, nothing beyond the title is drawn.
		if (horas.isEmpty() || abajo <= arriba) {
			return;
		}
		// Example: 48 hours on a 400 px width with 8 px margins gives paso = 384 / 48 = 8 px.
		float paso = (ancho - 2 * margen) / horas.size();
		// At least 1, so a flat temperature series does not divide by zero. Because rango is a
		// float, the division below keeps its fraction.
		float rango = Math.max(1, maxima - minima);

		// Separación y nombre de cada día
		int i = 0;
		float finNombre = 0;
		for (Dia dia : dias) {
			float x = margen + i * paso;
			canvas.drawLine(x, arriba - pincelTexto.getTextSize(), x, abajo, pincelSeparador);
			// (getDiaSemana() - 1) % 7 maps day numbers 1..7 to semana indexes 0..6. Indexes 0 and
			// 1 use the "today" and "tomorrow" strings instead.
			String nombre = (dia.getIndice() == 0 ? hoy : dia.getIndice() == 1 ? manana : semana[(dia.getDiaSemana() - 1) % 7]) + " " + dia.getDia();
			float finTexto = x + pincelTexto.measureText(nombre) + 2 * densidad;
			// A name is drawn only if it starts after the previous name ends and fits within the
			// width. A narrow day loses its label instead of overlapping the next one.
			if (x >= finNombre && finTexto <= ancho) {
				canvas.drawText(nombre, x + 2 * densidad, arriba - 2 * densidad, pincelTexto);
				finNombre = finTexto + 2 * densidad;
			}
			// Separators advance by getCantidadHoras. They line up with the flattened hours only
			// when that count equals the size of the day's getHoras list.
			i += dia.getCantidadHoras();
		}

		// Lluvia en barras y temperatura en línea
		Path linea = new Path();
		boolean maximaEscrita = false, minimaEscrita = false;
		// Starting at -ancho makes the first eligible hour label pass the x > finHora test.
		float finHora = -ancho;
		for (i = 0; i < horas.size(); i++) {
			Hora hora = horas.get(i);
			float x = margen + (i + 0.5f) * paso;
			// Rain uses the bottom third of the plot: the wettest hour reaches exactly one third
			// of the height.
			float lluvia = hora.getLluvia() / maximaLluvia * (abajo - arriba) / 3;
			if (lluvia > 0) {
				canvas.drawRect(x - paso / 3, abajo - lluvia, x + paso / 3, abajo, pincelLluvia);
			}
			int t = Unidades.Temperatura.convertir(hora.getTemperatura(), unidadTemperatura);
			// Temperature fills the upper two thirds. The minimum sits one third up and the
			// maximum at the top, then the whole line is shifted down one text height. Example:
			// with a range of 10..20, a temperature of 15 lands midway in that band.
			float y = abajo - (abajo - arriba) / 3 - (t - minima) / rango * (abajo - arriba) * 2 / 3 + pincelTexto.getTextSize();
			if (i == 0) {
				linea.moveTo(x, y);
			} else {
				linea.lineTo(x, y);
			}
			// La máxima y la mínima se escriben una vez; las horas, donde caben
			if ((t == maxima && !maximaEscrita) || (t == minima && !minimaEscrita)) {
				String valor = t + simboloTemperatura;
				canvas.drawText(valor, Math.min(x, ancho - pincelTexto.measureText(valor)), y - 3 * densidad, pincelTexto);
				maximaEscrita |= t == maxima;
				minimaEscrita |= t == minima;
			}
			String etiqueta = hora.getHoraNormalizada() + "h";
			float finEtiqueta = x + pincelTexto.measureText(etiqueta);
			// Labels appear only at 0, 6, 12 and 18 h, and only when clear of the previous label
			// and inside the width.
			if (hora.getHoraNormalizada() % 6 == 0 && x > finHora && finEtiqueta <= ancho) {
				canvas.drawText(etiqueta, x, alto - margen, pincelTexto);
				finHora = finEtiqueta + 2 * densidad;
			}
		}
		canvas.drawPath(linea, pincelLinea);
	}
}
