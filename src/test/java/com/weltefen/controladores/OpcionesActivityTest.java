/*
 * Opens the main screen from a link, opens the options screen the way its settings button does,
 * and hands the options result back with salir. A RESULT_OK makes the main screen finish and start
 * again. The tests follow that restart to check the stored setting, the forecast figures and the
 * reopened options. Leaving without changes gives RESULT_CANCELED and no restart. One test edits
 * static Pais state and restores it in a finally block.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Dia;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import ar.com.obvavia.aplicacion.OpcionesActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pantalla de opciones, abierta desde la pantalla principal */
public class OpcionesActivityTest extends PruebaBase {

	/** Pantalla principal abierta con el intento dado, ya con sus pestanas */
	private static TiempoActivity principal(Intent intento) throws Exception {
		// Waits for all three tabs and then for their loads, so callers can read the tab contents
		// at once.
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, intento).setup().get();
		esperarHasta(() -> tiempo.getTabHost().getTabWidget().getTabCount() == 3);
		esperar();
		return tiempo;
	}

	private static Intent enlace() {
		// un enlace guarda la localidad 13584 y la muestra
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal08.example/?id=13584"));
	}

	private static ActivityController<OpcionesActivity> opciones(TiempoActivity tiempo) {
		tiempo.findViewById(R.id.configuracion).performClick();
		// The settings button starts OpcionesActivity for a result. The request is captured and
		// then cleared, so a later getNextStartedActivity sees only the restart.
		Intent pedida = shadowOf((Activity) tiempo).getNextStartedActivityForResult().intent;
		shadowOf((Activity) tiempo).clearNextStartedActivities();
		return Robolectric.buildActivity(OpcionesActivity.class, pedida).setup();
	}

	/** Sale de las opciones con su boton y devuelve el resultado a la pantalla principal */
	private static int salir(ActivityController<OpcionesActivity> controlador, TiempoActivity tiempo) {
		OpcionesActivity opciones = controlador.get();
		opciones.findViewById(R.id.volver).performClick();
		assertTrue(opciones.isFinishing());
		// The options activity goes through its shutdown before the result is delivered. The
		// intent passed to receiveResult names OpcionesActivity, to match the pending request.
		controlador.pause().stop().destroy();
		ShadowActivity sombra = shadowOf(opciones);
		shadowOf((Activity) tiempo).receiveResult(new Intent(tiempo, OpcionesActivity.class), sombra.getResultCode(), sombra.getResultIntent());
		return sombra.getResultCode();
	}

	@Test
	public void unidadCambiadaSeVeTrasElReinicioYEnLaPrediccion() throws Exception {
		TiempoActivity tiempo = principal(enlace());
		ActivityController<OpcionesActivity> controlador = opciones(tiempo);
		OpcionesActivity opciones = controlador.get();
		String[] unidades = opciones.getResources().getStringArray(R.array.temperatura_unidad);
		assertEquals(unidades[0], ((TextView) opciones.findViewById(R.id.text_temp)).getText().toString());
		opciones.findViewById(R.id.temperatura).performClick();
		((ListView) opciones.findViewById(R.id.lista_switch)).performItemClick(null, 1, 1);
		assertEquals(unidades[1], ((TextView) opciones.findViewById(R.id.text_temp)).getText().toString());

		assertEquals(Activity.RESULT_OK, salir(controlador, tiempo));
		assertTrue(tiempo.isFinishing());
		TiempoActivity nueva = principal(shadowOf((Activity) tiempo).getNextStartedActivity());
		// guardada para el proximo arranque
		SQLiteDatabase db = DB.iniciar(nueva);
		// The unit is stored in configuracion row 1 as the chosen index, 1.
		Cursor fila = db.rawQuery("SELECT valor FROM configuracion WHERE id=1", new String[] {});
		assertTrue(fila.moveToFirst());
		assertEquals(1, fila.getInt(0));
		fila.close();
		db.close();

		// las cifras de la prediccion, en Fahrenheit
		Activity prediccion = nueva.getLocalActivityManager().getActivity("prediccion");
		ListView lista = (ListView) prediccion.findViewById(R.id.lista_dias);
		ListAdapter adaptador = lista.getAdapter();
		String simbolo = prediccion.getResources().getStringArray(R.array.temperatura_simbolo)[1];
		int dias = 0;
		for (int i = 0; i < adaptador.getCount(); i++) {
			// The adapter mixes Dia rows with other rows; only Dia rows are checked.
			if (adaptador.getItem(i) instanceof Dia) {
				Dia dia = (Dia) adaptador.getItem(i);
				TextView maxima = (TextView) adaptador.getView(i, null, lista).findViewById(R.id.maxima);
				// Fahrenheit is Celsius × 1.8 + 32, rounded; for example, 21.5 gives 70.7, which
				// is shown as 71 followed by the unit symbol.
				assertEquals(Math.round(dia.getTemperaturaMaxima() * 1.8 + 32) + simbolo, maxima.getText().toString());
				dias++;
			}
		}
		// Requiring more than one Dia row makes the check cover several days, not just one or
		// none.
		assertTrue(dias > 1);

		// y en las opciones abiertas de nuevo
		controlador = opciones(nueva);
		assertEquals(unidades[1], ((TextView) controlador.get().findViewById(R.id.text_temp)).getText().toString());
		salir(controlador, nueva);
	}

	@Test
	public void paisSinServicioEnMedioDeLaTablaNoDescuadraLaLista() throws Exception {
		// Francia, segunda de la tabla de paises, sin servicio
		Pais.mapasSinServicio.add(135);
		try {
			TiempoActivity tiempo = principal(enlace());
			ActivityController<OpcionesActivity> controlador = opciones(tiempo);
			OpcionesActivity opciones = controlador.get();
			TextView pais = (TextView) opciones.findViewById(R.id.text_pais);
			assertTrue(pais.getText().toString().endsWith("(Argentina)"));
			opciones.findViewById(R.id.pais).performClick();
			ListView lista = (ListView) opciones.findViewById(R.id.lista_switch);
			// The last row must still select 155, shown as México, even with a country missing
			// from the middle of the table.
			lista.performItemClick(null, lista.getCount() - 1, 0);
			assertEquals(155, Pais.getPaisSeleccionado());
			assertTrue(pais.getText().toString().endsWith("(México)"));
			assertEquals(Activity.RESULT_OK, salir(controlador, tiempo));
		} finally {
			// Integer.valueOf makes remove delete the value 135 rather than the element at index
			// 135; the selected country is then reset for later tests.
			Pais.mapasSinServicio.remove(Integer.valueOf(135));
			Pais.setPaisSeleccionado(67);
		}
	}

	@Test
	public void salirSinCambiosNoReinicia() throws Exception {
		TiempoActivity tiempo = principal(enlace());
		ActivityController<OpcionesActivity> controlador = opciones(tiempo);
		OpcionesActivity opciones = controlador.get();
		// Atras desde la lista de eleccion vuelve a las opciones sin salir
		opciones.findViewById(R.id.temperatura).performClick();
		ViewSwitcher switcher = (ViewSwitcher) opciones.findViewById(R.id.switcher);
		// Child 1 is the choice list; Back returns to child 0 without finishing the activity.
		assertEquals(1, switcher.getDisplayedChild());
		opciones.onBackPressed();
		assertEquals(0, switcher.getDisplayedChild());
		assertFalse(opciones.isFinishing());

		// With no change the result is RESULT_CANCELED, so the main screen keeps running and
		// starts nothing.
		assertEquals(Activity.RESULT_CANCELED, salir(controlador, tiempo));
		assertFalse(tiempo.isFinishing());
		assertNull(shadowOf((Activity) tiempo).getNextStartedActivity());
	}
}
