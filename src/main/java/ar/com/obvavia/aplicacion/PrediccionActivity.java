/*
 * A forecast screen whose only override supplies this activity as the package context.
 */
package ar.com.obvavia.aplicacion;

import android.content.Context;

import com.weltefen.controladores.ActivityPrediccionAbstract;

public final class PrediccionActivity extends ActivityPrediccionAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}
}
