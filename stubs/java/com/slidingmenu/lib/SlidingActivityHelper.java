// Small replacement for this project of the SlidingMenu library (its SlidingActivityHelper): the part of an
// activity with a sliding menu. It builds the SlidingMenu, puts it in the activity's window as soon as a content
// or a menu view is given (so fragments can be placed in the menus at once), and keeps whether a menu was open
// across a restart under the keys "SlidingActivityHelper.open" and "SlidingActivityHelper.secondary".
package com.slidingmenu.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class SlidingActivityHelper {

	private static final String CLAVE_ABIERTO = "SlidingActivityHelper.open";
	private static final String CLAVE_SECUNDARIO = "SlidingActivityHelper.secondary";

	private final Activity actividad;
	private SlidingMenu menu;

	public SlidingActivityHelper(Activity actividad) {
		this.actividad = actividad;
	}

	public void onCreate(Bundle savedInstanceState) {
		getSlidingMenu();
	}

	public SlidingMenu getSlidingMenu() {
		if (menu == null) {
			menu = new SlidingMenu(actividad);
		}
		return menu;
	}

	/** La vista pasa a ser el contenido del menu deslizante, que ocupa la ventana */
	public void setContentView(View vista) {
		getSlidingMenu().setContent(vista);
		adjuntar();
	}

	/** La vista pasa a ser el menu (izquierdo) */
	public void setBehindContentView(View vista) {
		getSlidingMenu().setMenu(vista);
		adjuntar();
	}

	/** Pone el menu deslizante como todo el contenido de la ventana, si no lo es ya */
	private void adjuntar() {
		ViewGroup contenido = (ViewGroup) actividad.getWindow().findViewById(android.R.id.content);
		SlidingMenu deslizante = getSlidingMenu();
		if (deslizante.getParent() == contenido) {
			return;
		}
		if (deslizante.getParent() instanceof ViewGroup) {
			((ViewGroup) deslizante.getParent()).removeView(deslizante);
		}
		contenido.removeAllViews();
		contenido.addView(deslizante, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Abre o cierra los menus segun quedaron al guardar el estado */
	public void onPostCreate(Bundle savedInstanceState) {
		// Nothing checks that both views were set, whereas the library's onPostCreate throws
		// IllegalStateException when the content or behind view is missing.
		boolean abierto = savedInstanceState != null && savedInstanceState.getBoolean(CLAVE_ABIERTO, false);
		boolean secundario = savedInstanceState != null && savedInstanceState.getBoolean(CLAVE_SECUNDARIO, false);
		if (!abierto) {
			getSlidingMenu().showContent(false);
		} else if (secundario) {
			getSlidingMenu().showSecondaryMenu(false);
		} else {
			getSlidingMenu().showMenu(false);
		}
	}

	public void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(CLAVE_ABIERTO, getSlidingMenu().isMenuShowing());
		outState.putBoolean(CLAVE_SECUNDARIO, getSlidingMenu().isSecondaryMenuShowing());
	}

	public void showContent() {
		getSlidingMenu().showContent();
	}
}
