/*
 * An options screen that returns itself both as the package context and, from getOpcionesActivity,
 * as the options activity class.
 */
package ar.com.obvavia.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityOpcionesAbstract;

public final class OpcionesActivity extends ActivityOpcionesAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}
	

	@Override
	protected final Class<?> getOpcionesActivity()
	{
		return OpcionesActivity.class;
	}
}
