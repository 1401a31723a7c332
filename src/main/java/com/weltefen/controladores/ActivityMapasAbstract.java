/*
 * Abstract sliding-menu activity that shows weather maps, radar loops or satellite images in one
 * zoomable view, with a seek bar and footer showing each frame's date and hour. cambiaMenu chooses
 * the mode (0 maps, 1 radar, other satellites), builds a MapaMeteorologico and either starts its
 * download under a progress dialog or reuses frames already held in MapasMeteorologicosForm. The
 * delegate callbacks descargado, cargadoMapa, acabadaCargaMapaIndividual and
 * descargadoSateliteImagen then update the views. Selection state lives in static fields that
 * survive recreation and is also saved to the Bundle. One Timer drives both the one-second
 * animation and the ten-second download limit, and onDestroy cancels it.
 */
package com.weltefen.controladores;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.slidingmenu.lib.SlidingMenu;
import com.weltefen.mapas.Mapa;
import com.weltefen.mapas.MapaMeteorologico;
import com.weltefen.mapas.MapaMeteorologicoDelegate;
import com.weltefen.mapas.MapasMeteorologicosForm;
import com.weltefen.radar.SatelitesDelegate;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.ImagenesCacheadas;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.SlidingBase;
import com.weltefen.utiles.TouchImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public abstract class ActivityMapasAbstract extends SlidingBase implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MapaMeteorologicoDelegate, SatelitesDelegate {
	/**
	 * Lets other classes change how touches on the content pane open the sliding menu.
	 */
	public void touchMode(int mode) {
		getSlidingMenu().setTouchModeAbove(mode);
	}

	/**
	 * View ids are held in constants so onClick can compare v.getId() against them.
	 */
	private final static int imagenMapa = R.id.mapa;
	private final static int imagenLeyenda = R.id.leyenda;
	private final static int botonControl = R.id.control;
	private final static int seekbarProgreso = R.id.progreso;
	private final static int accesoBuscador = R.id.acceso_buscador;
	private final static int textoTitulo = R.id.localidad_marco;
	private final static int botonSetup = R.id.setup;
	private final static int menuDerecho = R.id.compartir;

	/**
	 * These selection fields are static, so they are shared by every instance and outlive a
	 * recreated activity; onCreate overwrites them from the Bundle or resets them.
	 */
	private static int lugarSeleccionado = 0;
	private static int tipoSeleccionado = 0;
	/**
	 * Position of the shown frame in MapasMeteorologicosForm, mirrored by the seek bar.
	 */
	private static int indiceSeleccionado = 0;
	private static boolean marcha = false;

	private static int zona = 0; // Zona seleccionada dentro del modo en el menú
	/**
	 * 0 shows maps, 1 radar, any other value satellites; mode 2 also skips the download time limit
	 * in ponEnEspera.
	 */
	private static int modo = 0;
	/**
	 * Indexed by the same pos as the R.array.radares_espana titles in cambiaRadar, and appended to
	 * the request after "radar=".
	 */
	private final static String[] ides = { "espana", "LECO", "LEAM", "LEAS",
			"LEBL", "LEBZ", "GCLA", "LEMG", "LEMD", "LEPA", "LERI", "LEBG",
			"LEZL", "LEVC", "LEBB", "LEZG" };

	private boolean sdkDesde14;
	/**
	 * Recorded in onResume; onDestroy deletes stored maps only when the orientation has not
	 * changed, so frames survive a rotation.
	 */
	private static int orientacion;
	/**
	 * Set by LimitePeticion on timeout; the dialog's dismiss listener then shows a connection
	 * error and clears it.
	 */
	private boolean agotado;

	/**
	 * Built on the thread that creates the activity, so Timer tasks post their view work through
	 * it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Shared by the animation and the download limit; after the cancel in onDestroy it accepts no
	 * new tasks.
	 */
	private final Timer temporizador = new Timer();

	private MapaMeteorologico mapa_actual;
	private TimerTask scanTask;

	/**
	 * Kept so LimitePeticion and detenAlmacenamiento can cancel the running download or storing
	 * task.
	 */
	private MapaMeteorologico.DescargarMapas descargarMapas;
	private MapaMeteorologico.AlmacenarMapas almacenar;

	private TextView titulo;

	private TouchImageView imageViewMapa;
	private ImageView imagenViewLeyenda;

	private SeekBar progreso;
	private ProgressDialog cargando;

	private TextView textoPie;

	private Resources recursos;
	private ViewGroup.LayoutParams parametrosImagen;
	/**
	 * Map type titles, indexed by tipoSeleccionado.
	 */
	private String[] textos;

	private Display display;
	private Paint pincel;

	/**
	 * Positions of the active maps, so menu position maps to a lugar: active flags
	 * [true,false,true] give [0,2], and menu position 1 selects lugar 2.
	 */
	private final ArrayList<Integer> indices = new ArrayList<Integer>();
	/**
	 * True only after restoring from a Bundle; passed once to OpcionesSatelitesFragment, then
	 * cleared.
	 */
	private boolean repite = false;
	/**
	 * Starts as today's formatted date and later holds the raw date of the last shown map, so the
	 * footer is reformatted only when the date changes.
	 */
	private String fecha = "";
	
	// Fondos de mapa indexados por lugar: España, Francia, Alemania, G. Bretaña, Italia, Portugal, Chile norte, Chile sur, Europa, Canarias,
	// Argentina norte, Argentina sur, Brasil Amazonia, Brasil este, Brasil sur, Méjico oeste, Méjico este
	private final static class ReferenciaMapasPaises {
		/**
		 * Order must match the lugar numbering above (17 entries, 0 to 16); get does no bounds
		 * check, so any other key throws ArrayIndexOutOfBoundsException.
		 */
		private final static int[] mapasConreferencia = new int[] { R.drawable.mapa_espana, R.drawable.mapa_francia, R.drawable.mapa_alemania,
			R.drawable.mapa_inglaterra, R.drawable.mapa_italia, R.drawable.mapa_portugal, R.drawable.mapa_chile_norte, R.drawable.mapa_chile_sur,
			R.drawable.mapa_europa, R.drawable.mapa_canarias, R.drawable.mapa_argentina_norte, R.drawable.mapa_argentina_sur,
			R.drawable.mapa_brasil_amazonia, R.drawable.mapa_brasil_este, R.drawable.mapa_brasil_sur, R.drawable.mapa_mexico_oeste,
			R.drawable.mapa_mexico_este };
		
		public static final int get(int key) {
			return mapasConreferencia[key];
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflation is retried once after a garbage collection; a second failure propagates.
		try {
			setContentView(R.layout.mapas);
		} catch (InflateException re) {
			System.gc();
			setContentView(R.layout.mapas);
		} catch (OutOfMemoryError re) {
			System.gc();
			setContentView(R.layout.mapas);
		} catch (RuntimeException re) {
			System.gc();
			setContentView(R.layout.mapas);
		}

		// LEFT_RIGHT enables both the left options menu and the secondary right menu added at the
		// end of onCreate.
		getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		recursos = getResources();

		// Not cancelable, so it closes only through the load callbacks or LimitePeticion, whose
		// timeout the listener reports.
		cargando = new ProgressDialog(this);
		cargando.setCancelable(false);
		cargando.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface unused) {
				if (agotado) {
					Notificaciones.corta(recursos
							.getString(R.string.error_conexion), getPackageContext());
					agotado = false;
				}
			}
		});

		// Without a menu_frame in the layout the left menu goes behind the content and slides;
		// otherwise the menu is already on screen, so sliding is off and its two opener buttons
		// are hidden.
		if (findViewById(R.id.menu_frame) == null) {
			setBehindContentView(R.layout.menu_frame);
			getSlidingMenu().setSlidingEnabled(true);
		} else {
			setBehindContentView(new View(this));
			getSlidingMenu().setSlidingEnabled(false);
			findViewById(R.id.acceso_buscador).setVisibility(View.GONE);
			findViewById(R.id.compartir).setVisibility(View.GONE);
		}

		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		boolean[] mapasActivos = Pais.getMapasActivos();
		if (mapasActivos != null) {
			final int cantidad = mapasActivos.length;
			for (int i = 0; i < cantidad; i++) {
				if (mapasActivos[i]) {
					indices.add(i);
				}
			}
		}
		// A restored state keeps the previous selection; a fresh start picks the first active map,
		// or lugar 0 when none are active.
		if (savedInstanceState != null) {
			tipoSeleccionado = savedInstanceState.getInt("tipo");
			setLugarSeleccionado(savedInstanceState.getInt("lugar"));
			modo = savedInstanceState.getInt("modo", 0);
			zona = savedInstanceState.getInt("zona", 0);
			indiceSeleccionado = savedInstanceState.getInt("progreso", 0);
			repite = true;
		} else {
			tipoSeleccionado = 0;
			if (indices.isEmpty()) {
				setLugarSeleccionado(0);
			} else {
				setLugarSeleccionado(indices.get(0));
			}
			modo = 0;
			zona = 0;
			repite = false;
		}

		Configuracion.setImagenesCacheadas(new ImagenesCacheadas(10485760L, Bitmap.CompressFormat.PNG, 1)); // 10 Megas de caché

		textoPie = (TextView) findViewById(R.id.texto_pie);
		// Footer defaults to today's day, month and year in the fecha_default format until a map
		// supplies its own date.
		Calendar fech = Calendar.getInstance();
		fecha = String.format(recursos.getString(R.string.fecha_default), new SimpleDateFormat("dd").format(fech.getTime()),
				new SimpleDateFormat("MM").format(fech.getTime()), fech.get(Calendar.YEAR));
		textoPie.setText(fecha);

		titulo = (TextView) findViewById(textoTitulo);
		findViewById(botonControl).setOnClickListener(this);

		View botonOpcion = findViewById(accesoBuscador);
		if (botonOpcion != null) {
			botonOpcion.setOnClickListener(this);
		}
		botonOpcion = findViewById(menuDerecho);
		if (botonOpcion != null) {
			botonOpcion.setOnClickListener(this);
		}
		
		// The country outline for lugar is the background; clearing the bitmap leaves only that
		// outline until a frame loads.
		imageViewMapa = (TouchImageView) findViewById(imagenMapa);
		imageViewMapa.setBackgroundResource(ReferenciaMapasPaises.get(getLugarSeleccionado()));
		imageViewMapa.setImageBitmap(null);

		imagenViewLeyenda = (ImageView) findViewById(imagenLeyenda);

		findViewById(R.id.refresca).setOnClickListener(this);
		progreso = (SeekBar) findViewById(seekbarProgreso);
		progreso.setOnSeekBarChangeListener(this);

		textos = recursos.getStringArray(R.array.mapas_tipos);

		// Starts with the animation stopped and the play button unselected.
		cambiarControl(false);
		final DisplayMetrics metrics = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// densityDpi / 160 is integer division: at 320 dpi it gives 2, so text size 28 with a
		// shadow radius 2 offset 2 upwards.
		int densidad = metrics.densityDpi;

		parametrosImagen = imageViewMapa.getLayoutParams();

		pincel = new Paint();
		pincel.setTextSize(14 * (densidad / 160));
		pincel.setShadowLayer((densidad / 160), 0, -densidad / 160, Color.BLACK);
		pincel.setTypeface(Typeface.DEFAULT);
		pincel.setColor(0xFF8995A2);

		// Builds the left menu and starts loading for the restored or default mode, zone and type.
		cambiaMenu(modo, tipoSeleccionado, zona);
		
		
getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
    getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadow_der);

    // The container gets an empty fragment and the right menu gets the general options.
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contenedor, new Fragment())
        .commit();
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.menu_frame_two, new OpcionesGeneralFragment(this))
        .commit();

		// Chooses between drawing the hour on the seek bar thumb and appending it to the footer
		// text.
		sdkDesde14 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}
	
	/**
	 * Sizes the map view to the width/height ratio given and shows or hides the host's tabs.
	 * Portrait uses the full width and, except in radar mode, shrinks by 5% steps until the height
	 * is at most half the screen minus 20: width 720 at 1.36 gives 529, and with a 1000 high
	 * screen (limit 480) two steps give 478 by 650. Landscape tablets take the height from the
	 * screen height divided by 1.85 for maps or 1.4 otherwise; landscape phones hide the tabs and
	 * use the height minus 50.
	 */
	private void ajustarImagen(double ancho, double alto) {
		double anchoReal;
		double altoReal;
		
		double proporcion = ancho / alto;
		
		if(recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			ActivityTiempoAbstract.getYo().ocultarPestanas(View.VISIBLE);
			anchoReal = display.getWidth();
			altoReal = anchoReal / proporcion;
			
			if(modo != 1) {
				while(altoReal > (display.getHeight() / 2) - 20) {
					altoReal *= 0.95;
					anchoReal *= 0.95;
				}
			}
			
		} else if(recursos.getBoolean(R.bool.isTablet)) {
			ActivityTiempoAbstract.getYo().ocultarPestanas(View.VISIBLE);
			
			double umbral;
			if(modo == 0) {
				umbral = 1.85;
			} else {
				umbral = 1.4;
			}
			
			altoReal = (int) (display.getHeight() / umbral);
			anchoReal = altoReal * proporcion;
			
		} else {
			ActivityTiempoAbstract.getYo().ocultarPestanas(View.GONE);
			altoReal = display.getHeight() - 50;
			anchoReal = altoReal * proporcion;
		}

		parametrosImagen.width = (int) anchoReal;
		parametrosImagen.height = (int) altoReal;
		imageViewMapa.setLayoutParams(parametrosImagen);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Cleared before inflating so items are not added again each time the menu is prepared.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_prediccion_detalle, menu);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == botonSetup) {
			ActivityTiempoAbstract.getYo().mostrarSetup();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onResume() {
		orientacion = recursos.getConfiguration().orientation;
		super.onResume();
	}
	
	/**
	 * Stops the animation and any storing task so nothing keeps updating views while paused.
	 */
	public void onPause() {
		cambiarControl(false);
		detenAlmacenamiento();
		super.onPause();
	}

	public void onDestroy() {
		if (scanTask != null) {
			scanTask.cancel();
		}
		if (cargando != null) {
			cargando.cancel();
		}
		// Same orientation means this destroy is not a rotation, so stored frames and the form are
		// discarded.
		if (orientacion == recursos.getConfiguration().orientation) {
			eliminarMapasAlmacenados();
			MapasMeteorologicosForm.limpiar();
		}
		temporizador.cancel();
		super.onDestroy();
	}

	/**
	 * Ticks every 1000 ms on the Timer thread and posts the work to the main thread. The index is
	 * wrapped by the current count each tick, since the form can change size; with 5 frames, index
	 * 4 is shown and the next is 0. A frame not yet downloaded is not skipped: the index stays
	 * until it is ready. With no frames the play state is switched off.
	 */
	private void ejecutarAnimacion() {
		if (MapasMeteorologicosForm.cantidad() > 0) {
			scanTask = new TimerTask() {
				public void run() {
					handler.post(new Runnable() {
						public void run() {
							if (MapasMeteorologicosForm.cantidad() > 0) {
								indiceSeleccionado = indiceSeleccionado % MapasMeteorologicosForm.cantidad();
								final Mapa m = MapasMeteorologicosForm.getMapa(indiceSeleccionado);
								if (m != null && m.isDescargado()) {
									try {
										actualizaVistas(m.getFecha(), m.getHora()); 
										pintaImagen(indiceSeleccionado, m);
										setIndiceSeleccionado((indiceSeleccionado + 1)% MapasMeteorologicosForm.cantidad());
									} catch (OutOfMemoryError re) {
										// On low memory the frame is skipped without advancing, so
										// the same index is retried next tick.
										System.gc();
									}
								}
							}
						}
					});
				}
			};
			temporizador.schedule(scanTask, 0, 1000);
		} else {
			cambiarControl(false);
		}
	}
	
	/**
	 * fechaMapa is read as year in characters 0 to 3, month in 4 to 5 and day from 6 on.
	 */
	private void actualizaVistas(String fechaMapa, String hora) {
		progreso.setProgress(indiceSeleccionado);
		
		if(!fecha.equals(fechaMapa)) {
			fecha = fechaMapa;
			textoPie.setText(String.format(recursos.getString(R.string.fecha_default),
											fecha.substring(6), fecha.substring(4,6), fecha.substring(0,4)));
		}

		if (sdkDesde14) {
			// The decoded thumb is copied as mutable because Canvas needs a writable bitmap. The
			// hour is centred: x = (thumb width - text width) / 2, and subtracting (descent +
			// ascent) / 2, ascent being negative, lowers the baseline so the glyphs sit on the
			// middle line.
			final Bitmap thumb = BitmapFactory.decodeResource(recursos, R.drawable.thumb).copy(Bitmap.Config.ARGB_8888, true);
			Canvas c = new Canvas(thumb);
			c.drawText(hora, ((thumb.getWidth() - pincel.measureText(hora)) / 2), (int) ((c.getHeight() / 2) - ((pincel.descent() + pincel.ascent()) / 2)), pincel);
			progreso.setThumb(new BitmapDrawable(recursos, thumb));
		} else {
			// Keeps the first 10 characters (the date) and appends the hour, so the footer must
			// already hold at least 10 characters.
			textoPie.setText(textoPie.getText().subSequence(0, 10) + " " + hora);
		}
	}

	private void pintaImagen(int actual, final Mapa m) {
		// Cache keys are the frame position, which is why eliminarMapasAlmacenados clears the
		// cache whenever the map set changes.
		String recortado = "mapa_" + actual;

		if (Configuracion.getImagenesCacheadas().isSeCachean() && Configuracion.getImagenesCacheadas().containsKey(recortado)) {
			imageViewMapa.setImageBitmap(Configuracion.getImagenesCacheadas().getBitmap(recortado));
		} else {
			imageViewMapa.setImageDrawable(Drawable.createFromPath(m.getRutaAlmacenado()));
		}
	}

	/**
	 * Restarts the download for the new type; the legend uses level pos and the header pos + 1, as
	 * in cambiaMenu.
	 */
	public void cambiaTipo(int pos) {
		tipoSeleccionado = pos;
		cambioDeMapa();
		imagenViewLeyenda.setImageLevel(pos);
		if (titulo != null) {
			titulo.setText(textos[pos]);
		}
		((ImageView) findViewById(R.id.imagen_cabecera)).setImageLevel(pos + 1);
		setIndiceSeleccionado(0);
		progreso.setProgress(0);
	}

	/**
	 * pos is a menu position, translated to a lugar through indices.
	 */
	public void cambiaLocalizacion(int pos) {
		final int lugar = indices.get(pos);
		setLugarSeleccionado(lugar);
		cambioDeMapa();
		imageViewMapa.resetCurrent();
		imageViewMapa.setBackgroundResource(ReferenciaMapasPaises.get(lugar));
		imageViewMapa.setImageBitmap(null);
		setIndiceSeleccionado(0);
		progreso.setProgress(0);
	}

	private void cambioDeMapa() {
		if(recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			imagenViewLeyenda.setVisibility(View.VISIBLE);
		}
		ponEnEspera(recursos.getString(R.string.mapas_mapa));
		// mapa_actual is set before eliminarMapasAlmacenados, so its null check passes and the
		// previous request's files are always deleted here.
		mapa_actual = new MapaMeteorologico(getLugarSeleccionado(), getTipoSeleccionado(), Pais.getPeticion());
		mapa_actual.setDelegate(this);
		eliminarMapasAlmacenados();
		MapasMeteorologicosForm.setAcabado(false);
		MapasMeteorologicosForm.limpiar();
		descargarMapas = mapa_actual.descargar();
	}

	private void eliminarMapasAlmacenados() {
		// The storing task is stopped before its files are deleted.
		detenAlmacenamiento();
		if (mapa_actual != null) {
			// borrar de anterior petición
			final File dirImages = new ContextWrapper(getPackageContext()).getDir("Imagenes", Context.MODE_PRIVATE); // Creo directorio
			final File[] arrayFiles = dirImages.listFiles();
			for (final File imagen : arrayFiles) {
				imagen.delete();
			}
			if (Configuracion.getImagenesCacheadas().getmDiskCache() != null) {
				Configuracion.getImagenesCacheadas().clearCache();
				Configuracion.getImagenesCacheadas().getDirectory().delete();
			}
		}
	}

	private void cambiarControl(boolean estado) {
		marcha = estado;
		findViewById(botonControl).setSelected(marcha);
		if (marcha) {
			ejecutarAnimacion();
		} else if (scanTask != null) {
			scanTask.cancel();
		}
	}

	public void onClick(final View v) {
		final int id = v.getId();
		// Every button other than play stops the animation first. Refresh reruns cambiaMenu with
		// the current state, which downloads again only when the form is not marked finished.
		if (id == botonControl) {
			cambiarControl(!marcha);
		} else if (id == accesoBuscador) {
			cambiarControl(false);
			getSlidingMenu().showMenu();
		} else if (id == menuDerecho) {
			cambiarControl(false);
			getSlidingMenu().showSecondaryMenu();
		} else if(id == R.id.refresca) {
			cambiarControl(false);
			v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
			cambiaMenu(modo, tipoSeleccionado, zona);
		}
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
		cambiarControl(false);
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only user drags load a frame; setProgress calls from the animation and callbacks are ignored
	 * here, so they cause no reload loop.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			setIndiceSeleccionado(progress);
			fuerzaCarga(indiceSeleccionado);
		}
	}

	/**
	 * Shows a downloaded frame at once; otherwise asks the storing task to load it, and
	 * cargadoMapa paints it later if it is still selected. A missing frame blanks the view.
	 */
	private void fuerzaCarga(final int actual) {
		final Mapa m = MapasMeteorologicosForm.getMapa(actual);
		if (m != null) {
			actualizaVistas(m.getFecha(), m.getHora());
			if (m.isDescargado()) {
				try {
					pintaImagen(actual, m);
				} catch (OutOfMemoryError re) {
					// no pinto esta imagen pues me queda poca memoria libre
				}
			} else if (almacenar != null) {
				almacenar.cargarMapaPeticionUsuario(actual);
			}
		} else {
			if (almacenar != null) {
				almacenar.cargarMapaPeticionUsuario(actual);
			}
			imageViewMapa.setImageDrawable(null);
		}
	}

	/**
	 * Closes the dialog and, outside map mode, the sliding menu; with no frames setMax receives
	 * -1.
	 */
	public void acabadaCargaMapaIndividual() {
		if (cargando != null) {
			cargando.dismiss();
			if (modo != 0) {
				try {
					getSlidingMenu().showContent();
				} catch (Exception e) {}
			}
		}
		progreso.setMax(MapasMeteorologicosForm.cantidad() - 1);
	}

	/**
	 * Called when the frame list arrives: an empty list shows a connection error, and the form is
	 * marked finished only when it holds frames. Radar starts at the last frame (6 frames give
	 * index 5), maps at the first.
	 */
	public void descargado() {
		if(MapasMeteorologicosForm.getMapasEstaticos().isEmpty()) {
			Notificaciones.corta(recursos.getString(R.string.error_conexion), getApplicationContext());
		}
		progreso.setMax(MapasMeteorologicosForm.cantidad() - 1);
		MapasMeteorologicosForm.setAcabado(MapasMeteorologicosForm.cantidad() > 0);
		acabadaCargaMapaIndividual();
		almacenar = mapa_actual.almacenar(this);

		if (modo == 1) {
			indiceSeleccionado = MapasMeteorologicosForm.cantidad() - 1;
			progreso.setProgress(indiceSeleccionado);
			if (indiceSeleccionado >= 0) {
				fuerzaCarga(indiceSeleccionado);
			}
		} else {
			indiceSeleccionado = 0;
			progreso.setProgress(0);
		}
	}

	public void cargadoMapa(int indice) {
		// Loads finishing for a frame the user has moved away from are ignored.
		if (indice == indiceSeleccionado) {
			final Mapa m = MapasMeteorologicosForm.getMapa(indice);
			if (m != null && m.isDescargado()) {
				try {
					final Drawable mapa = Drawable.createFromPath(m.getRutaAlmacenado());
					imageViewMapa.setImageDrawable(mapa);
					actualizaVistas(m.getFecha(), m.getHora());
				} catch (OutOfMemoryError re) {
				}
			}
		}
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		// Keys must match those read in onCreate and onRestoreInstanceState.
		outState.putInt("lugar", getLugarSeleccionado());
		outState.putInt("tipo", getTipoSeleccionado());
		outState.putInt("modo", modo);
		outState.putInt("zona", zona);
		outState.putInt("progreso", indiceSeleccionado);
		super.onSaveInstanceState(outState);
	}

	@Override
	public final void onRestoreInstanceState(Bundle savedInstanceState) {
		// Runs after onCreate has already read the same keys, setting the same static values
		// again.
		super.onRestoreInstanceState(savedInstanceState);
		tipoSeleccionado = savedInstanceState.getInt("tipo");
		setLugarSeleccionado(savedInstanceState.getInt("lugar"));
		modo = savedInstanceState.getInt("modo");
		zona = savedInstanceState.getInt("zona");
		indiceSeleccionado = savedInstanceState.getInt("progreso");
	}

	/**
	 * Context used for error notices and the private image directory.
	 */
	protected abstract Context getPackageContext();

	/**
	 * Stops the animation, blanks the image, records mode and zone, then configures maps, radar or
	 * satellites and finally replaces the left menu with the matching options fragment.
	 */
	private void cambiaMenu(int pos, int tipo, int zona) {
		cambiarControl(false);
		imageViewMapa.setImageDrawable(recursos.getDrawable(R.drawable.vacio));

		modo = pos;
		Analytics.trackCustomVar(2, "mapas", modo);
		setZona(zona);
		imageViewMapa.resetCurrent();
		ImageView imagenCabecera = (ImageView) findViewById(R.id.imagen_cabecera);

		ListFragment opciones;
		// Cambia en función del modo seleccionado: 0 mapas, 1 radar, otro satélites
		if (pos == 0) {
			// A negative lugar falls back to 0 before it indexes the background table.
			if (lugarSeleccionado < 0) {
				lugarSeleccionado = 0;
			}
			mapa_actual = new MapaMeteorologico(lugarSeleccionado, tipo, Pais.getPeticion());
			mapa_actual.setDelegate(this);
			// Frames from a finished download are reused: the seek bar is restored and the
			// selected frame repainted, with storing restarted only if frames are not yet cached.
			if (!MapasMeteorologicosForm.isAcabado()) {
				ponEnEspera(recursos.getString(R.string.mapas_mapa));
				descargarMapas = mapa_actual.descargar();
				progreso.setVisibility(View.VISIBLE);
				progreso.setProgress(0);
			} else {
				progreso.setMax(MapasMeteorologicosForm.getMapasEstaticos().size() - 1);
				progreso.setProgress(indiceSeleccionado);

				if (!MapasMeteorologicosForm.almacenadosMapasCache()) {
					almacenar = mapa_actual.almacenar(this);
				}
				cargadoMapa(indiceSeleccionado);
			}
			tipoSeleccionado = tipo;
			imageViewMapa.setBackgroundResource(ReferenciaMapasPaises.get(lugarSeleccionado));

			if (titulo != null) {
				titulo.setText(textos[getTipoSeleccionado()]);
				titulo.setVisibility(View.VISIBLE);
			}

			// Map frames are laid out at a 1.36 to 1 aspect ratio.
			ajustarImagen(1.36, 1.0);
			
			imagenCabecera.setSelected(true);
			imagenCabecera.setImageLevel(tipoSeleccionado + 1);
			imagenCabecera.setVisibility(View.VISIBLE);

			opciones = new OpcionesMapaFragment(this);

			if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || recursos.getBoolean(R.bool.isTablet)) {
				imagenViewLeyenda.setVisibility(View.VISIBLE);
				imagenViewLeyenda.setImageLevel(tipoSeleccionado);
			}

			findViewById(R.id.layout_inferior).setVisibility(View.VISIBLE);
			textoPie.setVisibility(View.VISIBLE);

			showContent();
		} else {
			imageViewMapa.setBackgroundResource(0);
			if (pos == 1) {
				opciones = new OpcionesRadarFragment(this);
				cambiaRadar(zona);
				ajustarImagen(1.0, 1.0);
				progreso.setVisibility(View.VISIBLE);
				findViewById(R.id.layout_inferior).setVisibility(View.VISIBLE);
				textoPie.setVisibility(View.VISIBLE);
				findViewById(R.id.refresca).setOnClickListener(this);
			} else {
				// repite is used for this first satellite fragment only.
				opciones = new OpcionesSatelitesFragment(this, repite);
				repite = false;
				((OpcionesSatelitesFragment) opciones).setIndiceSatelite(zona);
				progreso.setVisibility(View.INVISIBLE);
				findViewById(R.id.layout_inferior).setVisibility(View.GONE);
				textoPie.setVisibility(View.GONE);
			}
            imagenViewLeyenda.setVisibility(View.GONE);
            imagenCabecera.setVisibility(View.GONE);
		}
		getSupportFragmentManager()
	      .beginTransaction()
	      .replace(R.id.menu_frame, opciones)
	      .commit();
	}

	private void detenAlmacenamiento() {
		if (almacenar != null) {
			almacenar.cancel(true);
		}
	}

	/**
	 * Builds the radar request from the country base plus "?tipo=10&radar=" and the ides entry; a
	 * finished form is reused and jumps to its last frame.
	 */
	public void cambiaRadar(int pos) {
		zona = pos;
		indiceSeleccionado = 0;
		mapa_actual = new MapaMeteorologico(Pais.getPeticion() + "?tipo=10&radar=", ides[pos]);
		mapa_actual.setDelegate(this);
		if (!MapasMeteorologicosForm.isAcabado()) {
			ponEnEspera(recursos.getString(R.string.radares));
			descargarMapas = mapa_actual.descargar();
		} else {
			progreso.setMax(MapasMeteorologicosForm.getMapasEstaticos().size() - 1);
			if (!MapasMeteorologicosForm.almacenadosMapasCache()) {
				almacenar = mapa_actual.almacenar(this);
			}
			indiceSeleccionado = MapasMeteorologicosForm.cantidad() - 1;
			progreso.setProgress(indiceSeleccionado);
			cargadoMapa(indiceSeleccionado);
		}
		titulo.setText(recursos.getStringArray(R.array.radares_espana)[pos]);
	}

	// Cancela la carga si sigue en curso cuando vence el tiempo límite
	private class LimitePeticion extends TimerTask {
		/**
		 * Runs once, ten seconds after ponEnEspera. If the dialog is still showing, whichever task
		 * is still running is cancelled and agotado is set so the dismiss listener reports the
		 * error.
		 */
		public void run() {
			if (cargando.isShowing()) {
				if (almacenar != null && almacenar.isCargando()) {
					almacenar.cancel(true);
					cargando.dismiss();
					agotado = true;
				}
				if (descargarMapas != null && descargarMapas.getStatus() == AsyncTask.Status.RUNNING) {
					descargarMapas.cancel(true);
					cargando.dismiss();
					agotado = true;
				}
			}
		}
	}

	public void ponEnEspera(String cadena) {
		// A finishing activity gets no dialog and no time limit.
		if (!isFinishing()) {
			cargando.show();
			// The custom layout replaces the dialog content after show, and its message is
			// formatted with the item being loaded.
			cargando.setContentView(R.layout.mi_progreso);
			((TextView) cargando.findViewById(R.id.message)).setText(String.format(recursos.getString(R.string.cargando), cadena));
			if (modo != 2) { // sin tiempo límite en satélites
				// The limit goes on the activity's Timer; satellite mode (modo 2) has no limit.
				temporizador.schedule(new LimitePeticion(), 10000);
			}
		}
	}

	public void cambiaTitulo(String cadena) {
		titulo.setText(cadena);
	}

	public void descargadoSatelite() {

	}

	/**
	 * The view takes the ratio of the image's minimum size before showing it.
	 */
	public void descargadoSateliteImagen(Drawable imagenSatelite) {
		acabadaCargaMapaIndividual();
		if (imagenSatelite != null) {
			ajustarImagen(imagenSatelite.getMinimumWidth(), imagenSatelite.getMinimumHeight());
			imageViewMapa.setImageDrawable(imagenSatelite);
		}
		showContent();
	}

	/**
	 * Static so other classes can read the selection without an instance.
	 */
	public static final int getLugarSeleccionado() {
		return lugarSeleccionado;
	}

	private static void setLugarSeleccionado(int lugarSeleccionado) {
		ActivityMapasAbstract.lugarSeleccionado = lugarSeleccionado;
	}

	public static final int getTipoSeleccionado() {
		return tipoSeleccionado;
	}

	private void setIndiceSeleccionado(int indiceSeleccionado) {
		ActivityMapasAbstract.indiceSeleccionado = indiceSeleccionado;
	}
	
	public void setZona(int zona) {
		ActivityMapasAbstract.zona = zona;
	}
	
	public int getModo() {
		return modo;
	}

	public int getZona() {
		return zona;
	}

	/**
	 * Clears the form, stops storing and deletes stored files before rebuilding, so the new
	 * selection does not reuse old frames.
	 */
	public void cambioGeneral(int posicion, int tipo, int zona) {
		MapasMeteorologicosForm.limpiar();
		detenAlmacenamiento();
		eliminarMapasAlmacenados();
		cambiaMenu(posicion, tipo, zona);
	}

}
