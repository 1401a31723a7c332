/*
 * Shared base for the day and hour list adapters. The constructor reads text arrays, templates and
 * the user's temperature, speed and rain units once, so a unit change only shows up in a newly
 * created adapter. Rows live in an array that recargar replaces wholesale. Subclasses call
 * iniciaCamposComunes when they inflate a row and completaDatosComunes when they bind it, with
 * ViewHolderComun carrying the views; each setter skips any view the layout lacks.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.prediccion.DatosComunes;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;

/**
 * Base de los adaptadores de las listas de días (AdapterDia) y de horas (AdapterHora): guarda las
 * filas, los textos y unidades que ambos leen, y rellena los datos comunes a días y horas.
 */
public abstract class AdapterGeneral extends ArrayAdapter<Object> {

	protected final Context contexto;
	/**
	 * getCount and getItem read this array instead of ArrayAdapter's own storage, so recargar can
	 * swap the array without touching the superclass.
	 */
	protected Object[] objetos;
	protected final boolean tablet;
	protected final String[] dias, meses, simbolo_descripcion, temperaturas;
	protected final String plantilla_Fecha, plantilla_temperatura, texto_rachas;
	protected final int unidad_temperatura, unidad_velocidad;
	protected final String simbolo_temperatura, textoVelocidad;
	private final String simboloLluvia;

	public AdapterGeneral(Context context, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
		contexto = context;
		objetos = objects;
		Resources recursos = context.getResources();
		tablet = recursos.getBoolean(R.bool.isTablet);
		dias = recursos.getStringArray(R.array.semana);
		meses = recursos.getStringArray(R.array.meses);
		simbolo_descripcion = recursos.getStringArray(R.array.descripcion_simbolo);
		temperaturas = recursos.getStringArray(R.array.temperatura_simbolo);
		plantilla_Fecha = recursos.getString(R.string.fecha);
		plantilla_temperatura = recursos.getString(R.string.widget_temperatura);
		texto_rachas = recursos.getString(R.string.media_default);
		unidad_temperatura = Unidades.getUnidadTemperatura();
		unidad_velocidad = Unidades.getUnidadVelocidad();
		// The unit index picks the symbol; for example, unit 0 takes the first entry of
		// temperatura_simbolo.
		simbolo_temperatura = temperaturas[unidad_temperatura];
		textoVelocidad = recursos.getStringArray(R.array.velocidad_simbolo)[unidad_velocidad];
		// The precipitation unit is read here only for the symbol; completaDatosComunes reads it
		// again for the conversion.
		simboloLluvia = recursos.getStringArray(R.array.lluvia_simbolo)[Unidades.getUnidadPrecipitacion()];
	}

	@Override
	public int getCount() {
		return objetos.length;
	}

	@Override
	public Object getItem(int position) {
		return objetos[position];
	}

	/**
	 * Sustituye las filas por una copia de la lista dada (el llamador la vacía y rellena después).
	 */
	public void recargar(ArrayList<Object> nuevos) {
		// toArray copies the elements, so a later clear of nuevos by the caller does not empty the
		// rows.
		objetos = nuevos.toArray(new Object[nuevos.size()]);
		notifyDataSetChanged();
	}

	/**
	 * Busca en la fila las vistas comunes a días y horas. Las que el layout no tiene quedan a null.
	 */
	void iniciaCamposComunes(ViewHolderComun holder, View vista) {
		holder.imagenSimbolo = (ImageView) vista.findViewById(R.id.simbolo);
		holder.textoViento = (TextView) vista.findViewById(R.id.viento);
		holder.textoVientoSimbolo = (TextView) vista.findViewById(R.id.viento_simbolo);
		holder.textoMedia = (TextView) vista.findViewById(R.id.rachas);
		holder.textoPrecipitacion = (TextView) vista.findViewById(R.id.precipitacion);
		holder.textoHumedad = (TextView) vista.findViewById(R.id.humedad);
		holder.textoCAPE = (TextView) vista.findViewById(R.id.cape);
	}

	/**
	 * Rellena símbolo, viento (rachas, unidad y dirección como nivel del fondo), precipitación y
	 * humedad de un día o una hora.
	 */
	void completaDatosComunes(ViewHolderComun holder, DatosComunes datos) {
		if (holder.imagenSimbolo != null) {
			holder.imagenSimbolo.setImageLevel(datos.getSimbolo());
		}
		if (holder.textoViento != null) {
			// Gusts are converted to the chosen speed unit and truncated to a whole number; for
			// example, 12.7 is shown as "12".
			holder.textoViento.setText(Integer.toString((int) Unidades.Velocidad.convertir(datos.getRachas(), unidad_velocidad)));
			Drawable fondo = holder.textoViento.getBackground();
			if (fondo != null) {
				// Wind direction is shown through the level of the background drawable, so it only
				// changes the picture when that background reacts to levels.
				fondo.setLevel(datos.getSimboloViento());
			}
		}
		if (holder.textoVientoSimbolo != null) {
			holder.textoVientoSimbolo.setText(textoVelocidad);
		}
		if (holder.textoPrecipitacion != null) {
			// Zero rain is printed as "0" plus the symbol, with no conversion.
			if (datos.getLluvia() == 0) {
				holder.textoPrecipitacion.setText("0" + simboloLluvia);
			} else {
				holder.textoPrecipitacion.setText(Unidades.Precipitacion.convertir(datos.getLluvia(), Unidades.getUnidadPrecipitacion()) + simboloLluvia);
			}
		}
		if (holder.textoHumedad != null) {
			holder.textoHumedad.setText(datos.getHumedad() + "%");
		}
	}

	/**
	 * Atenúa un dato secundario de la fila.
	 */
	void transparencia(TextView texto) {
		if (texto != null) {
			// An alpha of 0.6 leaves the secondary text at 60 percent opacity.
			texto.setAlpha(0.6f);
		}
	}

	/**
	 * Vistas comunes de las filas de días y horas.
	 */
	static class ViewHolderComun {
		ImageView imagenSimbolo;
		TextView textoViento, textoVientoSimbolo, textoMedia, textoPrecipitacion, textoHumedad, textoCAPE;
	}
}
