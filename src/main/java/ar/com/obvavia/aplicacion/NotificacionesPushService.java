/*
 * A push-notification service that names TiempoActivity as the activity class for its inherited
 * logic.
 */
package ar.com.obvavia.aplicacion;

import com.weltefen.utiles.NotificacionesPushServiceAbstract;

public class NotificacionesPushService extends NotificacionesPushServiceAbstract
{
	@Override
	protected final Class<?> getTiempoActivity()
	{
		return TiempoActivity.class;
	}
}
