/*
 * A widget service that names the Widget, WidgetMediano and WidgetReloj provider classes for its
 * inherited logic, and that updates a single widget through an ActualizarWidget.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ServicioWidgetAbstract;

public final class ServicioWidget extends ServicioWidgetAbstract
{
	@Override
	protected final Class<?> getWidget()
	{
		return Widget.class;
	}
	

	@Override
	protected final Class<?> getWidgetMediano()
	{
		return WidgetMediano.class;
	}
	

	@Override
	protected final Class<?> getWidgetReloj()
	{
		return WidgetReloj.class;
	}
	

	@Override
	public final void actualizarWidget(Context contexto, AppWidgetManager widgetManager, int widget)
	{
		// A new updater is built for each widget id, so no updater state carries over between
		// widgets.
		ActualizarWidget actualizarWidget = new ActualizarWidget(contexto, widgetManager, widget);
		actualizarWidget.actualizar(true);
	}
}
