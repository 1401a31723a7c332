/*
 * Hosts the main tabbed screen: a prediction tab, an alerts tab with a count badge and a maps tab,
 * each opening an activity class that a subclass supplies through the abstract getters. onCreate
 * loads country, language, settings, units and localities from the database, or opens the welcome
 * activity when none are stored. onResume then polls through a Timer and the main-thread Handler
 * until localities finish loading, applies the locality of a launching widget, builds the tabs
 * once and starts the alerts download. A deep link with "id=" instead looks the locality up,
 * stores it as the selected one and builds the tabs itself. The static yo field exposes the latest
 * instance to widgets, timers and background threads.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.weltefen.alertas.Alertas;
import com.weltefen.alertas.AlertasCarga;
import com.weltefen.prediccion.BuscadorId;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.LocalidadDelegate;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.ImagenesCacheadas;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Actividad principal con las pestañas de la aplicación.
 */
public abstract class ActivityTiempoAbstract extends BetterTabActivity implements TabHost.OnTabChangeListener, LocalidadDelegate, View.OnClickListener {

	/**
	 * iniciarPestanas overwrites all three indices with the position each tab received; if the
	 * alerts class fails to load before its index is taken, maps gets index 1 and ALERTAS_ID keeps
	 * 0.
	 */
	public static int MAPAS_ID = 1;	
	public static int PREDICCION_ID;
	public static int ALERTAS_ID;
	
	
	/**
	 * Tab tags; onTabChanged compares them ignoring case to decide which index becomes
	 * seleccionada.
	 */
	private static final String PREDICCION_NOMBRE = "prediccion";
	private static final String ALERTAS_NOMBRE = "alertas";
	private static final String MAPAS_NOMBRE = "mapas";

	private static final int boton_configurar = R.id.configuracion;
	private static final int alertas_cantidad = R.id.alertas_cantidad;

	/**
	 * Static, so the one-second start task and the rating prompt are scheduled only on the first
	 * onResume in the process; later resumes, even of new instances, call iniciar directly.
	 */
	private static boolean inicializado = false;
	/**
	 * Static so the count outlives a recreated activity; iniciarPestanas reapplies it to the new
	 * badge.
	 */
	private static int cantidad_alertas = 0;
	/**
	 * Set in onCreate and read by timer tasks, widget updaters, the rating thread and the
	 * registration task, so they act on the most recent instance.
	 */
	private static ActivityTiempoAbstract yo = null;
	/**
	 * Static and set before the request starts, so alerts are downloaded once per process.
	 */
	public static boolean alertasCargadas = false;
	/**
	 * One Timer thread runs the start retries and the rating prompt; each task posts its work to
	 * handler so views are touched on the main thread.
	 */
	private Timer t = new Timer();
	private final Handler handler = new Handler();
	private AlertDialog.Builder dialogo1 = null;
	
	/**
	 * Shared counter: iniciar counts polls with it, cambiarOpinion counts retries with it, and
	 * each rating button resets it to 0.
	 */
	private int espera = 0;
	private TabHost tabHost;
	/**
	 * Index of the tab to show; saved with the instance state and passed as "actividad" when the
	 * activity restarts itself.
	 */
	private int seleccionada;
	/**
	 * Id of the widget that launched the activity, 0 when none; reset to 0 once its locality is
	 * applied.
	 */
	private int widget_id;

	private ViewGroup frame;
	/**
	 * True while a deep-link lookup is pending; iniciar then skips widget handling and tab
	 * building, which cargarLocalidadPorWeb does when the result arrives.
	 */
	private boolean cargaDesdeWeb = false;

	/**
	 * Set by aniadePublicidad; visibilidadPublicidad changes nothing while it is false.
	 */
	private boolean hayPubli = false;

	/**
	 * True when the welcome activity was opened instead of the tabs; onResume, onStop and the tab
	 * setup skip their work then.
	 */
	private boolean lanzoBienvenida = false;
	
	//Notificaciones
	   
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * The preference key is the version code as text, so a new VERSION_CODE reads under a new key,
     * gets Integer.MIN_VALUE and makes getRegistrationId return "".
     */
    private static final String PROPERTY_APP_VERSION = String
            .valueOf(Configuracion.VERSION_CODE);
    /**
     * Set when no valid cached id exists; iniciar registers once the tabs are ready and clears it.
     */
    private boolean pendienteRegistro = false;
    
    private GoogleCloudMessaging gcm;
    private String regid;

    final String SENDER_ID = "YOUR_GCM_SENDER_ID";
            
	/**
	 * The layout is set first because addLegacyOverflowButton throws when the window has no decor
	 * view yet.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pestanas);
		
		// With saved state in a process where this activity already ran (yo is set), only the
		// selected tab is restored. Country, language, settings, units and localities are loaded
		// on a fresh start, and again when the process was ended and its static data is empty.
		if (savedInstanceState != null && getYo() != null) {
			seleccionada = savedInstanceState
					.getInt("seleccionada");
		} else {
			// The resource default country becomes the selected one and the loaded flag is cleared
			// before Pais.cargar reads the database.
			Pais.setPaisSeleccionadoDefecto(recursos
					.getInteger(R.integer.general_pais));
			Pais.setPaisSeleccionado(Pais.getPaisSeleccionadoDefecto());

			SQLiteDatabase db = DB.iniciar(this);
			Pais.setCargado(false);

			Pais.cargar(db);

			Idioma.cargar(db, this);
			Configuracion.cargar(this, db);
			Unidades.cargar(db);

			// The database stays open for every loader above and is closed only after the locality
			// count is taken.
			lanzoBienvenida = compruebaLocalidades(db);

			if (db != null) {
				db.close();
			}

			// A deep link with an id overrides the welcome screen even when no localities are stored.
			if (lanzoBienvenida) {
				// Tenemos datos desde un link
				String datosDeepLingk = getIntent().getDataString();
				if (datosDeepLingk != null && datosDeepLingk.contains("id=")) {
					lanzoBienvenida = false;
				}
			}
	        
	       
			
			
			// With localities stored or a deep link present: ads start, the locality source is
			// chosen, the tab comes from the launching intent and notifications are checked.
			if (!lanzoBienvenida) {
				//iniciamos publicidad
				Publicidad.inicializar(this);
				
				//Inicializamos el deepLingK
				String datosDeepLingk = getIntent().getDataString();
				if (datosDeepLingk != null && datosDeepLingk.contains("id=")) {
					cargaDesdeWeb = true;
					// Everything after the first "id=" is taken as the locality id; for a link
					// ending in "?id=123" the id is "123". The search result arrives in
					// BuscadorIndexing.procesoTerminado.
					String id = datosDeepLingk.substring(datosDeepLingk
							.indexOf("id=") + 3);
					new BuscadorIndexing(id);
				} else {
					// Localities are loaded only when the static list is empty, so a reused
					// process keeps the list it has.
					if (Localidades.get().isEmpty()) {
						Localidades.cargar(this, Pais.getPeticion());
					}
				}
				
				// Index 0, the prediction tab, when the intent has no "actividad" extra.
				seleccionada = getIntent().getIntExtra("actividad", 0);
				
				Publicidad.getInstancia(this).actualizar(Pais.getPeticion());
		        
		        boolean aptoNotificacion = checkPlayServices();
		        Configuracion.setAptoParaNotificaciones(aptoNotificacion);
		        
		        if (aptoNotificacion) {
		            gcm = GoogleCloudMessaging.getInstance(this);
		            regid = getRegistrationId();
		            Configuracion.setIdRegistro(regid);
		            
		            // An empty id means no valid cached registration, so iniciar registers later.
		            pendienteRegistro = regid.isEmpty();
		            
		        } else {
					// Without Play Services the alert notification setting is switched off.
					Configuracion.setNotificacionesAlertas(false);
		        }
		        
		        
			}
			

		}
		
		// Guardamos la instancia actual
		setYo(this);
		
		// tabHost is only fetched here; preparaEntorno and aniadePublicidad rely on it being set.
		if (!lanzoBienvenida) {
			tabHost = getTabHost();
	
			findViewById(boton_configurar).setOnClickListener(this);
			addLegacyOverflowButton(getWindow());
		} else {
			//Lanzamos welcome
			mostrarVentanaInicial();
		}
	}
	
	/**
	 * Builds a Localidad from the search result, makes it the only selected one, stores and saves
	 * the list, makes it the default and then builds the tabs. If the database cannot be opened
	 * nothing changes and cargaDesdeWeb stays true, so the tabs are not built.
	 */
	private void cargarLocalidadPorWeb(ResultadoBuscador resultado) {
		SQLiteDatabase db = DB.iniciar(this);
		if (db != null) {

			Localidad localidadWeb = new Localidad(db, resultado.getId(),
					resultado.getNombre(), resultado.getProvincia(),
					resultado.getUrl(), 0, false, false,
					resultado.getLongitud(), resultado.getLatitud());

			// Every stored locality is deselected first so the new one is the only selected entry.
			for (Localidad local : Localidades.get()) {
				local.setSeleccionada(false);
			}
			
			localidadWeb.setSeleccionada(true);
			Localidades.anadir(localidadWeb, db);
			
			Localidades.guardar(db);
			db.close();
			Localidades.predeterminar(localidadWeb.getId(), this);
			cargaDesdeWeb = false;
			preparaEntorno();
		}
	}

	/**
	 * Este método comprueba si se lanza la ventana de inicio o no
	 * 
	 * @param db
	 *            base de datos de donde recuperar los datos
	 * @return True si no hay localidades guardadas y hay que mostrar la
	 *         ventana de inicio, false en caso contrario
	 */
	private boolean compruebaLocalidades(SQLiteDatabase db) {
		// Starts true, so a database that failed to open also shows the welcome activity.
		boolean mostrarWelcome = true;
		if (db != null) {
			// Favourites of an old version are moved to the database before it is counted.
			if (Configuracion.VERSION_CODE_OLD < 17) {
				Localidades.transferirAdb(db, this);
			}
			SQLiteStatement s = db
					.compileStatement("SELECT count(*) FROM localidades");
			// Zero rows in localidades means nothing has been stored yet, so the welcome activity
			// is needed.
			mostrarWelcome = s.simpleQueryForLong() < 1;
			s.close();
		}

		return mostrarWelcome;
	}

	/**
	 * Reads the launch extras, then either runs iniciar at once or, on the first resume in the
	 * process, schedules it and the rating prompt on the timer.
	 */
	@Override
	protected final void onResume() {
		super.onResume();

		
		if (!lanzoBienvenida) {
			
			Bundle extras;
			Intent intent = getIntent();
			extras = intent.getExtras();

			// getExtras returns a copy, so the widget extra is also removed from the intent
			// itself; otherwise every later resume would handle the same widget again.
			if (extras == null) {
				widget_id = 0;
			} else if (extras.getInt("widget_id", 0) != 0) {
				widget_id = extras.getInt("widget_id");
				extras.remove("widget_id");
				intent.removeExtra("widget_id");
				
				actualizarWidget(widget_id, true);
				
			} else if (extras.getBoolean("notificacion", false)) {
				seleccionada = 1;
			}
	
			if (inicializado) {
				iniciar();
			} else {
				TimerTask iniciar = crearTimerTask();
	
				// Runs on the timer thread; it checks that yo is not finishing and then builds and
				// shows the dialog on the main thread through handler.
				TimerTask opinar = new TimerTask() {
					@Override
					public void run() {
						if (!yo.isFinishing()) {
							handler.post(new Runnable() {
								public void run() {
									dialogo1 = new AlertDialog.Builder(yo);
									dialogo1.setTitle(recursos
											.getString(R.string.opina_puntuanos));
									dialogo1.setMessage(recursos
											.getString(R.string.opina_mensaje));
									dialogo1.setCancelable(false);
									// Rate passes -1 to cambiarOpinion and opens the market URL,
									// later passes 0, ignore passes -2; each resets espera first
									// so the retry count starts from zero.
									dialogo1.setPositiveButton(
											recursos.getString(R.string.opina_puntuar),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogo1,
														int id) {
													espera = 0;
													cambiarOpinion(-1);
													
													Analytics.trackCustomVar(1, "opinar", "opinar");
													
													startActivity(
														new Intent(
																Intent.ACTION_VIEW,
																Uri.parse(recursos
																		.getString(R.string.general_url_market))));
												}
											});
	
									dialogo1.setNeutralButton(
											recursos.getString(R.string.opina_luego),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogo1,
														int id) {
													espera = 0;
													cambiarOpinion(0);
													Analytics.trackCustomVar(1, "opinar", "luego");
												}
											});
									dialogo1.setNegativeButton(
											recursos.getString(R.string.opina_ignorar),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialogo1,
														int id) {
													espera = 0;
													cambiarOpinion(-2);
													Analytics.trackCustomVar(1, "opinar", "ignorar");
												}
											});
									dialogo1.show();
	
								}
							});
	
						}
					}
	
				};
	
				// The first start attempt runs after one second; the rating prompt runs after 90
				// seconds, only when the stored value exceeds 30.
				t.schedule(iniciar, 1000L);
				// Solo pedimos opinión si el valor de opinar supera 30
				if (Configuracion.getOpinar() > 30) {
					t.schedule(opinar, 90000L);
				}
				inicializado = true;
			}
		}
	}
	
	/**
	 * Chooses the clock updater when the widget provider's component name contains "reloj" in any
	 * case, otherwise the plain one; both resolve the activity through getYo. getAppWidgetInfo
	 * returns null for an unknown id, and the resulting NullPointerException is caught so no
	 * update happens.
	 */
	private void actualizarWidget(int widgetParaActualizar, boolean conFuerza) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);	
		try {
		
			if (appWidgetManager.getAppWidgetInfo(widgetParaActualizar).provider.toString()
					.toLowerCase().contains("reloj")) {
				ActualizarWidgetRelojAbstract widget = new ActualizarWidgetRelojAbstract(this,
						appWidgetManager, widgetParaActualizar) {
					protected Class<?> getTiempoActivity() {
						return getYo().getTiempoActivity();
					};
				};
				widget.actualizarHora(conFuerza);	
			} else {
				ActualizarWidgetAbstract widget = new ActualizarWidgetAbstract(this,
						appWidgetManager, widgetParaActualizar) {
					protected Class<?> getTiempoActivity() {
						return getYo().getTiempoActivity();
					};
				};
				widget.actualizar(conFuerza);
			}
		} catch (NullPointerException ex) {
			//Si no es una instancia valida lo obviamos
		}

	}
	
	/**
	 * Each subclass supplies the concrete activity, service and context classes used for tabs,
	 * intents and widgets.
	 */
	protected abstract Class<?> getAlertasActivity();

	protected abstract Class<?> getInicialActivity();
	
	protected abstract Class<?> getMapasActivity();

	protected abstract Class<?> getOpcionesActivity();

	protected abstract Context getPackageContext();

	protected abstract Class<?> getPrediccionActivity();
	
	protected abstract Class<?> getServicio();

	protected abstract Class<?> getServicioReloj();
	
	protected abstract Class<?> getTiempoActivity();

	
	/**
	 * Mostramos publicidad de menú inferior
	 * @param ruta A mostrar
	 */
	public void aniadePublicidad(String ruta) {
		// Adds a new SMART_BANNER AdView to the banner frame on each call when menu ads are
		// active. An OutOfMemoryError while building it hides the frame. In landscape with graphs
		// shown, the frame is hidden while tab 0 is current, which needs tabHost to be set
		// already.
		Publicidad publi = Publicidad.getInstancia(this);

		frame = (ViewGroup) findViewById(R.id.banner);

		if (frame != null) {
			hayPubli = publi.isMenuActivo();
			if (hayPubli) {
				//Añadimos el banner
				frame.setVisibility(View.VISIBLE);
				try {
					AdView ad = new AdView(this);
					ad.setAdUnitId(publi.getIdMenu());
					ad.setAdSize(AdSize.SMART_BANNER);
					ad.loadAd(Util.creaRequest(ruta));
					ad.setBackgroundResource(R.drawable.ficha_menu);

					frame.addView(ad);
				} catch (OutOfMemoryError exception) {
					frame.setVisibility(View.GONE);
				}
				if (Configuracion.isMostrarGraficas()
						&& recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					if (tabHost.getCurrentTab() == 0) {
						frame.setVisibility(View.GONE);
					}
				}
			} else {
				frame.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each attempt runs on a new thread, waits 10 seconds, then calls Configuracion.cambiarOpinar;
	 * on false it retries while espera is below 10, so about 11 attempts roughly 10 seconds apart,
	 * fewer if iniciar has raised espera.
	 */
	private void cambiarOpinion(final int id) {
		new Thread() {
			public void run() {
				try {
					Thread.sleep(10000L);
				} catch (final Exception ie) {
				}
				if (!Configuracion.cambiarOpinar(id, yo)) {
					if (espera < 10) {
						espera++;
						cambiarOpinion(id);
					}
				}
			}
		}.start();
	}
	


	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		// Stores the current tab so onCreate and onRestoreInstanceState can reopen it.
		outState.putInt("seleccionada", getSeleccionada());
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		seleccionada = savedInstanceState
				.getInt("seleccionada");
	}

	
	@Override
	protected final void onStop() {
		// Skipped after the welcome activity because no localities were loaded in that case.
		if (!lanzoBienvenida) {
			Localidades.actualizar(this);
		}
		super.onStop();
	}
	
	// Purgamos el timer y limpiamos el caché de imagenes
	@Override
	public final void onDestroy() {
		// The cache is cleared only when it exists and has a disk cache.
		t.purge();
		ImagenesCacheadas mCache = Configuracion.getImagenesCacheadas();
		if (mCache != null && mCache.getmDiskCache() != null) {
			mCache.clearCache();
		}
		super.onDestroy();
	}

	/**
	 * While localities are still loading, a fresh task retries after one second. For example,
	 * after 11 polls espera exceeds 10, so loading is restarted with the extra true argument and
	 * the counter resets to 0. Once loaded, the widget locality, the tabs and the pending
	 * registration are handled in that order.
	 */
	private final void iniciar() {
		if (Localidades.isCargando()) {
			TimerTask iniciar = crearTimerTask();
			t.schedule(iniciar, 1000L);
			espera++;
			if (espera > 10) {
				Localidades.cargar(this, Pais.getPeticion(), true);
				espera = 0;
			}
		} else {
			// The widget id is looked up in widgets first and then in widgetsReloj; bbddId stays
			// -1 when neither table has it or the database is unavailable.
			if (widget_id > 0 && !cargaDesdeWeb) {
				int bbddId = -1;
				SQLiteDatabase db = DB.iniciar(this);
				
				if (db != null) {
					
					String[] lista = { String.valueOf(widget_id) };
					Cursor cursor = db.rawQuery(
							"SELECT localidad FROM widgets where id =?", lista);

					if (cursor.moveToFirst()) {
						bbddId = Integer
								.parseInt(cursor.getString(cursor
										.getColumnIndex("localidad")));

					} else {
						cursor.close();
						cursor = db.rawQuery("SELECT localidad FROM widgetsReloj where id =?",
								lista);
						if (cursor.moveToFirst()) {
							bbddId = Integer
									.parseInt(cursor.getString(cursor
											.getColumnIndex("localidad")));
						}
					}
					cursor.close();
					db.close();
				}
				
				if (bbddId > -1) {
					Localidad l = Localidades.getId(bbddId);
					if (l != null) {
						
						// The widget's locality becomes the default and the cached day and hour
						// lists are emptied.
						Localidades.predeterminar(l.getId(), this);
						Configuracion.getDias().clear();
						Configuracion.getHoras().clear();
					}
				}					
				widget_id = 0;
			}

			// Tabs are built after the widget's locality is made the default, so the prediction
			// tab opens on it.
			if (!cargaDesdeWeb) {
				preparaEntorno();
			}
			
			// Registration waits until here so it starts after localities are loaded;
			// sendRegistrationIdToBackend reads the fixed ones.
			if (pendienteRegistro) {
				registerInBackground();
				pendienteRegistro = false;
			}
		}
	}
	
	/**
	 * Does its work only while the tab widget has no children, so the iniciar call on each resume
	 * never adds tabs twice. The alerts request includes the selected country and is sent once per
	 * process; CargarAlertas receives the result.
	 */
	@SuppressLint("NewApi")
	private void preparaEntorno() {
		tabHost.getTabWidget().setStripEnabled(false);

		if (tabHost.getTabWidget().getChildCount() <= 0) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO || tabHost.getTabWidget().getChildCount() == 0) {
				iniciarPestanas();
			}
			tabHost.setCurrentTab(getSeleccionada());

			tabHost.setOnTabChangedListener(this);
			if (!alertasCargadas) {
				alertasCargadas = true;
				new CargarAlertas().execute(Pais.getPeticion() + "?tipo=8&p=" + Pais.getPaisSeleccionado());
			}
		}
	}

	/**
	 * A new task is built for each use because a TimerTask cannot be scheduled twice; it posts
	 * iniciar to handler so it runs on the main thread.
	 */
	protected TimerTask crearTimerTask() {
		TimerTask retorno = new TimerTask() {
			@Override
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						ActivityTiempoAbstract.this.iniciar();
					}
				});
			}
		};
		
		return retorno;

	}

	/**
	 * Adds prediction, alerts and maps in that order and records each index as it is added. A
	 * NoClassDefFoundError while building the alerts tab leaves it out and the maps tab is still
	 * added.
	 */
	private void iniciarPestanas() {
		short numeroPestana = 0;
		tabHost.setup();// you must call this before adding your tabs!

		// Creamos el objeto Intent dirigido a la actividad de predicción
		Intent intent = new Intent()
				.setClass(this, getPrediccionActivity());
		TabHost.TabSpec spec = tabHost
				.newTabSpec(PREDICCION_NOMBRE)
				.setIndicator("",
						recursos.getDrawable(R.drawable.boton_prediccion))
				.setContent(intent);
		tabHost.addTab(spec);
		PREDICCION_ID = numeroPestana++;
		try {
			intent = new Intent().setClass(this, getAlertasActivity());
			spec = tabHost
					.newTabSpec(ALERTAS_NOMBRE)
					.setIndicator("",
							recursos.getDrawable(R.drawable.boton_alertas))
					.setContent(intent);
			tabHost.addTab(spec);
			ALERTAS_ID = numeroPestana++;

			RelativeLayout bloque = (RelativeLayout) tabHost.getTabWidget()
					.getChildAt(ALERTAS_ID);

			View vista = View.inflate(this, R.layout.alertas_badge, null);

			// Integer division per 120 dpi step: 160 dpi gives 1*20 = 20 px, 240 or 320 dpi give
			// 2*20 = 40 px, 480 dpi gives 4*20 = 80 px.
			int densidad = recursos.getDisplayMetrics().densityDpi / 120 * 20;
			vista.setPadding(densidad, 0, 0, 0);
			vista.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT));

			bloque.addView(vista);
			setCantidadAlertas(cantidad_alertas);
		} catch (NoClassDefFoundError ex) {
			// no hace nada
		}
		intent = new Intent().setClass(this, getMapasActivity());
		spec = tabHost
				.newTabSpec(MAPAS_NOMBRE)
				.setIndicator("",
						recursos.getDrawable(R.drawable.boton_mapas))
				.setContent(intent);
		tabHost.addTab(spec);
		MAPAS_ID = numeroPestana;
		
		// With all three tabs numeroPestana ends at 2, so children 0 to 2 get the tab background.
		for (int i = 0; i < numeroPestana + 1; i++) {
			tabHost.getTabWidget()
					.getChildAt(i)
					.setBackgroundResource(R.drawable.boton_pestana);
		}
	}

	@Override
	public final void onTabChanged(String tabId) {
		if (tabId.equalsIgnoreCase(PREDICCION_NOMBRE)) {
			if (hayPubli) {
				if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
						&& Configuracion.isMostrarGraficas()) {
					visibilidadPublicidad(View.GONE);
				} else {
					visibilidadPublicidad(View.VISIBLE);
				}
			}
			seleccionada = PREDICCION_ID;
		} else {
			if (tabId.equalsIgnoreCase(ALERTAS_NOMBRE)) {
				visibilidadPublicidad(View.VISIBLE);
				seleccionada = ALERTAS_ID;
			} else {
				if (tabId.equalsIgnoreCase(MAPAS_NOMBRE)) {
					visibilidadPublicidad(View.GONE);
					seleccionada = MAPAS_ID;
				}
			}
		}
	}

	/**
	 * Does nothing until aniadePublicidad has found the banner frame with menu ads active.
	 */
	private void visibilidadPublicidad(int modo) {
		if (frame != null && hayPubli) {
			frame.setVisibility(modo);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == boton_configurar) {
			mostrarSetup();
		}
	}
	
	/**
	 * Actualiza el indicador de cantidad de alertas de la pestaña
	 * 
	 * @param cantidades
	 *            cantidad de alertas a mostrar
	 */
	public final void setCantidadAlertas(int cantidades) {
		// Stored statically so a recreated badge gets the same count; zero or negative values hide
		// the badge.
		cantidad_alertas = cantidades;
		TextView texto = ((TextView) findViewById(alertas_cantidad));
		if (texto != null) {
			if (cantidades > 0) {
				texto.setText(Integer.toString(cantidades));
				texto.setVisibility(View.VISIBLE);
			} else {
				texto.setText("0");
				texto.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Muestra la actividad de configuración
	 */
	public final void mostrarSetup() {
		// The result comes back in onActivityResult with request code 0, the same code the welcome
		// activity uses.
		startActivityForResult(new Intent(getPackageContext(),
				getOpcionesActivity()), 0);
	}
	
	/**
	 * Muestra la ventana de inicio
	 */
	private final void mostrarVentanaInicial() {
		// Its result restarts this activity, unless it asks to close.
		Configuracion.setReiniciarTiempo(true);
		startActivityForResult(new Intent(getPackageContext(),
				getInicialActivity()), 0);
	}

	@Override
	public void onActivityResult(int peticion, int respuesta, Intent datos) {
		// A true "cerrar" extra finishes the activity and clears the restart flag; otherwise a set
		// restart flag relaunches the activity on the current tab.
		if (datos != null) {
			if (datos.hasExtra("cerrar")) {
				if (datos.getBooleanExtra("cerrar", true)) {
					finish();
					Configuracion.setReiniciarTiempo(false);
				} 
			}
		}
		
		if (Configuracion.isReiniciarTiempo()) {
			restart();
		}
	}

	/**
	 * The new instance gets the tab through the "actividad" extra, which onCreate reads on a fresh
	 * start.
	 */
	private final void restart() {
		finish();

		Intent intent = new Intent(getPackageContext(),
				getTiempoActivity());
		intent.putExtra("actividad", getSeleccionada());
		startActivity(intent);
	}

	private final int getSeleccionada() {
		return seleccionada;
	}
	
	
	/**
	 * @return La actividad más reciente del tiempo lanzada
	 */
	public static final ActivityTiempoAbstract getYo() {
		return yo;
	}

	
	private static final void setYo(ActivityTiempoAbstract yo) {
		ActivityTiempoAbstract.yo = yo;
	}

	/**
	 * Guardamos la localidad si se ha actualizado con éxito
	 */
	public final void actualizada(Localidad localidad, boolean exito) {
		// Callback from locality updates; only a successful update is saved.
		if (exito) {
			localidad.guardar(this);
		}
	}

	public void ocultarPestanas(int ocultadas) {
		// The value is a View visibility constant applied to the bottom tab bar.
		findViewById(R.id.fondo_sur).setVisibility(ocultadas);
	}
	
	private static void addLegacyOverflowButton(Window window) {
        // The decor view exists only after setContentView, so an earlier call throws.
        if(window.peekDecorView() == null) {
            throw new RuntimeException("Must call addLegacyOverflowButton() after setContentView()");
        }
        try {
            // Looked up by reflection; when the platform has no such field, no flag is added.
            int id = WindowManager.LayoutParams.class.getField("FLAG_NEEDS_MENU_KEY").getInt(null);
            window.addFlags(id);
        } catch(NoSuchFieldException ignore) {
        } catch(IllegalAccessException ignore) {
        }
    }
	
	private boolean checkPlayServices() {
	    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	    // Only SUCCESS counts; every other status makes the device unfit for notifications.
	    if (resultCode == ConnectionResult.SUCCESS) {
	    	return true;
	    }
	    return false;
	}

	private String getRegistrationId() {
	    final SharedPreferences prefs = getGCMPreferences();
	    // Returns "" when no id is stored or it was stored under a different app version.
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	        return "";
	    }

	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    int currentVersion = getAppVersion();
	    if (registeredVersion != currentVersion) {
	        return "";
	    }
	    return registrationId;
	}

	private SharedPreferences getGCMPreferences() {
	    return getSharedPreferences(ActivityTiempoAbstract.class.getSimpleName(), Context.MODE_PRIVATE);
	}

	private int getAppVersion() {
	    try {
	        PackageInfo packageInfo = getApplicationContext().getPackageManager()
	                .getPackageInfo(getApplicationContext().getPackageName(), 0);
	        // Used both to validate the cached id and to store the version beside a new one.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}

	private void registerInBackground() {
	    // Registers, sends the id to the server and stores it, all on the background thread. An
	    // IOException skips sending and storing, so the next start tries again; the message is
	    // returned but onPostExecute does nothing with it.
	    new AsyncTask() {
	        
	    	@Override
	        protected Object doInBackground(Object[] params) {
	            String msg = "";
	            try {
	                if (gcm == null) {
	                    gcm = GoogleCloudMessaging.getInstance(yo);
	                }
	                regid = gcm.register(SENDER_ID);
	                Configuracion.setIdRegistro(regid);
	                msg = "Device registered, registration ID=" + regid;

	                //  Enviamos regId a nuestro  servidor

	                sendRegistrationIdToBackend();

	                // Persistimos el regId 
	                storeRegistrationId();

	            } catch (IOException ex) {
	                msg = "Error :" + ex.getMessage();
	            }
	            return msg;
	        }
	    	
	        @Override
	        protected void onPostExecute(Object msg) {
	        	super.onPostExecute(msg);
	        	
	        }
	    }.execute(null, null, null);
	}

	private void sendRegistrationIdToBackend() {
		
		// "Z" formats the offset as a sign and four digits, such as "+0130" or "-0500".
		SimpleDateFormat formatZ = new SimpleDateFormat("Z", Locale.ENGLISH);
		String currentTZ = formatZ.format(Calendar.getInstance().getTime());
		
		// The digits are divided by 100, dropping minutes: "+0130" gives 1 and "-0500" gives 5,
		// and the sign is added back from the first character below.
		int tz = Integer.valueOf(currentTZ.substring(1));
		tz = tz / 100;

		// Ids of the fixed localities are joined with commas and the trailing comma removed, so
		// ids 12 and 45 give "12,45"; none gives "".
		ArrayList<Localidad> localidades = Localidades.getFijas();
		String ids = "";

		for (Localidad local : localidades) {
			ids += local.getId() + ",";
		}

		if (!ids.equals("")) {
			ids = ids.substring(0, ids.length() - 1);
		}

		// Enviamos el tipo de calculo, el regid y las localidades separadas por
		// comas
		// 1- Implica Android
		if (currentTZ.charAt(0) == '-') {
			PeticionURL.peticionXMLInterpretada(Pais.getPeticion()
					+ "?tipo=12&plataforma=1&id=" + regid
					+ "&alertas=" + ids + "&tz=" + "-" + tz);
		} else {
			PeticionURL.peticionXMLInterpretada(Pais.getPeticion()
					+ "?tipo=12&plataforma=1&id=" + regid
					+ "&alertas=" + ids + "&tz=" + tz);
		}
	}

	/**
	 * The id and the current app version are saved together so getRegistrationId can tell whether
	 * the id belongs to this version.
	 */
	private void storeRegistrationId() {
	    final SharedPreferences prefs = getGCMPreferences();
	    int appVersion = getAppVersion();
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regid);
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	/**
	 * Searches the selected country by the deep-link id and uses only the first result; a null or
	 * empty result leaves cargaDesdeWeb true and no tabs are built.
	 */
	private class BuscadorIndexing extends BuscadorId {

		public BuscadorIndexing(String id) {
			super(Pais.getPeticion(), id, Pais.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador[] resultado) {
			if (resultado != null) {
				if (resultado.length > 0) {
					cargarLocalidadPorWeb(resultado[0]);
				}
			}
		}
	}

	/**
	 * The first element's count sets the tab badge; an empty list leaves the badge unchanged.
	 */
	private class CargarAlertas extends AlertasCarga {
		@Override
		protected void finalizacion(ArrayList<Alertas> arrayList) {
			if (!arrayList.isEmpty()) {
				
				Alertas alertas = arrayList.get(0);
				setCantidadAlertas(alertas.getCantidad());
				
			}		
		}
	}
}
