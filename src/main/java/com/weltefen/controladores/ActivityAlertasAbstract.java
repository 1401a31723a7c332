/*
 * Alerts tab screen. onCreate wires the day buttons and the province list. onResume reads how many
 * alert days the selected country has, shows that many buttons, and starts a CargaAlertas download
 * only when the static cache is null and no earlier download is still pending or running.
 * mostrarDia rebuilds the list from the cache for diaSeleccionado; it runs after a day click and
 * again when the download finishes, and the finished download also pushes today's count to the
 * main tab activity.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.AlertasCarga;
import com.weltefen.alertas.ProvinciaAlertas;
import com.weltefen.utiles.Pais;

import java.util.ArrayList;

/**
 * Pestaña de alertas: un boton por cada dia de alertas del pais (hoy, mañana, pasado mañana), las
 * provincias con alertas del dia elegido y, al pulsar una, sus alertas en un dialogo. Un pais sin
 * dias de alertas muestra que no tiene servicio de alertas.
 */
public abstract class ActivityAlertasAbstract extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Button ids indexed by day: 0 is today, 1 tomorrow, 2 the day after. diaSeleccionado indexes
	 * both this array and the cached list of days.
	 */
	private final static int[] botonesDias = { R.id.hoy, R.id.manana, R.id.pmanana };

	private int diaSeleccionado = 0;
	private ArrayAdapter<ProvinciaAlertas> provincias;
	/**
	 * Kept so that onResume does not start a second download while one is still queued or running.
	 */
	private CargaAlertas carga;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alertas);

		for (int boton : botonesDias) {
			findViewById(boton).setOnClickListener(this);
		}
		provincias = new AdapterProvincias(this);
		ListView lista = (ListView) findViewById(R.id.mapa);
		lista.setAdapter(provincias);
		lista.setOnItemClickListener(this);
	}

	/**
	 * Los dias dependen del pais, que puede haber cambiado en las opciones; sin alertas en la
	 * cache se piden al servidor.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		final int dias = Pais.getAlertasDias();
		for (int i = 0; i < botonesDias.length; i++) {
			// Example: with 2 alert days, the hoy and manana buttons are visible and pmanana is
			// gone.
			findViewById(botonesDias[i]).setVisibility(i < dias ? View.VISIBLE : View.GONE);
		}
		findViewById(R.id.contenedor_botones).setVisibility(dias > 0 ? View.VISIBLE : View.GONE);
		findViewById(R.id.info).setVisibility(dias > 0 ? View.GONE : View.VISIBLE);
		// Example: day 2 was selected and the newly chosen country has only 1 day, so the
		// selection falls back to today.
		if (diaSeleccionado >= dias) {
			diaSeleccionado = 0;
		}

		// A country without alerts sets the main screen's count to 0 instead of keeping the
		// previous country's number.
		if (dias == 0) {
			actualizaIndicador(0);
		} else if (Alertas.getAlertas() == null && (carga == null || carga.getStatus() == AsyncTask.Status.FINISHED)) {
			carga = new CargaAlertas();
			carga.execute(Pais.getPeticion() + "?tipo=8&p=" + Pais.getPaisSeleccionado());
		}
		mostrarDia();
	}

	/**
	 * Rellena la lista con las provincias del dia seleccionado que estan en la cache.
	 */
	private void mostrarDia() {
		provincias.clear();
		ArrayList<Alertas> lista = Alertas.getAlertas();
		// The cache may be null while loading, or hold fewer days than the country reports. In
		// either case the list stays empty instead of indexing past the end.
		if (lista != null && diaSeleccionado < lista.size() && diaSeleccionado < Pais.getAlertasDias()) {
			provincias.addAll(lista.get(diaSeleccionado).getProvincias());
		}
		for (int i = 0; i < botonesDias.length; i++) {
			findViewById(botonesDias[i]).setSelected(i == diaSeleccionado);
		}
	}

	/**
	 * Does nothing when ActivityTiempoAbstract.getYo() returns null.
	 */
	private void actualizaIndicador(int cantidad) {
		if (ActivityTiempoAbstract.getYo() != null) {
			ActivityTiempoAbstract.getYo().setCantidadAlertas(cantidad);
		}
	}

	public void onClick(View v) {
		// Matches the clicked view's id against each day button; a click on any other view changes
		// nothing.
		for (int i = 0; i < botonesDias.length; i++) {
			if (v.getId() == botonesDias[i]) {
				diaSeleccionado = i;
				mostrarDia();
			}
		}
	}

	/**
	 * Muestra en un dialogo las alertas de la provincia pulsada.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ProvinciaAlertas provincia = provincias.getItem(position);
		// Una actividad dentro de las pestañas no puede abrir ventanas propias: se usa la del padre.
		Dialog dialogo = new Dialog(getParent() != null ? getParent() : this);
		dialogo.setTitle(provincia.getNombre());
		dialogo.setContentView(R.layout.popup);
		((ListView) dialogo.findViewById(R.id.listView)).setAdapter(
				new AdapterAlertas(this, R.layout.alerta_bloque, provincia.getAlertas().toArray()));
		dialogo.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Clearing first stops items from piling up, because this runs every time the menu is
		// about to be shown.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_prediccion_detalle, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.setup) {
			ActivityTiempoAbstract.getYo().mostrarSetup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	protected abstract Context getPackageContext();

	/**
	 * Fila de una provincia: nombre, cantidad de alertas y nivel de riesgo.
	 */
	private static final class AdapterProvincias extends ArrayAdapter<ProvinciaAlertas> {
		AdapterProvincias(Context contexto) {
			super(contexto, R.layout.boton_alertas);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View fila = convertView;
			if (fila == null) {
				// A row is inflated only when there is no recycled view to reuse.
				fila = View.inflate(getContext(), R.layout.boton_alertas, null);
			}
			ProvinciaAlertas provincia = getItem(position);
			((TextView) fila.findViewById(R.id.boton)).setText(provincia.getNombre());
			((TextView) fila.findViewById(R.id.cantidad_alertas)).setText(getContext().getResources()
					.getQuantityString(R.plurals.cantidad_alertas, provincia.getCantidad(), provincia.getCantidad()));
			((ImageView) fila.findViewById(R.id.nivel)).setImageLevel(provincia.getRiesgo());
			return fila;
		}
	}

	private class CargaAlertas extends AlertasCarga {
		@Override
		protected void finalizacion(ArrayList<Alertas> lista) {
			// Only the first day, today, feeds the indicator. An empty list leaves the indicator
			// unchanged.
			if (!lista.isEmpty()) {
				actualizaIndicador(lista.get(0).getCantidad());
			}
			// Redraws even after a failed download; the list is then refilled from whatever the
			// cache holds, or left empty.
			mostrarDia();
		}
	}
}
