/*
 * The main weather screen, which supplies every class its inherited logic asks for: itself as
 * context and as its own class, plus the forecast, alerts, map, options and start screens and both
 * widget services.
 */
package ar.com.obvavia.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityTiempoAbstract;

public final class TiempoActivity extends ActivityTiempoAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}


	@Override
	protected final Class<?> getPrediccionActivity()
	{
		return PrediccionActivity.class;
	}


	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}


	@Override
	protected final Class<?> getAlertasActivity()
	{
		return AlertasActivity.class;
	}


	@Override
	protected final Class<?> getMapasActivity()
	{
		return MapasActivity.class;
	}


	@Override
	protected final Class<?> getOpcionesActivity()
	{
		return OpcionesActivity.class;
	}


	@Override
	protected final Class<?> getInicialActivity()
	{
		return InicialActivity.class;
	}


	/**
	 * ServicioWidget serves Widget and WidgetMediano, while ServicioWidgetReloj serves
	 * WidgetReloj, so these two overrides cover every widget kind.
	 */
	@Override
	protected final Class<?> getServicio()
	{
		return ServicioWidget.class;
	}


	@Override
	protected final Class<?> getServicioReloj()
	{
		return ServicioWidgetReloj.class;
	}
}
