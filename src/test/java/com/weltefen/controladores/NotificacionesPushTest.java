/*
 * Sends push intents the way a cloud messaging broadcast arrives, lets the receiver start
 * NotificacionesPushService, runs that service by hand and inspects the notification it posts
 * under id 1. entregar performs this whole path and clears earlier notifications first, so the
 * wait sees only the new one. Before each test the static sound and vibration settings in
 * Configuracion are reset. The tests check the title and text, the intent behind the notification,
 * and how its defaults and sound follow those settings.
 */
package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.weltefen.host.PruebaBase;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotification;

import ar.com.obvavia.aplicacion.AlertasActivity;
import ar.com.obvavia.aplicacion.NotificacionesPushService;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Alertas push: del receptor al servicio y a la notificacion */
public class NotificacionesPushTest extends PruebaBase {

	private final Application contexto = RuntimeEnvironment.getApplication();
	/**
	 * The shadow of this manager records posted notifications, which entregar and the assertions
	 * read.
	 */
	private final NotificationManager gestor = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void ajustesPorDefecto() {
		Configuracion.setTieneSonido(2);
		Configuracion.setTieneVibracion(true);
	}

	/** Entrega el mensaje como GCM (difusion ordenada) y ejecuta el servicio que arranca el receptor */
	private Notification entregar(Intent push) throws InterruptedException {
		// Clearing first means a non-null notification 1 can only be the one this delivery posts.
		gestor.cancelAll();
		// The receive action plus the package category make the intent look like a push delivered
		// to this app.
		push.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(contexto.getPackageName());
		contexto.sendOrderedBroadcast(push, null);
		// Running the main looper lets the receiver handle the broadcast and start the service,
		// whose start the shadow then reports.
		shadowOf(Looper.getMainLooper()).idle();
		Intent servicio = shadowOf(contexto).getNextStartedService();
		assertEquals(NotificacionesPushService.class.getName(), servicio.getComponent().getClassName());
		// The service is built from the captured intent and run with startCommand (flags 0, start
		// id 1).
		Robolectric.buildService(NotificacionesPushService.class, servicio).create().startCommand(0, 1);
		esperarHasta(() -> shadowOf(gestor).getNotification(1) != null);
		return shadowOf(gestor).getNotification(1);
	}

	@Test
	public void mensajePushPublicaLaAlertaYAbreLaPestanaDeAvisos() throws Exception {
		Notification notificacion = entregar(new Intent().putExtra("mensaje", "Aviso amarillo por vientos"));
		ShadowNotification sombra = shadowOf(notificacion);
		assertEquals(contexto.getString(R.string.alertas), sombra.getContentTitle().toString());
		assertEquals("Aviso amarillo por vientos", sombra.getContentText().toString());

		// los otros tipos de GCM dan su propio texto
		String error = shadowOf(entregar(new Intent().putExtra("message_type", "send_error"))).getContentText().toString();
		assertTrue(error, error.startsWith("Send error: "));
		String borrados = shadowOf(entregar(new Intent().putExtra("message_type", "deleted_messages"))).getContentText().toString();
		assertTrue(borrados, borrados.startsWith("Deleted messages on server: "));

		// pulsarla abre TiempoActivity en la pestaña de avisos
		Intent abrir = shadowOf(notificacion.contentIntent).getSavedIntent();
		assertEquals(TiempoActivity.class.getName(), abrir.getComponent().getClassName());
		// TiempoActivity needs a saved town to show its tabs, so the process state is reset and
		// one is saved before the launch.
		new TiempoActivityTest().procesoNuevo();
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, abrir).setup().get();
		esperarHasta(() -> tiempo.getTabHost().getTabWidget().getChildCount() == 3);
		// Tab 1, which holds AlertasActivity, is selected.
		assertEquals(1, tiempo.getTabHost().getCurrentTab());
		assertEquals(AlertasActivity.class, tiempo.getLocalActivityManager().getCurrentActivity().getClass());
	}

	@Test
	public void sonidoYVibracionSegunLosAjustes() throws Exception {
		Uri trueno = Uri.parse("android.resource://" + contexto.getPackageName() + "/" + R.raw.trueno);
		// un push que arranca el proceso sigue los ajustes guardados (sin sonido ni vibracion), no los de partida
		SQLiteDatabase db = DB.iniciar(contexto);
		// Configuracion rows 14 and 15 are set to 0, and setCargada(false) forces a reload from
		// the database. The first notification therefore has defaults 0 and no sound, even though
		// the test's @Before set other values.
		db.execSQL("UPDATE configuracion SET valor=0 WHERE id IN (14, 15)");
		db.close();
		Configuracion.setCargada(false);
		Notification primera = entregar(new Intent().putExtra("mensaje", "Aviso"));
		assertEquals(0, primera.defaults);
		assertEquals(null, primera.sound);
		// sonido (0 ninguno, 1 el del sistema, 2 el trueno), vibracion, valores por defecto esperados
		int[][] casos = { { 2, 1, Notification.DEFAULT_VIBRATE }, { 2, 0, 0 }, { 1, 1, Notification.DEFAULT_ALL },
				{ 1, 0, Notification.DEFAULT_SOUND }, { 0, 1, Notification.DEFAULT_VIBRATE }, { 0, 0, 0 } };
		for (int[] caso : casos) {
			Configuracion.setTieneSonido(caso[0]);
			Configuracion.setTieneVibracion(caso[1] == 1);
			Notification notificacion = entregar(new Intent().putExtra("mensaje", "Aviso"));
			String nombre = "sonido " + caso[0] + ", vibracion " + caso[1];
			assertEquals(nombre, caso[2], notificacion.defaults);
			// The sound is the trueno URI only for setting 2, and null otherwise.
			assertEquals(nombre, caso[0] == 2 ? trueno : null, notificacion.sound);
		}
	}
}
