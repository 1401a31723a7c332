package com.weltefen.controladores;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.DB;

import java.util.Calendar;

/**
 * Base widget provider: draws every placed widget and keeps one repeating alarm that starts the
 * clock service while any widget row remains in "widgetsReloj".
 */
public abstract class ActivityWidgetRelojAbstract extends
		AppWidgetProvider {

	// Guardamos el servicio para que en las siguientes iteraciones se aproveche la misma instancia
	public static PendingIntent service = null;

	public ActivityWidgetRelojAbstract() {
		super();
	}

	protected abstract Class<?> getServicio();

	protected abstract Class<?> getServicioReloj();

	protected abstract Class<?> getTiempoActivity();

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		if(appWidgetIds.length > 0) {
			// The redraw runs in an AsyncTask so it stays off the main thread; the string argument
			// is not read.
			new RecargarWidget(context, appWidgetManager, appWidgetIds).execute("");

			// Programamos el servicio del reloj para que se lance cada minuto
			final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			final Intent i = new Intent(context, getServicioReloj());
			// Request code 0 and the same service class give the same PendingIntent identity that
			// onDeleted builds to cancel the alarm.
			if(ActivityWidgetRelojAbstract.service == null)
				ActivityWidgetRelojAbstract.service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
			// The start of the current hour is already past, so the alarm fires right away and
			// then every 60 seconds. RTC does not wake a sleeping device.
			Calendar TIME = Calendar.getInstance();
			TIME.set(Calendar.MINUTE, 0);
			TIME.set(Calendar.SECOND, 0);
			TIME.set(Calendar.MILLISECOND, 0);
			m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 60 * 1000, ActivityWidgetRelojAbstract.service);
		}
	}


	// Cambiamos la hora
	public final class RecargarWidget extends AsyncTask<String, Void, Void> {

		Context contexto = null;
		AppWidgetManager manager = null;
		int appWidgetIds[] = null;

		public RecargarWidget(Context contexto, AppWidgetManager manager, int appWidgetIds[]) {
			this.contexto = contexto;
			this.manager = manager;
			this.appWidgetIds = appWidgetIds;
		}

		@Override
		protected Void doInBackground(String... params) {

			for(int i = 0; i < appWidgetIds.length; i++) {
				// Each widget id gets its own updater, pointing at the subclass's TiempoActivity.
				new ActualizarWidgetRelojAbstract(contexto, manager, appWidgetIds[i]) {

					@Override
					protected Class<?> getTiempoActivity() {
						return ActivityWidgetRelojAbstract.this.getTiempoActivity();
					}
				}.actualizarHora(true);
			}
			return null;

		}

	}

	/** Se llama cuando borramos el widget */
	@Override
	public void onDeleted(Context contexto, int[] appWidgetIds) {
		SQLiteDatabase db = DB.iniciar(contexto);

		for(int id : appWidgetIds) {

			// Borramos los registros asociados al id
			int borrados = 0;
			if(db != null) {
				borrados = db.delete("widgetsReloj", "id=?", new String[]{Integer.toString(id)});

				// Si no quedan widgets, paramos el servicio
				Cursor resultados = db.rawQuery("SELECT id FROM widgetsReloj ", new String[]{});
				if(!resultados.moveToFirst()) {
					contexto.stopService(new Intent(contexto, getServicioReloj()));

					// Cancelamos el lanzamiento periodico
					AlarmManager m = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
					m.cancel(PendingIntent.getService(contexto, 0, new Intent(contexto, getServicioReloj()), PendingIntent.FLAG_UPDATE_CURRENT));
				}
				resultados.close();

			}

			// Si no se borro ningun registro, borramos las preferencias asociadas al id
			if(borrados == 0) {
				SharedPreferences prefs = contexto.getSharedPreferences("ficheroconfiguracion", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				String base = "widget_localidad_" + Integer.toString(id);
				editor.remove(base + "_id");
				editor.remove(base + "_nombre");
				editor.remove(base + "_url");
				editor.remove(base + "_xml");
				editor.remove(base + "_creacion");
				editor.commit();
			}

		}

		if(db != null) db.close();
		super.onDeleted(contexto, appWidgetIds);
	}

}
