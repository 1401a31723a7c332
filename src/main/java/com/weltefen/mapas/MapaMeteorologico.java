package com.weltefen.mapas;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.PeticionURL;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.w3c.dom.Node;

/**
 * Clase para descargar y almacenar mapas que muestran
 * informaci&oacute;n de carácter meteorol&oacute;gico.
 */
public final class MapaMeteorologico {
	/*
	 * Direcciones para acceder a los mapas meteorlógicos. Se usan para poder
	 * componer el texto de la dirección para pedir.
	 */
	private static String urlBase;
	/** Directorio base dónde se almacenan las imagenes */
	private static final String baseImagen = "Imagenes";

	/**
	 * Location codes, indexed by the first constructor argument. An index outside the array throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] localizaciones = { "penin", "france",
			"aleman", "ukn", "italia", "portugal", "acn", "acs", "europ",
			"canar", "acn", "acs", "bra", "bre", "brs", "mexw", "mexe" };
	/**
	 * Map type codes, indexed by the second constructor argument.
	 */
	private static final String[] tipos = { "precip", "viento", "temp2m",
			"nubes", "prcnub", "prsprc", "prsvie" };

	/** URL que se pide al servidor de mapas. */
	private final String urlAmandar;

	/** Clase que se encargará de notificar los eventos. */
	private MapaMeteorologicoDelegate mapaMeteorologicoDelegate;

	/**
	 * Cargador Asíncrono. Se usa para advertir a la clase delegada que la carga
	 * de un mapa se ha realizado.
	 */
	public final class AlmacenarMapas extends AsyncTask<String, Integer, Boolean> {
		/** Directorio dónde se almacenan los datos. */
		private final File dirImages;
		/**
		 * Indica el mapa que la persona usuaria ha pedido cargar primero.
		 */
		private volatile int peticionUsuario = -1;
		/**
		 * True while the download loop is running. It goes back to false once the loop ends,
		 * whether it finished or was cancelled.
		 */
		private volatile boolean cargando;
		
		private final Context contexto;

		public AlmacenarMapas(Context contexto) {
			super();
			this.contexto = contexto;
			ContextWrapper cw = new ContextWrapper(contexto);
			dirImages = cw.getDir(baseImagen, Context.MODE_PRIVATE);
		}

		/**
		 * Concurrent thread
		 */
		@Override
		protected Boolean doInBackground(String... arg0) {
			ContextWrapper cw = new ContextWrapper(contexto);
			File dirImages = cw.getDir(baseImagen, Context.MODE_PRIVATE);
			int intentosActuales = 0;
			ArrayList<Integer> indicesCargados = new ArrayList<Integer>();
			for (int i = 0; i < MapasMeteorologicosForm.getMapasEstaticos()
					.size(); i++) {
				indicesCargados.add(Integer.valueOf(i));
			}
			// Runs until every pending index has been dealt with. Cancelling the task stops it at
			// the next pass.
			while (!indicesCargados.isEmpty() && !isCancelled()) {
				cargando = true;
				if (peticionUsuario > -1) {
					// Rotates the pending list so the requested index comes first. Example:
					// pending [0,1,2,3,4] with request 3 becomes [3,4,0,1,2].
					int ultimoIndiceBuscado = indicesCargados.lastIndexOf(peticionUsuario);
					try {
						ArrayList<Integer> lista1 = new ArrayList<Integer>(
								indicesCargados.subList(ultimoIndiceBuscado,
										indicesCargados.size()));
						ArrayList<Integer> lista2 = new ArrayList<Integer>(
								indicesCargados.subList(0, ultimoIndiceBuscado));
						lista1.addAll(lista2);
						indicesCargados.clear();
						indicesCargados.addAll(lista1);
					} catch (Exception e) {
						;
					}
					// The request is used only once. Later passes take the head of the list again.
					peticionUsuario = -1;
				} else {
					// Se obtiene el siguiente índice a analizar.
					int ind = indicesCargados.get(0).intValue();
					Mapa mapa = MapasMeteorologicosForm.getMapa(ind);
					// A map already on disk, too old or missing is dropped without downloading.
					if (mapa != null && !mapa.isDescargado()
							&& !mapa.isAntiguo() && !isCancelled()) {
						// Realizar descarga
						boolean realizado = almacenarImagen(
								PeticionURL.peticionBitmap(mapa.getUrl()), ind);
						if (realizado) {
							mapa.setDescargado();
							// The stored path must match the file name used in almacenarImagen.
							mapa.setRutaAlmacenado(dirImages.getAbsolutePath()
									+ "/mapa_" + ind);
							indicesCargados.remove(Integer.valueOf(ind));
							// Notifies the delegate on the UI thread, once per stored map.
							publishProgress(Integer.valueOf(ind));
						} else {
							// La imagen no ha podido descargarse.
							if (intentosActuales < 2) {
								intentosActuales++;
							} else {
								indicesCargados.remove(Integer.valueOf(ind));
								// The size check keeps remove from throwing when the shared list
								// has already shrunk.
								if (MapasMeteorologicosForm.getMapasEstaticos()
										.size() > ind) {
									MapasMeteorologicosForm
											.getMapasEstaticos()
											.remove(ind);
									// Los mapas de detrás bajan un puesto, y con ellos sus índices
									// pendientes.
									for (int j = 0; j < indicesCargados.size(); j++) {
										if (indicesCargados.get(j).intValue() > ind) {
											indicesCargados.set(j, Integer.valueOf(indicesCargados.get(j).intValue() - 1));
										}
									}
								}
								intentosActuales = 0;
							}
						}
					} else {
						// El mapa no necesita descargarse; se retira de la
						// lista.
						indicesCargados.remove(Integer.valueOf(ind));
					}
				}
			}
			cargando = false;
			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			getDelegate().cargadoMapa(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			getDelegate().acabadaCargaMapaIndividual();
			super.onPostExecute(result);
		}

		/**
		 * Caches the bitmap under "mapa_<posicion>" and writes it as PNG into the private images
		 * directory. Returns true only if the file write completes. A null bitmap, for example a
		 * failed download, returns false.
		 */
		public boolean almacenarImagen(Bitmap imagen, int posicion) {
			boolean retorno = false;
			if (imagen != null) {
				File myPath = new File(dirImages, "mapa_" + posicion);
				if (myPath.getPath() != null) {
					// Añadir la versión cacheada
					try {
						Configuracion.getImagenesCacheadas().put("mapa_" + posicion,
								imagen);
					} catch (Exception x) {
					}
					try (FileOutputStream fos = new FileOutputStream(myPath)) {
						// PNG is lossless, so the quality value is ignored.
						imagen.compress(Bitmap.CompressFormat.PNG, 10, fos);
						fos.flush();
						retorno = true;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return retorno;
		}

		public boolean isCargando() {
			return this.cargando;
		}

		/**
		 * Lanza la carga del mapa indicado. El proceso de carga volverá a su
		 * función normal cuando el mapa indicado se carque.
		 * 
		 * @param posicion
		 *            Índice del mapa que se quiere cargar el primero.
		 */
		public void cargarMapaPeticionUsuario(int posicion) {
			// Read by the background loop on its next pass, which moves this index to the front of
			// the pending list.
			peticionUsuario = posicion;
		}
	}

	public final class DescargarMapas extends AsyncTask<String, Void, Void> {

		public DescargarMapas() {
			super();
		}

		@Override
		protected Void doInBackground(String... urls) {
			Node n = PeticionURL.peticionXMLInterpretada(urls[0]);
			// If there is no XML, the map list is left untouched, but the delegate is still
			// notified in onPostExecute.
			if (n != null) {
				if (!isCancelled()) {
					n = n.getFirstChild();
					// Radar responses nest the map entries one level deeper than the other map
					// responses.
					if (urls[0].contains("radar")) {
						if (n != null) {
							n = n.getFirstChild();
						}
					}
					// Resetear mapas descargados
					MapasMeteorologicosForm.limpiar();
					while (n != null) {
						Mapa mapa = new Mapa(n);
						if (!mapa.isAntiguo()) {
							MapasMeteorologicosForm.getMapasEstaticos().add(mapa);
						}
						try {
							// IndexOutOfBoundsException is treated like the end of the siblings.
							n = n.getNextSibling();
						} catch (IndexOutOfBoundsException e) {
							n = null;
						}
					}
					// Invertir el orden de los mapas de radar
					if (urls[0].contains("radar")) {
						// Reversed only after the whole list has been built, so reversing and
						// filtering do not interfere.
						Collections
								.reverse(MapasMeteorologicosForm.getMapasEstaticos());
					}
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void l) {
			// Notificar que los mapas han sido diligenciados.
			getDelegate().descargado();
			super.onPostExecute(l);
		}
	}

	public MapaMeteorologico(int localizacion, int tipo, String url_mapas_share) {
		super();
		// urlBase is static, so every constructor call overwrites it for all instances. It must be
		// set before componURL runs.
		urlBase = url_mapas_share + "?tipo=9&mapa=%1$s&categoria=%2$s";
		urlAmandar = componURL(localizaciones[localizacion], tipos[tipo]);
	}

	/**
	 * Construir el mapa de un radar.
	 * 
	 * @param url_mapas_share
	 *            Dirección base.
	 * @param radar
	 *            Indica el radar que se quiere pedir. Ya se ha pasado el
	 *            código exacto.
	 */
	public MapaMeteorologico(String url_mapas_share, String radar) {
		super();
		// The radar code is appended directly to the base address. urlBase is not used here.
		urlAmandar = url_mapas_share + radar;
	}

	private String componURL(String ubicacion, String tipo) {
		return String.format(urlBase, ubicacion, tipo);
	}

	/**
	 * Almacenar los mapas que existen. Los mapas se rotulan a partir del 0,
	 * tomando entonces por nombre mapa_0,...
	 */
	public AlmacenarMapas almacenar(Context contexto) {
		AlmacenarMapas conexion = new AlmacenarMapas(contexto);
		conexion.execute();
		return conexion;
	}
	
	public DescargarMapas descargar()
	{
		DescargarMapas conexion = new DescargarMapas();
		conexion.execute(this.urlAmandar);
		return conexion;
	}

	public MapaMeteorologicoDelegate getDelegate() {
		return mapaMeteorologicoDelegate;
	}

	public void setDelegate(MapaMeteorologicoDelegate mapaMeteorologicoDelegate) {
		this.mapaMeteorologicoDelegate = mapaMeteorologicoDelegate;
	}
}
