/*
 * The configuration screen for the clock widget; it refreshes the configured widget by building an
 * ActualizarWidgetReloj with this activity's context and widget manager.
 */
package ar.com.obvavia.aplicacion;

import android.appwidget.AppWidgetManager;
import android.content.Context;

import com.weltefen.controladores.ActivityWidgetRelojConfiguracionAbstract;

public class WidgetRelojConfiguracionActivity extends ActivityWidgetRelojConfiguracionAbstract
{
	@Override
	protected final Context getPackageContext()
	{
		return this;
	}


	@Override
	protected final void actualizarWidget(int widget)
	{
		ActualizarWidgetReloj actualizarWidget = new ActualizarWidgetReloj(getPackageContext(), AppWidgetManager.getInstance(getPackageContext()), widget);
		// Passes true, unlike ServicioWidgetReloj, which passes false to actualizarHora.
		actualizarWidget.actualizarHora(true);
	}
}
