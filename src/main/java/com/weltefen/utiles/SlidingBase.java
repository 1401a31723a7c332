/*
 * An activity with a sliding menu that passes its lifecycle calls and content views to
 * SlidingActivityHelper. Content set with setContentView goes above, and the view from
 * setBehindContentView goes behind. onCreate, onPostCreate and onSaveInstanceState each call super
 * first and then the helper with the same Bundle, which is how the open state of the menu survives
 * recreation.
 */
package com.weltefen.utiles;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.slidingmenu.lib.SlidingActivityHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.weltefen.controladores.R;

/**
 * Actividad (de la librería de soporte, para los fragments) con menú deslizante: el contenido va
 * encima y el menú (setBehindContentView) detrás. Guarda y recupera si el menú estaba abierto
 * ("SlidingActivityHelper.open").
 */
public class SlidingBase extends FragmentActivity {

	private final SlidingActivityHelper ayudante = new SlidingActivityHelper(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ayudante.onCreate(savedInstanceState);
		// getSlidingMenu is only used after the helper's onCreate has run.
		getSlidingMenu().setShadowDrawable(R.drawable.shadow);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ayudante.onPostCreate(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		ayudante.onSaveInstanceState(outState);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout is inflated without a parent, and the view goes through the View overload, so
		// every content view reaches the helper instead of the window.
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View vista) {
		ayudante.setContentView(vista);
	}

	public void setBehindContentView(int layoutResID) {
		// Same path as setContentView: the inflated view goes to the helper as the behind view.
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View vista) {
		ayudante.setBehindContentView(vista);
	}

	public SlidingMenu getSlidingMenu() {
		return ayudante.getSlidingMenu();
	}

	/**
	 * Cierra el menú y deja a la vista el contenido.
	 */
	public void showContent() {
		ayudante.showContent();
	}
}
