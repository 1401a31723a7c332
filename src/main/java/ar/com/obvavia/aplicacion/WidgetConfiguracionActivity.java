/*
 * The configuration screen for the weather widget; when its inherited logic calls
 * actualizarWidget, it redraws the chosen widget.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActivityWidgetConfiguracionAbstract;

public final class WidgetConfiguracionActivity extends ActivityWidgetConfiguracionAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}


	@Override
	protected final void actualizarWidget(int widget)
	{
		// Gets the AppWidgetManager from this activity's context and passes true, the same flag
		// ServicioWidget passes to actualizar.
		ActualizarWidget actualizar = new ActualizarWidget(getPackageContext(), AppWidgetManager.getInstance(getPackageContext()), widget);
		actualizar.actualizar(true);
	}
}
