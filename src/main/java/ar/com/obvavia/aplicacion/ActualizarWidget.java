/*
 * Binds the shared widget-update logic to this app by naming TiempoActivity as its activity class;
 * the constructor only forwards its three arguments.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActualizarWidgetAbstract;

public final class ActualizarWidget extends ActualizarWidgetAbstract
{
	protected ActualizarWidget(Context contexto, AppWidgetManager appWidgetManager, int widget)
	{
		super(contexto, appWidgetManager, widget);
	}


	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}
}
