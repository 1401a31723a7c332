/*
 * Handles the hourly alarm of the small and medium widgets. It makes sure the country data is
 * loaded, then asks the subclass to redraw every placed widget of both provider classes. The
 * subclass supplies the provider classes and actualizarWidget. cargarPais is static so the
 * clock-widget service can share it. All the work runs synchronously inside onStartCommand.
 */
package com.weltefen.controladores;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;

/**
 * Servicio que lanza cada hora la alarma de los widgets pequeño y mediano: vuelve a pintar cada
 * widget colocado. Sigue arrancado hasta que se borra el ultimo widget (ActivityWidgetAbstract lo
 * para y cancela la alarma).
 */
public abstract class ServicioWidgetAbstract extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs first so that every actualizarWidget call below finds the country loaded,
		// whether the process was started by an activity or by this alarm.
		cargarPais(this);

		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		// Solo los ids colocados: el actualizador necesita la informacion de su proveedor
		for (Class<?> proveedor : new Class<?>[] { getWidget(), getWidgetMediano() }) {
			for (int id : manager.getAppWidgetIds(new ComponentName(this, proveedor))) {
				actualizarWidget(this, manager, id);
			}
		}
		// Not sticky: if the system kills the service, it does not restart it on its own. The next
		// start request runs it again.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A started-only service, so binding is not supported.
		return null;
	}

	/**
	 * Si el proceso arranca por un widget y no por TiempoActivity, el pais aun no esta cargado:
	 * se carga igual que lo hace TiempoActivity.
	 */
	static void cargarPais(Context contexto) {
		// A null request is the test for "not loaded yet", so repeated calls load nothing once
		// getPeticion returns a value.
		if (Pais.getPeticion() == null) {
			Pais.setPaisSeleccionadoDefecto(contexto.getResources().getInteger(R.integer.general_pais));
			Pais.setPaisSeleccionado(Pais.getPaisSeleccionadoDefecto());
			// DB.iniciar returns null when the database cannot be opened, which is why the close
			// is guarded. Pais.cargar receives whatever came back.
			SQLiteDatabase db = DB.iniciar(contexto);
			Pais.setCargado(false);
			Pais.cargar(db);
			if (db != null) {
				db.close();
			}
		}
	}

	protected abstract Class<?> getWidget();

	protected abstract Class<?> getWidgetMediano();

	/** Los widgets de reloj los pinta su propio servicio, cada minuto */
	protected abstract Class<?> getWidgetReloj();

	public abstract void actualizarWidget(Context contexto, AppWidgetManager widgetManager, int widget);
}
