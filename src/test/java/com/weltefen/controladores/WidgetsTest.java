/*
 * Drives the three home-screen widget providers the way a launcher would, using Robolectric's
 * ShadowAppWidgetManager. colocar binds a new id, runs the provider's onUpdate, then walks the
 * configuration activity through select, list row and confirm or cancel. Helpers read the views
 * rendered for an id back from the shadow, click them and require TiempoActivity to start with
 * that widget id, count rows in the widget tables, and check that texts fit. procesoNuevo resets
 * the locality caches, the selected country and the static service fields, and saves Córdoba, so
 * each test starts with one stored locality. Other tests run the update services directly and
 * check alarms and service stop when the last widget goes.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import ar.com.obvavia.aplicacion.ServicioWidget;
import ar.com.obvavia.aplicacion.ServicioWidgetReloj;
import ar.com.obvavia.aplicacion.TiempoActivity;
import ar.com.obvavia.aplicacion.Widget;
import ar.com.obvavia.aplicacion.WidgetConfiguracionActivity;
import ar.com.obvavia.aplicacion.WidgetMediano;
import ar.com.obvavia.aplicacion.WidgetReloj;
import ar.com.obvavia.aplicacion.WidgetRelojConfiguracionActivity;

/** Widgets pequeño, mediano y reloj: configuracion, lo que pintan y sus servicios */
public class WidgetsTest extends PruebaBase {

	private final Application contexto = RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;
	/**
	 * Ids start at 1 and grow with each colocar; the field belongs to the test instance, so each
	 * test restarts at 1.
	 */
	private int siguienteId = 1;

	/** Proceso nuevo arrancado por el lanzador de widgets, con una localidad ya guardada */
	@Before
	public void procesoNuevo() {
		Localidades.getFijas().clear();
		Localidades.getNoFijas().clear();
		Localidades.get().clear();
		Pais.setPaisSeleccionado(R.integer.general_pais);
		// Nulls the static service fields of both widget activity bases, so no service left over
		// from an earlier test is reused.
		ActivityWidgetAbstract.service = null;
		ActivityWidgetRelojAbstract.service = null;
		TiempoActivityTest.guardarLocalidad(16931, "Córdoba", 67);
		widgets = shadowOf(AppWidgetManager.getInstance(contexto));
	}

	/** Coloca un widget y lo configura eligiendo la primera localidad de la lista */
	private int colocar(Class<? extends AppWidgetProvider> proveedor, Class<? extends Activity> configuracion, boolean aceptar) {
		// Row 0 is the first locality of the configuration list.
		return colocar(proveedor, configuracion, aceptar, 0);
	}

	/** Coloca un widget y lo configura eligiendo la localidad de la fila dada */
	private int colocar(Class<? extends AppWidgetProvider> proveedor, Class<? extends Activity> configuracion, boolean aceptar, int fila) {
		// como el escritorio: enlaza el widget al proveedor, que recibe su primer onUpdate, y abre la configuracion
		int id = siguienteId++;
		AppWidgetProviderInfo info = new AppWidgetProviderInfo();
		info.provider = new ComponentName(contexto, proveedor);
		widgets.addBoundWidget(id, info);
		// The provider gets its first onUpdate before configuration, so that first paint has no
		// chosen locality.
		actualizar(proveedor, id);
		Activity pantalla = Robolectric.buildActivity(configuracion,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		esperar();
		pantalla.findViewById(R.id.select).performClick();
		((ViewGroup) pantalla.findViewById(R.id.listaLocalidades)).getChildAt(fila).performClick();
		if (!aceptar) {
			// en la lista, cancelar vuelve a la primera vista; alli cierra
			pantalla.findViewById(R.id.cancelar).performClick();
			assertFalse(pantalla.isFinishing());
		}
		// Confirm or cancel must finish the activity.
		pantalla.findViewById(aceptar ? R.id.confirmar : R.id.cancelar).performClick();
		assertTrue(pantalla.isFinishing());
		if (aceptar) {
			assertEquals(Activity.RESULT_OK, shadowOf(pantalla).getResultCode());
			// Following the AppWidget convention, the result intent carries back the same widget
			// id.
			assertEquals(id, shadowOf(pantalla).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		} else {
			assertEquals(Activity.RESULT_CANCELED, shadowOf(pantalla).getResultCode());
		}
		esperar();
		return id;
	}

	/** Lo que hace el sistema con APPWIDGET_UPDATE: el onUpdate del proveedor */
	private void actualizar(Class<? extends AppWidgetProvider> proveedor, int widget) {
		// A new provider instance per call, as a broadcast receiver gets one per update.
		ReflectionHelpers.callConstructor(proveedor).onUpdate(contexto, AppWidgetManager.getInstance(contexto), new int[] { widget });
		esperar();
	}

	/** La pulsacion abre TiempoActivity con el widget, que le da su localidad */
	private Intent pulsar(int widget, int vista) {
		widgets.getViewFor(widget).findViewById(vista).performClick();
		// getNextStartedActivity takes the started intent off the queue, so each pulsar consumes
		// exactly one start.
		Intent abierta = shadowOf(contexto).getNextStartedActivity();
		assertEquals(TiempoActivity.class.getName(), abierta.getComponent().getClassName());
		assertEquals(widget, abierta.getIntExtra("widget_id", 0));
		return abierta;
	}

	private String texto(int widget, int vista) {
		return ((TextView) widgets.getViewFor(widget).findViewById(vista)).getText().toString();
	}

	private int dias(int widget) {
		// The number of children in central is the number of day cells drawn.
		return ((ViewGroup) widgets.getViewFor(widget).findViewById(R.id.central)).getChildCount();
	}

	/**
	 * Cada texto del widget, medido a ancho por alto dp, tiene todo su ancho. Los graficos por defecto de
	 * Robolectric miden un pixel por caracter: cada texto pide aqui el de una fuente real, 0,56 de su tamaño por caracter
	 */
	private void cabeEntero(int widget, int ancho, int alto) {
		View vista = widgets.getViewFor(widget);
		List<TextView> textos = new ArrayList<>();
		textos(vista, textos);
		for (TextView texto : textos) {
			// The estimated width is characters times text size times 0.56; for example, 10
			// characters at 14 px give 78.4, rounded to 78.
			texto.setMinWidth(Math.round(texto.getText().length() * texto.getTextSize() * 0.56f));
		}
		float dp = contexto.getResources().getDisplayMetrics().density;
		// Sizes are given in dp and turned into exact pixel specs; at density 2, 300 dp becomes
		// 600 px.
		vista.measure(View.MeasureSpec.makeMeasureSpec(Math.round(ancho * dp), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(Math.round(alto * dp), View.MeasureSpec.EXACTLY));
		for (TextView texto : textos) {
			// A measured width below the minimum means the layout squeezed that text.
			assertTrue(texto.getText().toString(), texto.getMeasuredWidth() >= texto.getMinWidth());
		}
	}

	private static void textos(View vista, List<TextView> textos) {
		if (vista instanceof TextView) {
			textos.add((TextView) vista);
		}
		// Recurses into every ViewGroup so nested TextViews are collected too.
		for (int i = 0; vista instanceof ViewGroup && i < ((ViewGroup) vista).getChildCount(); i++) {
			textos(((ViewGroup) vista).getChildAt(i), textos);
		}
	}

	private long filas(String tabla) {
		SQLiteDatabase db = DB.iniciar(contexto);
		// The table name is concatenated into the SQL, so only the test's own constant names are
		// passed.
		long filas = db.compileStatement("SELECT count(*) FROM " + tabla).simpleQueryForLong();
		db.close();
		return filas;
	}

	@Test
	public void configurarCadaTipoLoPintaYAbreSuLocalidad() {
		// el panel actual pinta la hora siguiente de hoy: de 23 a 24 h no la hay y queda como estaba
		boolean actual = Hora.horaActual() < 23;
		// el escritorio rehace cada vista con lo ultimo que recibe, como al reiniciarse
		widgets.setAlwaysRecreateViewsDuringUpdate(true);
		int pequeno = colocar(Widget.class, WidgetConfiguracionActivity.class, true);
		// With no next hour, the panel text stays empty instead of showing Córdoba.
		assertEquals(actual ? "Córdoba" : "", texto(pequeno, R.id.localidad));
		assertEquals(actual, texto(pequeno, R.id.temperatura).length() > 0);
		assertEquals(actual, texto(pequeno, R.id.viento_actual).length() > 0);
		// Five day cells are drawn regardless of the hour.
		assertEquals(5, dias(pequeno));
		// a cuatro celdas de ancho, una de alto, caben la localidad, la temperatura, el viento y cada dia
		cabeEntero(pequeno, 300, 90);

		// The click must pass the configured locality 16931 to TiempoActivity.
		assertEquals(16931, pulsar(pequeno, R.id.widget).getIntExtra("localidad_id", 0));
		// tras la actualizacion del sistema, cada tipo sigue abriendo su localidad
		actualizar(Widget.class, pequeno);
		pulsar(pequeno, R.id.widget);

		int mediano = colocar(WidgetMediano.class, WidgetConfiguracionActivity.class, true);
		assertEquals(actual ? "Córdoba" : "", texto(mediano, R.id.localidad));
		assertEquals(actual, texto(mediano, R.id.descripcion).length() > 0);
		assertEquals(actual, texto(mediano, R.id.fecha).length() > 0);
		// Update time as two-digit hours and minutes, e.g. "09:05".
		assertTrue(texto(mediano, R.id.hora_actualizado).matches("\\d\\d:\\d\\d"));
		assertEquals(5, dias(mediano));
		cabeEntero(mediano, 300, 180);
		// The small and medium widgets share the widgets table: two rows after placing both.
		assertEquals(2, filas("widgets"));
		actualizar(WidgetMediano.class, mediano);
		pulsar(mediano, R.id.widget_mediano);

		int reloj = colocar(WidgetReloj.class, WidgetRelojConfiguracionActivity.class, true);
		assertEquals("Córdoba", texto(reloj, R.id.localidad));
		// The clock shows the hour of day without a leading zero, e.g. 9 gives "9".
		assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), texto(reloj, R.id.texto_reloj));
		assertTrue(texto(reloj, R.id.actualizado).length() > 0);
		// The clock is stored in its own widgetsReloj table.
		assertEquals(1, filas("widgetsReloj"));
		cabeEntero(reloj, 300, 180);
		// su primera actualizacion, antes de la configuracion, no tenia localidad
		assertEquals(16931, pulsar(reloj, R.id.widget_reloj).getIntExtra("localidad_id", 0));
		actualizar(WidgetReloj.class, reloj);
		pulsar(reloj, R.id.widget_reloj);
	}

	@Test
	public void elMedianoRecargadoTrasPintarseOtroPequenoConservaSuDiseno() throws Exception {
		boolean actual = Hora.horaActual() < 23;
		TiempoActivityTest.guardarLocalidad(13586, "Rosario", 67);
		// Reloads the lists so indexOf gives each locality's row in the configuration list.
		Localidades.cargar(contexto);
		esperar();
		int pequeno = colocar(Widget.class, WidgetConfiguracionActivity.class, true, Localidades.get().indexOf(Localidades.getId(16931)));
		// sin servidor (el proxy a un puerto cerrado), el mediano de otra localidad queda sin prediccion
		System.setProperty("http.proxyPort", "1");
		int mediano = colocar(WidgetMediano.class, WidgetConfiguracionActivity.class, true, Localidades.get().indexOf(Localidades.getId(13586)));
		servidor();
		// With the download failed, the medium widget draws no day cells.
		assertEquals(0, dias(mediano));
		// con el servidor de vuelta, el sistema actualiza el mediano y, antes de que llegue su descarga, el pequeño
		new WidgetMediano().onUpdate(contexto, AppWidgetManager.getInstance(contexto), new int[] { mediano });
		actualizar(Widget.class, pequeno);
		// The medium widget must get its five days and its own descriptive fields back, not the
		// small widget's layout painted over it.
		assertEquals(5, dias(mediano));
		assertEquals(actual, texto(mediano, R.id.descripcion).length() > 0);
		assertEquals(actual, texto(mediano, R.id.fecha).length() > 0);
	}

	@Test
	public void pulsarCadaWidgetAbreLaPrediccionDeSuLocalidad() throws Exception {
		TiempoActivityTest.guardarLocalidad(13586, "Rosario", 67);
		TiempoActivityTest.guardarLocalidad(13585, "Mendoza", 67);
		Localidades.cargar(contexto);
		esperar();
		int pequeno = colocar(Widget.class, WidgetConfiguracionActivity.class, true, Localidades.get().indexOf(Localidades.getId(13586)));
		int reloj = colocar(WidgetReloj.class, WidgetRelojConfiguracionActivity.class, true, Localidades.get().indexOf(Localidades.getId(13585)));
		// la predeterminada es otra
		Localidades.predeterminar(16931, contexto);

		// Each triple is {widget id, view to click, expected locality}; id 99 was never placed and
		// view 0 means the intent is built by hand.
		int[][] pulsaciones = { { pequeno, R.id.widget, 13586 }, { reloj, R.id.widget_reloj, 13585 }, { 99, 0, 13585 } };
		for (int[] pulsacion : pulsaciones) {
			Intent abierta = pulsacion[1] != 0 ? pulsar(pulsacion[0], pulsacion[1])
					: new Intent(contexto, TiempoActivity.class).putExtra("widget_id", pulsacion[0]);
			TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, abierta).setup().get();
			// la pestaña de prediccion muestra la localidad del widget con sus datos (un widget sin fila deja la anterior)
			Localidad esperada = Localidades.getId(pulsacion[2]);
			esperarHasta(() -> tiempo.getLocalActivityManager().getActivity("prediccion") != null
					&& ((ListView) tiempo.getLocalActivityManager().getActivity("prediccion").findViewById(R.id.lista_dias)).getAdapter() != null);
			Activity prediccion = tiempo.getLocalActivityManager().getActivity("prediccion");
			assertEquals(esperada.getNombre(), ((TextView) prediccion.findViewById(R.id.localidad_marco)).getText().toString());
			ListView dias = (ListView) prediccion.findViewById(R.id.lista_dias);
			assertTrue(dias.getAdapter().getCount() > 3);
			for (int i = 0; i < dias.getAdapter().getCount(); i++) {
				Object fila = dias.getAdapter().getItem(i);
				// Every Localidad or Dia row must belong to the expected locality; other row types
				// are ignored.
				assertTrue(!(fila instanceof Localidad || fila instanceof Dia) || fila == esperada || esperada.getPrediccion().getDias().contains(fila));
			}
			// Opening through a widget also makes its locality the default.
			assertEquals(pulsacion[2], Localidades.predeterminada(contexto).getId());
		}
	}

	@Test
	public void cancelarNoDejaWidget() {
		colocar(Widget.class, WidgetConfiguracionActivity.class, false);
		// A cancelled configuration must leave no row in widgets.
		assertEquals(0, filas("widgets"));
	}

	@Test
	public void losServiciosVuelvenAPintarYSeParanConElUltimo() {
		int pequeno = colocar(Widget.class, WidgetConfiguracionActivity.class, true);
		int otro = colocar(Widget.class, WidgetConfiguracionActivity.class, true);
		((ViewGroup) widgets.getViewFor(pequeno).findViewById(R.id.central)).removeAllViews();
		// Running the service command must redraw the five days that were removed by hand.
		Robolectric.buildService(ServicioWidget.class).create().startCommand(0, 1);
		assertEquals(5, dias(pequeno));

		// el reloj pinta los dias descargados en la siguiente vuelta de su servicio
		int reloj = colocar(WidgetReloj.class, WidgetRelojConfiguracionActivity.class, true);
		Robolectric.buildService(ServicioWidgetReloj.class).create().startCommand(0, 1);
		assertEquals(5, dias(reloj));
		assertEquals(Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)), texto(reloj, R.id.texto_reloj));

		// quitar a la vez los dos ultimos widgets pequeños para su servicio y su alarma; la del reloj sigue
		ShadowAlarmManager alarmas = shadowOf((AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE));
		// One alarm is scheduled per service: the small widgets' and the clock's.
		assertEquals(2, alarmas.getScheduledAlarms().size());
		// Deleting both small widgets at once empties their table, stops ServicioWidget and
		// cancels only its alarm.
		new Widget().onDeleted(contexto, new int[] { pequeno, otro });
		assertEquals(0, filas("widgets"));
		assertEquals(ServicioWidget.class.getName(), shadowOf(contexto).getNextStoppedService().getComponent().getClassName());
		assertEquals(1, alarmas.getScheduledAlarms().size());
		// The remaining alarm must belong to another service, i.e. the clock's.
		assertFalse(shadowOf(alarmas.getScheduledAlarms().get(0).operation).getSavedIntent()
				.getComponent().getClassName().equals(ServicioWidget.class.getName()));
	}
}
