package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Application settings kept in static fields. Each one maps to a row of the "configuracion" table
 * by id: 5 graphs, 6 wind chill, 7 rating counter, 13 alert notifications, 14 sound, 15 vibration.
 */
public final class Configuracion {

	/**Conjunto de indicadores para configurar la versión del mercado donde funciona, el código de versión y las características de depuración.*/
	public static final String MARKET = "Debug";
	public static final int VERSION_CODE = 143;
	/**
	 * Not final, so it can be changed at run time. It starts equal to VERSION_CODE.
	 */
	public static int VERSION_CODE_OLD = VERSION_CODE;
	public static final boolean DEBUG = false;
	
	public static final String BBDD = "prediccion.db";
	
	/**Variable que almacena el estado de si tiene que mostrar las gráficas o no.*/
	private static boolean graficas = false;
	/**Variable que indica si se tiene que mostrar la sensación térmica o no.*/
	private static boolean sensacion_termica = false;
	/**Variable que controla el número de veces que has iniciado la aplicación, hasta que se pida la opinión.*/
	private static int opinar = 0;
	/**Esta variable nos indica si previamente se ha cargado para no hacerlo desde la base de datos todo el tiempo*/
	private static boolean cargada = false;
	
	private static boolean reiniciarTiempo = true;
	
	/**Almacena el indicador en posición del flipper.*/
	private static int posicionFlipper;
	
	private static ImagenesCacheadas imagenesCacheadas;
	
	private static String idRegistro;
	
	/**Indica si están activas las notificaciones de alertas.*/
	private static boolean notificaciones_alertas = true;
	/**Indica si la aplicación es apta para notificaciones o no. True si es apta para notificaciones, false en caso contrario.*/
	private static boolean apto_para_notificaciones = false;
	
	/**Indica si se tiene que poner sonido en un mensaje o no.*/
	private static int tieneSonido = 2;
	/**Indica si se tiene que poner vibración en un mensaje o no.*/
	private static boolean tieneVibracion = true;
	
	private static ArrayList<Object> dias = new ArrayList<Object>();
	private static ArrayList<Object> horas = new ArrayList<Object>();
	private static String header;
	
	public static void cargar(final Context contexto,final SQLiteDatabase db){
		// Loads only once per process. With a null db nothing is read and cargada stays false, so
		// a later call tries again.
		if(!Configuracion.isCargada() && db!=null){
			final String where[] = {};
			// A missing row leaves the field at its default value.
			Cursor s = db.rawQuery("SELECT valor FROM configuracion WHERE id=5",where);
			if(s.moveToFirst())
				Configuracion.setMostrarGraficas(s.getInt(0) == 1 ? true : false);
			s.close();
			
			s = db.rawQuery("SELECT valor FROM configuracion WHERE id=6",where);
			if(s.moveToFirst())
				Configuracion.setMostrarSensacionTermica(s.getInt(0) == 1 ? true : false);
			s.close();
			
			s = db.rawQuery("SELECT valor FROM configuracion WHERE id=7",where);
			if(s.moveToFirst())
				Configuracion.setOpinar(s.getInt(0));
			s.close();
			
			s = db.rawQuery("SELECT valor FROM configuracion WHERE id=13", where);
			if(s.moveToFirst())
				Configuracion.setNotificacionesAlertas(s.getInt(0) == 1 ? true : false);
			s.close();

			s = db.rawQuery("SELECT valor FROM configuracion WHERE id=14", where);
			if(s.moveToFirst())
				Configuracion.setTieneSonido(s.getInt(0));
			s.close();
			
			s = db.rawQuery("SELECT valor FROM configuracion WHERE id=15", where);
			if(s.moveToFirst())
				Configuracion.setTieneVibracion(s.getInt(0) == 1 ? true : false);
			
			s.close();
			
			// Every load adds one to the counter and writes it at once, for example 3 becomes 4. A
			// negative value stops the counting.
			if(Configuracion.getOpinar() >= 0)
				Configuracion.cambiarOpinar(Configuracion.getOpinar()+1, contexto);
			
			// Marked as loaded even when some rows were missing, so defaults stay in effect for
			// those fields.
			Configuracion.setCargada(true);
		}
	}
	
	/**
	 * Does nothing before cargar has run, so default values never overwrite stored ones. The
	 * rating counter is not written here but by cambiarOpinar.
	 */
	public static void guardar(final Context contexto){
		if(Configuracion.isCargada()){
			SQLiteDatabase db = DB.iniciar(contexto);
			if(db != null){
				final String where[] = {};
				ContentValues valores = new ContentValues();
				valores.put("valor", Configuracion.isMostrarGraficas() ? 1 : 0);
				db.update("configuracion", valores, "id=5", where);
				
				valores.clear();
				valores.put("valor", Configuracion.isMostrarSensacionTermica() ? 1 : 0);
				db.update("configuracion", valores, "id=6", where);
				
				valores.clear();
				valores.put("valor", Configuracion.isNotificacionesAlertas() ? 1 : 0);
				db.update("configuracion", valores, "id=13", where);
				
				valores.clear();
				// Written as the raw integer, unlike the boolean settings.
				valores.put("valor", Configuracion.getTieneSonido());
				db.update("configuracion", valores, "id=14", where);
				
				valores.clear();
				valores.put("valor", Configuracion.isTieneVibracion() ? 1 : 0);
				db.update("configuracion", valores, "id=15", where);
				
				db.close();
			}
		}
	}
	
	
	/**Retorna si hay que mostrar las gráficas o no.
	 * @return Retorna verdadero si hay que mostrar las gráficas, y false en caso contrario*/
	public static boolean isMostrarGraficas() {
		return graficas;
	}

	/**
	 * Permite cambiar si hay que mostrar o no las gráficas.
	 * @param graficas Boolean que indica si hay que mostrar las gráficas (true) o no (false)
	 */
	public static void setMostrarGraficas(boolean graficas) {
		Configuracion.graficas = graficas;
	}

	
	/**Indica si hay que mostrar la sensación térmica o no. True si hay que mostrarla, false si no hay que mostrarla.*/
	public static boolean isMostrarSensacionTermica() {
		return sensacion_termica;
	}
	
	/**Cambia la configuración para mostrar la sensación térmica o no*/
	public static void setMostrarSensacionTermica(boolean mostrar) {
		Configuracion.sensacion_termica = mostrar;
	}
	
	/**Indica si ya se ha cargado la configuración de la aplicación.*/
	public static boolean isCargada() {
		return cargada;
	}

	public static void setCargada(boolean cargada) {
		Configuracion.cargada = cargada;
	}
	
	public static int getOpinar() {
		return opinar;
	}

	public static void setOpinar(int opinar) {
		Configuracion.opinar = opinar;
	}
	
	/**
	 * The in-memory value changes even when the database can't be opened. The return value only
	 * reports whether it was written.
	 */
	public static boolean cambiarOpinar(int opinar, final Context contexto){
		boolean ok = false;
		setOpinar(opinar);
		SQLiteDatabase db = DB.iniciar(contexto);
		if(db != null){
			ContentValues valores = new ContentValues();
			valores.put("valor", getOpinar());
			db.update("configuracion", valores, "id=7", new String[]{});
			db.close();
			ok = true;
		}
		return ok;
	}

	/**
	 * Devuelve el ultimo indice leido de los flippers.
	 */
	public static int getPosicionFlipper() {
		return posicionFlipper;
	}

	/**
	 * Cambia la informacion del indice de flipper.
	 */
	public static void setPosicionFlipper(int posicionFlipper) {
		Configuracion.posicionFlipper = posicionFlipper;
	}
	
	public static boolean isReiniciarTiempo() {
		return Configuracion.reiniciarTiempo;
	}
	
	public static void setReiniciarTiempo(boolean reiniciarTiempo) {
		Configuracion.reiniciarTiempo = reiniciarTiempo;
	}

	public static ImagenesCacheadas getImagenesCacheadas() {
		return Configuracion.imagenesCacheadas;
	}

	public static void setImagenesCacheadas(ImagenesCacheadas imagenesCacheadas) {
		Configuracion.imagenesCacheadas = imagenesCacheadas;
	}

	public static String getIdRegistro() {
		return Configuracion.idRegistro;
	}

	public static void setIdRegistro(String idRegistro) {
		Configuracion.idRegistro = idRegistro;
	}

	public static boolean isNotificacionesAlertas() {
		return notificaciones_alertas;
	}

	public static void setNotificacionesAlertas(boolean notificaciones_alertas) {
		Configuracion.notificaciones_alertas = notificaciones_alertas;
	}

	public static ArrayList<Object> getDias() {
		return dias;
	}

	public static boolean isAptoParaNotificaciones() {
		return apto_para_notificaciones;
	}

	public static void setAptoParaNotificaciones(
			boolean apto_para_notificaciones) {
		Configuracion.apto_para_notificaciones = apto_para_notificaciones;
	}
	
	/**
	 * The stored list is cleared before copying, so passing the list returned by getDias leaves it
	 * empty.
	 */
	public static void setDias(final ArrayList<Object> dias){
		Configuracion.dias.clear();
		Configuracion.dias.addAll(dias);
	}

	public static ArrayList<Object> getHoras() {
		return horas;
	}

	public static void setHoras(final ArrayList<Object> horas) {
		Configuracion.horas.clear();
		Configuracion.horas.addAll(horas);
	}

	public static String getHeader() {
		return header;
	}

	/**
	 * Recargar parses this as "EEE, dd MMM yyyy HH:mm:ss z" in English. A null value skips the
	 * validez update.
	 */
	public static void setHeader(String header) {
		Configuracion.header = header;
	}

	public static int getTieneSonido() {
		return tieneSonido;
	}

	public static void setTieneSonido(int tieneSonido) {
		Configuracion.tieneSonido = tieneSonido;
	}

	public static boolean isTieneVibracion() {
		return tieneVibracion;
	}

	public static void setTieneVibracion(boolean tieneVibracion) {
		Configuracion.tieneVibracion = tieneVibracion;
	}

	
}
