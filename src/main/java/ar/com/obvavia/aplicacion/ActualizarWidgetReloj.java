/*
 * The clock-widget counterpart of ActualizarWidget: it forwards context, widget manager and widget
 * id to the clock base class and names TiempoActivity as its activity class.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActualizarWidgetRelojAbstract;

public class ActualizarWidgetReloj extends ActualizarWidgetRelojAbstract
{
	protected ActualizarWidgetReloj(Context contexto, AppWidgetManager appWidgetManager, int widget)
	{
		super(contexto, appWidgetManager, widget);
	}


	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}
}
