/*
 * Each test starts with the static Localidades lists emptied and its own database handle, which is
 * closed afterwards, so tests don't see each other's locations. Locations are added with anadir,
 * saved with guardar and reloaded with cargar. cargar reads on AsyncTask's pool and applies the
 * result on the main looper, so esperar sits between a load and its checks.
 */
package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.host.PruebaBase;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.Unidades;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Reglas en las que se apoyan los trabajos de la capa de datos */
public class ReglasDatosTest extends PruebaBase {

	private Context ctx;
	private SQLiteDatabase db;

	@Before
	public void preparar() {
		ctx = RuntimeEnvironment.getApplication();
		db = DB.iniciar(ctx);
		// Iterates over a copy, since borrar changes Localidades' lists while the loop runs.
		for (Localidad l : new ArrayList<Localidad>(Localidades.get())) {
			Localidades.borrar(l.getId(), ctx, true);
		}
	}

	@After
	public void cerrar() {
		db.close();
	}

	@Test
	public void conversionesDeUnidades() {
		// Temperature results are compared as exact ints. Velocity and length are cast to int,
		// which truncates, so 100 in unit 3 passes for any result from 53.0 up to just under 54.
		// Precipitation uses delta 0, so the float must equal 0.39f exactly.
		assertEquals(21, Unidades.Temperatura.convertir(21, 0));
		assertEquals(70, Unidades.Temperatura.convertir(21, 1));
		assertEquals(10, (int) Unidades.Velocidad.convertir(36, 1));
		assertEquals(62, (int) Unidades.Velocidad.convertir(100, 2));
		assertEquals(53, (int) Unidades.Velocidad.convertir(100, 3));
		assertEquals(2.5f, Unidades.Precipitacion.convertir(2.5f, 0), 0);
		assertEquals(0.39f, Unidades.Precipitacion.convertir(10f, 1), 0);
		assertEquals(3280, (int) Unidades.Longitud.convertir(1000, 1));
	}

	@Test
	public void simboloDeNocheNoSeSumaDosVeces() {
		String xml = "<dia fecha=\"20300101\" dia=\"3\" desfase=\"1\" solin=\"08:00\" solout=\"18:00\" solmed=\"13:00\""
				+ " lunain=\"--:--\" lunaout=\"--:--\" iluminada=\"50\" luna_simb=\"3\" simb=\"2\" tmin=\"1\" tmax=\"9\""
				+ " v_simb=\"1\" v_med=\"10\" v_max=\"20\" lluvia=\"0.0\" pres=\"1010\" humed=\"70\" cape=\"0\" cnieve=\"900\">"
				+ "<hora hora=\"03:00\" temp=\"2\" simb=\"2\"/><hora hora=\"12:00\" temp=\"8\" simb=\"3\"/></dia>";
		Dia dia = new Dia(PeticionURL.interpretarXML(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))));
		// Id 77 is the key that guardar writes under and that the query below reads.
		Localidad loc = new Localidad(null, 77, "", "", "", 0, false, false, 0, 0);
		// Three save-and-reload rounds. The 03:00 hour, before the 08:00 sunrise, must read 22
		// from its stored 2 every round, and the 12:00 hour keeps 3. The night change is therefore
		// applied once, even when a day is rebuilt from its own saved row.
		for (int vuelta = 0; vuelta < 3; vuelta++) {
			assertEquals(22, dia.getHora(0).getSimbolo());
			assertEquals(3, dia.getHora(1).getSimbolo());
			dia.guardar(loc, db);
			Cursor c = db.rawQuery("SELECT * FROM dias WHERE localidad=77", new String[] {});
			// Takes the first row stored for locality 77.
			c.moveToFirst();
			dia = new Dia(c, db);
			c.close();
		}
	}

	@Test
	public void limpiarLimitaFijasYRecientes() {
		for (int id = 1; id <= 5; id++) {
			Localidades.anadir(new Localidad(db, id, "F" + id, "", "", 0, true, false, 0, 0), db);
		}
		for (int id = 11; id <= 13; id++) {
			Localidades.anadir(new Localidad(db, id, "R" + id, "", "", 0, false, false, 0, 0), db);
		}
		// 5 fijas dejan sitio a 2 recientes: sale la más antigua
		assertEquals(2, Localidades.cantidadNoFijas());
		assertEquals(12, Localidades.getNoFijas().get(0).getId());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 12, 13), ids(Localidades.get()));
		// Three more fixed locations make eight. The oldest fixed one, 1, leaves so that seven
		// remain, and the recents drop from two to one, with 12 going as the older.
		for (int id = 6; id <= 8; id++) {
			Localidades.anadir(new Localidad(db, id, "F" + id, "", "", 0, true, false, 0, 0), db);
		}
		// como mucho 7 fijas, y al menos una reciente
		assertEquals(7, Localidades.cantidadFijas());
		assertEquals(2, Localidades.getFijas().get(0).getId());
		assertEquals(1, Localidades.cantidadNoFijas());
		assertEquals(13, Localidades.getNoFijas().get(0).getId());
		// la lista completa deja fuera las que salen y pone las fijas antes
		assertEquals(Arrays.asList(2, 3, 4, 5, 6, 7, 8, 13), ids(Localidades.get()));
	}

	/**
	 * Ids in list order, so the assertions check order as well as content.
	 */
	private static List<Integer> ids(List<Localidad> localidades) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Localidad l : localidades) {
			ids.add(l.getId());
		}
		return ids;
	}

	@Test
	public void guardarYAlSalirConservanCoordenadasYOrden() {
		Localidades.anadir(new Localidad(db, 20, "B", "", "", 0, true, false, -3.7, 40.4), db);
		Localidades.anadir(new Localidad(db, 10, "A", "", "", 0, true, false, 2.2, 41.4), db);
		// guardada con su orden (fijar o arrastrar) y leída en el siguiente arranque
		Localidades.guardar(db);
		Localidades.cargar(ctx, null, true);
		esperar();
		assertEquals(-3.7, Localidades.getId(20).getLongitud(), 0);
		assertEquals(40.4, Localidades.getId(20).getLatitud(), 0);
		// guardada al salir de la aplicación
		Localidades.actualizar(ctx);
		Localidades.cargar(ctx, null, true);
		esperar();
		// Added as 20 then 10, so this order is the order of insertion, not ascending id.
		assertEquals(Arrays.asList(20, 10), ids(Localidades.get()));
	}

	@Test
	public void laCargaNoTocaLasListasQueRecorreElHiloPrincipal() throws Exception {
		for (int id = 1; id <= 2; id++) {
			Localidades.anadir(new Localidad(db, id, "F" + id, "", "", 0, true, false, 0, 0), db);
		}
		Localidades.guardar(db);
		esperar();
		ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Baseline count of finished pool tasks. The loop waits for the loader's task to end
		// without idling the main looper, which esperar would do.
		long hechas = hilos.getCompletedTaskCount();
		Iterator<Localidad> recorrido = Localidades.getFijas().iterator();
		// The iterator is left partway through the fixed list, as a main-thread loop would be.
		recorrido.next();
		Localidades.cargar(ctx, null, true);
		while (hilos.getCompletedTaskCount() == hechas) {
			Thread.sleep(20);
		}
		// leídas en segundo plano, las listas cambian en el hilo principal
		assertEquals(2, recorrido.next().getId());
		// Still loading: the result waits in the main looper until esperar runs it, and only then
		// do the lists and the flag change.
		assertTrue(Localidades.isCargando());
		esperar();
		assertFalse(Localidades.isCargando());
		assertEquals(Arrays.asList(1, 2), ids(Localidades.get()));
	}

	@Test
	public void predeterminada() {
		assertNull(Localidades.predeterminada(ctx));
		Localidad fija = new Localidad(db, 1, "A", "", "", 0, true, false, 0, 0);
		Localidad reciente = new Localidad(db, 2, "B", "", "", 0, false, false, 0, 0);
		Localidades.anadir(fija, db);
		Localidades.anadir(reciente, db);
		Localidades.guardar(db);
		// ninguna elegida: la primera (las fijas van antes) pasa a serlo
		assertSame(fija, Localidades.predeterminada(ctx));
		assertTrue(fija.isSeleccionada());
		Localidades.predeterminar(2, ctx);
		// assertSame checks that the very objects passed to anadir come back.
		assertSame(reciente, Localidades.predeterminada(ctx));
		assertFalse(fija.isSeleccionada());
		// predeterminar also writes the change: the former default's seleccionada column reads 0.
		Cursor c = db.rawQuery("SELECT seleccionada FROM localidades WHERE id=?", new String[] { "1" });
		c.moveToFirst();
		assertEquals(0, c.getInt(0));
		c.close();
	}
}
