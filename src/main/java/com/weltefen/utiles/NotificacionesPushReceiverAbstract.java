/*
 * Receives push messages and hands them on with a wake lock held. The subclass only supplies the
 * service class that turns the message into a notification.
 */
package com.weltefen.utiles;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Recibe los mensajes push y se los pasa, con el dispositivo despierto, al servicio que muestra la
 * notificacion (el servicio libera el bloqueo con completeWakefulIntent).
 */
public abstract class NotificacionesPushReceiverAbstract extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName servicio = new ComponentName(context, getService());
		// The received intent itself is redirected to the service, so its extras arrive unchanged.
		// startWakefulService keeps the device awake until the service releases the lock.
		startWakefulService(context, intent.setComponent(servicio));
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Servicio de la aplicacion que convierte el mensaje en notificacion
	 * @return Class
	 */
	protected abstract Class<?> getService();
}
