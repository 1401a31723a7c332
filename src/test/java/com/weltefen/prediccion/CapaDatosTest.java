/*
 * Round trips of the data layer through SQLite and shared preferences, with the app's requests
 * going to the local server. A downloaded forecast must match the same forecast read back from the
 * database. Settings saved and then overwritten in memory must come back on reload. Favourites
 * stored in the old preference format must move into the database when the launcher opens the app.
 * preparar fixes the selected country before each test.
 */
package com.weltefen.prediccion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.weltefen.controladores.TiempoActivityTest;
import com.weltefen.host.PruebaBase;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Unidades;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ar.com.obvavia.aplicacion.TiempoActivity;

/** Los trabajos de la capa de datos contra la sustitución del servidor */
public class CapaDatosTest extends PruebaBase {

	private Context ctx;

	@Before
	public void preparar() {
		ctx = RuntimeEnvironment.getApplication();
		Pais.setPaisSeleccionado(18);
	}

	@Test
	public void prediccionDescargadaSeGuardaYSeLeeIgual() {
		SQLiteDatabase db = DB.iniciar(ctx);
		Localidad madrid = new Localidad(db, 313, "Madrid", "Madrid", "", 0, true, true, -3.7, 40.4);
		Prediccion descargada = madrid.getPrediccion();
		// An array so the lambda can write to it. It stays null until the delegate runs, which
		// tells "never called" apart from a failed download.
		final Boolean[] exito = { null };
		descargada.setDelegate((prediccion, ok) -> exito[0] = ok);
		// Returns false here, where nothing is stored yet, and true at the end, once a valid
		// forecast is stored. esperar lets the work finish and the delegate report.
		assertFalse(descargada.recargar(ctx, Pais.getPeticion(), false));
		esperar();
		assertEquals(Boolean.TRUE, exito[0]);

		// un día pasado que hubiera quedado guardado
		ContentValues pasado = new ContentValues();
		pasado.put("localidad", 313);
		pasado.put("nfecha", 20000101);
		pasado.put("fecha", "01/01/2000");
		// A past-dated row under the same locality. The read-back still has the downloaded day
		// count and starts at today, so past rows are left out when reading.
		db.insert("dias", null, pasado);

		Prediccion leida = new Prediccion(db, madrid);
		assertEquals(descargada.cantidadDias(), leida.cantidadDias());
		assertEquals(Dia.diaActual(), leida.getDia(0).getFechaNormalizada());
		for (int i = 0; i < leida.cantidadDias(); i++) {
			Dia a = descargada.getDia(i), b = leida.getDia(i);
			assertEquals(a.getFecha(), b.getFecha());
			assertEquals(a.getTemperaturaMaxima(), b.getTemperaturaMaxima());
			assertEquals(a.getSimbolo(), b.getSimbolo());
			assertEquals(a.getLluvia(), b.getLluvia(), 0.001);
			assertEquals(a.getCantidadHoras(), b.getCantidadHoras());
			for (int h = 0; h < a.getCantidadHoras(); h++) {
				Hora x = a.getHora(h), y = b.getHora(h);
				assertEquals(x.getHora(), y.getHora());
				assertEquals(x.getTemperatura(), y.getTemperatura());
				assertEquals(x.getSimbolo(), y.getSimbolo());
				assertEquals(x.isAnticuada(), y.isAnticuada());
				assertEquals(x.getPosHora(), y.getPosHora());
				// Only today's hours depend on the clock: an hour is old exactly when its
				// normalized hour is at or before the current one. The wait before each test keeps
				// the hour from changing between the two readings.
				if (i == 0) {
					assertEquals(y.getHoraNormalizada() <= Hora.horaActual(), y.isAnticuada());
				}
			}
		}
		// dentro de la validez no se vuelve a descargar
		assertTrue(leida.recargar(ctx, Pais.getPeticion(), false));
		db.close();
	}

	@Test
	public void ajustesYUnidadesSobrevivenAlReinicio() {
		SQLiteDatabase db = DB.iniciar(ctx);
		Configuracion.setCargada(false);
		Configuracion.cargar(ctx, db);
		Unidades.cargar(db);
		Idioma.cargar(ctx, true);
		Configuracion.setMostrarGraficas(true);
		Configuracion.setTieneSonido(1);
		Configuracion.setTieneVibracion(false);
		Unidades.setUnidadTemperatura(1);
		Unidades.setUnidadVelocidad(3);
		Unidades.setUnidadPrecipitacion(1);
		Unidades.setUnidadLongitud(1);
		Idioma.set(5, ctx);
		Pais.setPaisSeleccionado(48);
		Pais.setCargado(true);
		Configuracion.guardar(ctx);
		Unidades.guardar(ctx);
		Idioma.guardar(ctx);
		Pais.guardar(ctx);
		db.close();

		// reinicio: otros valores en memoria y nueva lectura
		Configuracion.setMostrarGraficas(false);
		Configuracion.setTieneSonido(2);
		Configuracion.setTieneVibracion(true);
		Configuracion.setCargada(false);
		Unidades.setUnidadTemperatura(0);
		Unidades.setUnidadVelocidad(0);
		Unidades.setUnidadPrecipitacion(0);
		Unidades.setUnidadLongitud(0);
		Idioma.set("");
		Pais.setPaisSeleccionado(67);
		Pais.setCargado(false);
		// The database is opened again, as on a fresh start. The loads run as before, plus
		// Pais.cargar, which the first phase replaced with setCargado(true).
		db = DB.iniciar(ctx);
		Configuracion.cargar(ctx, db);
		Unidades.cargar(db);
		Pais.cargar(db);
		Idioma.cargar(ctx, true);
		db.close();
		// Every asserted value differs from the one set just before the reload, so only a read
		// from storage can pass.
		assertTrue(Configuracion.isMostrarGraficas());
		assertEquals(1, Configuracion.getTieneSonido());
		assertFalse(Configuracion.isTieneVibracion());
		assertEquals(1, Unidades.getUnidadTemperatura());
		assertEquals(3, Unidades.getUnidadVelocidad());
		assertEquals(1, Unidades.getUnidadPrecipitacion());
		assertEquals(1, Unidades.getUnidadLongitud());
		assertEquals("eu", Idioma.get());
		assertEquals(48, Pais.getPaisSeleccionado());
	}

	@Test
	public void favoritasAntiguasPasanALaBaseDeDatosAlAbrirLaAplicacion() throws Exception {
		new TiempoActivityTest().procesoNuevo();
		SharedPreferences pref = ctx.getSharedPreferences("ficheroconfiguracion", 0);
		// The old format: a count under favoritos and, for each index, an id, a name and a fixed
		// flag.
		pref.edit().putInt("favoritos", 2)
				.putInt("LocalidadId0", 16931).putString("LocalidadNombre0", "Córdoba").putBoolean("LocalidadFija0", true)
				.putInt("LocalidadId1", 13586).putString("LocalidadNombre1", "Rosario").putBoolean("LocalidadFija1", false)
				.commit();
		// el lanzador abre las pestañas con ellas, sin la bienvenida
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Checked right after setup, before any background work has run.
		assertNull(shadowOf((Activity) tiempo).getNextStartedActivityForResult());
		// The tab count is the signal that the migrated list has reached the screen.
		esperarHasta(() -> tiempo.getTabHost().getTabWidget().getTabCount() == 3);
		assertEquals("Córdoba", Localidades.getId(16931).getNombre());
		assertTrue(Localidades.getId(16931).isFija());
		assertFalse(Localidades.getId(13586).isFija());
		// With the old keys gone, the reload below has nothing to import again, so only the
		// database decides which locations return.
		assertFalse(pref.contains("favoritos"));
		assertFalse(pref.contains("LocalidadNombre1"));

		// una borrada no vuelve en la siguiente carga
		Localidades.borrar(13586, ctx, true);
		// cargar reads in the background, and esperar applies the result before the checks.
		Localidades.cargar(ctx, null, true);
		esperar();
		assertNull(Localidades.getId(13586));
		assertEquals(1, Localidades.cantidad());
	}
}
