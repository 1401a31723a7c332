/*
 * Holds the weather forecast for one Localidad as an ordered list of Dia objects, loaded from the
 * SQLite tables "dias" and "horas" when constructed and refreshed in the background from a remote
 * XML service. The constructor reads salida and validez from "localidades", then cargarPrediccion
 * drops rows dated before today and builds the days. recargar starts a Recargar task once validez
 * has passed or when a reload is forced. The task parses the XML, replaces the days and rewrites
 * them in one transaction, then reports to the delegate, which must be set before the task
 * finishes.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.os.AsyncTask;
import android.os.Environment;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.PeticionURL;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public final class Prediccion{

	public final class Recargar extends AsyncTask<String, Void, Boolean>{
	
		private final Prediccion prediccion;
		private final Localidad localidad;
		private final Context contexto;
		
		public Recargar(final Context contexto, final Prediccion prediccion){
			this.prediccion = prediccion;
			this.localidad = prediccion.localidad;
			this.contexto = contexto;
		}
		
		@Override
		protected Boolean doInBackground(String... params){
			// When Pais.getPeticion returns null, the first entry of url_peticion_movil is used as
			// the base URL.
			String url = Pais.getPeticion();
			if(url == null){
				url = Pais.url_peticion_movil.valueAt(0);
			}
			Node xml = PeticionURL.peticionXMLInterpretada(url + PARAMETROS_DESCARGA + Integer.toString(localidad.getId()));
			
			// A missing or childless response leaves the forecast untouched and reports false.
			if(xml == null || !xml.hasChildNodes())
				return false;
			else{
				NamedNodeMap elemento = xml.getAttributes();
				Node nodo = elemento.getNamedItem("validez");
				if(nodo != null){
					if(Configuracion.getHeader() != null){
						try {
							SimpleDateFormat formato = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z",Locale.ENGLISH);
							Date fecha_header_servidor = formato.parse(Configuracion.getHeader());
							Calendar fecha_actual = Calendar.getInstance();
							// The header time minus the "servidor" attribute gives a lag that is
							// taken off the local clock before adding the "validez" seconds.
							// Example: now 1000, header 1100, servidor 1090, validez 300 gives
							// 1000 - 10 + 300 = 1290. Without a header, or if the header fails to
							// parse, validez keeps its old value.
							Prediccion.this.validez = (fecha_actual.getTimeInMillis()/1000) - ( ((fecha_header_servidor.getTime()/1000)) - Integer.parseInt(elemento.getNamedItem("servidor").getNodeValue())) + Integer.parseInt(nodo.getNodeValue());
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				
				// The first child carries the "salida" and "fecha" attributes, and its own
				// children are the days.
				xml = xml.getFirstChild();
				final ArrayList<Dia> retorno = new ArrayList<Dia>();
				
				if(xml.hasAttributes()){
					elemento = xml.getAttributes();
					nodo = elemento.getNamedItem("salida");
					if(nodo != null){
						try{
							prediccion.setSalida(Integer.parseInt(nodo.getNodeValue()));
						}catch(NumberFormatException e){
							prediccion.setSalida(12);
						}catch (NullPointerException e) {
							prediccion.setSalida(12);
						}
					}else
						prediccion.setSalida(12);
					
					nodo = elemento.getNamedItem("fecha");
					if(nodo != null){
						try{
							// An unparseable fecha sets creacion to 0, while a missing fecha
							// attribute leaves creacion as it was.
							localidad.setCreacion(Integer.parseInt(nodo.getNodeValue()));
						}catch(NumberFormatException e){
							localidad.setCreacion(0);
						}catch (NullPointerException e) {
							localidad.setCreacion(0);
						}
					}
				}else{
					localidad.setCreacion(0);
					prediccion.setSalida(12);
				}
				
				xml = xml.getFirstChild();
				while(xml != null){
					// Only "dia" elements become days; any other sibling node is skipped.
					if(xml.getNodeName().compareTo("dia") == 0)
						retorno.add(new Dia(xml));
					try{
						xml = xml.getNextSibling();
					}catch(IndexOutOfBoundsException e){
						xml = null;
					}
				}
				// Saving goes through the static guardar, so cambio stays true and a later
				// guardar(db, actualizar) call writes the same data again.
				prediccion.cambio = true;
				prediccion.dias = retorno;
				prediccion.limpiarPrediccion();
				Prediccion.guardar(contexto, true, prediccion);
			}

			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the main thread once doInBackground returns.
			prediccion.delegate.recargada(prediccion, result);
			super.onPostExecute(result);
		}
		
	}
	
	private PrediccionDelegate delegate;
	private ArrayList<Dia> dias;
	private Localidad localidad;
	private int salida;
	/**
	 * Epoch seconds up to which the stored forecast counts as current; recargar compares it with
	 * the clock.
	 */
	private long validez;
	private boolean cambio;
	
	public final static String BASEDIR = Environment.getExternalStorageDirectory().toString() + "/tiempo/xml/";
	private static final String PARAMETROS_DESCARGA = "?tipo=2&v=2&id=";
	
	public Prediccion(SQLiteDatabase db, Localidad localidad){
		this.localidad = localidad;
		this.dias = new ArrayList<Dia>();
		// Without a localidad the query uses id "0", and no matching row leaves the defaults of 12
		// and 0.
		Cursor cursor = db.rawQuery("SELECT salida,validez FROM localidades WHERE id=?", new String[]{localidad!=null ? Integer.toString(localidad.getId()) : "0"});
		if(cursor.moveToFirst()){
			salida = cursor.getInt(0);
			validez = cursor.getLong(1);
		}else{
			salida = 12;
			validez = 0;
		}
		cursor.close();
		cambio = false;
		Prediccion.cargarPrediccion(db,this);
	}

	private synchronized static void cargarPrediccion(SQLiteDatabase db, Prediccion prediccion){
		// Sin localidad se usa el id "0", como en el constructor.
		final String id = prediccion.getLocalidad()!=null ? Integer.toString(prediccion.getLocalidad().getId()) : "0";
		try{
			final String where[] = {id,Integer.toString(Dia.diaActual())};
			// Both deletes share one argument array, so days and hours dated before today are
			// removed. A disk I/O error is ignored and loading goes on with whatever rows remain.
			db.delete("dias", "localidad=? AND nfecha<?", where);
			db.delete("horas", "localidad=? AND dia<?", where);
		}catch(SQLiteDiskIOException e){}
		// Ascending nfecha order is what lets limpiarPrediccion stop at the first future day.
		final Cursor cursor = db.rawQuery("SELECT * FROM dias WHERE localidad=? ORDER BY nfecha ASC", new String[]{id});
		if(cursor.moveToFirst()){
			do{
				prediccion.dias.add(new Dia(cursor,db));
			}while(cursor.moveToNext());
			prediccion.limpiarPrediccion();
		}
		cursor.close();
		
	}
	
	/**
	 * After each removal i becomes -1, so the loop restarts at index 0. Example: days [today-2,
	 * today-1, today, today+1] loses its first entry twice, then cleans today and stops at
	 * today+1.
	 */
	public final void limpiarPrediccion(){		
		int dia_actual = Dia.diaActual();
		int dias = cantidadDias();
	
		for(int i=0; i<dias; i++){
			final Dia dia = getDia(i);
			if(dia.getFechaNormalizada() < dia_actual){
				this.dias.remove(i);
				dias--;
				i=-1;
			}else if(dia.getFechaNormalizada() == dia_actual){
				dia.limpiarDia();
			}else{
				break;
			}
		}
	}
	
	public final Dia getDia(int n){
		if(n>=0 && n<dias.size())
			return dias.get(n);
		else
			return null;
	}
	
	public final ArrayList<Dia> getDias(){
		return this.dias;
	}
	
	public final int getSalida(){
		return salida;
	}
	
    private void setSalida(int salida){
    	this.salida = salida;
    }
	
	public final int cantidadDias(){
		return dias.size();
	}
	
	/**
	 * True as soon as any day has more than two hours.
	 */
	public final boolean tieneDiasBuenos(){
		for(Dia x : dias)
			if(x.getCantidadHoras() > 2)
				return true;
		return false;
	}
	
	/**
	 * Inside one transaction: updates the localidades row, deletes every day and hour of the
	 * locality, then rewrites each non-null day.
	 */
	private synchronized static void guardar(SQLiteDatabase db, boolean actualizar, Prediccion prediccion){
		db.beginTransaction();
			if(actualizar)
				prediccion.localidad.comprobarLocalidad(db);
			
			ContentValues valores = new ContentValues();
			valores.put("creacion", prediccion.localidad.getCreacion());
			valores.put("salida", prediccion.salida);
			valores.put("validez",prediccion.validez);
			String where[] = {Integer.toString(prediccion.localidad.getId())};
			db.update("localidades", valores, "id=?", where);
			
			db.delete("dias", "localidad=?", where);
			db.delete("horas", "localidad=?", where);
			
			for(Dia x : prediccion.getDias()){
				if(x != null)
					x.guardar(prediccion.localidad, db);
			}
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	private static void guardar(Context contexto, boolean actualizar, Prediccion prediccion){
		// Opens its own connection and closes it afterwards; if DB.iniciar returns null, nothing
		// is saved.
		SQLiteDatabase db = DB.iniciar(contexto);
		if(db != null){
			guardar(db, actualizar, prediccion);
			db.close();
		}
	}

	/**
	 * Writes only pending changes and then clears the flag.
	 */
	public final void guardar(SQLiteDatabase db, boolean actualizar){
		if(isCambio()){
			guardar(db, actualizar, this);
			cambio = false;
		}
	}
	
	/**
	 * Establece el delegate de la clase
	 * necesario para poder recoger el mensaje cuando se haya terminado la recarga de los datos.
	 * */
	public final void setDelegate(PrediccionDelegate delegate){
		this.delegate = delegate;
	}
	
	/**
	 * Returns true when the stored data is still valid and nothing is downloaded. Returns false
	 * when a download has started, and its result arrives later through the delegate.
	 */
	public final boolean recargar(final Context contexto, final String millis, boolean forzarRecarga){
		final long actual = Calendar.getInstance().getTimeInMillis() / 1000;
		if((validez < actual) || forzarRecarga){
			Recargar descarga = new Recargar(contexto, this);
			descarga.execute(millis);
			return false;
		}else
			return true;
	}
	
	public final Localidad getLocalidad(){
		return localidad;
	}

	public final boolean isCambio(){
		return cambio;
	}
	
}
