/*
 * Handles clicks on the widget configuration screen, using fields and helpers inherited from
 * ConfiguracionWidgetInterface. Accept stores the widget-to-locality link and the locality in the
 * database, refreshes the widget and returns its id with RESULT_OK. Other buttons cancel, switch
 * views or search. Ids of zero or below are locality rows.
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

public abstract class ActivityWidgetConfiguracionAbstract extends ConfiguracionWidgetInterface { 
    
	/**************************************************************************/
    @Override
    public void onClick( final View v ) {
        final int id = v.getId();

        // With no locality chosen, accept just finishes without setting a result here.
        if (id == botonAceptar) {
            if (localidadSeleccionada != null) {
                Analytics.trackCustomVar(1, "widget", localidadSeleccionada.getNombre() + " (" + localidadSeleccionada.getProvincia() + ")");
                final SQLiteDatabase db = DB.iniciar(this);
                if (db != null) {
                    final ContentValues valores = new ContentValues();
                    valores.put("id", widgetId);
                    valores.put("localidad", localidadSeleccionada.getId());
                    // replace, so configuring the same widget again overwrites its locality.
                    db.replace("widgets", null, valores);
                    localidadSeleccionada.guardar(db);
                    db.close();
                }

                actualizarWidget(widgetId);

                final Intent resultado = new Intent();
                resultado.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                setResult(RESULT_OK, resultado);
            }

            finish();
            
        } else if (id == cancelar) {
            // From the first view cancel closes the screen; from any other it returns to the
            // previous view.
            if (vista == 0) finish();
            else vuelveOtraVista();
            
        } else if (id == spinnerLocalidades) {
            navegaOtraVista();
            
        } else if (id == botonBuscar) {
            buscarLocalidad();
            
        } else if (id <= 0) {
            final ArrayList<Localidad> localidades = Localidades.get();
            for (Localidad localidad : localidades)
                localidad.setSeleccionada(false);
            localidades.get(id * -1).setSeleccionada(true);
            rellenarLista();
        }
        
    }
}
