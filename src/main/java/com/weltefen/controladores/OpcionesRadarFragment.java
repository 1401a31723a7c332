/*
 * Lists the radar areas from a string array for the hosting activity and marks the one given by
 * its getZona. A click marks the new row, resets MapasMeteorologicosForm through its static calls
 * and asks the activity to switch radar with cambiaRadar.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.mapas.MapasMeteorologicosForm;

public class OpcionesRadarFragment extends ListFragment {
	private Context context;

	public OpcionesRadarFragment() {
		super();
	}
	/**
	 * The activity passed here is later cast to ActivityMapasAbstract; the no-argument constructor
	 * leaves the list empty.
	 */
	public OpcionesRadarFragment(Context context) {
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
		SimpleAdapter adapter = new SimpleAdapter(getActivity());
		String[] vector = getResources().getStringArray(R.array.radares_espana);
		for(String cadena : vector)
			adapter.add(cadena);
		// The zone is used directly as a row index, because rows follow the array order.
		adapter.setSeleccionado(((ActivityMapasAbstract) context).getZona());
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		((SimpleAdapter) getListAdapter()).setSeleccionado(position);
		((SimpleAdapter) getListAdapter()).refresca();
		((SimpleAdapter) getListAdapter()).refresca();
		// These static calls and cambiaRadar run on every click, including a click on the already
		// selected row.
		MapasMeteorologicosForm.limpiar();
		MapasMeteorologicosForm.setAcabado(false);
		((ActivityMapasAbstract) context).cambiaRadar(position);
	}

	private final class SimpleAdapter extends ArrayAdapter<String> {
		/**
		 * Row drawn with a selected icon.
		 */
		int seleccionado;

		public SimpleAdapter(Context context) {
			super(context, 0);
		}
		public void refresca() {
			notifyDataSetChanged();
		}		
		public void setSeleccionado(int selec) {
			seleccionado = selec;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.opcion_mapa, null);
			view.setBackgroundResource(R.drawable.ficha_menu);
			ImageView icon = (ImageView) view.findViewById(R.id.opcion_imagen);
			icon.setVisibility(View.VISIBLE);
			// Every row uses the same icon level; only its selected state differs.
			icon.setImageLevel(8);
			TextView texto = (TextView) view.findViewById(R.id.opcion_texto);
			icon.setSelected(position == seleccionado);
			texto.setText(getItem(position));
			return view;
		}
	}
}
