/*
 * Runs the locality search panel: a text search whose results appear in a pick-list dialog, a
 * drag-sortable favourites list, and position detection that adds the nearest locality. The
 * favourites adapter holds a mixed list in which Integer 1 and Integer 2 mark the headers of the
 * non-fixed and fixed sections, and every other entry is a Localidad. Choosing a locality, from
 * the dialog or from a position fix, ends in obtenPrediccionLocalidad, which hands it to the
 * hosting ActivityPrediccionAbstract. Set-up happens in onActivityCreated, and only for instances
 * built with a Context. The progress dialog cargando is shared and is closed through
 * cierraProgress.
 */
package com.weltefen.controladores;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.weltefen.prediccion.BuscadorLocalidad;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.prediccion.Prediccion;
import com.weltefen.prediccion.ResultadoBuscador;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.PeticionURL;
import com.weltefen.utiles.UbicacionGPS;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Node;

@SuppressLint("ValidFragment")
public class MenuBuscadorFragment extends Fragment implements View.OnClickListener {

	/**
	 * View ids are cached as constants so onClick can compare them against the clicked view's id.
	 */
	private static final int BOTON_ORDENAR = R.id.botonOrdenar;
	private static final int LIMPIAR = R.id.limpiar;
	private static final int TEXTO_BUSCADOR = R.id.textoBuscador;
	private static final int BOTON_BUSCADOR = R.id.botonBuscador;
	private static final int LISTA = R.id.lista;

	private Resources recursos;
	private View estaVista;
	private Context context;

	/**
	 * Sort-mode flag, kept here so that a newly built adapter starts in the same mode.
	 */
	private boolean activadoOrdenar;
	private DragSortListView list;
	private DragSortController controller;
	private AdapterFavorito adaptador;
	private EditText textView;

	private LocationManager locManager;

	/** Escucha de las posiciones del gps lanzado; sin pantalla no recibe posiciones */
	private LocationListener locListener;

	/**
	 * Built lazily by lanzaGps; mostrarPosicion hands each fix to it.
	 */
	private UbicacionGPSPrincipal gps;

	/**
	 * Created in onActivityCreated, so it stays null while the fragment has no Context;
	 * cierraProgress checks for that.
	 */
	private ProgressDialog cargando;

	public MenuBuscadorFragment() {
	}

	/**
	 * Only this constructor sets context; with the no-argument one, onActivityCreated skips all
	 * set-up.
	 */
	public MenuBuscadorFragment(Context context) {
		this.context = context;
	}

	@Override
	public void onStart() {
		super.onStart();
		if (locListener != null) {
			// Re-registers the listener that onStop removed, asking for GPS fixes every 30 seconds
			// with no minimum distance.
			locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 1000, 0, locListener);
		}
	}

	@Override
	public void onStop() {
		if (locListener != null) {
			locManager.removeUpdates(locListener);
		}
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {

		estaVista = inflater.inflate(R.layout.buscador, null);
		return estaVista;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without a Context no listeners or progress dialog are set up, so the click and search
		// paths must not be reached.
		if (context != null) {

			recursos = getResources();
			inicializar();

			textView = (EditText) estaVista.findViewById(TEXTO_BUSCADOR);
			textView.setOnFocusChangeListener(new EditListener());
			textView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
				        KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						buscarLocalidad();
					}
					// Returning false lets the editor's default handling continue after the search
					// starts.
					return false;
				}
			});

			View boton = estaVista.findViewById(BOTON_BUSCADOR);
			boton.setOnClickListener(this);

			estaVista.findViewById(BOTON_ORDENAR).setOnClickListener(this);
			estaVista.findViewById(LIMPIAR).setOnClickListener(this);

			cargando = new ProgressDialog(context);
			cargando.setCancelable(false);
		}
	}

	public void onClick(View vista) {
		int id = vista.getId();

		if (id == BOTON_BUSCADOR) {
			buscarLocalidad();
		} else if (id == BOTON_ORDENAR) {
			ocultaTeclado();
			// setOrdenarActivo returns the state it applied, so the flag, the controller and the
			// button's selected state stay the same.
			activadoOrdenar = adaptador.setOrdenarActivo(!adaptador.isOrdenarActivo());
			controller.setSortEnabled(activadoOrdenar);
            estaVista.findViewById(BOTON_ORDENAR).setSelected(activadoOrdenar);

			// On entering sort mode, the fixed-section header 2 is added when missing, so there is
			// always a drop target for pinning rows; an empty list gets no header.
			if (activadoOrdenar && !adaptador.getObjetos().isEmpty()
			        && !adaptador.getObjetos().contains(2))
				adaptador.getObjetos().add(2);

			adaptador.recargar();

		} else if (id == LIMPIAR) {
			textView.setText("");
		} else if (id <= -100) {
			Localidades.borrar(((Localidad) adaptador.getObjetos().remove(-(id / 100)))
					.getId(), context, true);
			adaptador.recargar();
		}
	}

	private void buscarLocalidad() {
		String texto = textView.getText().toString();
		// Queries shorter than three characters only show a short notice.
		if (texto.length() < 3) {
			Notificaciones.corta(recursos.getString(R.string.minimo_letras), context);
		} else {
			
			Analytics.trackCustomVar(2, "busqueda", texto);
			
			try {
				// The search's result arrives in BuscadorPrincipal.procesoTerminado, which closes
				// the progress dialog and opens the results dialog.
				new BuscadorPrincipal(texto);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				cargando.dismiss();
			}

			ocultaTeclado();

			// Any open progress dialog is closed before it is shown again, so it is never shown
			// twice. Its layout and message are set after show.
			cierraProgress();
			cargando.show();
			cargando.setContentView(R.layout.mi_progreso);
			((TextView) cargando.findViewById(R.id.message)).setText(recursos
					.getString(R.string.buscando_localidad));
		}
	}

	private void ocultaTeclado() {
		InputMethodManager imm = (InputMethodManager) context
		        .getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(estaVista.findViewById(TEXTO_BUSCADOR)
		        .getWindowToken(), 0);
	}

	private void favoritos() {
		// Rebuilds the list as header 1 followed by the non-fixed localities, then header 2
		// followed by the fixed ones. A section with no localities gets no header.
		adaptador.limpiar();

		if (Localidades.cantidadNoFijas() > 0) {
			adaptador.add(1);
			adaptador.addTodas(Localidades.getNoFijas());
		}

		if (Localidades.cantidadFijas() > 0) {
			adaptador.add(2);
			adaptador.addTodas(Localidades.getFijas());
		}
	}

	private final DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int desde, int hasta) {
			// A drop that leaves the row in place, or that starts from an entry equal to 0,
			// changes nothing.
			if (desde != hasta
			        && !adaptador.getObjeto(desde).equals(0)) {
				ordenarFavoritos(desde, hasta);
			}
		}
	};

	private final DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			sustituirLocalidad(which);
		}
	};

	private void ordenarFavoritos(int desde, int hasta) {
		// The last header 2 marks where the fixed section starts; -1 means there is no fixed
		// section.
		int favorito = adaptador.getObjetos().lastIndexOf(2);
		boolean aplicarCambios = false;
		boolean fijar = false;

		// Dragging down onto or past header 2 pins the locality. Dragging up to a position at or
		// above header 2 unpins it. For example, with [1, A, B, 2, C], moving A from 1 to 3 pins
		// it, and moving C from 4 to 2 unpins it. With no header 2 (favorito = -1), neither case
		// changes anything.
		if (hasta > desde) {
			if (favorito >= 0 && hasta >= favorito) {
				aplicarCambios = true;
				fijar = true;
			}
		} else {
			if (favorito >= hasta) {
				aplicarCambios = true;
			}
		}

		if (aplicarCambios) {
			// The change is made on the registry's instance, looked up by id, then re-sorted and
			// saved.
			Localidad localidad = Localidades.getId(((Localidad) adaptador.getObjetos().get(
			        desde)).getId());

			localidad.establecerFija(fijar);
			Localidades.ordenar(localidad);
			Localidades.guardar(context);

			// If the moved locality is the one on display, the activity's favourite icon is
			// updated to match.
			if (localidad.isSeleccionada()) {
                View imagenFavorito = ((ActivityPrediccionAbstract) context).findViewById(R.id.image_favorito);
                if (imagenFavorito != null)
                    imagenFavorito.setSelected(fijar);
			}
		}

		// The move is copied into the adapter's own list, because the list view only reports
		// positions.
		adaptador.getObjetos().add(hasta, adaptador.getObjetos().remove(desde));

		// A row dropped at position 0 sits above every header. For example, [2, A, B] with B moved
		// to 0 becomes [B, 2, A], and header 1 is inserted to give [1, B, 2, A].
		if (hasta == 0)
			adaptador.getObjetos().add(0, 1);

		adaptador.recargar();
	}

	/**
	 * A remove gesture does not delete. It toggles the row's pending-delete mark, and at most one
	 * locality is marked at a time.
	 */
	private void sustituirLocalidad(int which) {
		if (adaptador.getObjeto(which) instanceof Localidad) {
			Localidad miLocalidad = (Localidad) adaptador.getObjeto(which);

			if (miLocalidad.isPendBorrar()) {
				miLocalidad.setPendBorrar(false);
			} else {
				for (Object localidades : adaptador.getObjetos()) {
					if (localidades instanceof Localidad)
						((Localidad) localidades).setPendBorrar(false);
				}
				miLocalidad.setPendBorrar(true);
			}

			adaptador.recargar();
		}
	}

	public void inicializaLista() {
		list = (DragSortListView) estaVista.findViewById(LISTA);

		// The adapter must exist before SectionController is built, because its constructor reads
		// the adapter's sort mode.
		if (adaptador == null) {
			nuevoAdapter();
		}

		controller = new SectionController(list);
		list.setOnTouchListener(controller);
		list.setFloatViewManager(controller);
		list.setDropListener(onDrop);
		list.setRemoveListener(onRemove);
		list.setDividerHeight(0);

		AdapterView.OnItemClickListener clicListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
			        long id) {

				// Header rows ignore clicks. A NullPointerException while opening a locality is
				// discarded, so a tap never ends the app.
				if (adaptador.getObjeto(position) instanceof Localidad) {
					try {
						mostrarPrediccion((Localidad) adaptador.getObjeto(position));
					} catch (NullPointerException e) {
					}
				}
			}
		};

		list.setOnItemClickListener(clicListener);
	}

	/**
	 * Builds the list on first use and then refills it from the registry. It also runs after a
	 * successful reload, through recargada.
	 */
	public void inicializar() {
		if (list == null)
			inicializaLista();

		favoritos();

		if (adaptador == null) {
			nuevoAdapter();
		} else {
			adaptador.recargar();
		}

		cierraProgress();
	}

	private void cierraProgress() {
		if (cargando != null && cargando.isShowing())
			cargando.dismiss();
	}

	/**
	 * Inicializa el gps. Configura y enciende el para poder recibir coordenadas
	 */
	public void lanzaGps() {

		// Only a source with both an enabled provider and a last known fix is used: GPS first,
		// then network. If neither has one, no listener is started and nothing is detected.
		if (gps == null)
			gps = new UbicacionGPSPrincipal();

		// Guardo una referencia al LocationManager
		locManager = (LocationManager) getActivity().getSystemService(
		        Context.LOCATION_SERVICE);

		// Obtengo la última posición conocida
		Location loc = locManager
		        .getLastKnownLocation(LocationManager.GPS_PROVIDER);

		// Si se ha establecido un gps y hay una localización anterior
		// se muestra, sino se busca en la red
		if (locManager
		        .isProviderEnabled(LocationManager.GPS_PROVIDER)
		        && loc != null) {
			muestraYConfiguraListener(loc);
		} else {

			// Obtengo la última posición conocida desde la red
			loc = locManager
			        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

			// Si se ha establecido Wifi/Red y hay una localización anterior
			// se muestra
			if (locManager
			        .isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			        && loc != null) {
				muestraYConfiguraListener(loc);
			}
		}
	}

	/**
	 * Muestra la posición y arranca el listener
	 * 
	 * @param loc
	 *            Localización
	 */
	private void muestraYConfiguraListener(Location loc) {
		mostrarPosicion(loc);
		// Además se activa el LocationListener
		// para que, de
		// forma periódica, nos informe de cualquier
		// cambio en la localización. La escucha anterior se quita, asi no se acumulan.
		if (locListener != null) {
			// The previous listener is removed before the new one is made, so repeated calls do
			// not add up listeners.
			locManager.removeUpdates(locListener);
		}
		locListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				mostrarPosicion(location);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}
		};

		// Updates are always asked from the GPS provider, even when the first fix came from the
		// network.
		locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30 * 1000, 0,
		        locListener);
	}

	/**
	 * Procesa la localizacion a obtener
	 * 
	 * @param loc
	 *            Localización
	 */
	private void mostrarPosicion(Location loc) {
		if (loc != null) {
			gps.coordenadasCargadas(loc.getLatitude(), loc.getLongitude());
		}
	}

	private class UbicacionGPSPrincipal extends UbicacionGPS {

		public UbicacionGPSPrincipal() {
			super((ActivityPrediccionAbstract) context);
		}

		/**
		 * Asks the server for the locality nearest the coordinates; the query is built from the
		 * selected country's request address.
		 */
		protected void coordenadasCargadas(double latitud, double longitud) {
			new BuscadorGPS()
			        .execute(Pais.getPeticion() + "?tipo=4&lat="
			                + Double.toString(latitud) + "&lon="
			                + Double.toString(longitud) + "&p="
			                + Pais.getPaisSeleccionado() + "&v=4");
		}

		private class BuscadorGPS extends
		        AsyncTask<String, Void, Node> {
			@Override
			protected Node doInBackground(String... params) {
				return PeticionURL.peticionXMLInterpretada(params[0]);
			}

			@Override
			protected void onPostExecute(Node xml) {
				// The locality node is the first child of the root's second child. If any level is
				// missing or empty, the result is ignored.
				if (xml != null && xml.hasChildNodes()) {
					xml = xml.getFirstChild().getNextSibling();
					if (xml != null && xml.hasChildNodes()) {
						xml = xml.getFirstChild();

						obtenLocalidad(xml);
					}

				}
				super.onPostExecute(xml);
			}

			private void obtenLocalidad(Node xml) {
				ResultadoBuscador ids = new ResultadoBuscador(xml);

				// A detected locality is added, announced and opened only when its id is not
				// already in the registry; otherwise nothing happens.
				if (Localidades.getId(ids.getId()) == null) {
					SQLiteDatabase db = DB.iniciar(context);

					Localidad localidad = new Localidad(db, ids.getId(),
					        ids.getNombre(), ids.getProvincia(), ids.getUrl(), 0, false,
					        false, ids.getLongitud(), ids.getLatitud());

					Localidades.anadir(localidad, db);

					// DB.iniciar can return null, so the database is closed only when one was
					// opened.
					if (db != null)
						db.close();

					Notificaciones.corta(
					        String.format(
					                recursos.getString(R.string.ubicacion_detectada),
					                ids.getNombre(), ids.getProvincia()), context);
					obtenPrediccionLocalidad(localidad);
				}
			}
		}
	}

	private class BuscadorPrincipal extends BuscadorLocalidad {

		public BuscadorPrincipal(String paramBuscado)
		        throws UnsupportedEncodingException {
			super(Pais.getPeticion(), paramBuscado, Pais.getPaisSeleccionado());
		}

		@Override
		public void procesoTerminado(ResultadoBuscador[] ids) {
			// Results that arrive after the fragment has left its activity are dropped, so no
			// dialog is opened on a detached fragment.
			if (getActivity() != null) {

				if (!getActivity().isFinishing() && cargando != null) {
					cierraProgress();
				}

				mostrarResultados(ids);
			}
		}
	}

	private void nuevoAdapter() {
		adaptador = new AdapterFavorito(context, R.layout.favorito,
				this);
		
		// The new adapter copies the current sort mode, so rebuilding it does not leave sort mode.
		adaptador.setOrdenarActivo(activadoOrdenar);
		list.setAdapter(adaptador);
	}

	public void refrescar() {
		adaptador.recargar();
	}

	private void mostrarPrediccion(Localidad localidad) {
		ocultaTeclado();

		// A missing prediction is first loaded from the database. If it is still missing, the
		// locality is shown without one.
		if (localidad.getPrediccion() == null) {
			SQLiteDatabase db = DB.iniciar(context);

			if (db != null) {
				localidad.inicializarPrediccion(db);
				db.close();
			}
		}

		if (localidad.getPrediccion() != null) {
			Prediccion pred = localidad.getPrediccion();

			// A prediction that still has good days makes this locality the default. Otherwise it
			// is reloaded from the server.
			if (pred.tieneDiasBuenos()) {
				Localidades.predeterminar(localidad.getId(), context);
			} else {
				cierraProgress();
				pred.recargar(context, Pais.getPeticion(), false);
			}
		}

		((ActivityPrediccionAbstract) context).muestraLocalidad(localidad);
	}

	
	/**
	 * Muestra un diálogo con los resultados obtenidos
	 * 
	 * @param ids
	 *            Datos obtenidos
	 */
	private void mostrarResultados(final ResultadoBuscador[] ids) {
		if (ids != null && ids.length > 0) {
			int length = ids.length;

			// Names and provinces are copied into parallel arrays, so row i of the dialog matches
			// ids[i].
			CharSequence[] nombres = new CharSequence[length];
			CharSequence[] provincias = new CharSequence[length];

			for (int i = 0; i < length; i++) {
				nombres[i] = ids[i].getNombre();
				provincias[i] = ids[i].getProvincia();
			}

			ArrayAdapter<Object> resultadosAdapter = new ResultadosAdapter(
					context, R.layout.favorito, nombres, provincias);

			final AlertDialog.Builder builder = new AlertDialog.Builder(
					context);

		       
	        View cabecera = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.busqueda_dialogo, null);
           
	        builder.setCustomTitle(cabecera);

	        builder.setAdapter(resultadosAdapter,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							cierraProgress();
							cargando.show();
							cargando.setContentView(R.layout.mi_progreso);
							((TextView) cargando.findViewById(R.id.message))
							        .setText(recursos
							                .getString(R.string.buscando_localidad));

							SQLiteDatabase db = DB.iniciar(context);

							// The tapped row index is also the index of the chosen result.
							ResultadoBuscador resultado = ids[item];

							Localidad localidad = new Localidad(db, resultado.getId(),
							        resultado.getNombre(), resultado.getProvincia(),
							        resultado.getUrl(), 0, false, false,
							        resultado.getLongitud(),
							        resultado.getLatitud());
							
							
							
							
							Localidades.anadir(localidad, db);

							Analytics.trackCustomVar(1, "localidad_seleccionada", resultado.getNombre() + " (" + resultado.getProvincia() + ")");
	
							// obtenPrediccionLocalidad runs while db is still open and closes the
							// progress dialog it receives.
							obtenPrediccionLocalidad(localidad);

							if (db != null)
								db.close();
						}
					});

	        final AlertDialog dialog = builder.create();
	        
	        dialog.getListView().setDivider(null);
	        
			// The custom header's close button dismisses the dialog; no locality is added.
			cabecera.findViewById(R.id.cerrar_dialogo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					dialog.dismiss();
				}
			});
	        
	        dialog.show();
		} else {
			Notificaciones.corta(recursos.getString(R.string.sin_resultados),
			        context);
		}
	}

	private void obtenPrediccionLocalidad(Localidad loc) {
		// The locality becomes the activity's current one and the registry is saved, even when it
		// has no prediction yet.
		cierraProgress();
		((ActivityPrediccionAbstract) context).setLocalidad(loc);
		Localidades.guardar(context);

		Prediccion prediccion = loc.getPrediccion();
		if (prediccion != null) {
			// The activity is set as the delegate before the reload, so it receives the reload's
			// result.
			prediccion.setDelegate((ActivityPrediccionAbstract) context);
			Localidades.predeterminar(loc.getId(), context);
			prediccion.recargar(context, Pais.getPeticion(), false);
			((ActivityPrediccionAbstract) context).showContent();
		}
	}

    /**
     * The hint is cleared while the field has focus, and restored along with hiding the keyboard
     * when focus leaves.
     */
    private class EditListener implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				ocultaTeclado();
				textView.setHint(recursos.getString(R.string.buscadorName));
			} else {
				textView.setHint("");
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
    private class SectionController extends DragSortController {
		private final DragSortListView mDslv;
		/**
		 * The float view's height is recorded on the first drag event, as -1 marks it as not yet
		 * recorded.
		 */
		private int origHeight = -1;
		private boolean permitir = true;

		public SectionController(DragSortListView dslv) {
			// Drags start from the row's drag handle and removal is turned on. Sorting stays off
			// unless the adapter is already in sort mode.
			super(dslv, R.id.drag_handle, 0, 1, 0, 0);
			setRemoveEnabled(true);
			mDslv = dslv;

            if (adaptador.isOrdenarActivo())
		        setSortEnabled(true);
		}

		@Override
		public void onDragFloatView(View floatView, Point floatPoint,
				Point touchPoint) {
			super.onDragFloatView(floatView, floatPoint, touchPoint);

			if (origHeight == -1) {
				origHeight = floatView.getHeight();
			}

			View divUltimas = mDslv.getChildAt(0);

			// La vista flotante no puede subir por encima de la primera cabecera
			if (divUltimas != null
					&& mDslv.getAdapter().getItemViewType(0) == 1) {
				// Moving right of centre enlarges the float view by (x - width/2) / (width/5), and
				// it never shrinks below its first height. For example, with width 500 and x 400,
				// the factor is 150/100 = 1.5, so it is 1.5 times taller.
				if (touchPoint.x > mDslv.getWidth() / 2) {
					float scale = touchPoint.x - mDslv.getWidth() / 2;
					scale /= ((float) (mDslv.getWidth() / 5));
					ViewGroup.LayoutParams lp = floatView.getLayoutParams();
					lp.height = Math.max(origHeight, (int) (origHeight * scale));
					floatView.setLayoutParams(lp);
				}

				// While header 1 is the first visible row, the float view is held below that row,
				// so no row can go above the first header.
				int limit = divUltimas.getBottom();
				if (floatPoint.y < limit)
					floatPoint.y = limit;
			}
		}

		@Override
		public boolean onDown(MotionEvent ev) {
			// A press starts a drag only on a Localidad row. permitir is set by onTouch.
			boolean v = false;
			int pos = mDslv.pointToPosition((int) ev.getX(), (int) ev.getY());

			if (pos >= 0
					&& (adaptador.getObjeto(pos) instanceof Localidad)) {
				v = super.onDown(ev);
			}

			return v;
		}

		@Override
		public boolean onTouch(View v, MotionEvent ev) {
			// A press allows its gesture only on a Localidad row. After an allowed press, moves over
			// a Localidad row or outside the rows go to the drag controller. Everything else is ignored.
			int pos = mDslv.pointToPosition((int) ev.getX(), (int) ev.getY());
			boolean enLocalidad = pos >= 0 && adaptador.getObjeto(pos) instanceof Localidad;
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				permitir = enLocalidad;
			if (permitir && (enLocalidad || pos == AdapterView.INVALID_POSITION))
				return super.onTouch(v, ev);

			return false;
		}
	}

	
	/**
	 * Called when a reload ends. The progress dialog is always closed, and the list is rebuilt
	 * only on success.
	 */
	public void recargada(boolean exito) {
		cierraProgress();

		if (exito)
			inicializar();
	}
}
