/*
 * Drives the alerts screen and the share screen under Robolectric and checks what they show and
 * send. Before each test the static alert cache in Alertas is cleared. abrir sets the selected
 * country, builds and sets up AlertasActivity and waits before returning it. provincias flattens
 * every row of the province list into one string that a single assertEquals can compare. The tests
 * cover today, tomorrow and the day after together with one province's alert dialog, then a
 * country with no alerts followed by a country change, then the chooser intent built from
 * ShareActivity's static subject and body.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.alertas.Alertas;
import com.weltefen.host.PruebaBase;
import com.weltefen.utiles.Pais;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ar.com.obvavia.aplicacion.AlertasActivity;
import ar.com.obvavia.aplicacion.ShareActivity;

/** Pantalla de alertas con los avisos de stubs/servidor/datos/alertas.txt, y ShareActivity */
public class AlertasActivityTest extends PruebaBase {

	@Before
	public void sinAlertas() {
		// Alertas keeps its list in static state across tests, so clearing it here makes each
		// screen load again instead of reusing what an earlier test fetched.
		Alertas.setAlertas(null);
	}

	private static ActivityController<AlertasActivity> abrir(int pais) {
		// Set before the activity is built, so the screen's first load already uses this country.
		Pais.setPaisSeleccionado(pais);
		ActivityController<AlertasActivity> pantalla = Robolectric.buildActivity(AlertasActivity.class).setup();
		// Waits for work started by setup, so the caller gets a screen that has finished loading.
		esperar();
		return pantalla;
	}

	private static String texto(View fila, int id) {
		return ((TextView) fila.findViewById(id)).getText().toString();
	}

	/** Las provincias listadas: "nombre cantidad nivel", separadas por comas */
	private static String provincias(AlertasActivity alertas) {
		// Each row is rendered with getView(i, null, null), so it is a fresh view not affected by
		// the ListView's recycling. Its name, the digits of its count and its level drawable's
		// level are joined. For example, a row named Valencia whose count text holds 2 and whose
		// drawable is at level 2 gives "Valencia 2 2". An empty adapter gives "".
		ListAdapter adaptador = ((ListView) alertas.findViewById(R.id.mapa)).getAdapter();
		StringBuilder lista = new StringBuilder();
		for (int i = 0; i < adaptador.getCount(); i++) {
			View fila = adaptador.getView(i, null, null);
			// replaceAll("\\D", "") keeps only the digits, so any label or brackets around the
			// count do not affect the comparison.
			lista.append(i > 0 ? ", " : "").append(texto(fila, R.id.boton)).append(' ')
					.append(texto(fila, R.id.cantidad_alertas).replaceAll("\\D", "")).append(' ')
					.append(((ImageView) fila.findViewById(R.id.nivel)).getDrawable().getLevel());
		}
		return lista.toString();
	}

	@Test
	public void provinciasDeHoyOtroDiaYAlertasDeUnaProvincia() {
		AlertasActivity alertas = abrir(18).get();
		// This country has alerts, so the day-after button is visible and the no-service info
		// stays hidden.
		assertEquals(View.VISIBLE, alertas.findViewById(R.id.pmanana).getVisibility());
		assertEquals(View.GONE, alertas.findViewById(R.id.info).getVisibility());
		assertTrue(alertas.findViewById(R.id.hoy).isSelected());
		assertEquals("Madrid 1 1, Valencia 2 2, A Coruña 1 1", provincias(alertas));
		// The first cache entry's quantity of 4 equals the sum of today's row counts, 1 + 2 + 1.
		assertEquals(3, Alertas.getAlertas().size());
		assertEquals(4, Alertas.getAlertas().get(0).getCantidad());

		// Valencia: dos alertas; la segunda sin comentario oculta ese bloque
		ListView lista = (ListView) alertas.findViewById(R.id.mapa);
		// populateItems lays out the child views, so performItemClick on position 1 (Valencia) has
		// a real row to click.
		shadowOf(lista).populateItems();
		shadowOf(lista).performItemClick(1);
		// The click opens a dialog that lists that province's alerts; the dialog is fetched
		// through the shadow as the latest one shown.
		Dialog dialogo = ShadowDialog.getLatestDialog();
		assertTrue(dialogo.isShowing());
		ListAdapter avisos = ((ListView) dialogo.findViewById(R.id.listView)).getAdapter();
		assertEquals(2, avisos.getCount());
		View primera = avisos.getView(0, null, null);
		assertEquals("Lluvias", texto(primera, R.id.fenomeno));
		assertEquals("Litoral sur de Valencia", texto(primera, R.id.ambito));
		// Only the " 06:00" ending is fixed here; the text before it is not asserted.
		assertTrue(texto(primera, R.id.inicio).endsWith(" 06:00"));
		assertTrue(texto(primera, R.id.fecha).endsWith("06:00"));
		assertEquals("70%-90%", texto(primera, R.id.probabilidad));
		assertEquals("Acumulados de 60 mm en 12 horas.", texto(primera, R.id.comentarios));
		// This alert's level, 2, matches the level shown on Valencia's province row.
		assertEquals(2, ((ImageView) primera.findViewById(R.id.nivel)).getDrawable().getLevel());
		View segunda = avisos.getView(1, null, null);
		assertEquals("Tormentas", texto(segunda, R.id.fenomeno));
		assertEquals(View.GONE, segunda.findViewById(R.id.bloque_comentarios).getVisibility());
		assertEquals(View.VISIBLE, segunda.findViewById(R.id.bloque_ambito).getVisibility());
		// la fila de la segunda, reciclada para la primera, muestra la primera con su comentario
		View reciclada = avisos.getView(0, segunda, null);
		assertEquals("Lluvias", texto(reciclada, R.id.fenomeno));
		assertEquals("Acumulados de 60 mm en 12 horas.", texto(reciclada, R.id.comentarios));
		assertEquals(View.VISIBLE, reciclada.findViewById(R.id.bloque_comentarios).getVisibility());
		assertEquals(View.VISIBLE, reciclada.findViewById(R.id.separador_comentarios).getVisibility());

		// Each day button selects itself and replaces the list with that day's provinces.
		alertas.findViewById(R.id.manana).performClick();
		assertTrue(alertas.findViewById(R.id.manana).isSelected());
		assertEquals("Madrid 1 1, Sevilla 1 2", provincias(alertas));
		alertas.findViewById(R.id.pmanana).performClick();
		assertEquals("Barcelona 1 1", provincias(alertas));
	}

	/** Un pais sin alertas avisa de que no hay servicio; el cambio de pais (cache vacia) recarga */
	@Test
	public void paisSinAlertasYCambioDePais() {
		// With this country nothing loads: the info text shows, the button container is hidden,
		// provincias returns "" and the static cache stays null.
		ActivityController<AlertasActivity> pantalla = abrir(196);
		AlertasActivity alertas = pantalla.get();
		assertEquals(View.VISIBLE, alertas.findViewById(R.id.info).getVisibility());
		assertEquals(View.GONE, alertas.findViewById(R.id.contenedor_botones).getVisibility());
		assertEquals("", provincias(alertas));
		assertEquals(null, Alertas.getAlertas());

		// como al elegir otro pais en las opciones
		Pais.setPaisSeleccionado(135);
		// A new country alone does not trigger a reload; the cache is emptied too, and pause then
		// resume makes the screen load again for the new country.
		Alertas.setAlertas(null);
		pantalla.pause().resume();
		esperar();
		assertEquals(View.GONE, alertas.findViewById(R.id.info).getVisibility());
		// For this country only tomorrow's button appears next to today; the day-after button is
		// gone.
		assertEquals(View.VISIBLE, alertas.findViewById(R.id.manana).getVisibility());
		assertEquals(View.GONE, alertas.findViewById(R.id.pmanana).getVisibility());
		assertEquals("Paris 1 1, Bouches-du-Rhône 1 2", provincias(alertas));
	}

	@Test
	public void shareEnviaAsuntoYCuerpoPorElSelector() {
		// ShareActivity reads its subject and body from static setters, so they must be set before
		// it is built.
		ShareActivity.setShareAsunto("Madrid");
		ShareActivity.setShareCuerpo("http://www.portal01.example/madrid");
		ShareActivity compartir = Robolectric.buildActivity(ShareActivity.class).setup().get();
		// Setup starts a chooser straight away and finishes. The chooser wraps an ACTION_SEND
		// text/plain intent that carries the subject and the body.
		Intent selector = shadowOf(compartir).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		assertEquals(compartir.getString(R.string.share_titulo), selector.getStringExtra(Intent.EXTRA_TITLE));
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("text/plain", envio.getType());
		assertEquals("Madrid", envio.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("http://www.portal01.example/madrid", envio.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(compartir.isFinishing());
	}
}
