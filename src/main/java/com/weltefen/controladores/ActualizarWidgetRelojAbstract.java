/*
 * Builds and pushes a clock home-screen widget, holding one RemoteViews per widget id with the
 * hour and minutes, current conditions and up to five daily forecasts. The constructor loads
 * language, units and the widget's stored location from the database. actualizarHora is the entry
 * point: on the hour, or when forced, it loads the location and forecast if needed and asks the
 * Prediccion to reload, with this object as its delegate; at other minutes it repaints from the
 * forecast already held. refrescaWidget fills the view through pintarActual and pintarDia, and
 * recargada repaints when a reload reports back. Subclasses supply the activity opened on tap.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.widget.RemoteViews;

import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Unidades;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public abstract class ActualizarWidgetRelojAbstract implements PrediccionDelegate, LocalidadDelegate{
    private Context context;
    private AppWidgetManager appWidgetManager;
    private int widgetId;
    private Resources res;
    private RemoteViews controles;
    private boolean contadorHora;
    private String[] unidades;
    private String url_peticiones;
    private int unidadTemperatura, unidadVelocidad;
    private boolean widgetPequenio;
    /**
     * When false, no tap intent is built or attached; the two-argument overload sets it for a
     * single call and then restores it to true.
     */
    private boolean permitir;
    /**
     * Upper bound on day views; the loop in refrescaWidget stops at the smaller of this and the
     * forecast's day count.
     */
    final private int numDias;
    private Localidad localidad;
    /**
     * Static and not final, so the assignment in the constructor changes it for every instance.
     */
    private static int layoutWidget = R.id.widget;
    private static final int textoLocalidad = R.id.localidad;
    private static final int imagenSimboloActual = R.id.simbolo_actual;
    private static final int textoTemperatura = R.id.temperatura;
    private static final int imagenSimboloVientoActual = R.id.simbolo_viento_actual;
    private static final int textoViento = R.id.viento_actual;
    private static final int textoFecha = R.id.fecha;
    private static final int textoDia1 = R.id.dia1;
    private static final int textoMaxima1 = R.id.maxima1;
    private static final int textoMinima1 = R.id.minima1;
    @SuppressWarnings("unused")
    private static final int textoDescripcion = R.id.descripcion;
    private static final int imagenSimbolo1 = R.id.simbolo1;
    
    public ActualizarWidgetRelojAbstract(Context _context, AppWidgetManager _appWidgetManager, int _widgetId) {
        super();
        contadorHora = false;
        numDias = 5;
        widgetPequenio = false;
        permitir = true;
        context = _context;
        appWidgetManager =_appWidgetManager;
        widgetId = _widgetId;
        res = context.getResources();
        layoutWidget = R.id.widget_reloj;
        controles = new RemoteViews(context.getPackageName(), R.layout.widget_reloj);
        unidades = res.getStringArray(R.array.temperatura_simbolo);
        url_peticiones = Pais.getPeticion();
        // DB.iniciar can return null; then the units keep their default of 0 and localidad stays
        // null, so actualizarHora tries to load it again later.
        SQLiteDatabase db = DB.iniciar(context);
        if (db != null){
            Idioma.cargar(db, context);
        	Unidades.cargar(db);
        	unidadTemperatura = Unidades.getUnidadTemperatura();
        	unidadVelocidad = Unidades.getUnidadVelocidad();
            // cargaLocalidad closes db, so it must be the last use of this connection.
            cargaLocalidad(db);
        }
    }
    
    /**
     * Reads this widget's location id from widgetsReloj; a location flagged as erroneous counts as
     * none. The passed database is closed here, and a null one is ignored.
     */
    private void cargaLocalidad(SQLiteDatabase db){
        if (db != null){
            Cursor resultados = db.rawQuery("SELECT localidad FROM widgetsReloj WHERE id=?", new String[] { Integer.toString(widgetId) });
            if (resultados.moveToFirst()){
            	localidad = new Localidad(db, resultados.getInt(0));
            	if (localidad.isErronea()) {
            		localidad = null;
            	}
            }
            resultados.close();
        	db.close();
        }
    }
    
    @SuppressLint("SimpleDateFormat")
    public final void actualizarHora(boolean fuerza, boolean permitir){
    	// The flag is restored afterwards so that later single-argument calls build the tap intent
    	// again.
    	this.permitir = permitir;
    	actualizarHora(fuerza);
    	this.permitir = true;
    }
    
    @SuppressLint("SimpleDateFormat")
    public final void actualizarHora(boolean fuerza){
    	Calendar calendario = Calendar.getInstance();
        // HOUR_OF_DAY is not zero-padded while minutes are: at 9:05 the texts are "9" and "05".
        controles.setTextViewText(R.id.texto_reloj, String.valueOf(calendario.get(Calendar.HOUR_OF_DAY)));
        
        String minutos = (new SimpleDateFormat("mm")).format(calendario.getTime());
        controles.setTextViewText(R.id.texto_minutos, minutos);
        
        Intent resultado = null; 
        if (permitir) {
        	resultado = new Intent(context, getTiempoActivity());
        	resultado.putExtra("widget_id", widgetId);
        }
        // A full reload happens only at minute 0 or when forced; e.g. at 14:00 the forecast is
        // reloaded, at 14:37 the cached one is only repainted.
        if (Integer.parseInt(minutos) == 0 || fuerza){
        	if (localidad == null){
            	SQLiteDatabase db = DB.iniciar(context);
            	cargaLocalidad(db);
            }
            if (localidad != null){
            	controles.setTextViewText(textoLocalidad, getStringReducido(localidad.getNombre(), 20));
            	Prediccion prediccion = localidad.getPrediccion();
            	
            	if (permitir) {
            		resultado.putExtra("localidad_id", localidad.getId());
            	}
            	
            	if (prediccion == null){
                	SQLiteDatabase db = DB.iniciar(context);
                	if (db != null) {
                		localidad.inicializarPrediccion(db);
                		prediccion = localidad.getPrediccion();
                		db.close();
                	}
            	}
            	if (prediccion != null){
	            	prediccion.setDelegate(this);
	            	// Repaints now only if recargar returns true or the update is forced;
	            	// recargada also repaints when the delegate is called back.
	            	boolean recargar = prediccion.recargar(context, Pais.getPeticion(), false);
	            	if (recargar || fuerza) {
	            		refrescaWidget(prediccion);
	            	}
	            }
            }
        } else{
        	if (localidad != null && localidad.getPrediccion() != null){
        		if (permitir) {
            		resultado.putExtra("localidad_id", localidad.getId());
            	}
        		refrescaWidget(localidad.getPrediccion());
        	}
        }
        
        
        if (permitir) {
	        // Using widgetId as the request code keeps a separate pending intent for each widget.
	        // FLAG_ONE_SHOT lets it fire once, and a new one is attached on every update;
	        // FLAG_UPDATE_CURRENT gives one not yet fired the extras of this update.
	        PendingIntent intentPrincipal = PendingIntent.getActivity(context, widgetId, resultado, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	        controles.setOnClickPendingIntent(layoutWidget, intentPrincipal);
        }
        // Pushed on every call so that the clock text changes even when the forecast does not.
        appWidgetManager.updateAppWidget(widgetId, controles);
    }
    
    /**
     * Shows the hour of the first day that matches the current hour; if none matches, the
     * current-conditions views keep their previous content.
     */
    private void pintarActual(Dia dia){
    	Hora hora = dia.buscarHora(Hora.horaActual());  	
    	if (hora != null){
            controles.setTextViewText(textoLocalidad, getStringReducido(localidad.getNombre(), 20));
            Drawable drawable = res.getDrawable(R.drawable.simbolo_grande);
            drawable.setLevel(hora.getSimbolo());
            // The drawable is a level-driven resource; getCurrent gives the image for the level
            // set, and the cast requires it to be a BitmapDrawable.
            controles.setImageViewBitmap(imagenSimboloActual, ((BitmapDrawable) drawable.getCurrent()).getBitmap());
            if (Build.VERSION.SDK_INT > 10){
	            // Background by symbol: 2–4 or 22–24 is cloudy, any other value of 5 or more is
	            // rainy, and the rest is sunny; e.g. 23 gives cloudy, 7 rainy, 1 sunny.
	            if (hora.getSimbolo() > 1 && hora.getSimbolo() < 5 || hora.getSimbolo() > 21 && hora.getSimbolo() < 25) {
	            	controles.setImageViewResource(R.id.background, R.drawable.tiempo_nublado);
	            } else if (hora.getSimbolo() >= 5) {
	            	controles.setImageViewResource(R.id.background, R.drawable.tiempo_lluvioso);
	            } else {
	            	controles.setImageViewResource(R.id.background, R.drawable.tiempo_soleado);
	            }
            }
            controles.setTextViewText(textoTemperatura, String.format(res.getString(R.string.widget_temperatura), Integer.toString(Unidades.Temperatura.convertir(hora.getTemperatura(), unidadTemperatura)), unidades[unidadTemperatura]));
            drawable = res.getDrawable(R.drawable.viento_widget_grande);
            drawable.setLevel(hora.getSimboloViento());
            controles.setImageViewBitmap(imagenSimboloVientoActual, ((BitmapDrawable) drawable.getCurrent()).getBitmap());
            // The wind text shows gusts, converted to the chosen speed unit and truncated to an
            // int.
            controles.setTextViewText(textoViento, Integer.toString((int)Unidades.Velocidad.convertir(hora.getRachas(), unidadVelocidad)));
    	}
    }
    
    private void pintarDia(int diaSemanaInt, int temMaxima, int temMinima, int simbolo){
    	RemoteViews diaTiempo = new RemoteViews(context.getPackageName(), R.layout.dia_widget);
        // diaSemanaInt is 1-based; e.g. 1 reads index 0 of semana_corta, and a value outside the
        // array's range throws.
        String diaSemana = res.getStringArray(R.array.semana_corta)[diaSemanaInt-1];
        diaTiempo.setTextViewText(textoDia1, diaSemana);
        diaTiempo.setTextViewText(textoMaxima1, Integer.toString(Unidades.Temperatura.convertir(temMaxima, unidadTemperatura))+"º");
        diaTiempo.setTextViewText(textoMinima1, Integer.toString(Unidades.Temperatura.convertir(temMinima, unidadTemperatura))+"º");
        Drawable drawable = res.getDrawable(R.drawable.simbolo_widget_pequeno);
        drawable.setLevel(simbolo);
        diaTiempo.setImageViewBitmap(imagenSimbolo1, ((BitmapDrawable) drawable.getCurrent()).getBitmap());
        // Each call appends a new day view to the central container.
        controles.addView(R.id.central, diaTiempo);
    }
   
    @Override
    public void recargada(Prediccion prediccion, boolean exito) {
        if (!exito) {
        	// After a failed reload, the forecast is rebuilt from the database.
        	SQLiteDatabase db = DB.iniciar(context);
        	// After a failed reload, a Prediccion is built from the database for the current
        	// location.
        	if (db != null) {
        		prediccion = new Prediccion(db, localidad);
        		db.close();
        	}
        }
        // Still null if the callback passed none and no database was available.
        if (prediccion != null) {
        	refrescaWidget(prediccion);
        	// Pushed here because this callback runs outside actualizarHora, which otherwise does
        	// the push.
        	appWidgetManager.updateAppWidget(widgetId, controles);
        }
    }
    
    @SuppressLint("SimpleDateFormat")
    private void refrescaWidget(Prediccion prediccion){
        int cantidad = prediccion.cantidadDias();
        // Clearing first is needed because pintarDia appends; without it, day views would pile up
        // on every refresh.
        controles.removeAllViews(R.id.central);
        for (int i = 0; i < numDias && i < cantidad; i++) {
            Dia diaObjetivo = prediccion.getDia(i);
            if (diaObjetivo != null){
            	// The first day also fills the current-conditions block.
            	if (i == 0){
            		pintarActual(diaObjetivo);
            	}
            	pintarDia(diaObjetivo.getDiaSemana(), diaObjetivo.getTemperaturaMaxima(), diaObjetivo.getTemperaturaMinima(), diaObjetivo.getSimbolo());
            }
        }
        
        // The date and time shown are those of this repaint, not of the forecast data.
        String cadena = res.getString(R.string.fecha_default);
        Calendar calendario = Calendar.getInstance();
        cadena = String.format(cadena, 
				(new SimpleDateFormat("dd")).format(calendario.getTime()),
		        (new SimpleDateFormat("MM")).format(calendario.getTime()),
		        calendario.get(Calendar.YEAR));
        
        controles.setTextViewText(R.id.actualizado, String.format(res.getString(R.string.ultima_actualizacion, cadena)));
        

        cadena = (new SimpleDateFormat("HH:mm")).format(calendario.getTime());
        controles.setTextViewText(R.id.hora_actualizado, cadena);
    }
    
    /**
     * Cuts a name longer than num and adds an ellipsis; e.g. a 25-character name with num 20
     * becomes its first 20 characters plus "...". A null name throws.
     */
    private String getStringReducido(String nombre, int num){
    	if (nombre.length() > num)
        	return nombre.substring(0, num)+"...";
    	return nombre;
    }
    
    @Override
    public final void actualizada(Localidad localidad, boolean exito) {
        // The location is saved only when the update succeeded.
        if (exito) {
            localidad.guardar(context);
        }
    }
    
    /**
     * Activity class that the tap intent opens, with widget_id and, when known, localidad_id as
     * extras.
     */
    protected abstract Class<?> getTiempoActivity();
}
