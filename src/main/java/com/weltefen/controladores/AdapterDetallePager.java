/*
 * Pager adapter whose pages are ListViews supplied through addLista. Each ListView is also the
 * page key returned by instantiateItem, so isViewFromObject compares by identity. Calling limpia,
 * adding new lists and then calling notifyDataSetChanged rebuilds every page.
 */
package com.weltefen.controladores;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Paginador de los detalles: una lista (día y sus horas) por página.
 */
public class AdapterDetallePager extends PagerAdapter {

	private final ArrayList<ListView> listas = new ArrayList<ListView>();

	public void addLista(ListView lista) {
		listas.add(lista);
	}

	/**
	 * Devuelve la lista de la página indicada, o null si no existe.
	 */
	public ListView getElementoLista(int posicion) {
		if (posicion >= 0 && posicion < listas.size()) {
			return listas.get(posicion);
		}
		return null;
	}

	/**
	 * Elimina todas las páginas.
	 */
	public void limpia() {
		listas.clear();
	}

	@Override
	public int getCount() {
		return listas.size();
	}

	@Override
	public Object instantiateItem(ViewGroup contenedor, int posicion) {
		ListView lista = listas.get(posicion);
		// A list may still be attached to an earlier container. Detaching it first avoids the
		// exception addView throws for a view that already has a parent.
		if (lista.getParent() != null) {
			((ViewGroup) lista.getParent()).removeView(lista);
		}
		contenedor.addView(lista);
		return lista;
	}

	@Override
	public void destroyItem(ViewGroup contenedor, int posicion, Object objeto) {
		contenedor.removeView((View) objeto);
	}

	@Override
	public boolean isViewFromObject(View vista, Object objeto) {
		// Identity works because instantiateItem returns the view itself as the key.
		return vista == objeto;
	}

	@Override
	public int getItemPosition(Object objeto) {
		// Tras limpia() las listas son objetos nuevos: las páginas viejas se descartan siempre.
		return POSITION_NONE;
	}
}
