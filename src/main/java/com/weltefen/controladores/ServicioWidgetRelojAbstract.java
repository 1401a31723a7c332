/*
 * Handles the per-minute alarm of the clock widgets. It loads the country data through the same
 * helper as the hourly service, then has the subclass refresh every placed widget of the single
 * clock provider.
 */
package com.weltefen.controladores;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Servicio que lanza cada minuto la alarma de los widgets de reloj: cambia la hora de cada widget
 * colocado (y su prediccion a las en punto). Sigue arrancado hasta que se borra el ultimo widget
 * (ActivityWidgetRelojAbstract lo para y cancela la alarma).
 */
public abstract class ServicioWidgetRelojAbstract extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ServicioWidgetAbstract.cargarPais(this);

		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		for (int id : manager.getAppWidgetIds(new ComponentName(this, getWidgetReloj()))) {
			actualizarWidgetReloj(this, manager, id);
		}
		// Not sticky: once killed, the service only runs again when it receives a new start
		// request.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected abstract Class<?> getWidgetReloj();

	public abstract void actualizarWidgetReloj(Context contexto, AppWidgetManager widgetManager, int widget);
}
