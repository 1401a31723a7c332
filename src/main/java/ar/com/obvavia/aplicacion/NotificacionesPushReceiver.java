/*
 * A push-notification receiver that names NotificacionesPushService as the service class for its
 * inherited logic.
 */
package ar.com.obvavia.aplicacion;

import com.weltefen.utiles.NotificacionesPushReceiverAbstract;

public class NotificacionesPushReceiver extends NotificacionesPushReceiverAbstract
{
	@Override
	protected final Class<?> getService()
	{
		return NotificacionesPushService.class;
	}
}
