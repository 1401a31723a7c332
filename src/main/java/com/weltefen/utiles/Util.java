/*
 * Static helpers with no shared state. They build an ad request, check connectivity, read XML
 * attributes with "" as the missing value (Publicidad relies on this), and tell the notification
 * server which places to send alerts for.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.google.android.gms.ads.AdRequest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Funciones útiles generales: peticiones de publicidad, conexión, atributos de las respuestas XML y
 * avisos al servidor de notificaciones.
 */
public final class Util {

	/**
	 * Crea la petición de un anuncio
	 * @param url dirección de la página a la que acompaña el anuncio (vacía si no hay ninguna)
	 * @return la petición para AdView.loadAd
	 */
	public static AdRequest creaRequest(final String url) {
		AdRequest.Builder peticion = new AdRequest.Builder();
		// Both null and "" give a request without a content URL.
		if (url != null && !url.equals("")) {
			peticion.setContentUrl(url);
		}
		return peticion.build();
	}

	/**
	 * Valor de un atributo de un nodo XML
	 * @param atributos atributos del nodo (null si no es un elemento)
	 * @param nombre nombre del atributo
	 * @return su valor, o cadena vacía si el nodo no lo tiene
	 */
	public static String atributo(final NamedNodeMap atributos, final String nombre) {
		Node nodo = atributos == null ? null : atributos.getNamedItem(nombre);
		// Elements without the attribute, and non-element nodes (whose map is null), both give "".
		return nodo == null ? "" : nodo.getNodeValue();
	}

	/**
	 * Indica si el dispositivo tiene conexión de datos
	 * @param contexto Contexto
	 * @return true si hay una red conectada
	 */
	public static boolean isOnline(final Context contexto) {
		ConnectivityManager conectividad = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
		// If there is no connectivity service, the device counts as offline.
		if (conectividad == null) {
			return false;
		}
		NetworkInfo red = conectividad.getActiveNetworkInfo();
		return red != null && red.isConnected();
	}

	/**
	 * Envía al servidor las localidades de las que se quieren recibir alertas (tipo=12), con el id
	 * de registro guardado y la zona horaria en horas. Sin id de registro no se envía nada. La
	 * petición se hace en segundo plano y su respuesta no se usa.
	 * @param ids ids de las localidades fijas separados por comas; vacío para no recibir ninguna
	 */
	public static void peticionServidorNotificaciones(final String ids) {
		final String registro = Configuracion.getIdRegistro();
		if (registro == null || registro.equals("")) {
			return;
		}
		// Igual que el registro de TiempoActivity: "+0530" da 5 y "-0500" da -5.
		String zona = new SimpleDateFormat("Z", Locale.ENGLISH).format(Calendar.getInstance().getTime());
		// The sign is dropped before parsing and added back in the URL, so both signs truncate the
		// same way and the minutes are lost. For example, "-0930" gives 930 / 100 = 9 and is sent
		// as -9.
		int horas = Integer.valueOf(zona.substring(1)) / 100;
		final String url = Pais.getPeticion() + "?tipo=12&plataforma=1&id=" + registro + "&alertas=" + ids
				+ "&tz=" + (zona.charAt(0) == '-' ? "-" : "") + horas;
		// Runs on the shared AsyncTask pool rather than the serial executor, so it doesn't wait
		// behind other tasks. Nothing is reported back to the caller.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				PeticionURL.peticionXMLInterpretada(url);
			}
		});
	}
}
