/*
 * Tests the main tabbed TiempoActivity under Robolectric. procesoNuevo wipes the static caches in
 * Localidades, Alertas, ActivityTiempoAbstract (private fields through reflection) and
 * Configuracion, and PrediccionActivityTest calls it too, so it must stay usable from a fresh
 * instance. guardarLocalidad writes a fixed default locality and a country into the SQLite
 * database before any activity reads them. The tests check the three tabs and the alert counter
 * against the server's own answer, links that add and select a locality, restore from saved state
 * after statics are lost, and push registration.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.weltefen.alertas.Alertas;
import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.PeticionURL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ar.com.obvavia.aplicacion.AlertasActivity;
import ar.com.obvavia.aplicacion.MapasActivity;
import ar.com.obvavia.aplicacion.OpcionesActivity;
import ar.com.obvavia.aplicacion.PrediccionActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pantalla principal con una localidad guardada: pestañas, avisos, enlaces y registro push */
public class TiempoActivityTest extends PruebaBase {

	/** Estado estatico como al arrancar el proceso (otra prueba de esta JVM puede haberlo cambiado) */
	@Before
	public void procesoNuevo() throws Exception {
		// All three locality lists are emptied so the next activity reloads them from the
		// database.
		Localidades.getFijas().clear();
		Localidades.getNoFijas().clear();
		Localidades.get().clear();
		Alertas.setAlertas(null);
		ActivityTiempoAbstract.alertasCargadas = false;
		// inicializado and yo are private static fields, so they are set through reflection; false
		// and null make the next activity initialise again.
		java.lang.reflect.Field inicializado = ActivityTiempoAbstract.class.getDeclaredField("inicializado");
		inicializado.setAccessible(true);
		inicializado.set(null, false);
		java.lang.reflect.Field yo = ActivityTiempoAbstract.class.getDeclaredField("yo");
		yo.setAccessible(true);
		yo.set(null, null);
		// Marks the configuration as not loaded, so it is read again from the database.
		Configuracion.setCargada(false);
	}

	/** Guarda una localidad fija y predeterminada y el pais elegido, como tras la bienvenida */
	static void guardarLocalidad(int id, String nombre, int pais) {
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// Both boolean flags are true, which the class comment describes as fixed and default.
		new Localidad(db, id, nombre, nombre, "", 0, true, true, 0, 0).guardar(db);
		ContentValues valor = new ContentValues();
		valor.put("valor", pais);
		// The row with id 9 of configuracion receives the country; the database is closed so the
		// activity opens its own connection.
		db.update("configuracion", valor, "id=9", null);
		db.close();
	}

	private static TiempoActivity abrir(Intent intent) {
		return Robolectric.buildActivity(TiempoActivity.class, intent).setup().get();
	}

	/** Avisos de hoy del pais segun el servidor: suma de cantidad del primer dia */
	private static int avisosDeHoy(int pais) {
		// Asks the country's mobile URL for tipo=8. The document's first child is taken as the
		// first day, and each of its children as a province.
		Node dia = PeticionURL.peticionXMLInterpretada(Pais.url_peticion_movil.get(pais) + "?tipo=8&p=" + pais).getFirstChild();
		int total = 0;
		for (Node provincia = dia.getFirstChild(); provincia != null; provincia = provincia.getNextSibling()) {
			// Sums every province's cantidad attribute; for example, provinces with 2 and 3 give
			// 5, which must equal the tab counter text.
			total += Integer.parseInt(((Element) provincia).getAttribute("cantidad"));
		}
		return total;
	}

	private static boolean muestra(View vista, String texto) {
		// Depth-first search of the view tree for a TextView whose text matches exactly.
		if (vista instanceof TextView && texto.equals(((TextView) vista).getText().toString())) {
			return true;
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				if (muestra(((ViewGroup) vista).getChildAt(i), texto)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void pestanasConContadorDeAvisosYOpciones() throws Exception {
		guardarLocalidad(313, "Madrid", 18);
		TiempoActivity tiempo = abrir(new Intent(Intent.ACTION_MAIN));
		TabHost pestanas = tiempo.getTabHost();
		esperarHasta(() -> pestanas.getTabWidget().getChildCount() == 3
				&& tiempo.findViewById(R.id.alertas_cantidad).getVisibility() == View.VISIBLE);
		TextView cantidad = (TextView) tiempo.findViewById(R.id.alertas_cantidad);
		assertEquals(Integer.toString(avisosDeHoy(18)), cantidad.getText().toString());
		// el contador va en una esquina de la pestaña, sin tapar su etiqueta
		Rect contador = new Rect(), etiqueta = new Rect();
		// getGlobalVisibleRect returns false for a view not on screen, so both views must be
		// visible before their rectangles are compared.
		assertTrue(cantidad.getGlobalVisibleRect(contador)
				&& pestanas.getTabWidget().getChildTabViewAt(1).findViewById(android.R.id.icon).getGlobalVisibleRect(etiqueta));
		assertFalse(Rect.intersects(contador, etiqueta));

		// Tab order is 0 forecast, 1 alerts, 2 maps.
		Class<?>[] hijas = { PrediccionActivity.class, AlertasActivity.class, MapasActivity.class };
		for (int i = 0; i < hijas.length; i++) {
			pestanas.setCurrentTab(i);
			esperar();
			assertEquals(hijas[i], tiempo.getLocalActivityManager().getCurrentActivity().getClass());
		}

		// opciones; un ajuste cambiado reinicia la pantalla en la misma pestaña
		tiempo.findViewById(R.id.configuracion).performClick();
		Intent opciones = shadowOf((Activity) tiempo).getNextStartedActivityForResult().intent;
		assertEquals(OpcionesActivity.class.getName(), opciones.getComponent().getClassName());
		Configuracion.setReiniciarTiempo(true);
		// With setReiniciarTiempo(true), a RESULT_OK from the options screen makes the activity
		// finish and start itself again.
		tiempo.onActivityResult(0, Activity.RESULT_OK, null);
		assertTrue(tiempo.isFinishing());
		Intent reinicio = shadowOf((Activity) tiempo).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), reinicio.getComponent().getClassName());
		// The extra actividad is 2 because the loop above left tab 2 selected.
		assertEquals(2, reinicio.getIntExtra("actividad", -1));
	}

	@Test
	public void enlaceConIdAnadeLaLocalidadYLaPredetermina() throws Exception {
		guardarLocalidad(16931, "Córdoba", 67);
		TiempoActivity tiempo = abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal08.example/?id=13584")));
		esperarHasta(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 3);

		Localidad enlazada = Localidades.predeterminada(tiempo);
		assertEquals(13584, enlazada.getId());
		assertEquals("Buenos Aires", enlazada.getNombre());
		SQLiteDatabase db = DB.iniciar(tiempo);
		// Two rows: the saved Córdoba plus the linked locality, and only the linked one has
		// seleccionada=1.
		assertEquals(2, db.compileStatement("SELECT count(*) FROM localidades").simpleQueryForLong());
		assertEquals(13584, db.compileStatement("SELECT id FROM localidades WHERE seleccionada=1").simpleQueryForLong());
		db.close();
		esperarHasta(() -> muestra(tiempo.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "Buenos Aires"));

		// el texto del enlace va codificado en la peticion, sin partirla
		new TiempoActivityTest().procesoNuevo();
		abrir(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.portal08.example/?id=San Martín")));
		// The name is sent percent-encoded as UTF-8, so the space becomes %20 and í becomes
		// %C3%AD, and the request stays in one piece.
		esperarHasta(() -> servidor.getPeticiones().stream().anyMatch(p -> p.endsWith("?tipo=1&id=San%20Mart%C3%ADn&p=67&v=3")));
	}

	/** Restaurada con su estado en un proceso nuevo: vuelve a cargar el pais y las localidades */
	@Test
	public void restauradaEnUnProcesoNuevoCargaPaisYLocalidades() throws Exception {
		guardarLocalidad(313, "Madrid", 18);
		ActivityController<TiempoActivity> anterior = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		esperarHasta(() -> anterior.get().getTabHost().getTabWidget().getChildCount() == 3);
		Bundle estado = new Bundle();
		anterior.saveInstanceState(estado);
		// Statics are wiped after saving the state, as when the process dies.
		procesoNuevo();
		// The country is set to a value other than the saved 18, so the assertion below shows it
		// was reloaded from the database.
		Pais.setPaisSeleccionado(67);

		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup(estado).get();
		esperarHasta(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 3);
		assertEquals(18, Pais.getPaisSeleccionado());
		esperarHasta(() -> muestra(tiempo.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), "Madrid"));
	}

	@Test
	public void registroPushLlegaAlServidorConLasFijas() throws Exception {
		guardarLocalidad(16931, "Córdoba", 67);
		TiempoActivity tiempo = abrir(new Intent(Intent.ACTION_MAIN));
		SharedPreferences registro = tiempo.getSharedPreferences(ActivityTiempoAbstract.class.getSimpleName(), Context.MODE_PRIVATE);
		// Registration is asynchronous; the id appears in the SharedPreferences file named after
		// ActivityTiempoAbstract's simple name.
		esperarHasta(() -> !registro.getString(ActivityTiempoAbstract.PROPERTY_REG_ID, "").isEmpty());

		String id = registro.getString(ActivityTiempoAbstract.PROPERTY_REG_ID, "");
		assertEquals(id, Configuracion.getIdRegistro());
		String peticion = servidor.getRegistros().get(id);
		// The request must carry the registration id and the fixed locality id 16931 in alertas.
		assertTrue(peticion, peticion.contains("tipo=12&plataforma=1&id=" + id + "&alertas=16931&tz="));
		// guardado con la version de la aplicacion, asi el siguiente arranque no vuelve a registrarse
		int version = tiempo.getPackageManager().getPackageInfo(tiempo.getPackageName(), 0).versionCode;
		assertEquals(version, registro.getInt("143", 0));
	}
}
