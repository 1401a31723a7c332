/*
 * Shows the weather forecast for one locality on three flipper screens: the days list (0), the
 * hours list (1) and a pager with one detail page per day (2). In landscape, with graphs enabled
 * and a forecast already loaded, it shows a full-screen chart instead. The shown locality is held
 * in a static field, and the built day and hour rows are cached in Configuracion, so a screen is
 * rebuilt from the forecast only after its cache is cleared. recargar asks the forecast to reload
 * with this activity as delegate, and recargada then rebuilds whichever screen is showing. Rows
 * mix Localidad, Dia and Hora objects with AdView banners inserted at configured positions.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.slidingmenu.lib.SlidingMenu;
import com.weltefen.grafica.Grafica;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.PrediccionDelegate;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Publicidad;
import com.weltefen.utiles.PullToRefreshListView;
import com.weltefen.utiles.SlidingBase;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The static fields below outlive a single instance, so state computed by one activity (locality,
 * rotation flag, scroll row) is read by the one recreated after it.
 */
@SuppressLint("ValidFragment")
public abstract class ActivityPrediccionAbstract extends SlidingBase implements View.OnClickListener, PrediccionDelegate {

	/**
	 * Number of day pages that recargar and recargada try to rebuild on the detail screen; a day
	 * for which getDia returns null gets no page.
	 */
	private static final int NUMERO_DIAS = 15;
	private PullToRefreshListView lista;

	/**
	 * Orientation recorded in onResume and compared in onDestroy to tell a rotation from a real
	 * close.
	 */
	private static int orientacion;
	private static final int OPCION_GPS = R.id.gps;
	private static final int IMAGENFIJAR = R.id.image_favorito;
	private static final int SWITCHER = R.id.switcher;
	private static final int LISTA_DIAS = R.id.lista_dias;
	private static final int LISTA_HORAS = R.id.lista_horas;
	private static final int TEXTOLOCALIDAD = R.id.localidad;
	private static final int TEXTO_SENSACION = R.id.sensacion;
	private static final int BOTONVOLVER = R.id.volver;
	private static final int PAGER_DETALLES = R.id.pager;
	private static final int BOTON_COMPARTIR = R.id.compartir;

	private int diaActual = 0;
	private int posicionFlipper = 0;
	/**
	 * Static so onCreate can decide graph mode from the locality set by the previous instance,
	 * before onResume sets it again.
	 */
	private static Localidad localidad = null;
	/**
	 * Set in onDestroy and read by recargar to restore the detail list scroll; onResume clears it
	 * only after calling recargar.
	 */
	private static boolean cambiaOrientacion = false;
	/**
	 * Row to select in the current detail page, either kept across a rotation or decoded from a
	 * tapped row id.
	 */
	private static int saltoList = 0;

	/**
	 * Rows of the days list: optional ads, the Localidad header, the Dia rows and block ads, in
	 * display order.
	 */
	private final ArrayList<Object> diasAlmacenados = new ArrayList<Object>();
	/**
	 * Rows of the hours list: each Dia followed by its non-stale Hora rows, plus block ads; also
	 * the source the detail pages are cut from.
	 */
	private final ArrayList<Object> horasAlmacenados = new ArrayList<Object>();
	/**
	 * True while the chart overlay in marco_sombreado is open over the days screen.
	 */
	private boolean desplegadoGrafico = false;
	/**
	 * Fixed once in onCreate; when true, no flipper, pager, list or buscador is created, so the
	 * list code paths must not run.
	 */
	private boolean modoGrafico = false;

	private ViewFlipper flipper;
	private ViewPager pager;
	/**
	 * AdView instances reused across rebuilds; publicidad_i is the index of the next one to reuse
	 * and preparaObjetoDias resets it to 0.
	 */
	private ArrayList<AdView> adView;
	private int publicidad_i;

	private AdapterDetallePager adaptador_detalle_pager;
	private ArrayAdapter<Object> adaptador_hora;
	private ArrayAdapter<Object> adaptador_dia;
	private MenuBuscadorFragment buscador;
	private Tracker tracker;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tracker = EasyTracker.getInstance(this);

		// On a first launch the static locality is still null, so the activity starts in list mode
		// even in landscape.
		modoGrafico = (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT &&
				Configuracion.isMostrarGraficas() && localidad != null && localidad.getPrediccion() != null);

		if (!modoGrafico) {
			setContentView(R.layout.prediccion);

			// Without a menu_frame in the layout, the search menu lives in the sliding menu behind
			// the content; with one, it is already on screen, so an empty view is placed behind
			// and sliding is turned off.
			if(findViewById(R.id.menu_frame) == null) {
				setBehindContentView(R.layout.menu_frame);
				getSlidingMenu().setSlidingEnabled(true);
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			} else {
				View vista = new View(this);
				setBehindContentView(vista);
				getSlidingMenu().setSlidingEnabled(false);
				getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			}

			buscador =  new MenuBuscadorFragment(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.bloque_prediccion, new Fragment()).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, buscador).commit();

			// A fresh start reopens the screen last stored in Configuracion; a recreation uses the
			// keys written in onSaveInstanceState. flipper is still null here, so
			// setPosicionFlipper only stores the value.
			if (savedInstanceState == null) {
				setPosicionFlipper(Configuracion.getPosicionFlipper());
			} else {
				setPosicionFlipper(savedInstanceState.getInt("posicionFlipper"));
				diaActual = savedInstanceState.getInt("diaActual");
			}

			if (adView == null) {
				adView = new ArrayList<AdView>();
			}

			flipper = (ViewFlipper) findViewById(SWITCHER);
			flipper.setDisplayedChild(posicionFlipper);

			pager = (ViewPager)findViewById(PAGER_DETALLES);
			// Only some layouts include the detail pager, so everything using it checks for null.
			if (pager != null) {
				adaptador_detalle_pager = new AdapterDetallePager();
				pager.setAdapter(adaptador_detalle_pager);
				pager.setOnPageChangeListener(new miOnPageChangeListener());
			}
			lista = (PullToRefreshListView) findViewById(LISTA_DIAS);
			lista.setOnRefreshListener(new MiOnRefreshListener());
			lista.setEtiquetas(getResources().getString(R.string.suelta), getResources().getString(R.string.arrastra), getResources().getString(R.string.actualizando));
			// Buttons missing from the current layout are skipped instead of failing.
			int[] botonesId = {R.id.acceso_buscador, BOTON_COMPARTIR, R.id.cabecera, R.id.grafico};
			View vistaBoton;
			for(int botonId : botonesId) {
				vistaBoton = findViewById(botonId);
				if (findViewById(botonId) != null) {
					vistaBoton.setOnClickListener(this);
				}
			}
		} else {
			// getPrediccion is non-null here because modoGrafico required it.
			Prediccion prediccion = localidad.getPrediccion();
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);

			// saca solo los dias con prediccion
			ArrayList<Dia> diasBuenos = new ArrayList<Dia>();
			for (Dia diaTal : prediccion.getDias()) {
				// A day counts as having a forecast when it holds more than 2 hours.
				if (diaTal.getCantidadHoras() > 2) {
					diasBuenos.add(diaTal);
				}
			}
			// carga la grafica
			setContentView(new Grafica(this, diasBuenos, localidad.getNombre()));
			// Chart mode gets an empty behind view and no sliding, so no menu can open over the
			// chart.
			setBehindContentView(new View(this));
			getSlidingMenu().setSlidingEnabled(false);
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			/**
			 * Analytics
			 */
			tracker.set("&cd", "Grafica");
			tracker.send(MapBuilder.createAppView().build());
			/**
			 * Fin de Analytics
			 */
		}
	}

	/**
	 * Both caches are cleared because inicializarDias and inicializarHoras reuse any cached rows;
	 * without this the old locality's rows would be shown.
	 */
	public void muestraLocalidad(Localidad localidad) {
		setLocalidad(localidad);
		showContent();
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		recargar();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("posicionFlipper", posicionFlipper);
		outState.putInt("diaActual", diaActual);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		setPosicionFlipper(savedInstanceState.getInt("posicionFlipper"));
		diaActual = savedInstanceState.getInt("diaActual");
		
	}
	
	@Override
	protected void onResume() {
		
		// List mode reloads the default locality on every resume; setLocalidad ignores null, so
		// the previous locality stays if there is no default.
		if (!modoGrafico) {
			setLocalidad(Localidades.predeterminada(this));
			recargar();
		}
		
		// Cleared after recargar so a rotation restores the detail scroll only once.
		cambiaOrientacion = false;
		orientacion = getResources().getConfiguration().orientation;
		super.onResume();
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		// Forces the sliding helper's saved open flag to false so a recreated chart screen never
		// starts with the menu open.
		if(modoGrafico && (savedInstanceState != null)){
			savedInstanceState.remove("SlidingActivityHelper.open");
			savedInstanceState.putBoolean("SlidingActivityHelper.open", false);
		}
		super.onPostCreate(savedInstanceState);
	}

	
	
	@Override
	public void onDestroy() {
		// On rotation the first visible row of the current detail page is kept in saltoList for
		// the next instance; otherwise the ad views are destroyed.
		cambiaOrientacion = orientacion != getResources().getConfiguration().orientation;
		if (cambiaOrientacion) {
			if (posicionFlipper == 2 && pager != null && adaptador_detalle_pager != null) {
				ListView lista = adaptador_detalle_pager.getElementoLista(diaActual);
				if (lista != null) {
					saltoList = lista.getFirstVisiblePosition();
				}
			}
		} else {
			if (adView != null) {
				for (AdView av : adView) {
					av.destroy();
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Cleared first so repeated prepares do not stack duplicate items.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_principal, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean consumido = true;

		// GPS is handled only in list mode, where buscador exists.
		if (item.getItemId() == OPCION_GPS && !modoGrafico) {
			Notificaciones.corta(getResources().getString(R.string.buscando_gps), getApplicationContext());
			buscador.lanzaGps();
		} else {
			consumido = super.onOptionsItemSelected(item);
		}

		return consumido;
	}
	
	@Override
	public void onBackPressed() {
		if (!isFinishing()) {
			if (flipper == null) {
				finish();
			} else {
				// On the days screen Back first closes an open chart overlay and only then
				// finishes; on hours or detail it steps back one screen.
				switch (flipper.getDisplayedChild()) {
				case 0:
					if (desplegadoGrafico) {
						findViewById(R.id.marco_sombreado).setVisibility(View.GONE);
						((ViewGroup) findViewById(R.id.marco_sombreado)).removeAllViews();
						desplegadoGrafico = false;
					} else {
						finish();
					}
					break;
				case 1:
				case 2:
					retrocedePantalla();
					break;
				default:
					finish();
					break;
				}
			}
		}
	}

	@Override
	public void onClick(View vista) {

		int id = vista.getId();
		if (id == BOTONVOLVER) {
			retrocedePantalla();
		} else if (id == R.id.acceso_buscador || (id == R.id.cabecera && ((TextView) findViewById(R.id.fecha)).getText().equals(""))) {
			getSlidingMenu().showMenu();
		} else if (id == IMAGENFIJAR) {
			// Toggles the pinned state, reorders and saves the localities, then refreshes the menu
			// so it shows the new order.
			localidad.establecerFija(!localidad.isFija());
			Localidades.ordenar(localidad);
			findViewById(R.id.image_favorito).setSelected(localidad.isFija());
			Localidades.guardar(this);
			buscador.inicializar();
		} else if (id == TEXTO_SENSACION) {
			Notificaciones.corta(getResources().getString(R.string.sensacion), this);
		} else {
			// Opening the chart returns at once; closing it falls through to the checks below.
			if (id == R.id.grafico) {
				desplegadoGrafico = !desplegadoGrafico;
				if (desplegadoGrafico && localidad != null) {
					muestraGrafica();
					return;
				}
			}
			if (id == R.id.marco_sombreado) {
				ViewGroup marcoSombreado = (ViewGroup)findViewById(R.id.marco_sombreado);
				marcoSombreado.setVisibility(View.GONE);
				desplegadoGrafico = false;
				marcoSombreado.removeAllViews();
			} else if (id == BOTON_COMPARTIR) {
				compartirPrediccion();
			} else if (id > 10000 && id != R.id.cabecera) {

				/**
				 * Analytics
				 */
				tracker.set("&cd", "Detalle Horas Ampliado");
				tracker.send(MapBuilder.createAppView().build());
				Analytics.trackCustomVar(2, "detalle_ampliado", id);
				/**
				 * Fin de Analytics
				 */

				inicializarDetallesDiasConSalto(id);
				modificaFlipper(R.anim.horas_in, R.anim.dias_out, 2);
			} else if (id < 0) {
				navegaPosicionHoras(-id - 1);
				modificaFlipper(R.anim.horas_in, R.anim.dias_out, 1);
			}
		}

	}

	private void muestraGrafica() {
		// saca solo los dias con prediccion
		ArrayList<Dia> diasBuenos = new ArrayList<Dia>();
		/**
		 * pone el fondo visible
		 */
		ViewGroup popGrafica = (ViewGroup)findViewById(R.id.marco_sombreado);
		popGrafica.setVisibility(View.VISIBLE);
		popGrafica.setOnClickListener(this);
		
		for (Object diaTal : diasAlmacenados) {
			// Keeps days with more than 2 hours, and always keeps day index 0 (set by
			// obtenDiasDePrediccion) even if it has few hours left.
			if ( diaTal instanceof Dia && (((Dia) diaTal).getCantidadHoras() > 2 || ((Dia) diaTal).getIndice() == 0)) {
				diasBuenos.add((Dia) diaTal);
			}
		}
		/**
		 * carga la grafica
		 */
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
		        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Top margin is the height of the grafico button, so the chart sits below it; the margins
		// are in pixels.
		lp.setMargins(20, findViewById(R.id.grafico).getHeight(), 20, 20);
		popGrafica.addView(new Grafica(this, diasBuenos, null));
		// Child 0 is the chart only because every close path calls removeAllViews on this frame.
		popGrafica.getChildAt(0).setLayoutParams(lp);
		
	}

	private void compartirPrediccion() {
		// Without a locality, or without a day 0, the shared text is just this country URL.
		String cadena = Pais.url_share.get(Pais.getPaisSeleccionado());
		ActivityShareAbstract.setShareOrigen("prediccion");
		Analytics.trackCustomVar(2, "compartir", ActivityShareAbstract.getShareOrigen());

		if (localidad == null) {
			ActivityShareAbstract.setShareAsunto(cadena);
			ActivityShareAbstract.setShareCuerpo(cadena);
		} else {
			ActivityShareAbstract.setShareAsunto(localidad.getNombre());
			ActivityShareAbstract.setShareCuerpo(localidad.getUrl());

			Dia dia = localidad.getPrediccion() != null ? localidad.getPrediccion().getDia(0) : null;
			if (dia != null) {
				// getDiaSemana is 1-based (1 reads semana[0]) while getMes indexes meses directly;
				// the symbol is reduced modulo 20, so symbol 23 reads description 3.
				cadena = getResources().getStringArray(R.array.semana)[dia.getDiaSemana() - 1] + " " +
						String.format(getResources().getString(R.string.fecha), dia.getDia(), getResources().getStringArray(R.array.meses)[dia.getMes()])
						+ " , " + localidad.getNombre();
				cadena += ". " + getResources().getStringArray(R.array.descripcion_simbolo)[dia.getSimbolo() % 20];
				// Minimum and maximum are converted to the user's temperature unit, and that
				// unit's symbol is appended to each.
				cadena += " " + String.format(getResources().getString(R.string.texto_compartir),
						Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(),
								Unidades.getUnidadTemperatura())) + getResources().getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()],
						Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(),
								Unidades.getUnidadTemperatura())) + getResources().getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()]);
				cadena += " " + localidad.getUrl();
			}
		}

		Intent intent = new Intent(Intent.ACTION_SEND);

		intent.setType("text/plain");

		intent.putExtra(Intent.EXTRA_SUBJECT, String.format(getResources().getString(R.string.share_prediccion_subject), cadena));
		intent.putExtra(Intent.EXTRA_TEXT, cadena);

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_titulo)));
	}

	private void retrocedePantalla() {
		// From detail it rebuilds the hours list at the current day; from hours it resets
		// diaActual to 0 before returning to days. setPosicionFlipper clamps a result below 0.
		if (posicionFlipper == 2) {
			navegaPosicionHoras(BOTONVOLVER);
		} else {
			/**
			 * Analytics
			 */
			tracker.set("&cd", "Prediccion");
			tracker.send(MapBuilder.createAppView().build());
			Analytics.trackCustomVar(1, "localidad", BOTONVOLVER);
			/**
			 * Final de Analytics
			 */
			diaActual = 0;
		}
		modificaFlipper(R.anim.dias_in, R.anim.horas_out, posicionFlipper - 1);
	}

	private void modificaFlipper(final int animacionEntrada, final int animacionSalida, final int indicePosicion) {
		flipper.setInAnimation(this, animacionEntrada);
		flipper.setOutAnimation(this, animacionSalida);
		setPosicionFlipper(indicePosicion);
	}

	/**
	 * ident is either a day index or the BOTONVOLVER id, used as a marker meaning keep diaActual.
	 */
	private void navegaPosicionHoras(final int ident) {
		/**
		 * Analytics
		 */
		tracker.set("&cd", "Detalle horas");
		tracker.send(MapBuilder.createAppView().build());
		Analytics.trackCustomVar(2, "detalle", ident);

		if (ident == BOTONVOLVER) {
			inicializarHoras(diaActual);
		} else {
			diaActual = ident;
			inicializarHoras(ident);
		}
	}

	/**
	 * Order matters: the cached rows are copied before the adapter is reloaded, and the adapter is
	 * attached only once so scroll state survives reloads.
	 */
	private void inicializarDias() {

		// Cabecera
		inicializarCabecera();
		/**
		 * Se preparan los datos de Publicidad
		 */
		diasAlmacenados.clear();
		diasAlmacenados.addAll(Configuracion.getDias());

		if (diasAlmacenados.isEmpty()) {
			preparaObjetoDias();
		}
		
		if (adaptador_dia == null) {
			adaptador_dia = new AdapterDia(this, R.layout.prediccion_dia, diasAlmacenados.toArray(new Object[diasAlmacenados.size()]));
		} else {
			((InterfaceAdaptadorDiaHora) adaptador_dia).recargar(diasAlmacenados);
		}
		if (lista != null && !isFinishing() && lista.getAdapter() == null) {
			lista.setDividerHeight(0);
			lista.setAdapter(adaptador_dia);
		}
		buscador.refrescar();
	}

	/**
	 * Row order is: optional ad, locality header, optional ad, days with block ads at their
	 * configured positions, optional final ad. The result is cached so later calls reuse it until
	 * the cache is cleared.
	 */
	private void preparaObjetoDias() {
		Publicidad publicidad = Publicidad.getInstancia(this); 
		publicidad_i = 0;

		// actual_antes
        aniadePublicidad(diasAlmacenados, publicidad.isDiasActualAntes(), publicidad.getTamanoDiasActualAntes(), publicidad.getIdDiasActualAntes(), -1 );

		//localidad
		diasAlmacenados.add(localidad);

		//Actual_despues
        aniadePublicidad(diasAlmacenados, publicidad.isDiasActualDespues(), publicidad.getTamanoDiasActualDespues(), publicidad.getIdDiasActualDespues(), -1 );
                
		// dias_prediccion
        obtenDiasDePrediccion(publicidad);

		//Final
        aniadePublicidad(diasAlmacenados, publicidad.isDiasFinal(), publicidad.getTamanoDiasFinal(), publicidad.getIdDiasFinal(), -1 );
        
		//Guardando los datos en Configuracion para no rehacer esto mas veces 
		Configuracion.setDias(diasAlmacenados);
		
	}

    /**
     * Adds an ad only when enabled, online and with a non-empty unit id and size. Unknown size
     * names fall back to SMART_BANNER. A reused AdView keeps the unit and size it was created
     * with. An out-of-memory while creating skips the ad, and any other exception, such as an
     * insert index past the end of the list, drops it without an error.
     */
    private void aniadePublicidad(ArrayList<Object> obj, boolean condicion, String tamanoPubli, String idPubli, int indice) {
        if (condicion && Util.isOnline(this) && idPubli != null && !idPubli.equals("") &&
                tamanoPubli != null && !tamanoPubli.equals("")){
	    	boolean online = Util.isOnline(this);
	    	try {
	    		if (online) {
                    AdView publi;
                    AdSize tamano;
                    if (tamanoPubli.equals("BANNER")) {
                        tamano = AdSize.BANNER;
                    }else if (tamanoPubli.equals("MEDIUM_RECTANGLE") || tamanoPubli.equals("IAB_MRECT")) {
                        tamano = AdSize.MEDIUM_RECTANGLE;
                    }else if (tamanoPubli.equals("FULL_BANNER")) {
                        tamano = AdSize.FULL_BANNER;
                    }else if (tamanoPubli.equals("LEADERBOARD")) {
                        tamano = AdSize.LEADERBOARD;
                    } else {
	    				tamano = AdSize.SMART_BANNER;
	    			}
	        		if (publicidad_i < adView.size()) {
		    			publi = adView.get(publicidad_i);
	        		} else {
		    			try{
		        			publi = new AdView(this);
		        			publi.setAdUnitId(idPubli);
		        			publi.setAdSize(tamano);
		        			adView.add(publi);
		    			} catch (OutOfMemoryError e) {
		    				publi = null;
		    			}
	        		}
	        		if (publi != null) {
                        publi.setBackgroundResource(R.drawable.ficha_menu);
	        			// A negative index appends; otherwise the ad is inserted, shifting every
	        			// later row, so each configured position counts the ads already inserted
	        			// before it.
	        			if (indice < 0) {
	        				obj.add(publi);
	        			} else {
	        				obj.add(indice, publi);
	        			}
	        			publicidad_i++;
	        		}
	    		} 
	    	} catch (Exception e) {
	    	}
        }
    }

	/**
	 * Needs a locality with a forecast. Each day's indice becomes its list position, which
	 * muestraGrafica uses to keep day 0. The block positions, sizes and ids are read by the same
	 * index.
	 */
	private void obtenDiasDePrediccion(Publicidad publicidad) {
        ArrayList<Integer> listado = publicidad.getDiasBloques();
		Prediccion prediccion = localidad.getPrediccion();
		prediccion.limpiarPrediccion();
		
		int tamanoDias = prediccion.getDias().size();
		for(int i = 0; i < tamanoDias; i++) {
			Dia dia = prediccion.getDias().get(i);
			dia.setIndice(i);
			diasAlmacenados.add(dia);
		}

        for(int i = 0; i < listado.size(); i++) {
            aniadePublicidad(diasAlmacenados, true, publicidad.getTamanoBloques().get(i), publicidad.getIdBloques().get(i),listado.get(i));
        }
	}

	/**
	 * Appends one page for the given day; nothing is added if the day is missing or the detail
	 * layout is absent.
	 */
	private void inicializarDetallesDias(final int dia, final Prediccion prediccion) {
		ArrayList<Object> obj = new ArrayList<Object>();

		Dia miDia = prediccion.getDia(dia);
		if (miDia != null) {
			aniadirDiaHoras(obj, miDia);
		}
		if (!obj.isEmpty() && findViewById(R.id.bloqueSecundario) != null) {
			aniadeNuevaLista(obj);

			adaptador_detalle_pager.notifyDataSetChanged();
		}
	}

	/**
	 * addLista appends, so page order follows call order, and page n is day n only when pages are
	 * built in day order.
	 */
	private void aniadeNuevaLista(ArrayList<Object> obj) {
		ListView lista = new ListView(this);
		lista.setDividerHeight(0);
		lista.setAdapter(new AdapterDetalle(this, R.id.bloqueSecundario, obj.toArray(new Object[obj.size()])));
		lista.setCacheColorHint(0);
		lista.setSelector	(R.drawable.invisible);
		adaptador_detalle_pager.addLista(lista);
	}

	private void textoLabelLocalidad(TextView textView) {
		if (textView != null && localidad != null) {
			String nombre = localidad.getNombre();
			// Outside landscape, names over 18 characters become their first 16 plus "...": a
			// 20-character name shows as 19 characters.
			if (nombre.length() > 18 && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
				nombre = nombre.substring(0, 16) + "...";
			}
			textView.setText(nombre);
		}
	}

	private void inicializarDetallesDiasConSalto(final int id) {
		ArrayList<Object> obj = new ArrayList<Object>();
		textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));
		// The day of month in the id minus today's date gives the page. Across a month end it
		// wraps: today 30 of a 31-day month and tapped day 2 gives 2 - 30 = -28, then -28 + 31 =
		// 3.
		diaActual = (id % 10000) / 100 - Calendar.getInstance().get(Calendar.DATE);
		if (diaActual < 0) {
			diaActual = Calendar.getInstance().getActualMaximum(Calendar.DAY_OF_MONTH) + diaActual;
		}

		inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
		// Pages are cut from horasAlmacenados only when the pager is empty: each Dia closes the
		// previous page and starts a new one, and the last page is added after the loop. If
		// horasAlmacenados is empty, this yields one empty page.
		if (adaptador_detalle_pager != null && adaptador_detalle_pager.getCount() == 0) {
			for(Object dia_hora : horasAlmacenados) {
				if (dia_hora instanceof Dia) {
					if (!obj.isEmpty()) {
						aniadeNuevaLista(obj);
						obj.clear();
					}
				}
				// los anuncios de la lista de horas no son filas del detalle
				if (!(dia_hora instanceof AdView)) {
					obj.add(dia_hora);
				}
			}
			aniadeNuevaLista(obj);
			obj.clear();

			adaptador_detalle_pager.notifyDataSetChanged();
		}
		pager.setCurrentItem(diaActual);

		//Salto en la listView
		saltoList = (id % 100) + 1;
		adaptador_detalle_pager.getElementoLista(diaActual).setSelection(saltoList);
	}
	
	private void aniadirDiaHoras(ArrayList<Object> obj, Dia miDia ) {
		
		obj.add(miDia);
		for(Hora h : miDia.getHoras()) {
			// Hours marked stale are left out, so a day's row count can be smaller than its hour
			// count.
			if (!h.isAnticuada()) {
				obj.add(h);
			}
		}
	}

	private void inicializarHoras(final int dia) {
		
		/**
		 * Se preparan los datos de Publicidad
		 */
		horasAlmacenados.clear();
		// Reuses the cached hour rows; horas rebuilds them only when the cache is empty.
		horasAlmacenados.addAll(Configuracion.getHoras());

		if (horasAlmacenados.isEmpty()) {
			horas();
		}
		
		textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));
		// The detail controls of includeHoras are wired only when the adapter is first created.
		if (adaptador_hora == null) {
			inicializaControlesDetalles(findViewById(R.id.includeHoras));
			adaptador_hora = new AdapterHora(this, R.layout.prediccion_hora, horasAlmacenados.toArray(new Object[horasAlmacenados.size()]));
		} else {
			((InterfaceAdaptadorDiaHora) adaptador_hora).recargar(horasAlmacenados);
		}
		ListView lista = (ListView) findViewById(LISTA_HORAS);
		if (lista != null) {
			lista.setDividerHeight(0);
			lista.setAdapter(adaptador_hora);
			lista.setSelection(calculaSalto(dia));
		}
	}
	
	/**
	 * Returns the list position of the dia-th Dia header, counting only Dia rows, or 0 if there
	 * are fewer days. With rows [Dia0, h, h, Ad, Dia1] and dia 1 the result is 4.
	 */
	private int calculaSalto(int dia) {
		int i = -1;
		for (Object objeto : horasAlmacenados) {
			if (objeto instanceof Dia) {
				i++;
				if (i == dia){
					return horasAlmacenados.indexOf(objeto); 
				}
			}
		}
		return 0;
	}

	private void horas() {
		
		Prediccion p;
		// With no forecast the hour rows stay empty and nothing is cached.
		if (localidad != null && localidad.getPrediccion() != null) {
			p = localidad.getPrediccion();
		} else {
			return;
		}
		Publicidad publicidad = Publicidad.getInstancia();

		// Preparas los datos de dias/horas
		p.limpiarPrediccion();
		// Block ads are inserted after all day and hour rows are added, so their positions count
		// those rows.
		ArrayList<Integer> listado = publicidad.getDiasHorasBloques();
		
		for(Dia d : p.getDias()) {
			aniadirDiaHoras(horasAlmacenados, d);

		}

        for(int i = 0; i < listado.size(); i++) {
            aniadePublicidad(horasAlmacenados, true, publicidad.getTamanoHorasBloques().get(i), publicidad.getIdHorasBloques().get(i),listado.get(i));
        }

		/**
		 * Se guardan los datos de Horas
		 */
		Configuracion.setHoras(horasAlmacenados);
	}

	/**
	 * Emptying fecha is what lets a click on the header open the search menu.
	 */
	private void mostrarBuscador() {
		TextView texto = ((TextView) findViewById(R.id.localidad_marco));
		texto.setText(R.string.seleccione_una_localidad);
		((TextView) findViewById(R.id.fecha)).setText("");
	}

	private void recargar() {
		if (localidad != null && localidad.getPrediccion() != null) {
			Prediccion prediccion = localidad.getPrediccion();
			// The delegate is set before the reload so recargada receives the result.
			prediccion.setDelegate(this);
			prediccion.recargar(this, Pais.getPeticion(), false);
			
			// When there are days to show, the current screen is rebuilt from cached or fresh
			// rows; otherwise only the locality name is written.
			if (prediccion.tieneDiasBuenos()) {
				prediccion.limpiarPrediccion();

				inicializarDias();
				if (posicionFlipper == 1) {
					inicializarHoras(diaActual);
				} else if (posicionFlipper == 2) {
					// Detail pages are cleared and rebuilt in day order so page index equals day
					// index, then the pager returns to diaActual.
					adaptador_detalle_pager.limpia();
					adaptador_detalle_pager.notifyDataSetChanged();
					textoLabelLocalidad((TextView) findViewById(TEXTOLOCALIDAD));
					for (int i = 0; i < NUMERO_DIAS; i++) {
						inicializarDetallesDias(i, prediccion);
					}
					inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
					adaptador_detalle_pager.notifyDataSetChanged();
					pager.setCurrentItem(diaActual);
					if (cambiaOrientacion) {
						adaptador_detalle_pager.getElementoLista(diaActual).setSelection(saltoList);
					}

				}
			} else {
				textoLabelLocalidad((TextView) findViewById(R.id.localidad_marco));
			}
		} else {
			// True means there is no locality with a prediction, so the search prompt is shown.
			// Otherwise recargar runs again with the locality compruebaLocalidades has set.
			if (compruebaLocalidades()) {
				mostrarBuscador();
			} else {
				recargar();
			}
		}
	}

	/**
	 * Prefers the default locality and then the first stored one, and picks one only if its
	 * forecast is non-null; returns true when none could be picked.
	 */
	private boolean compruebaLocalidades() {
		ArrayList<Localidad> listaLocalidades = Localidades.get();
		boolean sinLocalidades = true;
		if (listaLocalidades != null && !listaLocalidades.isEmpty()) {
			Localidad predeterminada = Localidades.predeterminada(this);
			if (predeterminada != null && predeterminada.getPrediccion() != null) {
				setLocalidad(predeterminada);
			} else {
				if (listaLocalidades.get(0).getPrediccion() != null) {
					setLocalidad(listaLocalidades.get(0));
				} else {
					// ninguna tiene predicción que mostrar ni recargar: se pide elegir una localidad
					return sinLocalidades;
				}
			}

			sinLocalidades = false;
		}
		return sinLocalidades;
	}

	private void inicializarCabecera() {

		textoLabelLocalidad((TextView) findViewById(R.id.localidad_marco));
		// Needs a locality with a forecast; recargar and the caches' rebuild run only in that
		// case.
		Dia dia = localidad.getPrediccion().getDia(0);
		if (dia != null) {
			TextView texto = (TextView) findViewById(R.id.fecha);
			if (texto != null) {

				String subtitulo = "";
				int hactual = Hora.horaActual();
				Hora hora = dia.buscarHora(hactual);
				if (hora != null && hora.getHora() != null) {
					Hora horaAnterior;
					// A null previous hour throws here and is caught, so the interval starts at
					// 00:00 instead.
					try {
						horaAnterior = dia.buscarHoraAnterior(hactual);
						subtitulo = "  " + horaAnterior.getHora() + "-" + hora.getHora();
					} catch (NullPointerException e) {
						subtitulo = "  00:00-" + hora.getHora();
					}
				}
				texto.setText(String.format(getResources().getString(R.string.fecha_default), dia.getSDia(), dia.getSMes(), dia.getSAno()) + subtitulo);
			}
		}
	}

	/**
	 * Delegate callback after a reload. On success it drops the cached hours and rebuilds the
	 * visible screen. In every case it closes the pull-to-refresh header with a timestamp.
	 */
	public void recargada(final Prediccion prediccion, boolean exito) {
		if (exito && !isFinishing()) {
			buscador.inicializar();
			// las horas guardadas son de la predicción anterior
			Configuracion.getHoras().clear();
			// The days screen also drops cached days and clears the detail pages, so they are
			// rebuilt from the new forecast when next opened.
			if (posicionFlipper == 0) {
				Configuracion.getDias().clear();
				inicializarDias();
				if (adaptador_detalle_pager != null) {
					adaptador_detalle_pager.limpia();
					adaptador_detalle_pager.notifyDataSetChanged();
				}
			} else if (posicionFlipper == 1) {
				inicializarHoras(diaActual);
			} else {
				Prediccion pred = localidad.getPrediccion();
				pred.limpiarPrediccion();
				// Como en recargar, las páginas se rehacen todas. Rehacerlas mueve el pager (y con él
				// diaActual), así que vuelve después al día mostrado.
				int dia = diaActual;
				adaptador_detalle_pager.limpia();
				for (int i = 0; i < NUMERO_DIAS; i++) {
					inicializarDetallesDias(i, pred);
				}
				inicializaControlesDetalles(findViewById(R.id.bloqueSecundario));
				pager.setCurrentItem(dia);
			}
		}
		Calendar calendar = Calendar.getInstance();
		// Day and month are zero-padded to two digits and the time is in 24-hour form: 5 March at
		// 9:07 gives "05", "03" and "09:07".
		String fecha = String.format(getResources().getString(R.string.grafica_fecha2), String.format("%02d", calendar.get(Calendar.DATE)), String.format("%02d",(calendar.get(Calendar.MONTH)+1)));
		fecha += "  " +  new SimpleDateFormat("HH:mm").format(calendar.getTime());
		fecha = String.format(getResources().getString(R.string.ultima_actualizacion, fecha));
		lista.onRefreshComplete(fecha);
		// A failed reload still tells the menu when the old forecast has days to show.
		if (!exito && prediccion != null && prediccion.tieneDiasBuenos()) {
			buscador.recargada(false);
		}
	}

	/**
	 * Negative positions become 0. Sliding by touch is allowed only on the days screen. The
	 * position is stored in Configuracion so the next fresh start opens there, and flipper is
	 * updated only once it exists.
	 */
	private void setPosicionFlipper(int posicionFlipper) {
		if (posicionFlipper < 0) {
			posicionFlipper = 0;
		}
		if (posicionFlipper == 0 ) {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		} else {
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		}

		this.posicionFlipper = posicionFlipper;
		Configuracion.setPosicionFlipper(posicionFlipper);

		if (flipper != null) {
			flipper.setDisplayedChild(posicionFlipper);
		}
	}

	private class miOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {			
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps diaActual in step with swipes so Back, rebuilds and rotation use the page on
			// screen.
			diaActual = position;
		}
	}

	/**
	 * null is ignored so the current locality stays. The URL is also passed to the
	 * ActivityTiempoAbstract instance.
	 */
	public void setLocalidad(final Localidad localidad) {
		if (localidad != null) {
			ActivityPrediccionAbstract.localidad = localidad;
			ActivityTiempoAbstract.getYo().aniadePublicidad(localidad.getUrl());
		}
	}

	private class MiOnRefreshListener implements PullToRefreshListView.OnRefreshListener {

		@Override
		public void onRefresh() {
			// recargar returns true when it already finished, and then the header is closed here
			// at once; otherwise recargada closes it. With no forecast it closes at once.
			boolean completa = true;
			if (localidad != null && localidad.getPrediccion() != null) {
				completa = localidad.getPrediccion().recargar(ActivityPrediccionAbstract.this, Pais.getPeticion(), true);
			}
			if (completa){
				lista.onRefreshComplete("");
			}
			
		}

	}

	/**
	 * Writes the locality name and wires the back and share buttons inside the given sub-layout; a
	 * null view or a missing button is skipped.
	 */
	private void inicializaControlesDetalles(View vista) {
		if (vista != null) {
			textoLabelLocalidad((TextView) vista.findViewById(TEXTOLOCALIDAD));
			View boton = vista.findViewById(BOTONVOLVER);
			if (boton != null) {
				boton.setOnClickListener(this);
			}
			boton = vista.findViewById(BOTON_COMPARTIR);
			if (boton != null) {
				boton.setOnClickListener(this);
			}
		}
	}

	protected abstract Context getPackageContext();
}
