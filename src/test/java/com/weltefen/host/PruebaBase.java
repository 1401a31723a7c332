/*
 * Every test class here extends this setup, so the tab shadows and the proxy are in place before
 * any of its tests run. Each test may first sleep past an hour boundary. esperar is the settling
 * step that tests call after they trigger work, and esperarHasta repeats it until a condition
 * holds.
 */
package com.weltefen.host;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.io.IOException;
import java.time.LocalTime;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import servidor.ServidorMeteo;

/**
 * Base de las pruebas: arranca una vez la sustitucion del servidor meteorologico (stubs/servidor) y
 * dirige hacia ella todas las peticiones http de la JVM con http.proxyHost/http.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { SombrasPestanas.SombraTabActivity.class, SombrasPestanas.SombraActivityGroup.class,
		SombrasPestanas.SombraTabHost.class, SombrasPestanas.SombraTabSpec.class,
		SombrasPestanas.SombraLocalActivityManager.class })
public abstract class PruebaBase {

	protected static ServidorMeteo servidor;

	@BeforeClass
	public static void iniciarServidor() throws IOException {
		servidor = servidor();
	}

	/** El servidor de la JVM, arrancado la primera vez */
	public static synchronized ServidorMeteo servidor() throws IOException {
		// Started once for this static field, so later calls only set the proxy properties again.
		// The server is asked for port 0, and the port published is whatever getPuerto reports.
		if (servidorJvm == null) {
			servidorJvm = ServidorMeteo.iniciar(0);
		}
		// cada cargador de clases de Robolectric tiene su servidor: el proxy apunta al de esta prueba
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidorJvm.getPuerto()));
		return servidorJvm;
	}

	private static ServidorMeteo servidorJvm;

	/**
	 * El servidor fecha dias y fotogramas desde hoy y la aplicacion compara el dia y la hora con el
	 * reloj: ninguna prueba empieza en los dos ultimos minutos de una hora, asi no cruza su cambio
	 */
	@Before
	public void lejosDelCambioDeHora() throws InterruptedException {
		LocalTime ahora = LocalTime.now();
		// Seconds left to the next hour. 10:58:30 gives 3600 − 3480 − 30 = 90, which is under 120,
		// so it sleeps 91 s to 11:00:01. 10:57:59 gives 121, so there is no wait. The extra second
		// covers the ignored fraction of a second.
		int quedan = 3600 - ahora.getMinute() * 60 - ahora.getSecond();
		if (quedan < 120) {
			Thread.sleep((quedan + 1) * 1000L);
		}
	}

	/** Deja trabajar a la aplicacion hasta que se cumple la condicion, con un limite holgado (90 s) */
	public static void esperarHasta(BooleanSupplier condicion) throws InterruptedException {
		long fin = System.currentTimeMillis() + 90000;
		// The deadline is checked only between passes, and one esperar may last up to 60 s, so a
		// wait can run past 90 s. The final assert reads the condition again, so a timeout fails
		// the test.
		while (!condicion.getAsBoolean() && System.currentTimeMillis() < fin) {
			Thread.sleep(100);
			esperar();
		}
		assertTrue(condicion.getAsBoolean());
	}

	/**
	 * Deja terminar el trabajo en segundo plano (AsyncTask e hilos) y lo que este deja en el hilo principal
	 */
	public static void esperar() {
		ThreadPoolExecutor hilos = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long fin = System.currentTimeMillis() + 60000;
		int quietas = 0;
		while (quietas < 4 && System.currentTimeMillis() < fin) {
			ShadowLooper.idleMainLooper();
			boolean ocupado = hilos.getActiveCount() > 0 || !hilos.getQueue().isEmpty();
			// Four quiet checks in a row, each after idling the main looper, end the wait. A busy
			// check resets the count, because work the looper runs may queue new tasks. At the 60
			// s limit it returns without failing.
			quietas = ocupado ? 0 : quietas + 1;
			try {
				Thread.sleep(40);
			}
			catch (InterruptedException e) {
				// Restores the interrupt flag and leaves without the final idle.
				Thread.currentThread().interrupt();
				return;
			}
		}
		// Runs whatever the finished background work posted to the main thread.
		ShadowLooper.idleMainLooper();
	}
}
