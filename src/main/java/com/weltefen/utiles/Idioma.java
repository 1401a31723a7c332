/*
 * Keeps the app's chosen language as a static code for the whole process, loads it from and saves
 * it to row id 2 of the configuracion table, and applies it to the app's Resources configuration.
 * The stored integer is not the codigoIdioma index. guardar turns the index into a stored value
 * through relacionIdioma, and leeIdioma turns it back through relacionIdiomaInverso, so the two
 * arrays must stay inverses of each other. The cargado flag makes loading happen once per process,
 * and guardar writes nothing until a load has run. The code "-" means the phone's own language is
 * used.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

/**
 * Funciones para el lenguaje
 */
public final class Idioma {
	/**
	 * Codigo de idioma
	 */
	public final static String[] codigoIdioma=new String[]{"-", "ca", "de", "en", "es", "eu", "fr", "gl", "it", "pt", "ru"};
	/** Array con los valores para guardar en la db para cada idioma */
	public final static int[] relacionIdioma=new int[] {0, 1, 2, 3, 4, 9, 5, 6, 7, 8, 10};
	/** Array con los valores inversos para cargar en la db para cada idioma */
	public final static int[] relacionIdiomaInverso=new int[] {0, 1, 2, 3, 4, 6, 7, 8, 9, 5, 10};
	// atributos
	/** idioma */
	private static String idioma="";
	/** indica si ya se ha cargado el idioma */
	private static boolean cargado=false;

	/**
	 * Funcion que carga idioma de la base de datos
	 * @param c Contexto
	 * @param forzar forzar consulta
	 */
	public static void cargar(final Context c, final boolean forzar) {
		// Runs once per process unless forzar is set. cargado is set even when the database could
		// not be opened, so a failed open is not retried without forzar.
		if (!isCargado() || forzar) {
			SQLiteDatabase db=DB.iniciar(c);
			if (db!=null) {
				leeIdioma(c, db);
				db.close();
			}
			setCargado(true);
		}
	}

	/**
	 * Funcion que carga idioma de la base de datos
	 * @param db Base de datos
	 * @param c contexto
	 */
	public static void cargar(final SQLiteDatabase db, Context c) {
		// The caller owns db and it is not closed here. This variant has no way to force a reload.
		if (!isCargado()) {
			if (db!=null) {
				leeIdioma(c, db);
			}
			setCargado(true);
		}
	}

	/**
	 * lee el idioma guardado en la base de datos, si no tiene ninguno se usa el del telefono
	 * @param c contexto
	 * @param db Base de datos
	 */
	private static void leeIdioma(Context c, SQLiteDatabase db) {
		// idioma
		Cursor resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=2", new String[]{});
		// Zero or a missing row selects "-". A negative stored value matches neither branch below
		// and leaves the current language unchanged. Example: a stored 5 maps through
		// relacionIdiomaInverso to index 6, which is "fr".
		int i=0;
		if (resultados.moveToFirst()) {
			i=resultados.getInt(0);
			if (i>0) {
				set(relacionIdiomaInverso[i], c);
			}
		}
		// set(String) only stores the code. Unlike set(int, Context), it does not update the
		// Resources locale.
		if (i==0) {
			set(codigoIdioma[0]);
		}
		resultados.close();
	}

	/**
	 * Guarda el idioma en la base de datos
	 * @param c Contexto de la app
	 */
	public final static void guardar(final Context c){
		if (isCargado()) {
			SQLiteDatabase db=DB.iniciar(c);
			if (db!=null){
				// obtenemos el valor del array correspondiente con ese idioma
				int valorIdioma=0;
				int l=codigoIdioma.length;
				// The search starts at 1, so "-" is never matched. A code that is not listed, such
				// as "-" or "", leaves valorIdioma at 0, which is stored as 0 and reloads as "-".
				// Matching ignores case. Example: "eu" is index 5, relacionIdioma[5] is 9, and 9
				// is written.
				for (int i=1; i<l && valorIdioma==0; i++) {
					if (codigoIdioma[i].equalsIgnoreCase(idioma)) {
						valorIdioma=i;
					}
				}
				ContentValues valores=new ContentValues();
				valores.put("valor", relacionIdioma[valorIdioma]);
				// actualizamos
				db.update("configuracion", valores, "id='2'", new String[]{});
				db.close();
			}
		}
	}

	/**
	 * Variable que indica si se ha cargado ya el idioma
	 * @return boolean
	 */
	private static boolean isCargado() {
		return cargado;
	}

	/**
	 * Modifica si se ha cargado ya el idioma
	 * @param cargado boolean
	 */
	private static void setCargado(final boolean cargado) {
		Idioma.cargado=cargado;
	}

	// METODOS GET
	/**
	 * Devuelve en String correspondiente al idioma seleccionado; con el del telefono ("-"), su codigo
	 * @return codigo idioma
	 */
	public final static String get() {
		// Returns the device language for "-". Before any load, idioma is "" and "" is returned.
		return idioma.equals(codigoIdioma[0]) ? Locale.getDefault().getLanguage() : idioma;
	}
	
	/**
	 * Devuelve la posicion en el idioma seleccionado
	 * @return posicion idioma
	 */
	public final static int getPosicion() {
		// The match is exact and case-sensitive. Returns 0, the position of "-", when the code is
		// not listed.
		int c=0;
		for (String id : codigoIdioma) {
			if (idioma.equals(id)) {
				return c;
			}
			c++;
		}
		return 0;
	}

	// METODOS SET
	/**
	 * Establece el idioma pasado por referencia al seleccionado
	 * @param idioma idioma
	 */
	public final static void set(final String idioma) {
		Idioma.idioma=idioma;
	}


	/**
	 * Metodo que obtiene el codigo de idioma a partir de la posicion pasada
	 * @param idioma int que define la posicion en el array
	 * @param contexto Contexto 
	 */
	public final static void set(final int idioma, Context contexto) {
		// An index of 0 or below falls back to "-". The index must not exceed 10, the last
		// position of codigoIdioma.
		if (idioma>0) {
			set(codigoIdioma[idioma]);
		}
		else {
			set(codigoIdioma[0]);
		}
		// si la aplicación no tiene el idioma de la misma manera que esta definido en el sistema operativo, lo reestablece.
		establecerIdioma(contexto);
	}
	
	public final static void establecerIdioma(Context contexto){
		// si la aplicación no tiene el idioma de la misma manera que esta definido en el sistema operativo, lo reestablece.
		Resources res=contexto.getResources();
		Configuration conf=res.getConfiguration();
		// Skipped while no language has been set. "-" is turned into the device language through
		// get() before the Locale is built.
		if (conf!=null && idioma!=null && !idioma.equals("")) {
			conf.locale=new Locale(get());
			res.updateConfiguration(conf, res.getDisplayMetrics());
		}
	}
}
