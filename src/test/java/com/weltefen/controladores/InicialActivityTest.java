/*
 * Tests the welcome screen that a fresh install shows. TiempoActivity is started with a MAIN
 * intent and requests InicialActivity for a result, and that screen is then built from the very
 * intent it requested. The user searches for a town, picks a profile and a language, then confirms
 * or presses Back. devolver hands the result back, and TiempoActivity then either restarts into
 * its tabs or closes. Before each test the static town list is emptied by reflection, as it would
 * be in a new process. gpsEnMadrid gives the location service a known last position.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.TextView;

import com.spinnerwheel.WheelVerticalView;
import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Pais;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import ar.com.obvavia.aplicacion.InicialActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pantalla de bienvenida, abierta por TiempoActivity en una instalacion nueva */
public class InicialActivityTest extends PruebaBase {

	/**
	 * tiempo and pedida are set by abrirBienvenida and read by devolver, so devolver only works
	 * after a welcome screen has been opened in the same test.
	 */
	private TiempoActivity tiempo;
	private Intent pedida;

	/** La rueda de localidades es estatica: vacia, como al arrancar el proceso */
	@Before
	public void procesoNuevo() throws Exception {
		// The static list outlives a single test in the same JVM; clearing it keeps towns loaded
		// by one test out of the next test's wheel.
		java.lang.reflect.Field localidades = ActivityInicialAbstract.class.getDeclaredField("localidades");
		localidades.setAccessible(true);
		((List<?>) localidades.get(null)).clear();
	}

	private InicialActivity bienvenida() {
		return abrirBienvenida().get();
	}

	private ActivityController<InicialActivity> abrirBienvenida() {
		// On a fresh install, a MAIN launch makes TiempoActivity request the welcome screen. That
		// request is captured and then cleared, so later checks see only the activities started
		// after it.
		tiempo = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		pedida = shadowOf((Activity) tiempo).getNextStartedActivityForResult().intent;
		shadowOf((Activity) tiempo).clearNextStartedActivities();
		assertEquals(InicialActivity.class.getName(), pedida.getComponent().getClassName());
		// Building the welcome screen from the requested intent lets receiveResult in devolver
		// match the result to that request.
		ActivityController<InicialActivity> inicial = Robolectric.buildActivity(InicialActivity.class, pedida).setup();
		esperar();
		return inicial;
	}

	private static void buscar(InicialActivity inicial, String texto) {
		((EditText) inicial.findViewById(R.id.textoBuscador)).setText(texto);
		inicial.findViewById(R.id.botonBuscador).performClick();
		// Waits for the search request to finish before the caller inspects dialogs or toasts.
		esperar();
	}

	/** Devuelve a TiempoActivity el resultado de la bienvenida */
	private void devolver(InicialActivity inicial) {
		// devolver requires a finished screen with RESULT_OK, then delivers the result to
		// TiempoActivity as the system would.
		assertTrue(inicial.isFinishing());
		ShadowActivity sombra = shadowOf(inicial);
		assertEquals(Activity.RESULT_OK, sombra.getResultCode());
		shadowOf((Activity) tiempo).receiveResult(pedida, sombra.getResultCode(), sombra.getResultIntent());
	}

	/** Si el servidor recibio una busqueda por nombre desde la peticion numero desde */
	private static boolean busquedas(int desde) {
		List<String> peticiones = servidor.getPeticiones();
		// Only requests made after position desde are checked, so searches from earlier in the
		// test do not count; a request containing "tipo=3" counts as a search by name.
		return peticiones.subList(desde, peticiones.size()).stream().anyMatch(p -> p.contains("tipo=3"));
	}

	private static List<String> textos(WheelVerticalView rueda) {
		List<String> textos = new ArrayList<String>();
		// Reads the wheel's laid-out children rather than an adapter, so only the items currently
		// shown are returned.
		for (int i = 0; i < rueda.getChildCount(); i++) {
			textos.add(((TextView) rueda.getChildAt(i)).getText().toString());
		}
		return textos;
	}

	@Test
	public void buscaEligeConfirmaYReiniciaEnPestanas() throws Exception {
		// Atras cierra la aplicacion; el proceso sigue y el lanzador la vuelve a abrir
		InicialActivity inicial = bienvenida();
		// Back is pressed first and the result is returned. A second welcome screen then opens in
		// the same process, to check that the wheel fills again after a close.
		inicial.onBackPressed();
		devolver(inicial);
		inicial = bienvenida();
		WheelVerticalView rueda = (WheelVerticalView) inicial.findViewById(R.id.spinner_localidades);
		// la rueda se llena con las principales ciudades del pais por defecto (67), pedidas por id
		List<String> principales = Arrays.asList("Buenos Aires", "Córdoba", "Rosario", "Mendoza");
		assertFalse(textos(rueda).isEmpty());
		// The wheel must not be empty, and every entry must be one of the expected cities; the
		// message prints the actual contents if it fails.
		assertTrue(textos(rueda).toString(), principales.containsAll(textos(rueda)));

		buscar(inicial, "Salta");
		AlertDialog resultados = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(resultados.isShowing());
		// Picking the first result puts "Salta" at wheel position 0 and selects it.
		resultados.getListView().performItemClick(null, 0, 0);
		assertEquals(0, rueda.getCurrentItem());
		assertEquals("Salta", textos(rueda).get(0));

		// pais espanol (posicion 0 de la rueda de perfiles)
		((WheelVerticalView) inicial.findViewById(R.id.spinner_perfil)).setCurrentItem(0);
		inicial.findViewById(R.id.confirmar).performClick();
		// Without the "cerrar" extra, TiempoActivity restarts instead of closing.
		assertFalse(shadowOf(inicial).getResultIntent().hasExtra("cerrar"));
		// el idioma del telefono (posicion 0 de su rueda) es su codigo, tambien para los recursos
		String telefono = Locale.getDefault().getLanguage();
		assertEquals(telefono, Idioma.get());
		assertEquals(telefono, inicial.getResources().getConfiguration().locale.getLanguage());
		// The confirmed town becomes the saved default and is marked fixed.
		Localidad elegida = Localidades.predeterminada(inicial);
		assertEquals("Salta", elegida.getNombre());
		assertTrue(elegida.isFija());

		devolver(inicial);
		assertTrue(tiempo.isFinishing());
		// The OK result finishes TiempoActivity and starts a new TiempoActivity; that intent is
		// built next to follow the restart.
		Intent reinicio = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), reinicio.getComponent().getClassName());
		shadowOf((Activity) tiempo).clearNextStartedActivities();
		TiempoActivity nueva = Robolectric.buildActivity(TiempoActivity.class, reinicio).setup().get();
		// el nuevo arranque lee el pais guardado y abre las pestanas, la de prediccion con la elegida
		assertEquals(18, Pais.getPaisSeleccionado());
		// No new request for the welcome screen shows that the saved setup is now used.
		assertNull(shadowOf((Activity) nueva).getNextStartedActivityForResult());
		// Waits until all three tabs exist and then for their loads, before it reads the forecast
		// tab's title.
		esperarHasta(() -> nueva.getTabHost().getTabWidget().getTabCount() == 3);
		esperar();
		Activity prediccion = nueva.getLocalActivityManager().getActivity("prediccion");
		assertEquals("Salta", ((TextView) prediccion.findViewById(R.id.localidad_marco)).getText().toString());
	}

	/** Enciende el gps con Madrid como ultima posicion conocida, y devuelve el gestor de posiciones */
	static ShadowLocationManager gpsEnMadrid() {
		// Enabling the GPS provider and setting its last known location lets the screen get a
		// position with no real fix.
		ShadowLocationManager gps = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		Location madrid = new Location(LocationManager.GPS_PROVIDER);
		madrid.setLatitude(40.4168);
		madrid.setLongitude(-3.7038);
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		gps.setLastKnownLocation(LocationManager.GPS_PROVIDER, madrid);
		return gps;
	}

	/** Con posicion la rueda empieza por la localidad detectada, una vez aunque la posicion se repita; al cerrar no se piden mas */
	@Test
	public void localidadDetectadaUnaVezYSinPosicionesAlCerrar() throws Exception {
		ShadowLocationManager gps = gpsEnMadrid();
		ActivityController<InicialActivity> inicial = abrirBienvenida();
		WheelVerticalView rueda = (WheelVerticalView) inicial.get().findViewById(R.id.spinner_localidades);
		// Once Madrid appears, the same location is delivered again; the wheel must still hold
		// Madrid only once.
		esperarHasta(() -> textos(rueda).contains("Madrid"));
		gps.simulateLocation(inicial.get().getSystemService(LocationManager.class).getLastKnownLocation(LocationManager.GPS_PROVIDER));
		esperar();
		assertEquals(Arrays.asList("Madrid"), textos(rueda));
		// Exactly one listener is registered while the screen is open, and none remain after
		// pause, stop and destroy.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		inicial.pause().stop().destroy();
		assertTrue(gps.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void textoCortoSinResultadosYAtras() {
		InicialActivity inicial = bienvenida();
		// Snapshot of the request count, so busquedas looks only at requests sent by this test's
		// searches.
		int peticiones = servidor.getPeticiones().size();
		// "Sa" has only two letters: the minimum-letters toast appears and no search request is
		// sent.
		buscar(inicial, "Sa");
		assertEquals(inicial.getString(R.string.minimo_letras), ShadowToast.getTextOfLatestToast());
		assertFalse(busquedas(peticiones));

		// A longer name is sent to the server; it has no match, so the no-results toast appears.
		buscar(inicial, "Zzyzx");
		assertTrue(busquedas(peticiones));
		assertEquals(inicial.getString(R.string.sin_resultados), ShadowToast.getTextOfLatestToast());
		// solo se mostro el progreso, y ya esta cerrado
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Atras cierra la aplicacion sin reiniciarla
		inicial.onBackPressed();
		// Back here sets cerrar to true, so TiempoActivity finishes and starts nothing.
		assertTrue(shadowOf(inicial).getResultIntent().getBooleanExtra("cerrar", false));
		devolver(inicial);
		assertTrue(tiempo.isFinishing());
		assertNull(shadowOf((Activity) tiempo).getNextStartedActivity());
	}
}
