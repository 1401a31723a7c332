/*
 * An alerts screen that gives its inherited logic itself as the package context and
 * OpcionesActivity as the options screen class.
 */
package ar.com.obvavia.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityAlertasAbstract;

public final class AlertasActivity extends ActivityAlertasAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}


	protected final Class<?> getOpcionesActivity()
	{
		return OpcionesActivity.class;
	}
}
