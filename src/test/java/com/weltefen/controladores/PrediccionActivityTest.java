/*
 * Exercises the forecast tab that TiempoActivity hosts as a child activity, running under
 * Robolectric with a 2000dp-high screen so the lists can lay out many rows at once. Each test
 * stores a locality through TiempoActivityTest.guardarLocalidad, then abrir builds the host and
 * keeps the embedded PrediccionActivity in pred, which every other helper reads. Helpers read
 * texts, read the flipper's displayed child, and build touch gestures in list coordinates. The
 * tests cover the day list, the days to hours to detail navigation, pull to refresh, search from
 * the sliding menu, drag-sort and swipe-delete of favourites, the GPS listener lifecycle and the
 * share intent.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.mobeta.android.dslv.DragSortListView;
import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.PullToRefreshListView;
import com.weltefen.utiles.Unidades;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import ar.com.obvavia.aplicacion.PrediccionActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pestaña de predicción con una localidad guardada y su menú de localidades */
@Config(qualifiers = "h2000dp")
public class PrediccionActivityTest extends PruebaBase {

	/**
	 * Set only by abrir, so a test must call abrir before texto, mostrada, flipper or arrastrar,
	 * or those helpers throw NullPointerException.
	 */
	private PrediccionActivity pred;

	@Before
	public void procesoNuevo() throws Exception {
		// Reuses TiempoActivityTest's reset of localities, alerts and ActivityTiempoAbstract
		// statics. It then clears the static day and hour lists and the flipper position kept in
		// Configuracion, which would otherwise carry over from an earlier test in the same JVM.
		new TiempoActivityTest().procesoNuevo();
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		// Position 0 is the days view; the tests read 1 as the hours view and 2 as the detail
		// pager.
		Configuracion.setPosicionFlipper(0);
	}

	private void abrir() throws Exception {
		// The forecast screen is not built directly: the tab host creates it as a child through
		// its LocalActivityManager.
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The condition needs both a PrediccionActivity as the current child and its view with id
		// -3 already present, so the cast below and later lookups find an inflated screen.
		esperarHasta(() -> tiempo.getLocalActivityManager().getCurrentActivity() instanceof PrediccionActivity
				&& ((PrediccionActivity) tiempo.getLocalActivityManager().getCurrentActivity()).findViewById(-3) != null);
		pred = (PrediccionActivity) tiempo.getLocalActivityManager().getCurrentActivity();
	}

	private String texto(View vista, int id) {
		// Unchecked cast: a missing id gives a NullPointerException and a view that is not a
		// TextView gives a ClassCastException.
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	/** La localidad de la fila del tiempo actual */
	private Localidad mostrada() {
		// The days adapter mixes row types; the first Localidad item is taken as the
		// current-weather row, and the method returns null when no such row exists.
		ListView dias = (ListView) pred.findViewById(R.id.lista_dias);
		for (int i = 0; i < dias.getAdapter().getCount(); i++) {
			if (dias.getAdapter().getItem(i) instanceof Localidad) {
				return (Localidad) dias.getAdapter().getItem(i);
			}
		}
		return null;
	}

	private int flipper() {
		return ((ViewFlipper) pred.findViewById(R.id.switcher)).getDisplayedChild();
	}

	@Test
	public void muestraLosDiasDeLaLocalidadGuardada() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		View raiz = pred.getWindow().getDecorView();
		assertEquals("Madrid", texto(raiz, R.id.localidad_marco));
		ListView dias = (ListView) pred.findViewById(R.id.lista_dias);
		Localidad madrid = mostrada();
		// Only Dia rows are counted, because the adapter also holds the Localidad row and possibly
		// others, so getCount alone would overstate the number of days.
		int filasDia = 0;
		for (int i = 0; i < dias.getAdapter().getCount(); i++) {
			filasDia += dias.getAdapter().getItem(i) instanceof Dia ? 1 : 0;
		}
		Dia hoy = madrid.getPrediccion().getDia(0);
		assertTrue(texto(raiz, R.id.fecha).startsWith(hoy.getSDia() + "/" + hoy.getSMes() + "/" + hoy.getSAno()));
		assertTrue(filasDia > 3);
		assertEquals(madrid.getPrediccion().getDias().size(), filasDia);
		// The view with id -2 must show the R.string.manana text in its dia field; the navigation
		// test clicks this same view to open the hours.
		assertEquals(pred.getString(R.string.manana), texto(pred.findViewById(-2), R.id.dia));
		Hora ahora = hoy.buscarHora(Hora.horaActual());
		// buscarHora can return null for the current hour, and then the temperature check is
		// skipped rather than failed.
		if (ahora != null) {
			// findViewById returns the first matching descendant, so this compares the
			// current-weather temperature, converted with unit 0 and suffixed with ºC.
			assertEquals(Unidades.Temperatura.convertir(ahora.getTemperatura(), 0) + "ºC", texto(dias, R.id.temperatura));
		}
	}

	/** Toque de la lista en el punto dado (coordenadas de la lista; las de la pantalla, en getRawX/getRawY) */
	private static void tocar(View lista, long inicio, int accion, float x, float y) {
		// The event is created at screen coordinates (list position plus x,y), so getRawX/getRawY
		// report screen values. offsetLocation then shifts getX/getY back to list coordinates. For
		// example, with the list at screen y 150 and y=5, the raw y is 155 and the local y is 5.
		int[] enPantalla = new int[2];
		lista.getLocationOnScreen(enPantalla);
		// All events of one gesture share the same down time inicio, which is how the list links
		// MOVE and UP to their DOWN.
		MotionEvent evento = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x + enPantalla[0], y + enPantalla[1], 0);
		evento.offsetLocation(-enPantalla[0], -enPantalla[1]);
		lista.dispatchTouchEvent(evento);
	}

	/** Centro de la vista id de la fila posicion, en coordenadas de la lista */
	private static Rect zona(ListView lista, int posicion, int id) {
		// ListView children are only the visible rows, so the child index is the adapter position
		// minus the first visible position; a row scrolled off screen yields null and a
		// NullPointerException.
		View fila = lista.getChildAt(posicion - lista.getFirstVisiblePosition());
		// An id of 0 selects the whole row rather than a view inside it.
		View parte = id == 0 ? fila : fila.findViewById(id);
		Rect zona = new Rect();
		parte.getDrawingRect(zona);
		// getDrawingRect is in the part's own coordinates; converting it to the list's coordinates
		// makes it match what tocar expects.
		lista.offsetDescendantRectToMyCoords(parte, zona);
		return zona;
	}

	@Test
	public void diaHorasDetalleYVuelta() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		pred.findViewById(-2).performClick();
		esperar();
		assertEquals(1, flipper());
		assertEquals("Madrid", texto(pred.findViewById(R.id.includeHoras), R.id.localidad));
		// la lista de horas empieza en la cabecera de mañana, seguida de sus horas
		ListView horas = (ListView) pred.findViewById(R.id.lista_horas);
		// The first visible item must be a Dia header whose getIndice is 1, i.e. the list opened
		// scrolled to the clicked day.
		Dia manana = (Dia) horas.getAdapter().getItem(horas.getFirstVisiblePosition());
		assertEquals(1, manana.getIndice());
		// la fila 2 o, si el anuncio de la posicion 6 cae en ella (segun la hora actual), la siguiente
		int n = horas.getAdapter().getItem(horas.getFirstVisiblePosition() + 2) instanceof Hora ? 2 : 3;
		Hora hora = (Hora) horas.getAdapter().getItem(horas.getFirstVisiblePosition() + n);
		// Child n matches adapter item firstVisible+n only because child 0 is the first visible
		// position.
		View fila = horas.getChildAt(n);
		assertEquals(hora.getHoraNormalizada() + "h", texto(fila, R.id.hora));

		fila.performClick();
		esperar();
		assertEquals(2, flipper());
		ViewPager pager = (ViewPager) pred.findViewById(R.id.pager);
		// The pager opens on page 1, and that page's list starts with the same Dia that headed the
		// hours list.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(manana, ((AdapterDetallePager) pager.getAdapter()).getElementoLista(1).getAdapter().getItem(0));

		// una recarga acabada con el detalle a la vista rehace sus paginas, sin añadir ninguna
		int paginas = pager.getAdapter().getCount();
		arrastrar();
		assertEquals(2, flipper());
		assertEquals(paginas, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// After the reload, page 1 is compared with the day now stored in Localidades for id 313,
		// so the pages must come from the freshly downloaded prediction.
		assertEquals(Localidades.getId(313).getPrediccion().getDia(1),
				((AdapterDetallePager) pager.getAdapter()).getElementoLista(1).getAdapter().getItem(0));

		// Back from the detail returns to the hours (1), and the hours' own volver button then
		// returns to the days (0).
		pred.onBackPressed();
		assertEquals(1, flipper());
		pred.findViewById(R.id.includeHoras).findViewById(R.id.volver).performClick();
		assertEquals(0, flipper());
	}

	@Test
	public void laGraficaSeAbreOtraVezTrasAtras() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		ViewGroup marco = (ViewGroup) pred.findViewById(R.id.marco_sombreado);
		pred.findViewById(R.id.grafico).performClick();
		pred.onBackPressed();
		// Back must hide the graph frame instead of leaving it visible.
		assertEquals(View.GONE, marco.getVisibility());
		pred.findViewById(R.id.grafico).performClick();
		assertEquals(View.VISIBLE, marco.getVisibility());
		// Reopening shows the frame with exactly one child, so a second open does not stack
		// another graph view.
		assertEquals(1, marco.getChildCount());
	}

	/** Arrastra hacia abajo la lista de dias y espera a que vuelva a descargar la prediccion */
	private void arrastrar() throws Exception {
		PullToRefreshListView lista = (PullToRefreshListView) pred.findViewById(R.id.lista_dias);
		// The request count is recorded before the gesture, so only requests made after it are
		// searched.
		int antes = servidor.getPeticiones().size();
		long inicio = SystemClock.uptimeMillis();
		// Presses near the top of the list (y=5) and drags 595 px down in two moves before
		// releasing, far enough to trigger the refresh.
		tocar(lista, inicio, MotionEvent.ACTION_DOWN, 100, 5);
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, 100, 200);
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, 100, 600);
		tocar(lista, inicio, MotionEvent.ACTION_UP, 100, 600);
		// The condition looks only among the new requests for the forecast download of locality
		// 313.
		esperarHasta(() -> servidor.getPeticiones().subList(antes, servidor.getPeticiones().size())
				.contains("/peticionMovil.php?tipo=2&v=2&id=313"));
		esperar();
	}

	@Test
	public void arrastrarLaListaVuelveADescargar() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		PullToRefreshListView lista = (PullToRefreshListView) pred.findViewById(R.id.lista_dias);
		arrastrar();
		TextView actualizado = (TextView) lista.findViewById(R.id.pull_to_refresh_updated_at);
		assertEquals(View.VISIBLE, actualizado.getVisibility());
		// After the refresh, the header shows its update time and its label is back to the
		// R.string.arrastra text, i.e. the idle pull state.
		assertTrue(actualizado.getText().toString().startsWith("Actualizado: "));
		assertEquals(pred.getString(R.string.arrastra), texto(lista, R.id.pull_to_refresh_text));
	}

	@Test
	public void buscarYElegirDesdeElMenu() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		pred.findViewById(R.id.acceso_buscador).performClick();
		assertTrue(pred.getSlidingMenu().isMenuShowing());
		EditText caja = (EditText) pred.findViewById(R.id.textoBuscador);
		// Two letters are below the search minimum and must give the minimum-letters toast without
		// a request.
		caja.setText("Se");
		pred.findViewById(R.id.botonBuscador).performClick();
		assertEquals(pred.getString(R.string.minimo_letras), ShadowToast.getTextOfLatestToast());
		caja.setText("Xyzw");
		pred.findViewById(R.id.botonBuscador).performClick();
		// A query with no matches gives a toast instead of a dialog.
		esperarHasta(() -> pred.getString(R.string.sin_resultados).equals(ShadowToast.getTextOfLatestToast()));

		caja.setText("sevi");
		pred.findViewById(R.id.botonBuscador).performClick();
		esperarHasta(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		AlertDialog resultados = ShadowAlertDialog.getLatestAlertDialog();
		// The row is inflated straight from the adapter with no convertView, which does not depend
		// on the dialog's list having laid out children.
		View fila = resultados.getListView().getAdapter().getView(0, null, resultados.getListView());
		assertEquals("Sevilla (Sevilla)", texto(fila, R.id.localidad_favorito));
		shadowOf(resultados).clickOnItem(0);
		// Choosing a result must close the menu, make locality 5662 the default and show it in the
		// forecast.
		esperarHasta(() -> "Sevilla".equals(texto(pred.getWindow().getDecorView(), R.id.localidad_marco)));
		assertTrue(!pred.getSlidingMenu().isMenuShowing());
		assertEquals(5662, Localidades.predeterminada(pred).getId());
		assertEquals(5662, mostrada().getId());
	}

	@Test
	public void fijarArrastrandoYBorrarLanzando() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		SQLiteDatabase db = DB.iniciar(RuntimeEnvironment.getApplication());
		// Barcelona is stored with the two flags that guardarLocalidad sets to true left false.
		new Localidad(db, 1200, "Barcelona", "Barcelona", "", 0, false, false, 0, 0).guardar(db);
		db.close();
		abrir();
		DragSortListView lista = (DragSortListView) pred.findViewById(R.id.lista);
		AdapterFavorito favoritas = (AdapterFavorito) lista.getInputAdapter();
		// nombres keeps the Integer group headers as they are; after the drag, group 2 holds
		// Madrid and Barcelona and Barcelona becomes fixed, so group 2 is the fixed group.
		assertEquals(Arrays.asList(1, "Barcelona", 2, "Madrid"), nombres(favoritas));

		// con la ordenación activa, Barcelona se arrastra por su asa al grupo de favoritas
		pred.findViewById(R.id.botonOrdenar).performClick();
		esperar();
		// The handle is in row 1 (Barcelona) and the drop target is row 3 (Madrid).
		Rect asa = zona(lista, 1, R.id.drag_handle);
		Rect destino = zona(lista, 3, 0);
		// el primer gesto, pulsado en una cabecera y deslizado sobre las filas, no mueve nada
		long inicio = SystemClock.uptimeMillis();
		tocar(lista, inicio, MotionEvent.ACTION_DOWN, asa.centerX(), zona(lista, 0, 0).centerY());
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, asa.centerX(), asa.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, asa.centerX(), destino.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_UP, asa.centerX(), destino.centerY());
		animar();
		assertEquals(Arrays.asList(1, "Barcelona", 2, "Madrid"), nombres(favoritas));
		inicio = SystemClock.uptimeMillis();
		tocar(lista, inicio, MotionEvent.ACTION_DOWN, asa.centerX(), asa.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, asa.centerX(), destino.centerY());
		// The drag animations run between MOVE and UP, so the floating row reaches the target
		// before the drop.
		animar();
		tocar(lista, inicio, MotionEvent.ACTION_UP, asa.centerX(), destino.centerY());
		animar();
		assertEquals(Arrays.asList(1, 2, "Madrid", "Barcelona"), nombres(favoritas));
		assertTrue(Localidades.getId(1200).isFija());
		db = DB.iniciar(pred);
		// The new fixed flag must also be written to the database, not only set on the cached
		// Localidad.
		assertEquals(1, db.compileStatement("SELECT fija FROM localidades WHERE id=1200").simpleQueryForLong());
		db.close();

		// lanzar Madrid a un lado la marca; su botón de confirmar la borra
		esperar();
		// After the drag, Madrid sits at adapter position 2.
		Rect madrid = zona(lista, 2, 0);
		inicio = SystemClock.uptimeMillis();
		// A horizontal fling of 150 px (x from 100 to 250) along Madrid's row marks it for
		// deletion instead of dragging it.
		tocar(lista, inicio, MotionEvent.ACTION_DOWN, 100, madrid.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, 180, madrid.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_MOVE, 250, madrid.centerY());
		tocar(lista, inicio, MotionEvent.ACTION_UP, 250, madrid.centerY());
		animar();
		esperar();
		// The confirm control has id -200 and is looked up inside the list.
		View confirmar = lista.findViewById(-200);
		assertEquals(View.VISIBLE, confirmar.getVisibility());
		confirmar.performClick();
		assertEquals(Arrays.asList(1, 2, "Barcelona"), nombres(favoritas));
		// Confirming removes Madrid from the list and from Localidades.
		assertEquals(null, Localidades.getId(313));
	}

	/** Las animaciones de la lista ordenable se vuelven a poner en cola para ya: se corren paso a paso, avanzando el reloj */
	private static void animar() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// 50 steps of 16 ms advance the clock by 800 ms in total. Each step runs at most 20 tasks
		// and stops early when the looper is idle, so tasks that re-post themselves for immediate
		// run cannot loop forever.
		for (int paso = 0; paso < 50; paso++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int tarea = 0; tarea < 20 && !looper.isIdle(); tarea++) {
				looper.runOneTask();
			}
		}
	}

	private static List<Object> nombres(AdapterFavorito adaptador) {
		List<Object> nombres = new ArrayList<Object>();
		for (Object objeto : adaptador.getObjetos()) {
			// Localidad items become their names and other items stay as they are, so assertions
			// can compare a list that mixes headers and names.
			nombres.add(objeto instanceof Localidad ? ((Localidad) objeto).getNombre() : objeto);
		}
		return nombres;
	}

	/** El gps del menu, pulsado dos veces, deja una sola escucha, que para con la pantalla y vuelve con ella */
	@Test
	public void gpsDelMenuConUnaEscuchaQueParaConLaPantalla() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		// gpsEnMadrid supplies the shadow location manager whose registered listeners are counted.
		ShadowLocationManager gps = InicialActivityTest.gpsEnMadrid();
		// la pantalla, fuera de las pestañas, para pararla y volver a ella
		ActivityController<PrediccionActivity> pantalla = Robolectric.buildActivity(PrediccionActivity.class).setup();
		shadowOf(pantalla.get()).clickMenuItem(R.id.gps);
		shadowOf(pantalla.get()).clickMenuItem(R.id.gps);
		esperar();
		// Two clicks on the GPS item must leave a single location listener, not two.
		assertEquals(1, gps.getLocationUpdateListeners().size());
		pantalla.pause().stop();
		assertEquals(0, gps.getLocationUpdateListeners().size());
		pantalla.restart().start().resume();
		assertEquals(1, gps.getLocationUpdateListeners().size());
	}

	@Test
	public void compartirEnviaElResumenDelDia() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		pred.findViewById(R.id.compartir).performClick();
		// The share button starts a chooser, which wraps the real ACTION_SEND-style intent in
		// EXTRA_INTENT.
		Intent selector = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
		Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
		Dia hoy = Localidades.getId(313).getPrediccion().getDia(0);
		String[] semana = pred.getResources().getStringArray(R.array.semana);
		String texto = envio.getStringExtra(Intent.EXTRA_TEXT);
		// The weekday comes from R.array.semana at getDiaSemana() - 1, so day 1 maps to semana[0].
		assertTrue(texto, texto.startsWith(semana[hoy.getDiaSemana() - 1] + " " + hoy.getDia() + " de "));
		// The symbol description is taken at getSimbolo() % 20; for example, symbol 23 reads entry
		// 3.
		assertTrue(texto, texto.contains(" , Madrid. " + pred.getResources().getStringArray(R.array.descripcion_simbolo)[hoy.getSimbolo() % 20]
				+ " Mínima " + hoy.getTemperaturaMinima() + "ºC, máxima " + hoy.getTemperaturaMaxima() + "ºC."));
		// The subject is the same text prefixed with "Predicción: ".
		assertEquals("Predicción: " + texto, envio.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
