/*
 * Builds the map-mode picker for the hosting ActivityMapasAbstract: a row of three image buttons
 * on a landscape tablet, otherwise a vertical list. onActivityCreated reads the activity's current
 * mode to mark the selected entry. A click clears the other selections, marks the new one and
 * calls cambioGeneral only when the mode changes. When the selected country is not 18, the radar
 * option is hidden or left out, so list rows are mapped to modes by skipping mode 1.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.utiles.Pais;

public class OpcionesGeneralFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {
	/**
	 * Used as the hosting activity and cast to ActivityMapasAbstract at each use; when it is null,
	 * onActivityCreated returns before adding any view.
	 */
	private Context context;
	/**
	 * Set only on the tablet landscape path, where each child's index equals its mode.
	 */
	private LinearLayout linear;
	/**
	 * Set only on the list path; onItemClick reads the adapter from it.
	 */
	private ListView listaVertical;
	
	public OpcionesGeneralFragment(){
		super();
	}
	public OpcionesGeneralFragment(Context context) {
		super();
		this.context = context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The inflated view starts empty; onActivityCreated adds the buttons or the list to it.
		return inflater.inflate(R.layout.list, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(context == null)
			return;
		Resources recursos = getResources();
		// The tablet branch uses this value directly as a button index; only the list branch uses
		// the shifted pos.
		int pos = ((ActivityMapasAbstract) context).getModo();
		// When the selected country is not 18, the radar entry is left out of the list, so modes
		// above 0 move up one row: mode 2 becomes row 1. The tablet buttons keep all three.
		if(Pais.getPaisSeleccionado() != 18 && pos > 0)
			pos--;
		if(recursos.getBoolean(R.bool.isTablet) && Configuration.ORIENTATION_LANDSCAPE == recursos.getConfiguration().orientation){
			linear = new LinearLayout(context);
			((ViewGroup) getView()).addView(linear);
			LinearLayout.LayoutParams lp =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// All buttons share these params, so the visible buttons split the row equally.
			lp.weight = 1.0f;
			ImageButton boton;
			Drawable imagen;
			for(int i = 0; i < 3; i++){
				boton = new ImageButton(context);
				boton.setBackgroundResource(R.drawable.tab_bg);
				// Each button gets its own drawable, because setLevel changes the drawable's
				// state; level i + 9 picks the image for mode i.
				imagen = recursos.getDrawable(R.drawable.tipo_mapa);
				imagen.setLevel(i + 9);
				boton.setImageDrawable(imagen.getCurrent());
				// The id equals the mode, and onClick reads it back as both mode and child index.
				boton.setId(i);
				boton.setLayoutParams(lp);
				boton.setOnClickListener(this);
				// The button is hidden rather than left out, so it keeps its slot and child
				// indexes still equal modes.
				if(Pais.getPaisSeleccionado() != 18 && i == 1)
					boton.setVisibility(View.GONE);
				linear.addView(boton);
			}
			// The raw mode is used here, not pos, because the hidden button still occupies index
			// 1.
			linear.getChildAt(((ActivityMapasAbstract) context).getModo()).setSelected(true);
		}else{
			SimpleAdapter adapter = new SimpleAdapter(getActivity());
			adapter.add(new SampleItem(recursos.getString(R.string.share_mapas)));
			if(Pais.getPaisSeleccionado() == 18)
				adapter.add(new SampleItem(recursos.getString(R.string.radares)));
			adapter.add(new SampleItem(recursos.getString(R.string.satelite)));
			// The row is marked before the adapter is attached, so the first draw already shows
			// it.
			adapter.getItem(pos).setSeleccionado(true);
			listaVertical = new ListView(context);
			listaVertical.setAdapter(adapter);
			listaVertical.setOnItemClickListener(this);
			((ViewGroup) getView()).addView(listaVertical);
		}
	}
	@Override
	public void onClick(View v) {
		int posicion = v.getId();
		int childCount = linear.getChildCount();
		for(int i = 0; i < childCount; i++)
			linear.getChildAt(i).setSelected(false);
		linear.getChildAt(posicion).setSelected(true);
		// A tap on the current mode only resets the highlight and does not call cambioGeneral.
		if(posicion != ((ActivityMapasAbstract) context).getModo())
			((ActivityMapasAbstract) context).cambioGeneral(posicion, 0, 0);
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SimpleAdapter adapter = (SimpleAdapter) listaVertical.getAdapter();
		int count = adapter.getCount();
		for(int i = 0; i < count; i++)
			adapter.getItem(i).setSeleccionado(false);
		// The row is marked by its list position before that position is turned into a mode.
		adapter.getItem(position).setSeleccionado(true);
		// Without the radar row, row 1 is the satellite entry, which is mode 2; row 0 stays mode
		// 0.
		if(Pais.getPaisSeleccionado() != 18 && position == 1)
			position++;
		if(position != ((ActivityMapasAbstract) context).getModo()){
			// Only a change of mode redraws the rows. A tap on the current row leaves the same
			// selection state.
			adapter.refresca();
			((ActivityMapasAbstract) context).cambioGeneral(position, 0, 0);
		}
	}

	/**
	 * One list row, holding its label and whether its icon is drawn selected.
	 */
	private class SampleItem {
		public final String tag;
		public boolean seleccionado = false;

		public SampleItem(String tag) {
			this.tag = tag;
		}
		public void setSeleccionado(boolean seleccion) {
			this.seleccionado = seleccion;
		}
	}

	public class SimpleAdapter extends ArrayAdapter<SampleItem> {

		public SimpleAdapter(Context context) {
			super(context, 0);
		}
		public void refresca() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a fresh row and does not reuse convertView.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.opcion_mapa, null);
			TextView texto = (TextView) view.findViewById(R.id.opcion_texto);
			ImageView imagen = (ImageView) view.findViewById(R.id.opcion_imagen);
			// The image level follows the mode, offset by 9 as on the tablet buttons; without the
			// radar entry, row 1 is mode 2.
			imagen.setImageLevel(position + (Pais.getPaisSeleccionado() != 18 && position == 1 ? 10 : 9));
			SampleItem item = getItem(position);
			imagen.setSelected(item.seleccionado);
			texto.setTextColor(Color.parseColor("#b3c2d3"));
			texto.setText(item.tag);
			return view;
		}

	}
}
