package ar.com.obvavia.aplicacion;

import com.weltefen.controladores.ActivityWidgetAbstract;

/**
 * A provider wired exactly like Widget, with ServicioWidget as its service and TiempoActivity as
 * its activity class; only the class itself differs.
 */
public class WidgetMediano extends ActivityWidgetAbstract
{
	@Override
	protected final Class<?> getServicio()
	{
		return ServicioWidget.class;
	}


	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}
}
