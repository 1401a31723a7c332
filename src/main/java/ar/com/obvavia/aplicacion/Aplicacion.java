/*
 * Adds a launcher shortcut that opens TiempoActivity, labelled with the app name and showing the
 * app icon. It does this by overriding the addShortcut hook declared by AplicacionAbstract and
 * sending the install-shortcut broadcast.
 */
package ar.com.obvavia.aplicacion;

import android.content.Intent;

import com.weltefen.controladores.AplicacionAbstract;
import com.weltefen.controladores.R;

/**
 * Application class named in the manifest; the shortcut it installs opens this package's
 * TiempoActivity.
 */
public final class Aplicacion extends AplicacionAbstract
{
	@Override
	protected final void addShortcut()
	{
		// ACTION_MAIN makes the shortcut start TiempoActivity as a main entry point rather than
		// with no action.
		Intent acceso = new Intent(getApplicationContext(), TiempoActivity.class);
		acceso.setAction(Intent.ACTION_MAIN);

		// The launcher reads the target intent, the label and the icon from the three extras added
		// below.
		Intent instalar = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		instalar.putExtra(Intent.EXTRA_SHORTCUT_INTENT, acceso);
		instalar.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
		instalar.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));
		sendBroadcast(instalar);
	}
}
