/*
 * Widget configuration screen. onCreate loads the language and country itself and reads the widget
 * id from the launching intent. It then fills the location list, or, when none are loaded yet,
 * starts loading them and waits with EsperaLocalidades. The user picks a stored location or
 * searches the server; picking a search result stores it if it is new, marks it selected and
 * redraws the list. Subclasses implement the click handling and actualizarWidget, reading
 * widgetId, localidadSeleccionada and vista.
 */
package com.weltefen.controladores;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Pantalla de configuracion de un widget: la vista 0 muestra la localidad elegida, la vista 1 la
 * lista de localidades guardadas y el buscador. Cada fila de la lista tiene como id su indice en
 * negativo (0, -1, -2...), asi onClick sabe que localidad se ha pulsado.
 */
public abstract class ConfiguracionWidgetInterface extends GoogleAnalyticsActivity implements View.OnClickListener {

	/**
	 * Ids exposed so subclasses' onClick can tell the four controls apart.
	 */
	protected static final int botonAceptar = R.id.confirmar;
	protected static final int cancelar = R.id.cancelar;
	protected static final int spinnerLocalidades = R.id.select;
	protected static final int botonBuscar = R.id.botonBuscador;

	/** Widget que se configura (del intent del lanzador) */
	protected int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	/** Localidad marcada en la lista, la que se guarda al aceptar */
	protected Localidad localidadSeleccionada = null;
	/** Vista mostrada: 0 la localidad elegida, 1 la lista con el buscador */
	protected int vista = 0;

	private ViewSwitcher switchel;
	private ProgressDialog cargando;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// El proceso puede arrancar aqui, sin pasar por TiempoActivity
		Idioma.cargar(this, false);
		ServicioWidgetAbstract.cargarPais(this);

		setContentView(R.layout.widget_configuracion);
		// Stays INVALID_APPWIDGET_ID when the intent carries no widget id.
		widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

		switchel = (ViewSwitcher) findViewById(R.id.switchel);
		findViewById(botonAceptar).setOnClickListener(this);
		findViewById(cancelar).setOnClickListener(this);
		findViewById(spinnerLocalidades).setOnClickListener(this);
		findViewById(botonBuscar).setOnClickListener(this);

		// Cannot be cancelled, so the user cannot dismiss it during a search. It closes in
		// procesoTerminado, or when building the search fails on encoding.
		cargando = new ProgressDialog(this);
		cargando.setCancelable(false);

		// An empty list means nothing is loaded yet. Localidades.cargar starts loading, and
		// EsperaLocalidades polls until loading ends before it fills the list.
		if (Localidades.get().isEmpty()) {
			Localidades.cargar(this, Pais.getPeticion());
			new EsperaLocalidades().execute();
		} else {
			rellenarLista();
		}
	}

	/**
	 * Pinta la lista de localidades y toma como seleccionada la que este marcada
	 */
	void rellenarLista() {
		ViewGroup lista = (ViewGroup) findViewById(R.id.listaLocalidades);
		lista.removeAllViews();
		// Reset so that, if no stored location is marked, the header shows the prompt text instead
		// of an old name.
		localidadSeleccionada = null;

		ArrayList<Localidad> localidades = Localidades.get();
		for (int i = 0; i < localidades.size(); i++) {
			Localidad localidad = localidades.get(i);
			View fila = View.inflate(this, R.layout.resultado_busqueda, null);
			((TextView) fila.findViewById(R.id.localidad)).setText(localidad.getNombre());
			((TextView) fila.findViewById(R.id.provincia)).setText(localidad.getProvincia());
			// Example: the third location gets id -2, so a click handler recovers the index by
			// negating the id; the first row gets 0.
			fila.setId(-i);
			fila.setOnClickListener(this);
			// If several locations are marked, the last one in the list wins.
			if (localidad.isSeleccionada()) {
				localidadSeleccionada = localidad;
				fila.setBackgroundColor(recursos.getColor(R.color.azulillo));
			}
			lista.addView(fila);
		}

		((TextView) findViewById(spinnerLocalidades)).setText(localidadSeleccionada != null
				? localidadSeleccionada.getNombre() : recursos.getString(R.string.seleccione_una_localidad));
	}

	/** Pasa a la lista de localidades */
	void navegaOtraVista() {
		switchel.setInAnimation(this, R.anim.horas_in);
		switchel.setOutAnimation(this, R.anim.dias_out);
		switchel.showNext();
		vista = 1;
	}

	/** Vuelve a la localidad elegida */
	void vuelveOtraVista() {
		switchel.setInAnimation(this, R.anim.dias_in);
		switchel.setOutAnimation(this, R.anim.horas_out);
		switchel.showPrevious();
		vista = 0;
	}

	/** Busca en el servidor la localidad escrita */
	void buscarLocalidad() {
		EditText texto = (EditText) findViewById(R.id.textoBuscador);
		String buscado = texto.getText().toString();
		// Fewer than 3 characters shows a short notice and sends no request.
		if (buscado.length() < 3) {
			Notificaciones.corta(recursos.getString(R.string.minimo_letras), this);
		} else {
			// Records the search text as custom variable 2 before searching.
			Analytics.trackCustomVar(2, "busqueda", buscado);
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(texto.getWindowToken(), 0);

			cargando.show();
			// The custom layout replaces the dialog's default look; its message view then gets the
			// searching text.
			cargando.setContentView(R.layout.mi_progreso);
			((TextView) cargando.findViewById(R.id.message)).setText(recursos.getString(R.string.buscando_localidad));
			try {
				// Creating Buscador starts the search, and the results arrive in procesoTerminado.
				// An encoding failure only closes the progress dialog, with no notice.
				new Buscador(buscado);
			} catch (UnsupportedEncodingException e) {
				cargando.dismiss();
			}
		}
	}

	/** Muestra los resultados de la busqueda en un dialogo */
	private void mostrarResultados(final ResultadoBuscador[] resultados) {
		// A null result and an empty result both show the no-results notice.
		if (resultados == null || resultados.length == 0) {
			Notificaciones.corta(recursos.getString(R.string.sin_resultados), this);
			return;
		}
		CharSequence[] nombres = new CharSequence[resultados.length];
		CharSequence[] provincias = new CharSequence[resultados.length];
		for (int i = 0; i < resultados.length; i++) {
			nombres[i] = resultados[i].getNombre();
			provincias[i] = resultados[i].getProvincia();
		}

		View titulo = View.inflate(this, R.layout.busqueda_dialogo, null);
		// Each row shows a result's name and province; tapping one passes that result to
		// anadirLocalidad.
		final AlertDialog dialogo = new AlertDialog.Builder(this)
				.setCustomTitle(titulo)
				.setAdapter(new ResultadosAdapter(this, R.layout.favorito, nombres, provincias),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								anadirLocalidad(resultados[item]);
							}
						})
				.create();
		// The custom title's close button dismisses the dialog without choosing anything.
		titulo.findViewById(R.id.cerrar_dialogo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogo.dismiss();
			}
		});
		dialogo.show();
	}

	/**
	 * Guarda la localidad encontrada y la deja marcada en la lista. Una que ya estaba se marca sin
	 * guardarla de nuevo, para no perder si es favorita.
	 */
	private void anadirLocalidad(ResultadoBuscador resultado) {
		// A database is opened only when the result's id is not already stored; a known location
		// is just selected.
		SQLiteDatabase db = Localidades.getId(resultado.getId()) == null ? DB.iniciar(this) : null;
		if (db != null) {
			// The new location is added to the in-memory list and saved before the database is
			// closed.
			Localidad localidad = new Localidad(db, resultado.getId(), resultado.getNombre(), resultado.getProvincia(),
					resultado.getUrl(), 0, false, false, resultado.getLongitud(), resultado.getLatitud());
			Localidades.anadir(localidad, db);
			localidad.guardar(db);
			db.close();
		}
		// Afterwards exactly the locations whose id matches the result are marked selected, and
		// all others are cleared.
		for (Localidad localidad : Localidades.get()) {
			localidad.setSeleccionada(localidad.getId() == resultado.getId());
		}
		rellenarLista();
	}

	protected abstract Context getPackageContext();

	/**
	 * Pinta el widget configurado
	 * @param widget id del widget
	 */
	protected abstract void actualizarWidget(int widget);

	/** Espera en segundo plano a que terminen de cargarse las localidades y pinta la lista */
	private class EsperaLocalidades extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... nada) {
			try {
				// Checks every 200 ms. An interruption stops the waiting, and the list is drawn
				// with whatever has loaded.
				while (Localidades.isCargando()) {
					Thread.sleep(200L);
				}
			} catch (InterruptedException e) {
				// se pinta lo que haya
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void nada) {
			// Skips drawing when the activity is already finishing by the time loading ends.
			if (!isFinishing()) {
				rellenarLista();
			}
		}
	}

	/** Busqueda por nombre con los resultados en un dialogo */
	private class Buscador extends BuscadorLocalidad {
		public Buscador(String texto) throws UnsupportedEncodingException {
			super(Pais.getPeticion(), texto, Pais.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador[] resultados) {
			// Results that arrive while the screen is closing are dropped.
			if (!isFinishing()) {
				if (cargando.isShowing()) {
					cargando.dismiss();
				}
				mostrarResultados(resultados);
			}
		}
	}
}
