/*
 * Shows satellite image choices grouped under infrarojos, visible and vapor_agua header rows, and
 * starts the image download for the chosen one. For country 18 the list is first read from the
 * local satelites table. Otherwise, or when that table is empty, Satelites downloads it, and
 * descargadoSatelite stores it (country 18 only) and builds the list. cargaSatelitesIniciales
 * picks the satellite, and descargarImagenesSatelite hands results to the activity and shows its
 * waiting state. One Timer cancels requests still running after 10 seconds, and posicionRelativa
 * and posicionLista convert between rows and satellite indexes.
 */
package com.weltefen.controladores;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.radar.Satelite;
import com.weltefen.radar.Satelites;
import com.weltefen.radar.SatelitesDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;

import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

public class OpcionesSatelitesFragment extends ListFragment implements SatelitesDelegate {
	/**
	 * Static, so the chosen index outlives a single fragment instance; setIndiceSatelite writes it
	 * too.
	 */
	private static int indiceSatelite;
	private Satelites.DescargarSatelites procesoSatelites;
	private Satelites.DescargarImagen procesoImagen;
	private int primerSeparador;
	private int segundoSeparador;
	private Satelites satelites;
	private Context context;
	/**
	 * When true, cargaSatelitesIniciales keeps indiceSatelite instead of choosing by the hour.
	 */
	private boolean sateliteMantenido = false;
	// One timer for every time limit of this fragment
	private final Timer temporizador = new Timer();

	public OpcionesSatelitesFragment() {
		super();
	}
	public OpcionesSatelitesFragment(Context context, boolean repite) {
		super();
		this.context = context;
		sateliteMantenido = repite;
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
		satelites = new Satelites();
		satelites.setDelegate(this);
		boolean exito = false;
		if(Pais.getPaisSeleccionado() == 18){
			SQLiteDatabase db = DB.iniciar(context);
			if(db != null){
				// Each row becomes a Satelite from its zona, imagen and tipo columns, in query
				// order; creaAdapter needs them grouped by tipo 1, 2, 3.
				Cursor resultados = db.rawQuery("SELECT * FROM satelites ", new String[]{});
				if(resultados.getCount() > 0){
					while(resultados.moveToNext())
						satelites.getSatelites().add(new Satelite(resultados.getString(resultados.getColumnIndex("zona")), resultados.getString(resultados.getColumnIndex("imagen")), resultados.getInt(resultados.getColumnIndex("tipo"))));
					creaAdapter();
					exito = true;
				}
				resultados.close();
				db.close();
			}
		}
		// exito is still false if the country is not 18, the database is unavailable or the table
		// is empty.
		if(!exito){
			procesoSatelites = satelites.descargar(Pais.getPeticion() + "?tipo=11&p=" + Pais.getPaisSeleccionado());
			// If the list request is still running after 10 seconds, LimitePeticion cancels it.
			temporizador.schedule(new LimitePeticion(), 10000);			
		}
		// While the list is downloading it is still empty and this returns; descargadoSatelite
		// calls it again later.
		cargaSatelitesIniciales();	
	}

	private void cargaSatelitesIniciales() {
		if(satelites.getSatelites().isEmpty())
			return;
		if(Pais.getPaisSeleccionado() == 18 && !sateliteMantenido){
			String cadena = "Visible";
			GregorianCalendar fecha = new GregorianCalendar();
			int hora = fecha.get(GregorianCalendar.HOUR_OF_DAY);
			// At hours 21-23 and 0-7 the first zona containing "Infrarrojo" is chosen, otherwise
			// "Visible". If none matches, indiceSatelite keeps its value.
			if(hora > 20 || hora < 8)
				cadena = "Infrarrojo";
			for(Satelite sat : satelites.getSatelites()){
				if(sat.getZona().contains(cadena)){
					indiceSatelite = satelites.getSatelites().indexOf(sat);
					break;
				}
			}
		}
		((SimpleAdapter) getListAdapter()).setSeleccionado(posicionLista(indiceSatelite));
		((SimpleAdapter) getListAdapter()).refresca();		
		descargarImagenesSatelite(indiceSatelite);
	}

	private void creaAdapter() {
		int tamano = satelites.getSatelites().size();
		// The capacity is the satellites plus three header rows.
		SimpleAdapter adaptador = new SimpleAdapter(context, tamano + 3);
		Resources recursos = context.getResources();
		int i;
		adaptador.add(recursos.getString(R.string.infrarojos), true);			
		for(i = 0; i < tamano; i++){
			// Each loop stops at the first satellite of another type, so only a list sorted by
			// tipo 1, 2, 3 is shown in full.
			if(satelites.getSatelites().get(i).getTipo() == 1)
				adaptador.add(satelites.getSatelites().get(i).getZona(), false);
			else
				break;
		}
		// Row of the visible header: header row 0 plus i infrared rows, plus one.
		primerSeparador = i + 1;
		adaptador.add(recursos.getString(R.string.visible), true);			
		for(; i < tamano; i++){
			if(satelites.getSatelites().get(i).getTipo() == 2)
				adaptador.add(satelites.getSatelites().get(i).getZona(), false);
			else
				break;
		}
		adaptador.add(recursos.getString(R.string.vapor_agua), true);			
		// Row of the vapor_agua header: two headers plus i satellite rows come before it.
		segundoSeparador = i + 2;
		for(; i < tamano; i++){
			if(satelites.getSatelites().get(i).getTipo() == 3)
				adaptador.add(satelites.getSatelites().get(i).getZona(), false);
			else
				break;
		}
		// The activity's zona is a satellite index; the row is marked only if it exists.
		int posicion = posicionLista(((ActivityMapasAbstract) context).getZona());
		if(posicion < adaptador.getCount())
			adaptador.setSeleccionado(posicion);
		setListAdapter(adaptador);
	}

	@Override
	public void descargadoSatelite() {
		if(Pais.getPaisSeleccionado() == 18){
			SQLiteDatabase db = DB.iniciar(context);
			if(db != null){
				int i = 0;
				for(Satelite satelite : satelites.getSatelites()){
					ContentValues valores = new ContentValues();
					// Ids run 0..n-1 in list order, so each replace writes a row by its position.
					valores.put("id", i);
					valores.put("zona", satelite.getZona());
					valores.put("imagen", satelite.getImagen());
					valores.put("tipo", satelite.getTipo());
					// replace also inserts the missing rows, so the list is kept for the next start.
					db.replace("satelites", null, valores);
					i++;
				}
				db.close();
			}
		}
		// cargaSatelitesIniciales then starts the image download for the chosen satellite.
		creaAdapter();
		cargaSatelitesIniciales();
	}

	@Override
	public void descargadoSateliteImagen(Drawable imagen) {
		//Se informa cuando hay una nueva imagen.
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		int posicionR = posicionRelativa(position);
		// getView gives header views id -1, so header clicks and clicks on the current satellite
		// do nothing.
		if(v.getId() != -1 && posicionR != indiceSatelite){
			indiceSatelite = posicionR;
			((SimpleAdapter) getListAdapter()).setSeleccionado(position);
			((SimpleAdapter) getListAdapter()).refresca();
			descargarImagenesSatelite(indiceSatelite);
		}
	}

	private void descargarImagenesSatelite(int pos) {
		// From here on, satelites reports its results to the activity instead of to this fragment.
		satelites.setDelegate((SatelitesDelegate) context);
		procesoImagen = satelites.descargar(pos);
		((ActivityMapasAbstract) context).setZona(pos);
		((ActivityMapasAbstract) context).ponEnEspera(context.getResources().getString(R.string.satelite));
		((ActivityMapasAbstract) context).cambiaTitulo(satelites.getSatelites().get(pos).getZona());
		// Each download schedules its own 10-second limit on the shared timer.
		temporizador.schedule(new LimitePeticion(), 10000);
	}

	/** El temporizador de los limites para con el fragmento */
	@Override
	public void onDestroy() {
		// Cancelling drops any pending LimitePeticion; a cancelled Timer accepts no new tasks.
		temporizador.cancel();
		super.onDestroy();
	}

	public void setIndiceSatelite(int indiceSatelite) {
		OpcionesSatelitesFragment.indiceSatelite = indiceSatelite;
	}

	/**
	 * Devuelve la posicion real sin tener en cuenta las celdas separadoras.
	 * @param posicion
	 * @return posicion relativa
	 */
	private int posicionRelativa(int posicion){
		// Example with primerSeparador 3 and segundoSeparador 7: row 1 gives 0, row 4 gives 2, row
		// 8 gives 5.
		if(posicion < primerSeparador)
			return posicion - 1;
		if(posicion < segundoSeparador)
			return posicion - 2;
		return posicion - 3;
	}	
	
	private int posicionLista(int posicion){
		// This inverts posicionRelativa: index 0 gives row 1, and index 5 with the separators
		// above gives row 8.
		if(posicion + 1 < primerSeparador)
			return posicion + 1;
		if(posicion + 2 < segundoSeparador)
			return posicion + 2;
		return posicion + 3;
	}
	
	public class SimpleAdapter extends ArrayAdapter<String> {
		/**
		 * true marks a header row.
		 */
		final boolean[] mapa;
		int seleccionado;

		public SimpleAdapter(Context context, int number) {
			super(context, 0);
			this.mapa = new boolean[number];
		}
		public void add(String objeto, boolean tipo) {
			add(objeto);
			mapa[getCount() - 1] = tipo;
		}
		public void setSeleccionado(int selec) {
			seleccionado = selec;
		}
		public void refresca() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView texto = null;
			View view;
			if(mapa[position]){
				view = LayoutInflater.from(getContext()).inflate(R.layout.bloque_favoritas, null);
				texto = (TextView) view.findViewById(R.id.etiqueta);
				texto.setTextColor(Color.parseColor("#7d8896"));
				// The -1 id lets onListItemClick recognise headers.
				view.setId(-1);
			}else{
				view = LayoutInflater.from(getContext()).inflate(R.layout.opcion_mapa, null);
				texto = (TextView) view.findViewById(R.id.opcion_texto);
				ImageView imagen = (ImageView) view.findViewById(R.id.opcion_imagen);
				imagen.setImageLevel(8);
				// The view id holds the satellite index of its row.
				view.setId(posicionRelativa(position));
				imagen.setImageLevel(8);
				imagen.setSelected(position == seleccionado);
			}			
			if(texto != null)
				texto.setText(getItem(position));
			return view;
		}
	}

	private class LimitePeticion extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's thread; only tasks still RUNNING are cancelled, and each cancel
			// tells the activity that loading ended.
			if(procesoImagen != null && procesoImagen.getStatus() == AsyncTask.Status.RUNNING){
				procesoImagen.cancel(true);
				((ActivityMapasAbstract) context).acabadaCargaMapaIndividual();
			}
			if(procesoSatelites != null && procesoSatelites.getStatus() == AsyncTask.Status.RUNNING){
				procesoSatelites.cancel(true);
				((ActivityMapasAbstract) context).acabadaCargaMapaIndividual();
			}
		}		
	}
}
