package ar.com.obvavia.aplicacion;

import com.weltefen.controladores.ActivityWidgetAbstract;

/**
 * A widget provider that names ServicioWidget as its service and TiempoActivity as its activity
 * class.
 */
public final class Widget extends ActivityWidgetAbstract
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
