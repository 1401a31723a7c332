/*
 * Holds the ad placements as a process-wide singleton that screens read through the getters. The
 * resources give the first values: only a menu banner, active when ads are enabled and its id is
 * not empty. actualizar downloads an XML description in the background, and leer replaces every
 * placement at once on the main thread; a failed download keeps the previous settings. Once the
 * no-context getInstancia has created the ad-free instance, getInstancia(contexto) returns that
 * same instance, and only inicializar replaces it. The ad-free instance has utilizar false, so
 * actualizar never sends a request from it.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.os.AsyncTask;

import com.weltefen.controladores.R;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Posiciones de los anuncios de la aplicación. Parte de los recursos (banner inferior con el id
 * general_admob_id si general_admob_utilizar) y el servidor (tipo=5) la sustituye: cada elemento
 * bloque da su lista (dias, horas, actual_antes, actual_despues, final o menu), posición, tamaño
 * e id. Sin bloque no hay anuncio.
 */
public final class Publicidad {

	private static Publicidad instancia;

	/** Si la aplicación muestra publicidad */
	private final boolean utilizar;

	/**
	 * The single placements (before and after the current day, and at the end) each have a flag
	 * plus a size and an id. The menu banner has only a flag and an id.
	 */
	private boolean menuActivo = false;
	private String idMenu = "";
	private boolean diasActualAntes = false;
	private String tamanoDiasActualAntes = "";
	private String idDiasActualAntes = "";
	private boolean diasActualDespues = false;
	private String tamanoDiasActualDespues = "";
	private String idDiasActualDespues = "";
	private boolean diasFinal = false;
	private String tamanoDiasFinal = "";
	private String idDiasFinal = "";
	/** Posiciones en la lista de días y, en paralelo, tamaño e id de cada anuncio */
	private ArrayList<Integer> diasBloques = new ArrayList<Integer>();
	private ArrayList<String> tamanoBloques = new ArrayList<String>();
	private ArrayList<String> idBloques = new ArrayList<String>();
	/** Posiciones en la lista de horas y, en paralelo, tamaño e id de cada anuncio */
	private ArrayList<Integer> diasHorasBloques = new ArrayList<Integer>();
	private ArrayList<String> tamanoHorasBloques = new ArrayList<String>();
	private ArrayList<String> idHorasBloques = new ArrayList<String>();

	/** Sin publicidad */
	private Publicidad() {
		utilizar = false;
	}

	/** Valores de los recursos */
	private Publicidad(final Context contexto) {
		utilizar = contexto.getResources().getBoolean(R.bool.general_admob_utilizar);
		idMenu = contexto.getResources().getString(R.string.general_admob_id);
		// The menu is active only when ads are enabled and the resource id is not empty.
		menuActivo = utilizar && !idMenu.equals("");
	}

	/**
	 * Crea la publicidad con los valores de los recursos
	 * @param contexto Contexto
	 */
	public static void inicializar(final Context contexto) {
		instancia = new Publicidad(contexto.getApplicationContext());
	}

	/**
	 * @param contexto Contexto con el que se inicializa si no se había hecho
	 * @return la publicidad de la aplicación
	 */
	public static Publicidad getInstancia(final Context contexto) {
		if (instancia == null) {
			inicializar(contexto);
		}
		return instancia;
	}

	/**
	 * @return la publicidad de la aplicación; sin anuncios si no se ha inicializado
	 */
	public static Publicidad getInstancia() {
		if (instancia == null) {
			instancia = new Publicidad();
		}
		return instancia;
	}

	/**
	 * Pide en segundo plano las posiciones de los anuncios del país seleccionado
	 * @param urlPeticion url de peticiones del país
	 */
	public void actualizar(final String urlPeticion) {
		if (utilizar) {
			// The selected country is sent as p. The block list comes from the response's root
			// children.
			new Descarga().execute(urlPeticion + "?tipo=5&p=" + Pais.getPaisSeleccionado());
		}
	}

	private final class Descarga extends AsyncTask<String, Void, Node> {

		@Override
		protected Node doInBackground(String... params) {
			// Runs off the main thread. A null result counts as no answer.
			return PeticionURL.peticionXMLInterpretada(params[0]);
		}

		@Override
		protected void onPostExecute(Node raiz) {
			// Sin respuesta se mantiene lo que había. Los cambios se hacen en el hilo principal,
			// que es el que lee las listas.
			if (raiz != null) {
				leer(raiz);
			}
		}
	}

	private void leer(final Node raiz) {
		// Everything is switched off first, so a list with no block in the response ends up
		// without an ad. New lists are created instead of clearing the old ones, so lists handed
		// out earlier by the getters keep their old contents. idMenu and the size and id strings
		// are not reset; they stay as they were until a block replaces them.
		menuActivo = diasActualAntes = diasActualDespues = diasFinal = false;
		diasBloques = new ArrayList<Integer>();
		tamanoBloques = new ArrayList<String>();
		idBloques = new ArrayList<String>();
		diasHorasBloques = new ArrayList<Integer>();
		tamanoHorasBloques = new ArrayList<String>();
		idHorasBloques = new ArrayList<String>();
		// Text nodes between elements have no attributes. Util.atributo then gives "" for lista,
		// which matches no branch.
		for (Node bloque = raiz.getFirstChild(); bloque != null; bloque = bloque.getNextSibling()) {
			// Un nodo sin lista no coincide con ninguna y no cambia nada
			NamedNodeMap atributos = bloque.getAttributes();
			String lista = Util.atributo(atributos, "lista");
			String tamano = Util.atributo(atributos, "tamano");
			String id = Util.atributo(atributos, "id");
			int posicion;
			try {
				// A missing posicion gives "" and, like a non-numeric one such as "abc", falls
				// back to 0.
				posicion = Integer.parseInt(Util.atributo(atributos, "posicion"));
			}
			catch (NumberFormatException e) {
				posicion = 0;
			}
			// Repeated dias or horas blocks are appended in order, keeping the three parallel
			// lists the same length. For the single placements, a later block overwrites an
			// earlier one.
			if (lista.equals("dias")) {
				diasBloques.add(posicion);
				tamanoBloques.add(tamano);
				idBloques.add(id);
			}
			else if (lista.equals("horas")) {
				diasHorasBloques.add(posicion);
				tamanoHorasBloques.add(tamano);
				idHorasBloques.add(id);
			}
			else if (lista.equals("actual_antes")) {
				diasActualAntes = true;
				tamanoDiasActualAntes = tamano;
				idDiasActualAntes = id;
			}
			else if (lista.equals("actual_despues")) {
				diasActualDespues = true;
				tamanoDiasActualDespues = tamano;
				idDiasActualDespues = id;
			}
			else if (lista.equals("final")) {
				diasFinal = true;
				tamanoDiasFinal = tamano;
				idDiasFinal = id;
			}
			else if (lista.equals("menu")) {
				// A menu block with an empty id switches the menu banner off.
				menuActivo = !id.equals("");
				idMenu = id;
			}
		}
	}

	public boolean isMenuActivo() {
		return menuActivo;
	}

	public String getIdMenu() {
		return idMenu;
	}

	public boolean isDiasActualAntes() {
		return diasActualAntes;
	}

	public String getTamanoDiasActualAntes() {
		return tamanoDiasActualAntes;
	}

	public String getIdDiasActualAntes() {
		return idDiasActualAntes;
	}

	public boolean isDiasActualDespues() {
		return diasActualDespues;
	}

	public String getTamanoDiasActualDespues() {
		return tamanoDiasActualDespues;
	}

	public String getIdDiasActualDespues() {
		return idDiasActualDespues;
	}

	public boolean isDiasFinal() {
		return diasFinal;
	}

	public String getTamanoDiasFinal() {
		return tamanoDiasFinal;
	}

	public String getIdDiasFinal() {
		return idDiasFinal;
	}

	/**
	 * Returns the live list; it is replaced, not modified, on the next update.
	 */
	public ArrayList<Integer> getDiasBloques() {
		return diasBloques;
	}

	public ArrayList<String> getTamanoBloques() {
		return tamanoBloques;
	}

	public ArrayList<String> getIdBloques() {
		return idBloques;
	}

	public ArrayList<Integer> getDiasHorasBloques() {
		return diasHorasBloques;
	}

	public ArrayList<String> getTamanoHorasBloques() {
		return tamanoHorasBloques;
	}

	public ArrayList<String> getIdHorasBloques() {
		return idHorasBloques;
	}
}
