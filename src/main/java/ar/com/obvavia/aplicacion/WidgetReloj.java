/*
 * A clock widget provider whose two service getters both return ServicioWidgetReloj, so whichever
 * one the inherited logic calls, the clock service is used; TiempoActivity is its activity class.
 */
package ar.com.obvavia.aplicacion;

import com.weltefen.controladores.ActivityWidgetRelojAbstract;

public class WidgetReloj extends ActivityWidgetRelojAbstract
{
	@Override
	protected final Class<?> getServicio()
	{
		return ServicioWidgetReloj.class;
	}


	@Override
	protected final Class<?> getServicioReloj()
	{
		return ServicioWidgetReloj.class;
	}


	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}
}
