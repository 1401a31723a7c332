// Stand-in for this project of Google Cloud Messaging's client (GoogleCloudMessaging): registration answers an id
// made on this device without any network, and the message type is read from the intent itself.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	/** Extra del intent que lleva el tipo de mensaje */
	private static final String EXTRA_TIPO = "message_type";

	private static GoogleCloudMessaging instancia;

	private GoogleCloudMessaging() {
	}

	public static synchronized GoogleCloudMessaging getInstance(Context contexto) {
		if (instancia == null) {
			instancia = new GoogleCloudMessaging();
		}
		return instancia;
	}

	/**
	 * Registra la aplicacion para los remitentes dados y devuelve un identificador nuevo, sin red.
	 */
	public String register(String... remitentes) throws IOException {
		// Never fails and ignores the senders, whereas the library's register blocks on the
		// network and throws IOException when registration fails.
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}

	/** Tipo del mensaje recibido: el extra message_type, o un mensaje normal si no lo lleva */
	public String getMessageType(Intent intent) {
		String tipo = intent.getStringExtra(EXTRA_TIPO);
		return tipo == null ? MESSAGE_TYPE_MESSAGE : tipo;
	}
}
