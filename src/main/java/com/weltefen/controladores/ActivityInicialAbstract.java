package com.weltefen.controladores;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.spinnerwheel.AbstractWheel;
import com.spinnerwheel.OnWheelChangedListener;
import com.spinnerwheel.WheelVerticalView;
import com.spinnerwheel.adapters.AbstractWheelTextAdapter;
import com.weltefen.prediccion.BuscadorId;
import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.UbicacionGPS;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.w3c.dom.Node;

public abstract class ActivityInicialAbstract extends GoogleAnalyticsActivity 
implements View.OnClickListener{
	
	private static final int TEXTO_BUSCADOR = R.id.textoBuscador;
	private static final int BOTON_BUSCADOR = R.id.botonBuscador;


	/**
	 * This list is static, so it outlives the activity instance. comenzarLocalizacion only refills
	 * the wheel from it when it is non-empty, and only fetches the principal cities when it is
	 * empty.
	 */
	private static final ArrayList<Localidad> localidades = new ArrayList<Localidad>();
	
	/** Elementos Wheel de Android para seleccionar el perfil y las ciudades **/
	private WheelVerticalView ruedaPerfiles;
	private WheelVerticalView ruedaLocalidades;
	private int perfilSeleccionado = 0;
	private int idiomaSeleccionado = 0;
	private int localidadSeleccionada = 0;	
	
	/** Gestor de localizacion para obtener las coordenadas GPS **/
	private LocationManager locManager;
	
	/** Objeto que obtiene las coordenadas **/
	private UbicacionGPSPrincipal gps;

	/** Escucha de las posiciones pedidas, que se quita al destruir la actividad **/
	private LocationListener locListener;
	
	private Context contexto;
	private ProgressDialog cargando;
	
	/** Tamano de los wheels **/
	private int tamanoWheel;

	/** EditText para la escritura de la localidad **/
	private EditText textView;
	
	
	
	/**
	 * Realiza la inicializacion de los Wheel de Android, cargando las localidades
	 * si hubiese, obtiene la localizacion y configura el editText para escribir
	 * la localidad en el caso de que la localizacion no funcione, 
	 * crea los click listener de los objetos de la vista
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_inicial);		
		
		// The wheel text size is half of the tam_wheel dimension. For example, 40 px gives 20.
		tamanoWheel = (int) getResources().getDimension(
				R.dimen.tam_wheel) / 2;		
		
		contexto = this;
		// contexto must be assigned before this line, because the UbicacionGPSPrincipal
		// constructor casts contexto to this activity.
		gps = new UbicacionGPSPrincipal();
		
		ruedaPerfiles = (WheelVerticalView) findViewById(R.id.spinner_perfil);
		
		MiWheelViewAdapter adaptadorPerfiles = new MiWheelViewAdapter(creaSpinnerPerfil(), this);
		adaptadorPerfiles.setTextColor(Color.WHITE);
		adaptadorPerfiles.setTextSize(tamanoWheel);
		
		ruedaPerfiles.setVisibleItems(3);
		ruedaPerfiles.setViewAdapter(adaptadorPerfiles);
		int indicePais = Pais.getIndicePais();
		// The profile wheel starts at the saved country index, and perfilSeleccionado is kept in
		// step with it.
		ruedaPerfiles.setCurrentItem(indicePais);
		perfilSeleccionado = indicePais;		
			
		
		WheelVerticalView ruedaIdiomas = (WheelVerticalView) findViewById(R.id.spinner_idioma);
		MiWheelViewAdapter adaptadorIdiomas = new MiWheelViewAdapter(
				getResources().getStringArray(R.array.idiomas), this);		
		adaptadorIdiomas.setTextColor(Color.WHITE);
		adaptadorIdiomas.setTextSize(tamanoWheel);
		
		ruedaIdiomas.setVisibleItems(3);
		ruedaIdiomas.setViewAdapter(adaptadorIdiomas);
		ruedaIdiomas.setCurrentItem(Idioma.getPosicion());
		idiomaSeleccionado = Idioma.getPosicion();
		ruedaIdiomas.setSelectorPaintCoeff(1.0f);
		
		
		cargando = new ProgressDialog(this);
		cargando.setCancelable(false);
		
		/** Carga las localidades o localiza la ciudad del usuario **/	
		comenzarLocalizacion();
				
		textView = (EditText) findViewById(TEXTO_BUSCADOR);
		textView.setOnFocusChangeListener(new EditListener());

		textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH){
					buscarLocalidad();
				}
				// Returning false leaves the default editor action handling in place after the
				// search starts.
				return false;
			}
		});	
		
		ruedaPerfiles.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {			
				perfilSeleccionado = newValue;
			}
		});
		
		ruedaIdiomas.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {				
				idiomaSeleccionado = newValue;
			}
		});
		View boton = findViewById(BOTON_BUSCADOR);
		boton.setOnClickListener(this);
		
		findViewById(R.id.confirmar).setOnClickListener(this);		
		findViewById(R.id.mostrar_buscador).setOnClickListener(this);
		
	}

	
	public void onClick(View v) {		
		int id = v.getId();
		if(id == BOTON_BUSCADOR){
			buscarLocalidad();
		}
		else if(id == R.id.confirmar){
			// Confirming does nothing while there is no locality. localidadSeleccionada indexes
			// this list and follows the locality wheel.
			if(!localidades.isEmpty()){
				localidades.get(localidadSeleccionada).establecerFija(true);
				SQLiteDatabase db = DB.iniciar(contexto);
				if(db!=null){
					// If the database cannot be opened, the locality is not added here, but the
					// saving and default steps below still run.
					Localidades.anadir(localidades.get(localidadSeleccionada), db);
					db.close();
				}
				Localidades.guardar(this);				
				Localidades.predeterminar(localidades.get(localidadSeleccionada).getId(), this);				

				Pais.setPaisSeleccionadoIndice(perfilSeleccionado);
				// Pais.guardar runs with cargado set to true. The flag is reset straight after, so
				// it is false outside this call.
				Pais.setCargado(true);
				Pais.guardar(this);
				Pais.setCargado(false);
				Idioma.set(idiomaSeleccionado, this);
				Idioma.guardar(this);		
				// Unlike onBackPressed, this result carries no "cerrar" extra. That lets the
				// caller tell a confirmation apart from a back press.
				setResult(RESULT_OK, new Intent());				
				finish();
			}
		}
		else if(id == R.id.mostrar_buscador){			
			v.setVisibility(View.GONE);
			View marcoBuscador = findViewById(R.id.marco_buscador);
			marcoBuscador.setVisibility(View.VISIBLE);	
			// This replaces EditListener, so from here on the hint and keyboard-hiding behaviour
			// of EditListener no longer runs.
			textView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Posting defers the keyboard request until the focus change has been handled.
					textView.post(new Runnable(){
						@Override
						public void run() {							
						    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
						    imm.showSoftInput(textView, InputMethodManager.SHOW_IMPLICIT);
						}
					});
				}
			 });
			textView.requestFocus();
		}
	}

	

	/** Deja de pedir posiciones al cerrarse o recrearse la actividad **/
	@Override
	protected void onDestroy() {
		if (locListener != null) {
			locManager.removeUpdates(locListener);
		}
		super.onDestroy();
	}

	/** Metodos de wheel **/
	
	/** Adaptador de texto para los wheels **/
	private class MiWheelViewAdapter extends AbstractWheelTextAdapter {

		private final String[] elementos;

		public MiWheelViewAdapter(String[] elementos, Context contexto) {
			super(contexto);
			// The array is copied, so later changes to the caller's array do not alter the wheel.
			this.elementos = elementos.clone();
		}

		@Override
		protected CharSequence getItemText(int item) {
			return elementos[item];
		}

		@Override
		public int getItemsCount() {
			return elementos.length;
		}
	}
	
	
	/** Metodos buscador de localidad, perfil e idioma **/
	
	/** Clase de busqueda principal con los resultados **/
	private class BuscadorPrincipal extends BuscadorLocalidad{
		public BuscadorPrincipal(String texto) throws UnsupportedEncodingException {
			super(Pais.getPeticion(), texto, Pais.getPaisSeleccionado());
		}
		
		@Override
		public void procesoTerminado(ResultadoBuscador[] ids) {
			// The dialog is not touched once the activity is finishing.
			if(!isFinishing() && cargando!=null){
				cierraProgress();
			}
			mostrarResultados(ids);				
		}		
	}
	
	/**
	 * Inicia el buscador de localidades con el texto introducido en el editText
	 * Emplazando el progressDialog y oculta el teclado.
	 */
	private void buscarLocalidad(){
		String texto = textView.getText().toString();		
		// Searches need at least 3 characters, so "Ma" is rejected with a short notice.
		if(texto.length()<3){				
			
			Notificaciones.corta(recursos.getString(R.string.minimo_letras), this);
		}
		else{
			/** Guardo la busqueda para Analytics **/	
			Analytics.trackCustomVar(2,
					"busqueda", texto);
			try {
				// Creating the searcher is enough. Its results come back through procesoTerminado.
				new BuscadorPrincipal(texto);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				cargando.dismiss();
			}
			
			ocultaTeclado();
			
			/** Muestra un progress wheel mientras carga el buscador **/
			cierraProgress();
			cargando.show();
			// The custom layout is set after show(), so it replaces the ProgressDialog's own
			// content, which is built on first show.
			cargando.setContentView(R.layout.mi_progreso);
			
			((TextView) cargando.findViewById(R.id.message))
					.setText(recursos.getString(R.string.buscando_localidad));
		}
	}
	
	/**
	 * Oculta el teclado al perder el foco el editText
	 */
	private void ocultaTeclado(){
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findViewById(TEXTO_BUSCADOR).getWindowToken(), 0);
	}
	
	/**
	 * Muestra el dialogo con los resultados de la busqueda
	 * @param ids referencia a un arreglo de objetos ResultadoBuscador
	 * con las localidades obtenidas
	 */
	private void mostrarResultados(final ResultadoBuscador[] ids){	
		if(ids!=null && ids.length>0){
			int length = ids.length;
			CharSequence[] nombres = new CharSequence[length];
			CharSequence[] provincias = new CharSequence[length];
			for(int i=0; i<length; i++){
				nombres[i] = ids[i].getNombre();
				provincias[i] = ids[i].getProvincia();
			}
			ArrayAdapter<Object> rl = new ResultadosAdapter(this, R.layout.favorito,
					nombres, provincias);
							
			AlertDialog.Builder builder = new AlertDialog.Builder(this);								
			LayoutInflater inflater = (LayoutInflater)
					getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layoutTitulo = inflater.inflate(R.layout.busqueda_dialogo, null);
			builder.setCustomTitle(layoutTitulo);	
			builder.setAdapter(rl, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, final int item) {
					cierraProgress();
					final ResultadoBuscador resultado = ids[item];				
					final SQLiteDatabase db = DB.iniciar(contexto);				
					Localidad localidad = new Localidad(db, resultado.getId(),
							resultado.getNombre(),
							resultado.getProvincia(), resultado.getUrl(), 0,
							false, false, resultado.getLongitud(),
							resultado.getLatitud());
					if (db != null) {
						Localidades.anadir(localidad, db);
						localidad.guardar(db);
						Analytics.trackCustomVar(1,
								"localidad_seleccionada", resultado.getNombre()+" ("+
								resultado.getProvincia()+")");
						cierraProgress();
						// The chosen result goes to the front and the wheel moves to it, so it is
						// the entry shown for confirmation.
						localidades.add(0,localidad);
						rellenarLista();				
						ruedaLocalidades.setCurrentItem(0);					
						db.close();
					}
				}
			});
			final AlertDialog dialog = builder.create();
			// The list view is available only after create(). Setting the divider to null removes
			// the separators between results.
			dialog.getListView().setDivider(null);
			layoutTitulo.findViewById(R.id.cerrar_dialogo).setOnClickListener(
					new View.OnClickListener() {					
						@Override
						public void onClick(View v) {								
							dialog.dismiss();
						}
					});
			dialog.show();
		}
		else{			
			Notificaciones.corta(recursos.getString(R.string.sin_resultados), this);
		}
	}
	
	/** Cierra el progress wheel cuando deja de cargar el buscador **/
	private void cierraProgress(){
		if(cargando!=null && cargando.isShowing()){
			cargando.dismiss();
		}
	}
	
	/**
	 * Metodo que recoge el evento de pulsar el boton
	 * de volver atras del dispositivo, devuelve el resultado
	 * indicando que se debe cerrar y termina el activity
	 */
	@Override
	public void onBackPressed() {
		Intent intento = new Intent();
		// The "cerrar" extra set to true tells the caller to close rather than continue.
		intento.putExtra("cerrar", true);
		setResult(RESULT_OK, intento);
		finish();
	}	
	
	/** Metodos para rellenar wheels **/
	
	/**
	 * Crea el array de perfiles con nombres de paises para el wheel
	 * @return array con los perfiles de paises eliminando los que no
	 * tienen servicio
	 */
	private String[] creaSpinnerPerfil(){
		String[] textosPaises = recursos.getStringArray(R.array.perfiles);		
		// The profile count excludes countries without service. Wheel position i corresponds to
		// Pais.codigoPais[i]. With 10 codes and 2 without service, there are 8 slots.
		int numeroPerfiles = Pais.codigoPais.length-Pais.mapasSinServicio.size();
		String[] textos = new String[numeroPerfiles];
		int length = textosPaises.length;
		for(int i=0; i<numeroPerfiles && i<length; i++){
			if(!Pais.mapasSinServicio.contains(Pais.codigoPais[i])){
				textos[i] = Pais.url_share.get(Pais.codigoPais[i]).replace(
						"http://www.", "") + " (" + textosPaises[i] + ")";
			}
		}
		return textos;
	}
	
	/**
	 * Rellena el wheel de localidades con las guardadas en localidades
	 */
	private void rellenarLista() {			
		// The adapter is rebuilt from the whole list on every call, so it must run after each
		// insertion.
		ruedaLocalidades = (WheelVerticalView) findViewById(R.id.spinner_localidades);	
		ruedaLocalidades.setVisibility(View.VISIBLE);
		ruedaLocalidades.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {				
				localidadSeleccionada = newValue;
			}
		});
		
		String[] localidadesString= new String[localidades.size()];
		int i = 0;
		for(Localidad loc : localidades){
			localidadesString[i] = loc.getNombre();
			i++;
		}
		
		MiWheelViewAdapter adaptadorLocalidades = new MiWheelViewAdapter(
				localidadesString, this);
		adaptadorLocalidades.setTextColor(Color.WHITE);
		adaptadorLocalidades.setTextSize(tamanoWheel);
		
		ruedaLocalidades.setVisibleItems(3);
		ruedaLocalidades.setViewAdapter(adaptadorLocalidades);
	}	
	
	/**
	 * Crea la localidad precargada a partir del resultado del buscador,
	 * la predetermina si es la principal ciudad del pais y la anade al wheel
	 * @param rb resultado del buscador con los datos de la localidad
	 */
	private void cargarPrecargadas(ResultadoBuscador rb) {
		SQLiteDatabase db = DB.iniciar(contexto);
		if(db!=null){
			Localidad localidadWeb = new Localidad(db, rb.getId(), rb.getNombre(),
					rb.getProvincia(), rb.getUrl(), 0,
					false, false, rb.getLongitud(), rb.getLatitud());
			// The preloaded locality becomes the default only when its id equals the first
			// principal city of the configured country.
			if(localidadWeb.getId() == Pais.getPrincipalesCiudades(
					ActivityTiempoAbstract.getYo().getResources()
					.getInteger(R.integer.general_pais))[0]){
				Localidades.predeterminar(localidadWeb.getId(), ActivityTiempoAbstract.getYo());
			}
			localidades.add(localidadWeb);
			rellenarLista();
			db.close();
		}
	}
		
	
	
	/** Metodos para localizar ciudad **/
	
	/** Metodo que inicia la localizacion del dispositivo localizando el GPS o la conexion a red **/
	private void comenzarLocalizacion() {
		boolean hayLocalizacion = false;
		locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// GPS is tried first. The network provider is used only when GPS is disabled or has no
		// last known location.
		String proveedor = LocationManager.GPS_PROVIDER;
		Location loc = locManager.getLastKnownLocation(proveedor);
		
		if (locManager.isProviderEnabled(proveedor) && loc != null) {
			hayLocalizacion = true;
			muestraYConfiguraListener(loc, proveedor);
		} else {
			proveedor = LocationManager.NETWORK_PROVIDER;
			loc = locManager.getLastKnownLocation(proveedor);
			if (locManager.isProviderEnabled(proveedor) && loc != null) {
				hayLocalizacion = true;
				muestraYConfiguraListener(loc, proveedor);
			}
		}
		// With no last known fix, the wheel is filled from the stored list. If that list is empty,
		// the country's principal cities are looked up by id instead.
		if (!hayLocalizacion) {
			if (localidades.isEmpty()) {
				/** Configuracion de las escuchas del buscador de id de localidades **/			
				int[] principalesCiudades = Pais.getPrincipalesCiudades(
						getResources().getInteger(R.integer.general_pais));
				if(principalesCiudades != null){
					for (int id : principalesCiudades) {
						// One id lookup runs per principal city. Each result is appended to the
						// list as it arrives.
						new BuscadorIndexing(String.valueOf(id));						
					}
				}
			} else {
				rellenarLista();
			}
		}
	}
	
	
	/**
	 * Muestra la localizacion actual y ajusta el listener del gps o la red
	 * @param loc Objeto Location de la localizacion
	 * @param proveedor El proveedor de coordenadas
	 */
	private void muestraYConfiguraListener(Location loc, String proveedor){		
		mostrarPosicion(loc);
		
		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				mostrarPosicion(location);			
			}
	
			public void onProviderDisabled(String provider) {}
	
			public void onProviderEnabled(String provider) {}
	
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		// Updates are requested at least every 30000 ms (30 s) with a minimum distance of 0
		// metres. Each update sends another coordinate request through mostrarPosicion.
		locManager.requestLocationUpdates(proveedor, 30000, 0, locListener);
	}
	
	/**
	 * Metodo que lanza la busqueda de la localidad con las coordenadas GPS obtenidas
	 * @param loc Objeto Location que contiene las coordenadas
	 */
	private void mostrarPosicion(Location loc) {		
		if(loc!=null){			
			gps.coordenadasCargadas(loc.getLatitude(), loc.getLongitude());
        }
	}
	
	
	/**
	 * Realiza la primera llamada a la api de coordenadas
	 */
	private class UbicacionGPSPrincipal extends UbicacionGPS{

		public UbicacionGPSPrincipal() {
			super((ActivityInicialAbstract) contexto);
		}
		
		private void coordenadasCargadas(double latitud, double longitud) {
			BuscadorGPS buscador = new BuscadorGPS();			
			
			// Double.toString does not depend on the locale, so the decimal point is always '.'.
			// For example, 40.4168 becomes "lat=40.4168".
			buscador.execute(Pais.getPeticion() + "?tipo=4&lat="
					+ Double.toString(latitud) + "&lon="
					+ Double.toString(longitud) + "&p=" 					
					+ Pais.getPaisSeleccionado()
					+ "&v=4");

		}
		
		/**
		 * Clase que ejecuta la busqueda del ID para obtener la informacion de la 
		 * localidad del servicio
		 */
		private class BuscadorGPS extends AsyncTask<String, Void, Node>{

			@Override
			protected Node doInBackground(String... params) {
				return PeticionURL.peticionXMLInterpretada(params[0]);
			}

			@Override
			protected void onPostExecute(Node xml) {
				if(xml!=null && xml.hasChildNodes()){
					// This takes the second child of the response root, then that node's first
					// child, which holds the locality fields. Any missing level stops here without
					// adding anything.
					xml = xml.getFirstChild().getNextSibling();
					if(xml!=null && xml.hasChildNodes()){
						xml = xml.getFirstChild();
						obtenLocalidad(xml);
					}
				}
				super.onPostExecute(xml);
			}
			
			/**
			 * Realiza la extraccion de los datos desde el XML de respuesta de la API
			 * y carga la localidad y el perfil que es devuelto
			 * @param xml nodo con la coleccion de datos de la localidad
			 */
			private void obtenLocalidad(Node xml) {				
				final ResultadoBuscador resultado = new ResultadoBuscador(xml);
				// A locality already stored in Localidades is not added again.
				if(Localidades.getId(resultado.getId())==null){
					SQLiteDatabase db = DB.iniciar(contexto);
					if(db!=null){
						Localidad localidad =  new Localidad(db, resultado.getId(),
								resultado.getNombre(), resultado.getProvincia(), resultado.getUrl(), 0,									
								false, false, resultado.getLongitud(), resultado.getLatitud());
						// The detected locality goes to the front of the list. Index 0 on the
						// rebuilt wheel is then this locality, and an earlier copy of it is dropped.
						for (int i = localidades.size() - 1; i >= 0; i--) {
							if (localidades.get(i).getId() == resultado.getId()) {
								localidades.remove(i);
							}
						}
						localidades.add(0,localidad);
						rellenarLista();
						cambiaPerfil(resultado.getPais(), resultado.getContinente());
						db.close();
						
					}
				}
			}			
		}
	}
	
	/** Buscador por id de las localidades precargadas **/
	private class BuscadorIndexing extends BuscadorId{
		public BuscadorIndexing(String texto) {
			super(Pais.getPeticion(), texto, Pais.getPaisSeleccionado());
		}
		
		@Override
		public void procesoTerminado(ResultadoBuscador[] ids) {
			// Only the first result of each id lookup is used, and an empty result adds nothing.
			if(ids!=null && ids.length>0){
				cargarPrecargadas(ids[0]);
			}
		}
	}
	
	/**
	 * Cambia el perfil con el pais especificado o con el continente devuelto por el servicio
	 * segun la lista de perfiles disponibles
	 * @param pais Referencia al identificador del pais
	 * @param continente Numero del continente en el que se encuentra segun el servicio
	 */
	private void cambiaPerfil(final int pais, final int continente){
		// A position above -1 means the country is on the profile wheel. Otherwise a fallback
		// country is chosen from the continent code, with a default for any code not listed.
		int posicionWheeler = Pais.existePais(pais);
		if(posicionWheeler>-1){
			Pais.setPaisSeleccionado(pais);
			ruedaPerfiles.setCurrentItem(posicionWheeler);			
		}
		else{			
			switch(continente){
				case 1:
					Pais.setPaisSeleccionado(18);
					break;
				case 3:
				case 4:
					Pais.setPaisSeleccionado(155);
					break;
				case 5:
				case 7:
				case 8:
					Pais.setPaisSeleccionado(18);
					break;
				default:
					Pais.setPaisSeleccionado(67);
			}				
			// la rueda pasa al pais elegido, que es el que guarda la confirmacion
			ruedaPerfiles.setCurrentItem(Pais.existePais(Pais.getPaisSeleccionado()));
		}
	}
	
	
	
	
	/** Listener de foco del editText **/
	
	private class EditListener implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if(!hasFocus){
				ocultaTeclado();
				textView.setHint(recursos.getString(
						R.string.buscadorName));
			} else{
				// The hint is cleared while the field has focus and restored when focus leaves.
				textView.setHint("");
			}
		}
	}

}
