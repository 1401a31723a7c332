/*
 * Handles clicks on a widget configuration screen. Accepting stores the chosen locality for this
 * widget in widgetsReloj with forzar set to 1, saves the locality, redraws the widget and returns
 * its id as RESULT_OK. Cancel either closes the screen or steps back one view. Buttons for the
 * app's default localities carry non-positive view ids.
 */
package com.weltefen.controladores;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;

import java.util.ArrayList;

public abstract class ActivityWidgetRelojConfiguracionAbstract extends
		ConfiguracionWidgetInterface {

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == botonAceptar) {
			if (localidadSeleccionada != null) {

				Analytics.trackCustomVar(1, "widget", localidadSeleccionada.getNombre() + " (" + localidadSeleccionada.getProvincia() + ")");

				// Guardamos la localidad en la BBDD asociada
				SQLiteDatabase db = DB.iniciar(this);
				if(db != null) {
					ContentValues valores = new ContentValues();
					valores.put("id", widgetId);
					valores.put("localidad", localidadSeleccionada.getId());
					valores.put("forzar", 1);
					// replace inserts the row or, if the key already exists, overwrites it, so
					// reconfiguring the same widget id leaves a single row.
					db.replace("widgetsReloj", null, valores);

					localidadSeleccionada.guardar(db);
					db.close();
				}

				actualizarWidget(widgetId);
				Intent resultado = new Intent();
				resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				setResult(RESULT_OK, resultado);
			}
			// This also runs when no locality is selected, and in that case no result has been
			// set.
			finish();
		}
		else if (id == cancelar) {
			if (vista == 0) {
				finish();
			} else {
				vuelveOtraVista();
			}
		}
		else if(id == spinnerLocalidades) {
			navegaOtraVista();
		}
		else if(id == botonBuscar) {
			buscarLocalidad();
		}
		// Se ha seleccionado una localidad (de las opciones por defecto de la aplicacion)
		else if(id <= 0) {
			ArrayList<Localidad> localidades = Localidades.get();
			for(Localidad localidad : localidades) {
				localidad.setSeleccionada(false);
			}
			// The view id encodes the list index negated, so id 0 selects index 0 and id -3
			// selects index 3.
			Localidad l = localidades.get(id * -1);
			l.setSeleccionada(true);
			rellenarLista();
		}
	}
}
