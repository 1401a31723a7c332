/*
 * A clock-widget service that names WidgetReloj as its provider class and refreshes one widget's
 * time through a new ActualizarWidgetReloj.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ServicioWidgetRelojAbstract;

public class ServicioWidgetReloj extends ServicioWidgetRelojAbstract
{
	@Override
	protected final Class<?> getWidgetReloj()
	{
		return WidgetReloj.class;
	}


	@Override
	public final void actualizarWidgetReloj(Context contexto, AppWidgetManager widgetManager, int widget)
	{
		ActualizarWidgetReloj actualizarWidgetReloj = new ActualizarWidgetReloj(contexto, widgetManager, widget);
		// Passes false to actualizarHora, while WidgetRelojConfiguracionActivity passes true to
		// the same method.
		actualizarWidgetReloj.actualizarHora(false);
	}

}
