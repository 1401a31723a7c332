/*
 * Shows map locations and map types for the hosting activity as one list with two header rows.
 * onActivityCreated keeps only the locations that Pais.getMapasActivos enables and records which
 * row is selected in each block. The adapter keeps an image level for each row: 0 for headers, 8
 * for locations and 1..n for types. indiceSeparador divides the two blocks. onListItemClick turns
 * a row back into a position within its block and calls cambiaLocalizacion or cambiaTipo only when
 * the choice changes.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.utiles.Pais;

import java.util.ArrayList;

public class OpcionesMapaFragment extends ListFragment {
	/**
	 * When this is null, onActivityCreated builds no adapter.
	 */
	private Context context;
	/**
	 * Row of the map-type header: the first header plus the active locations come before it.
	 */
	private int indiceSeparador;	
	
	public OpcionesMapaFragment() {
		super();
	}
	public OpcionesMapaFragment(Context context) {
		super();
		this.context = context;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(context == null)
			return;		
		Resources recursos = getResources();
		String[] vector = recursos.getStringArray(R.array.mapas_localizaciones);
		ArrayList<String> lista = new ArrayList<String>();
		int seleccion = 0;
		// Entry i says whether location i of the string array is shown; null leaves the location
		// block empty.
		boolean[] activos = Pais.getMapasActivos();
		if(activos != null){
			int tamano = activos.length;
			for(int i = 0; i < tamano; i++){
				if(activos[i]){
					lista.add(vector[i]);
					// The size after the add is the location's row, because the header takes row
					// 0. For example, with locations 0 and 2 active and 2 selected, seleccion is
					// 2. If the selected location is not active, seleccion stays 0, which is the
					// header row.
					if(i == ActivityMapasAbstract.getLugarSeleccionado())
						seleccion = lista.size();
				}
			}
		}
		vector = recursos.getStringArray(R.array.mapas_tipos);
		int tamanoTipo = vector.length;
		// The capacity covers the locations, two headers and the types, since imagenes cannot
		// grow.
		SimpleAdapter adapter = new SimpleAdapter(getActivity(), lista.size() + 2 + tamanoTipo);
		//Localizaciones
		adapter.add(recursos.getString(R.string.mapas_zona), 0);
		// For example, with 3 active locations, the header is row 0, the locations are rows 1-3
		// and this header is row 4.
		indiceSeparador = lista.size() + 1;
		for(String cadena : lista)
			adapter.add(cadena, 8);
		adapter.setSeleccionadoMapa(seleccion);
		//Tipos de mapa
		adapter.add(recursos.getString(R.string.mapas_mapa), 0);
		// Type t sits at row indiceSeparador + 1 + t, so type 0 after 3 locations is row 5.
		adapter.setSeleccionadoTipo(ActivityMapasAbstract.getTipoSeleccionado() + indiceSeparador + 1);
		for(int i = 0; i < tamanoTipo; i++)
			adapter.add(vector[i], i + 1);
		setListAdapter(adapter);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Header rows are ignored; position 0 is the location header.
		if(position <= 0 || position == indiceSeparador){
			//No hacer nada
		}else if(position < indiceSeparador){
			// Row 1 is the first shown location, so position - 1 is its index among the active
			// locations, not in the full array.
			if(((SimpleAdapter) getListAdapter()).getSeleccionadoMapa() != position){
				((ActivityMapasAbstract) context).cambiaLocalizacion(position - 1);
				((SimpleAdapter) getListAdapter()).setSeleccionadoMapa(position);
				((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}else if(((SimpleAdapter) getListAdapter()).getSeleccionadoTipo() != position){
			((ActivityMapasAbstract) context).cambiaTipo(position - indiceSeparador - 1);
			((SimpleAdapter) getListAdapter()).setSeleccionadoTipo(position);
			((SimpleAdapter) getListAdapter()).notifyDataSetChanged();
		}
	}
	
	public class SimpleAdapter extends ArrayAdapter<String> {
		/**
		 * Image level for each row, where 0 marks a header; it is filled in step with the items.
		 */
		private final int[] imagenes;
		private int seleccionadoTipo;
		private int seleccionadoMapa;

		public SimpleAdapter(Context context, int number) {
			super(context, 0);
			this.imagenes = new int[number];
		}
		/**
		 * Each add stores its level at the index just filled. More adds than number throws
		 * ArrayIndexOutOfBoundsException.
		 */
		public void add(String cadena, int imagen) {
			add(cadena);
			imagenes[getCount() - 1] = imagen;
		}
		public void setSeleccionadoTipo(int seleccionadoTipo) {
			this.seleccionadoTipo = seleccionadoTipo;
		}
		public void setSeleccionadoMapa(int seleccionadoMapa) {
			this.seleccionadoMapa = seleccionadoMapa;
		}
		public int getSeleccionadoTipo() {
			return seleccionadoTipo;
		}
		public int getSeleccionadoMapa() {
			return seleccionadoMapa;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			TextView texto;
			if(imagenes[position] == 0){
				view = LayoutInflater.from(getContext()).inflate(R.layout.bloque_favoritas, null);
				texto = (TextView) view.findViewById(R.id.etiqueta);
				texto.setTextColor(Color.parseColor("#7d8896"));
			}else{
				view = LayoutInflater.from(getContext()).inflate(R.layout.opcion_mapa, null);
				ImageView icon = (ImageView) view.findViewById(R.id.opcion_imagen);
				view.setBackgroundResource(R.drawable.ficha_menu);
				icon.setVisibility(View.VISIBLE);
				icon.setImageLevel(imagenes[position]);
				texto = (TextView) view.findViewById(R.id.opcion_texto);
				// Level 8 rows are locations and are compared with seleccionadoMapa; every other
				// non-header row is a type.
				if(imagenes[position] == 8)
					icon.setSelected(seleccionadoMapa == position);
				else
					icon.setSelected(seleccionadoTipo == position);
			}
			texto.setText(getItem(position));
			return view;
		}
	}
}
