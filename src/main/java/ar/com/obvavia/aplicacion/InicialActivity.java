/*
 * A start screen that returns itself as the package context and its own class from
 * getInicialActivity, so the inherited code refers back to this activity.
 */
package ar.com.obvavia.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityInicialAbstract;

public class InicialActivity extends ActivityInicialAbstract
{
	protected final Context getPackageContext()
	{
		return this;
	}


	protected final Class<?> getInicialActivity()
	{
		return InicialActivity.class;
	}
}
