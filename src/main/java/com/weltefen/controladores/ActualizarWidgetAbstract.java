/*
 * Draws one home-screen weather widget from a locality's stored forecast. The constructor picks
 * the small or medium layout from the widget provider's name, loads language and units from the
 * database, and reads the locality tied to the widget id. actualizar takes the forecast from
 * memory or the database and asks it to reload. It redraws when the forecast was reloaded or the
 * caller forces it, and recargada redraws again when a reload reports back. refrescaWidget
 * rebuilds every control into one RemoteViews and pushes it through AppWidgetManager. Subclasses
 * supply the activity that opens when the widget is tapped.
 */
package com.weltefen.controladores;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Unidades;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Registering as the forecast's delegate routes reload results into recargada. The locality
 * callback lands in actualizada.
 */
public abstract class ActualizarWidgetAbstract implements PrediccionDelegate,
		LocalidadDelegate {

	/**
	 * Set by the constructor; the drawing code compares it with R.id.widget_mediano and R.id.widget
	 * to tell the layouts apart.
	 */
	private int layoutWidget = R.id.widget;
	private static final int textoLocalidad = R.id.localidad;
	private static final int textoDescripcion = R.id.descripcion;
	private static final int imagenSimboloActual = R.id.simbolo_actual;
	private static final int textoTemperatura = R.id.temperatura;
	private static final int imagenSimboloVientoActual = R.id.simbolo_viento_actual;
	private static final int textoViento = R.id.viento_actual;
	private static final int textoFecha = R.id.fecha;
	private static final int textoDia1 = R.id.dia1;
	private static final int textoMaxima1 = R.id.maxima1;
	private static final int textoMinima1 = R.id.minima1;
	private static final int imagenSimbolo1 = R.id.simbolo1;

	private Localidad localidad;
	private int widgetId;
	private Context context;
	private AppWidgetManager appWidgetManager;
	private boolean contadorHora = false;
	private final int numDias = 5; // Dias que se muestran en el widget
	private Resources res;
	private RemoteViews controles;
	private String[] unidades;
	private boolean widgetPequenio = false;
	private int unidadTemperatura, unidadVelocidad;
	private String url_peticiones;
	/**
	 * When false, refrescaWidget does not attach the tap intent. actualizar(forzar, permitir) sets
	 * it only for the length of one call.
	 */
	private boolean permitir = true;

	public ActualizarWidgetAbstract(Context _context,
			AppWidgetManager _appWidgetManager, int _widgetId) {
		context = _context;
		appWidgetManager = _appWidgetManager;
		widgetId = _widgetId;
		res = context.getResources();

		// Distinguir entre widget pequeño y mediano
		AppWidgetProviderInfo i = appWidgetManager.getAppWidgetInfo(widgetId);
		// Only a provider whose flattened component name contains "WidgetMediano" gets the medium
		// layout. Any other provider falls through to the small one.
		if (i.provider.flattenToString().contains("WidgetMediano")) {
			layoutWidget = R.id.widget_mediano;
			controles = new RemoteViews(context.getPackageName(),
					R.layout.widget_mediano);
		} else {
			layoutWidget = R.id.widget;
			controles = new RemoteViews(context.getPackageName(),
					R.layout.widget);
			widgetPequenio = true;
		}

		unidades = res.getStringArray(R.array.temperatura_simbolo);
		url_peticiones = Pais.getPeticion();

		// Cargamos las opciones de la BBDD
		SQLiteDatabase db = DB.iniciar(context);
		if (db != null) {
			Idioma.cargar(db, context);
			Unidades.cargar(db);

			unidadTemperatura = Unidades.getUnidadTemperatura();
			unidadVelocidad = Unidades.getUnidadVelocidad();
			// cargaLocalidad closes this connection. If the database cannot be opened, localidad
			// stays null and actualizar never draws anything.
			cargaLocalidad(db);
		}
	}

	private void cargaLocalidad(SQLiteDatabase db) {
		if (db != null) {
			Cursor resultados = db.rawQuery(
					"SELECT localidad FROM widgets WHERE id=?",
					new String[] { Integer.toString(widgetId) });

			// With no row for this widget id, or with a locality flagged as erroneous, localidad
			// is left null.
			if (resultados.moveToFirst()) {

				// Cargamos la localidad seleccionada
				localidad = new Localidad(db, resultados.getInt(0));
				if (localidad.isErronea()) {
					localidad = null;
				}
			}
			resultados.close();
			// This closes the connection the constructor opened, so nothing may use db after this
			// call.
			db.close();
		}
	}

	// Actualiza indicando si se permite abrir el tiempo al pulsar el widget
	public final void actualizar(boolean forzar, boolean permitir) {
		this.permitir = permitir;
		// The flag must be restored after the call, or later updates on this instance would keep
		// the tap intent off.
		actualizar(forzar);
		this.permitir = true;
	}

	public final void actualizar(boolean forzar) {
		if (localidad != null) {
			// Cargamos la prediccion si esta en la bbdd
			Prediccion p = localidad.getPrediccion();

			if (p == null) {
				// Sacarlo de la BBDD
				SQLiteDatabase db = DB.iniciar(context);
				if (db != null) {
					localidad.inicializarPrediccion(db);
					p = localidad.getPrediccion();
					db.close();
				}
			}

			if (p != null) {
				p.setDelegate(this);
				// The delegate is set before the reload so that a reported result reaches
				// recargada. A true result or a forced call redraws right away.
				boolean seHaRecargado = p.recargar(context, Pais.getPeticion(),
						false);

				if (seHaRecargado || forzar) {
					refrescaWidget(p);
				}
			}
		}
	}

	// Pintamos la prediccion actual con temperatura y demas
	private void pintarActual(Dia dia) {
		// When no hour of the day matches the current one, the whole current-conditions panel is
		// left as it was.
		Hora horaActual = dia.buscarHora(Hora.horaActual());

		if (horaActual != null) {
			controles.setTextViewText(textoLocalidad,
					getStringReducido(localidad.getNombre(), 20));
			if (layoutWidget == R.id.widget_mediano) {
				controles.setTextViewText(
						textoDescripcion,
						res.getStringArray(R.array.descripcion_simbolo)[horaActual
								.getSimbolo() % 20]);
				String hora = "";
				// Drops a leading zero, so "09…" shows as "9h" and "14…" shows as "14h".
				if (horaActual.getHora().charAt(0) != '0')
					hora = horaActual.getHora().substring(0, 2) + "h";
				else
					hora = horaActual.getHora().substring(1, 2) + "h";
				controles.setTextViewText(
						textoFecha,
						String.format(
								res.getString(R.string.widget_fecha),
								res.getStringArray(R.array.semana_corta)[dia
										.getDiaSemana() - 1], dia.getDia(), res
										.getStringArray(R.array.meses_cortos)[dia
										.getMes()], hora));
			}

			// The level chooses which image of the level-based drawable is current, and that
			// bitmap is copied into the remote view.
			Drawable drawable = res.getDrawable(R.drawable.simbolo_grande);
			drawable.setLevel(horaActual.getSimbolo());
			controles.setImageViewBitmap(imagenSimboloActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			if (Build.VERSION.SDK_INT > 10) {
				// Dibujamos el background en funcion del tiempo (solo desde
				// Honeycomb)
				if ((horaActual.getSimbolo() > 1 && horaActual.getSimbolo() < 5)
						|| (horaActual.getSimbolo() > 21 && horaActual
								.getSimbolo() < 25)) {
					controles.setImageViewResource(R.id.background,
							R.drawable.tiempo_nublado);
				} else if (horaActual.getSimbolo() >= 5) {
					controles.setImageViewResource(R.id.background,
							R.drawable.tiempo_lluvioso);
				} else {
					controles.setImageViewResource(R.id.background,
							R.drawable.tiempo_soleado);
				}
			}

			controles.setTextViewText(
					textoTemperatura,
					String.format(res.getString(R.string.widget_temperatura),
							Integer.toString(Unidades.Temperatura.convertir(
									horaActual.getTemperatura(),
									unidadTemperatura)),
							unidades[unidadTemperatura]));

			drawable = res.getDrawable(R.drawable.viento_widget_grande);
			drawable.setLevel(horaActual.getSimboloViento());
			controles.setImageViewBitmap(imagenSimboloVientoActual,
					((BitmapDrawable) drawable.getCurrent()).getBitmap());

			// The wind text shows gusts, not mean wind, and the cast truncates the converted
			// value.
			controles.setTextViewText(
					textoViento,
					Integer.toString((int) Unidades.Velocidad.convertir(
							horaActual.getRachas(), unidadVelocidad)));
		}
	}

	// Inserta un dia en el panel central
	private void pintarDia(int diaSemanaInt, int tempMaxima, int temMinima,
			int simbolo) {
		// Each day is a separate row layout appended to the central container.
		RemoteViews diaTiempo = new RemoteViews(context.getPackageName(),
				R.layout.dia_widget);

		String diaSemana = res.getStringArray(R.array.semana_corta)[diaSemanaInt - 1];
		diaTiempo.setTextViewText(textoDia1, diaSemana);
		diaTiempo.setTextViewText(textoMaxima1,
				Unidades.Temperatura.convertir(tempMaxima, unidadTemperatura)
						+ "º");
		diaTiempo
				.setTextViewText(textoMinima1,
						Unidades.Temperatura.convertir(temMinima,
								unidadTemperatura) + "º");

		Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
		drawable.setLevel(simbolo);
		diaTiempo.setImageViewBitmap(imagenSimbolo1,
				((BitmapDrawable) drawable.getCurrent()).getBitmap());

		controles.addView(R.id.central, diaTiempo);
	}

	@Override
	public void recargada(Prediccion prediccion, boolean exito) {
		// Cargamos los datos de la BBDD
		if (!exito) {
			// On a failed reload the forecast is rebuilt from the database. If the database cannot
			// be opened, the forecast passed in is drawn instead.
			SQLiteDatabase db = DB.iniciar(context);
			if (db != null) {
				prediccion = new Prediccion(db, localidad);
				db.close();
			}
		}

		if (prediccion != null) {
			refrescaWidget(prediccion);
		}
	}

	private void refrescaWidget(Prediccion prediccion) {
		int min = prediccion.cantidadDias();

		// Borramos los dias si los hubiera
		controles.removeAllViews(R.id.central);

		// Draws at most numDias days. A forecast with 3 days yields 3 rows. Null days are skipped,
		// and a null first day leaves the current panel undrawn.
		for (int i = 0; i < numDias && i < min; i++) {
			Dia diaObjetivo = prediccion.getDia(i);

			if (diaObjetivo != null) {
				if (i == 0)
					pintarActual(diaObjetivo);

				pintarDia(diaObjetivo.getDiaSemana(),
						diaObjetivo.getTemperaturaMaxima(),
						diaObjetivo.getTemperaturaMinima(),
						diaObjetivo.getSimbolo());
			}
		}

		if (permitir) {
			// Boton para abrir el tiempo
			final Intent intent = new Intent(context, getTiempoActivity());
			intent.putExtra("localidad_id", localidad.getId());
			intent.putExtra("widget_id", widgetId);
			// Using the widget id as request code keeps one PendingIntent per widget. Otherwise
			// FLAG_UPDATE_CURRENT would make widgets share one intent and overwrite each other's
			// extras.
			PendingIntent pendingIntent = PendingIntent.getActivity(context,
					widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			controles.setOnClickPendingIntent(layoutWidget, pendingIntent);
		}

		// Actualizado
		if (layoutWidget != R.id.widget) {
			String actualizado = res.getString(R.string.fecha_default);
			Calendar calendario = Calendar.getInstance();
			actualizado = String.format(actualizado, (new SimpleDateFormat(
					"dd")).format(calendario.getTime()), (new SimpleDateFormat(
					"MM")).format(calendario.getTime()),
					calendario.get(Calendar.YEAR));
			controles.setTextViewText(R.id.actualizado, String.format(res
					.getString(R.string.ultima_actualizacion, actualizado)));

			actualizado = new SimpleDateFormat("HH:mm")
					.format(calendario.getTime());
			controles.setTextViewText(R.id.hora_actualizado, actualizado);
		}

		// Sends the complete view set. This replaces whatever the widget was showing before.
		appWidgetManager.updateAppWidget(widgetId, controles);
	}

	// Devuelve un string de algo mas de la cantidad de caracteres
	private String getStringReducido(String text, int limite) {
		// Text over the limit is cut and "..." is appended, so a 25-character name with limit 20
		// becomes 23 characters.
		if (text.length() > limite)
			text = text.substring(0, limite) + "...";
		return text;
	}

	protected abstract Class<?> getTiempoActivity();

	@Override
	public final void actualizada(Localidad localidad, boolean success) {
		// The locality is persisted only when its update succeeded. A failure changes nothing.
		if (success) {
			localidad.guardar(context);
		}
	}
}
