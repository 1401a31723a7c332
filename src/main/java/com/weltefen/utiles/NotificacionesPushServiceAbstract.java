/*
 * Abstract IntentService that turns incoming Google Cloud Messaging intents into a single
 * status-bar notification; subclasses only supply the activity to open when it is tapped.
 * onHandleIntent checks the message type and passes a text to sendNotification. sendNotification
 * builds the notification, picks sound and vibration from Configuracion, loading Configuracion
 * from the database first if this process has not done so yet, and posts it. The receiver's wake
 * lock is released in finally, whatever happens while handling.
 */
package com.weltefen.utiles;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltefen.controladores.R;

/**
 * Esta clase recibe la informacion push y la muestra como notificacion
 */
public abstract class NotificacionesPushServiceAbstract extends IntentService {
	/**
	 * Constructor
	 */
	public NotificacionesPushServiceAbstract() {
		super("NotificacionesPushServiceAbstract");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// A missing extras bundle makes the next call throw, and the catch below swallows it.
			// Message types other than the three checked post nothing.
			Bundle extras=intent.getExtras();
			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				GoogleCloudMessaging gcm=GoogleCloudMessaging.getInstance(this);
				String messageType=gcm.getMessageType(intent);
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					sendNotification("Send error: " + extras.toString());
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					sendNotification("Deleted messages on server: " + extras.toString());
				}
				else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
					// For ordinary messages, the notification text is the extra named "mensaje".
					sendNotification(extras.getString("mensaje"));
				}
			}
		}
		catch (Exception e) {
			// los fallos se ignoran
		}
		finally {
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			NotificacionesPushReceiverAbstract.completeWakefulIntent(intent);
		}
	}

	/**
	 * Recoge la clase de la actividad raiz
	 * @return Class
	 */
	protected abstract Class<?> getTiempoActivity();

	/**
	 * Put the message into a notification and post it.
	 * @param msg mensaje
	 */
	private void sendNotification(String msg) {
		NotificationManager mNotificationManager=(NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// le pasamos al intent un aviso para solo actualizar al iniciar la app
		Intent intent=new Intent(this, getTiempoActivity());
		intent.putExtra("notificacion", true);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras each time.
		PendingIntent contentIntent=PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// prepara la notificacion
		NotificationCompat.Builder mBuilder=new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon).setContentTitle(getApplicationContext().getResources().getString(R.string.alertas)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setAutoCancel(true);
		// sonido de la notificacion; si el push ha arrancado el proceso, los ajustes se cargan aqui
		if (!Configuracion.isCargada()) {
			// The database is opened and closed here only when Configuracion has not been loaded
			// yet in this process.
			SQLiteDatabase db=DB.iniciar(this);
			Configuracion.cargar(this, db);
			if (db!=null) {
				db.close();
			}
		}
		// A value of 2 plays the bundled trueno sound and 1 the system default sound; any other
		// value plays no sound. Vibration is added in every case when enabled. With 1 plus
		// vibration, DEFAULT_ALL also turns on the default lights.
		if (Configuracion.getTieneSonido()==2) {
			mBuilder.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.trueno));
            if (Configuracion.isTieneVibracion()){
            	mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
            }
		}
		else if (Configuracion.getTieneSonido()==1 && Configuracion.isTieneVibracion()) {
			mBuilder.setDefaults(Notification.DEFAULT_ALL);
		}
		else if (Configuracion.getTieneSonido()==1) {
			mBuilder.setDefaults(Notification.DEFAULT_SOUND);
		}
		else if (Configuracion.isTieneVibracion()) {
			mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
		}
		// apertura para volver a la aplicacion
		mBuilder.setContentIntent(contentIntent);
		Notification n=mBuilder.build();
		// The fixed id 1 means each new push replaces the previous notification instead of
		// stacking beside it.
		mNotificationManager.notify(1, n);
	}
}
