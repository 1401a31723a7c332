/*
 * A share screen that adds nothing to its inherited base class.
 */
package ar.com.obvavia.aplicacion;

import com.weltefen.controladores.ActivityShareAbstract;

public final class ShareActivity extends ActivityShareAbstract
{
}
