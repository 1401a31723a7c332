/*
 * Base for home-screen widgets. An update reloads each widget on a background task and schedules
 * an hourly repeating alarm for the subclass's service. A deletion removes each widget's database
 * row. When no rows remain it stops the service and cancels the alarm, and when no row was removed
 * it clears that widget's preference keys. Subclasses supply the service class and the activity
 * class the widgets use.
 */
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

public abstract class ActivityWidgetAbstract extends AppWidgetProvider {

    /**
     * Servicio de actualización automática.
     */
    public static PendingIntent service = null;

    
    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        // An empty id array does nothing and schedules no alarm.
        if(appWidgetIds.length > 0) {
            
            new RecargarWidget(context, appWidgetManager, appWidgetIds).execute("");
            
            // arranca el servicio de actualizacion automatica
            final AlarmManager m = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Set to the start of the current hour. At 14:37 the trigger is 14:00, already past,
            // so AlarmManager fires at once and then hourly.
            final Calendar TIME = Calendar.getInstance();
            TIME.set(Calendar.MINUTE, 0);
            TIME.set(Calendar.SECOND, 0);
            TIME.set(Calendar.MILLISECOND, 0);

            final Intent i = new Intent(context, getServicio());
            if (service == null) {
                service = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT );
            }
            // 3600*1000 ms is one hour. RTC alarms do not wake a sleeping device.
            m.setRepeating(AlarmManager.RTC, TIME.getTime().getTime(), 3600*1000, service);
        }
    }
    
    /************************************************************************************************/
    @Override
    public void onDeleted(final Context contexto, final int[] appWidgetIds) {
        int borrados;

        // A null database skips the delete, so borrados stays 0 and the preference cleanup below
        // runs instead.
        final SQLiteDatabase db = DB.iniciar(contexto);
        for (final int id : appWidgetIds) {
            borrados = 0;

            if (db != null) {
                borrados = db.delete("widgets", "id=?", new String[] { Integer.toString(id) });

                final Cursor resultados = db.rawQuery("SELECT id FROM widgets ", new String[] {});

                // No widget rows left: the service is stopped and the alarm is cancelled.
                if (!resultados.moveToFirst()) {
                    contexto.stopService(new Intent(contexto, getServicio()));
                    final AlarmManager m = (AlarmManager) contexto.getSystemService(Context.ALARM_SERVICE);
                    final Intent i = new Intent(contexto, getServicio());

                    // Cancels by matching a PendingIntent built from the same service intent and
                    // request code 0.
                    m.cancel(PendingIntent.getService(contexto, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));
                }
                resultados.close();
            }

            // With nothing deleted, the widget's settings are removed from preferences instead;
            // for id 7 the keys start with "widget_localidad_7".
            if (borrados == 0) {
                final SharedPreferences prefs = contexto.getSharedPreferences("ficheroconfiguracion", android.content.Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                final String base = "widget_localidad_" + Integer.toString(id);

                editor.remove(base + "_id");
                editor.remove(base + "_nombre");
                editor.remove(base + "_url");
                editor.remove(base + "_xml");
                editor.remove(base + "_creacion");
                editor.commit();
            }
        }
        if (db != null) db.close();
        super.onDeleted(contexto, appWidgetIds);
    }
    
    /************************************************************************************************/
    protected abstract Class<?> getServicio();

    protected abstract Class<?> getTiempoActivity();

    /************************************************************************************************/
    public final class RecargarWidget extends AsyncTask<String, Void, Void> {
        Context contexto;
        AppWidgetManager manager;
        int[] ids;

        public RecargarWidget(final Context contexto, final AppWidgetManager manager, final int[] ids) {
            this.contexto = contexto;
            this.manager = manager;
            this.ids = ids;
        }

        @Override
        protected Void doInBackground(final String... nulo) {
            for (int i = 0 ; i < ids.length; i++) {
                new ActualizarWidgetAbstract(contexto, manager, ids[i]) {
                    @Override
                    protected Class<?> getTiempoActivity() {
                        return ActivityWidgetAbstract.this.getTiempoActivity();
                    }
                }.actualizar(true);
            }
            return null;
        }

    }
}
