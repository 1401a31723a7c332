/*
 * Opens TiempoActivity straight on its maps tab for a saved town and checks the frames held in
 * MapasMeteorologicosForm, the static store that both the tab and the assertions read. Every test
 * starts with abrirPestanaMapas, which resets the process state and the frame store, saves the
 * town and waits until MapasActivity is the current tab. descargados then waits until frames are
 * counted and cached. The tests drive the tab through cambiaTipo, cambioGeneral, onProgressChanged
 * and the refresh and play buttons, and read the results from the SeekBar, the ImageView and the
 * captions.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.weltefen.host.PruebaBase;
import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.utiles.DB;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ar.com.obvavia.aplicacion.MapasActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pestaña de mapas de España con los fotogramas de stubs/servidor: mapas, animacion, radar y satelites */
public class MapasActivityTest extends PruebaBase {
	/**
	 * Both fields are set in abrirPestanaMapas; SeekBar positions index frames 0 to cantidad - 1.
	 */
	private MapasActivity mapas;
	private SeekBar progreso;

	@Before
	public void abrirPestanaMapas() throws Exception {
		abrirPestanaMapas(313, "Madrid", 18);
	}

	private void abrirPestanaMapas(int id, String nombre, int pais) throws Exception {
		// limpiar empties the static frame store, so frames left by an earlier test cannot satisfy
		// descargados.
		new TiempoActivityTest().procesoNuevo();
		MapasMeteorologicosForm.limpiar();
		TiempoActivityTest.guardarLocalidad(id, nombre, pais);
		// The extra "actividad" set to 2 makes TiempoActivity open on its maps tab.
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class,
				new Intent(Intent.ACTION_MAIN).putExtra("actividad", 2)).setup().get();
		esperarHasta(() -> tiempo.getLocalActivityManager().getCurrentActivity() instanceof MapasActivity);
		mapas = (MapasActivity) tiempo.getLocalActivityManager().getCurrentActivity();
		progreso = (SeekBar) mapas.findViewById(R.id.progreso);
	}

	/** El fotograma mostrado, o null si no hay ninguno */
	private BitmapDrawable imagen() {
		Drawable imagen = ((ImageView) mapas.findViewById(R.id.mapa)).getDrawable();
		// Any non-bitmap drawable, or no drawable at all, gives null, so a non-null result means a
		// frame is shown.
		return imagen instanceof BitmapDrawable ? (BitmapDrawable) imagen : null;
	}

	private String texto(int id) {
		return ((TextView) mapas.findViewById(id)).getText().toString();
	}

	private void descargados() throws Exception {
		// Waits until some frames are known and all are stored in the cache; the second wait lets
		// the display catch up.
		esperarHasta(() -> MapasMeteorologicosForm.cantidad() > 0 && MapasMeteorologicosForm.almacenadosMapasCache());
		esperar();
	}

	/** Descriptores del proceso que siguen abiertos sobre los ficheros de los fotogramas */
	private static long abiertosSobreFotogramas() throws IOException {
		// Lists this process's open descriptors and counts those whose link target's file name
		// starts with "mapa_". Links that cannot be read are not counted.
		try (Stream<Path> descriptores = Files.list(Paths.get("/proc/self/fd"))) {
			return descriptores.filter(d -> {
				try {
					return Files.readSymbolicLink(d).getFileName().toString().startsWith("mapa_");
				} catch (IOException e) {
					return false;
				}
			}).count();
		}
	}

	@Test
	public void fotogramasDelPrimerTipoDescargadosYMostrados() throws Exception {
		descargados();
		// cada fotograma almacenado cierra su fichero
		assertEquals(0, abiertosSobreFotogramas());
		// Today as yyyyMMdd; every frame of the first type must be dated today or later and come
		// from the precipitation path.
		String hoy = new SimpleDateFormat("yyyyMMdd").format(new Date());
		for (Mapa m : MapasMeteorologicosForm.getMapasEstaticos()) {
			assertTrue(m.getFecha().compareTo(hoy) >= 0);
			assertTrue(m.getUrl(), m.getUrl().contains("/mapas/penin/precip/"));
		}
		// The maximum is count minus 1, so each position maps to exactly one frame; for example, 5
		// frames give a maximum of 4.
		assertEquals(MapasMeteorologicosForm.cantidad() - 1, progreso.getMax());
		assertEquals(0, progreso.getProgress());
		assertNotNull(imagen());
		// The caption rebuilds the date as day/month/year: substring(6) is the day, substring(4,
		// 6) the month and substring(0, 4) the year.
		assertEquals(hoy.substring(6) + "/" + hoy.substring(4, 6) + "/" + hoy.substring(0, 4), texto(R.id.texto_pie));

		// la animacion avanza un fotograma por segundo
		mapas.findViewById(R.id.control).performClick();
		assertTrue(mapas.findViewById(R.id.control).isSelected());
		// While the animation runs, reaching position 2 takes at least two advances; a second
		// click stops it and clears the selection.
		esperarHasta(() -> progreso.getProgress() >= 2);
		mapas.findViewById(R.id.control).performClick();
		assertTrue(!mapas.findViewById(R.id.control).isSelected());

		// arrastrar la barra muestra ese fotograma
		int ultimo = MapasMeteorologicosForm.cantidad() - 1;
		BitmapDrawable antes = imagen();
		// Called directly, as if the user had dragged to the last position; the shown drawable
		// must become a different object.
		mapas.onProgressChanged(progreso, ultimo, true);
		assertTrue(antes != imagen());
		Mapa m = MapasMeteorologicosForm.getMapa(ultimo);
		assertEquals(m.getFecha().substring(6) + "/" + m.getFecha().substring(4, 6) + "/" + m.getFecha().substring(0, 4), texto(R.id.texto_pie));
	}

	@Test
	public void refrescarTrasUnFalloDescargaLosFotogramas() throws Exception {
		descargados();
		// sin servidor (el proxy a un puerto cerrado), elegir otro tipo no trae fotogramas
		System.setProperty("http.proxyPort", "1");
		// The type change fails: the connection-error toast appears and the store is left empty,
		// so the later refresh has to download again.
		mapas.cambiaTipo(1);
		esperarHasta(() -> mapas.getString(R.string.error_conexion).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, MapasMeteorologicosForm.cantidad());
		// con el servidor de vuelta, refrescar los pide y los muestra
		servidor();
		// Refresh asks again for the current type; descargados waits on the same conditions as the
		// first load.
		mapas.findViewById(R.id.refresca).performClick();
		descargados();
		assertNotNull(imagen());
	}

	@Test
	public void radarMuestraElFotogramaMasReciente() throws Exception {
		descargados();
		// The wait also checks that the first frame's URL comes from the radar path, so map frames
		// still in the store cannot end it early.
		mapas.cambioGeneral(1, 0, 0);
		esperarHasta(() -> MapasMeteorologicosForm.cantidad() > 0
				&& MapasMeteorologicosForm.getMapa(0).getUrl().contains("/radar/espana/")
				&& MapasMeteorologicosForm.almacenadosMapasCache());
		esperar();
		int ultimo = MapasMeteorologicosForm.cantidad() - 1;
		// Radar starts at the last position. That frame's hour is not earlier than the first
		// frame's, unless there is only one frame.
		assertEquals(ultimo, progreso.getProgress());
		Mapa reciente = MapasMeteorologicosForm.getMapa(ultimo);
		assertTrue(reciente.getHora().compareTo(MapasMeteorologicosForm.getMapa(0).getHora()) >= 0 || ultimo == 0);
		assertNotNull(imagen());
		assertEquals(mapas.getResources().getStringArray(R.array.radares_espana)[0], texto(R.id.localidad_marco));
	}

	@Test
	public void sinRadarLaFilaDelSateliteLlevaSuIcono() throws Exception {
		// Argentina no tiene radar: el menu de modos da mapas y satelite
		abrirPestanaMapas(16931, "Córdoba", 67);
		// The modes list is the last child of the side menu fragment's view.
		ViewGroup menu = (ViewGroup) mapas.getSupportFragmentManager().findFragmentById(R.id.menu_frame_two).getView();
		ListView modos = (ListView) menu.getChildAt(menu.getChildCount() - 1);
		assertEquals(2, modos.getAdapter().getCount());
		ImageView icono = (ImageView) modos.getAdapter().getView(1, null, modos).findViewById(R.id.opcion_imagen);
		// en tipo_mapa, 9 mapas, 10 radar y 11 satelite
		assertEquals(11, icono.getDrawable().getLevel());
	}

	@Test
	public void sateliteElegidoMostradoYGuardado() throws Exception {
		descargados();
		BitmapDrawable mapa = imagen();
		mapas.cambioGeneral(2, 0, 0);
		// Waits until a bitmap other than the map frame is shown.
		esperarHasta(() -> imagen() != null && imagen() != mapa);
		int hora = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
		String zona = texto(R.id.localidad_marco);
		// The expected prefix depends on the local hour: after 20 or before 8 it is "Infrarrojo",
		// otherwise "Visible". For example, hour 21 expects Infrarrojo and hour 8 expects Visible.
		assertTrue(zona, zona.startsWith(hora > 20 || hora < 8 ? "Infrarrojo" : "Visible"));
		// The choice is persisted: the satelites table holds 5 rows, and row 2 has tipo 2.
		SQLiteDatabase db = DB.iniciar(mapas);
		assertEquals(5, db.compileStatement("SELECT count(*) FROM satelites").simpleQueryForLong());
		assertEquals(2, db.compileStatement("SELECT tipo FROM satelites WHERE id=2").simpleQueryForLong());
		db.close();
	}
}
