/*
 * Static tables for the supported countries, keyed by the numeric codes in codigoPais, plus the
 * currently selected country, which is loaded from and saved to row id 9 of the configuracion
 * table. Every getter looks up its table with paisSeleccionado. A selected code missing from a
 * table gives null from a SparseArray, or 0 from a SparseIntArray, rather than an error. The
 * tables are filled in instance initializers of anonymous subclasses, and several loop over
 * codigoPais, so codigoPais must stay declared above them or static initialization would find it
 * null. cargar must run before guardar will write anything.
 */
package com.weltefen.utiles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.weltefen.controladores.R;

import java.util.ArrayList;

/**
 * Funciones y datos para el tratamiento de los datos y actividades en funcion del pais
 */
public final class Pais {
	/**
	 * Codigo asignado por la empresa al pais
	 */
	public final static int[] codigoPais={18, 135, 19, 48, 20, 182, 196, 67, 82, 155, 58, 166, 165};
	/**
	 * Relacion de codigos
	 */
	private final static String[] relacionCodigos= { "es", "fr", "de", "uk", "it", "pt", "cl", "ar", "br", "mx", "eu", "hn", "ca" };
	/**
	 * Relacion del codigo de pais con su codigo de dos caracteres
	 */
	private final static SparseArray<String> mapa=new SparseArray<String>() {
		{
			// relacionCodigos is read by position, so it must keep the same length and order as
			// codigoPais. For example, index 3 pairs code 48 with "uk".
			for (int i=0; i<codigoPais.length; i++) {
				put(codigoPais[i], relacionCodigos[i]);
			}
		}
	};
	/**
	 * Url para compartir
	 */
	public final static SparseArray<String> url_share=new SparseArray<String>() {
		{
			// The keys mirror codigoPais; a lookup with any other code returns null.
			put(18, "http://www.portal01.example");
			put(135, "http://www.portal02.example");
			put(19, "http://www.portal03.example");
			put(48, "http://www.portal04.example");
			put(20, "http://www.portal05.example");
			put(182, "http://www.portal06.example");
			put(196, "http://www.portal07.example");
			put(67, "http://www.portal08.example");
			put(82, "http://www.portal09.example");
			put(155, "http://www.portal10.example");
			put(58, "http://www.portal11.example");
			put(166, "http://www.portal12.example");
			put(165, "http://www.portal13.example");
		}
	};
	/**
	 * Relacion del id de pais con la url de la aplicación php para el envio de toda la informacion
	 */
	public final static SparseArray<String> url_peticion_movil=new SparseArray<String>() {
		{
			// Besides getPeticion, PeticionURL walks this whole table in key order as fallback
			// servers when the selected one fails, so every entry must accept the same query
			// string.
			put(18, "http://app.portal01.example/peticionMovil.php");
			put(135, "http://app.portal02.example/peticionMovil.php");
			put(19, "http://app.portal03.example/peticionMovil.php");
			put(48, "http://app.portal04.example/peticionMovil.php");
			put(20, "http://app.portal05.example/peticionMovil.php");
			put(182, "http://app.portal06.example/peticionMovil.php");
			put(196, "http://app.portal07.example/peticionMovil.php");
			put(67, "http://app.portal08.example/peticionMovil.php");
			put(82, "http://app.portal09.example/peticionMovil.php");
			put(155, "http://app.portal10.example/peticionMovil.php");
			put(58, "http://app.portal11.example/peticionMovil.php");
			put(166, "http://app.portal12.example/peticionMovil.php");
			put(165, "http://app.portal13.example/peticionMovil.php");
		}
	};
	/**
	 * Relacion del id de pais con la url de las alertas
	 */
	private final static SparseArray<String> url_alertas=new SparseArray<String>() {
		{
			put(18, "http://www.portal01.example/avisos-meteorologicos/");
			put(135, "http://www.portal02.example/vigilance-meteo/");
			put(19, "http://www.portal03.example");
			put(48, "http://www.portal04.example");
			put(20, "http://www.portal05.example");
			put(182, "http://www.portal06.example");
			put(196, "http://www.portal07.example");
			put(67, "http://www.portal08.example");
			put(82, "http://www.portal09.example");
			put(155, "http://www.portal10.example");
			put(58, "http://www.portal11.example");
			put(166, "http://www.portal12.example");
			put(165, "http://www.portal13.example");
		}
	};
	/**
	 * longitud en las pruebas de las alertas regionales
	 */
	private final static SparseIntArray alertas_longitud=new SparseIntArray() {
		{
			// Codes 82 and 155 have no entry, so getLongitud returns 0 for them.
			put(18, -3749220);
			put(135, 2457275);
			put(19, 9900000);
			put(48, -3000000);
			put(20, 12000000);
			put(182, -8500000);
			put(196, -71000000);
			put(67, -58381944);
			put(165, 56316537);
			put(166, 3709024);
			put(58, 15199386);
		}
	};
	/**
	 * latitud en las pruebas de las alertas regionales
	 */
	private final static SparseIntArray alertas_latitud=new SparseIntArray() {
		{
			// Same keys as alertas_longitud; codes without an entry read as 0.
			put(18, 40463667);
			put(135, 46526816);
			put(19, 51000000);
			put(48, 54000000);
			put(20, 42000000);
			put(182, 39500000);
			put(196, -37000000);
			put(67, -34599722);
			put(165, -97514648);
			put(166, -95712891);
			put(58, -86308594);
		}
	};
	/**
	 * Relacion de unidades de velocidad en cada pais
	 */
	private final static SparseIntArray unidad_velocidad=new SparseIntArray() {
		{
			// Every country first gets 0. The two puts below run afterwards and overwrite 48 and
			// 58 with 2, so they must stay after the loop.
			for (int i : codigoPais) {
				put(i, 0);
			}
			// reino unido y eeuu
			put(48, 2);
			put(58, 2);
		}
	};
	/**
	 * Relacion de unidades de temperatura en cada pais
	 */
	private final static SparseIntArray unidad_temperatura=new SparseIntArray() {
		{
			for (int i : codigoPais) {
				put(i, 0);
			}
		}
	};
	/**
	 * Relacion con cada pais y el numero de dias que tiene
	 */
	private final static SparseIntArray alertas_dias=new SparseIntArray() {
		{
			// The explicit 0 entries give the same result that a missing key would give from
			// SparseIntArray.get.
			put(18, 3);
			put(135, 2);
			put(19, 2);
			put(48, 2);
			put(20, 2);
			put(182, 2);
			put(196, 0);
			put(67, 0);
			put(82, 0);
			put(155, 0);
			put(58, 0);
			put(166, 0);
			put(165, 0);
		}
	};
	/**
	 * Principales ciudades de cada pais
	 */
	private final static SparseArray<int[]> principales_ciudades=new SparseArray<int[]>() {
		{
			// Only eight countries have entries, and getPrincipalesCiudades returns null for the
			// rest, so callers must check for null.
			put(18, new int[] { 313, 1200, 5662, 7544 });
			put(135, new int[] { 26048, 26126, 26128, 26141 });
			put(19, new int[] { 26301, 27076, 26706, 26566 });
			put(48, new int[] { 34032, 34109, 33432, 33994 });
			put(20, new int[] { 31010, 30351, 31741, 29832 });
			put(182, new int[] { 31995, 32080, 31923, 31877 });
			put(196, new int[] { 18578, 18267, 18258, 18567 });
			put(67, new int[] { 13584, 16931, 13586, 13585 });
		}
	};
	/**
	 * Mapas activos según el pais
	 */
	private final static SparseArray<boolean[]> mapas_activos=new SparseArray<boolean[]>() {
		{
			// Each country gets 23 flags, all false until set below. Each index has the same
			// meaning for every country, and index 8 is on for several of them.
			for (int i : codigoPais) {
				put(i, new boolean[23]);
			}
			get(18)[0]=true;
			get(18)[9]=true;
			get(18)[8]=true;
			get(135)[8]=true;
			get(135)[1]=true;
			get(19)[8]=true;
			get(19)[2]=true;
			get(48)[8]=true;
			get(48)[3]=true;
			get(20)[8]=true;
			get(20)[4]=true;
			get(182)[8]=true;
			get(182)[5]=true;
			get(196)[6]=true;
			get(196)[7]=true;
			get(67)[10]=true;
			get(67)[11]=true;
			get(82)[12]=true;
			get(82)[13]=true;
			get(82)[14]=true;
			get(155)[15]=true;
			get(155)[16]=true;
			get(58)[17]=true;
			get(58)[18]=true;
			get(166)[19]=true;
			get(166)[20]=true;
			get(165)[21]=true;
			get(165)[22]=true;
		}
	};
	/**
	 * Mapas que no ofrecen servicio en la app
	 */
	public final static ArrayList<Integer> mapasSinServicio=new ArrayList<Integer>() {
		{
			// Codes listed here stay in codigoPais and in every table above; this list is a
			// separate marker only.
			add(165);
			add(166);
			add(58);
		}
	};
	// atributos
	/**
	 * Pais seleccionado por el usuario (para todas las consultas y acciones)
	 */
	private static int paisSeleccionado=R.integer.general_pais;
	/**
	 * Pais seleccionado por defecto
	 */
	public static int paisSeleccionadoDefecto;
	/**
	 * indica si ya se ha cargado el pais
	 */
	private static boolean cargado=false;

	/**
	 * Funcion que devuelve el valor de paisSeleccionado
	 * @return paisSeleccionado
	 */
	public static int getPaisSeleccionado() {
		return paisSeleccionado;
	}

	/**
	 * Funcion que permite modificar el pais seleccionado
	 * @param paisSeleccionado Indice del paisSeleccionado
	 */
	public static void setPaisSeleccionadoIndice(final int paisSeleccionado) {
		// Takes a position in codigoPais, not a code, so index 3 selects 48. An index outside 0 to
		// 12 throws ArrayIndexOutOfBoundsException.
		Pais.paisSeleccionado=codigoPais[paisSeleccionado];
	}

	/**
	 * Funcion que permite modificar el pais seleccionado
	 * @param paisSeleccionado int pais seleccionado
	 */
	public static void setPaisSeleccionado(final int paisSeleccionado) {
		// Stores the code unchecked. A code that is not listed makes the table getters return null
		// or 0.
		Pais.paisSeleccionado=paisSeleccionado;
	}

	/**
	 * Funcion que permite modificar el pais seleccionado por defecto
	 * @param defecto int pais seleccionado por defecto
	 */
	public static void setPaisSeleccionadoDefecto(final int defecto) {
		paisSeleccionadoDefecto=defecto;
	}

	/**
	 * Funcion que devuelve el paisSeleccionadoDefecto
	 * @return paisSeleccionadoDefecto
	 */
	public static int getPaisSeleccionadoDefecto() {
		return paisSeleccionadoDefecto;
	}
	
	/**
	 * Devuelve el indice del pais
	 * @return el indice del pais
	 */
	public static int getIndicePais() {
		// Returns 0 both for the first country and for a selection that is not listed, unlike
		// existePais, which returns -1 for a missing code.
		for (int i=0; i<codigoPais.length; i++) {
			if (codigoPais[i]==paisSeleccionado) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Devuelve el pais en formato de dos caracteres
	 * @return el pais
	 */
	public final static String getPais() {
		return mapa.get(paisSeleccionado);
	}

	/**
	 * Devuelve la url de alertas del pais seleccionado
	 * @return la url consultar
	 */
	public final static String getUrlAlertas() {
		return url_alertas.get(paisSeleccionado);
	}

	/**
	 * Comprueba si existe el pais consultado
	 * @param paisConsultado El pais a consultar (con formato app)
	 * @return posición donde existe el pais (posicion valida del array), -1 si no existe
	 */
	public final static int existePais(final int paisConsultado) {
		for (int i=0; i<codigoPais.length; i++) {
			if (paisConsultado==codigoPais[i]) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Devuelve la url de peticiones del pais seleccionado
	 * @return la url de peticiones del pais seleccionado
	 */
	public final static String getPeticion() {
		return url_peticion_movil.get(paisSeleccionado);
	}

	/**
	 * Consulta de la latitud de pruebas del pais seleccionado (Para las alertas)
	 * @return latitud
	 */
	public final static int getLatitud() {
		return alertas_latitud.get(paisSeleccionado);
	}

	/**
	 * Consulta de la longitud de pruebas del pais seleccionado (Para las alertas)
	 * @return longitud
	 */
	public final static int getLongitud() {
		return alertas_longitud.get(paisSeleccionado);
	}

	/**
	 * Funcion que carga pais de la db
	 * @param db Base de datos iniciada
	 */
	public final static void cargar(final SQLiteDatabase db) {
		// Reads only once. A positive stored value becomes paisSeleccionado without checking it
		// against codigoPais, and zero, a negative value or no row keeps the current value.
		// cargado is set even with a null db; setCargado(false) is public, so callers can force
		// another read.
		if (!cargado) {
			if (db!=null) {
				// pais
				Cursor resultados=db.rawQuery("SELECT valor FROM configuracion WHERE id=9", new String[] {});
				if (resultados.moveToFirst()) {
					int i=resultados.getInt(0);
					if (i>0) {
						paisSeleccionado=i;
					}
				}
				resultados.close();
			}
			setCargado(true);
		}
	}

	/**
	 * Guarda el pais seleccionado en la base de datos
	 * @param c Contexto de la app
	 */
	public final static void guardar(final Context c) {
		// Nothing is saved until cargar has run. The update changes the existing row with id 9 and
		// never inserts one.
		if (cargado) {
			SQLiteDatabase db=DB.iniciar(c);
			if (db!=null) {
				ContentValues valores=new ContentValues();
				valores.put("valor", paisSeleccionado);
				// actualizamos
				db.update("configuracion", valores, "id='9'", new String[] {});
				db.close();
			}
		}
	}

	/**
	 * Modifica si se ha cargado ya el pais
	 * @param cargado boolean
	 */
	public final static void setCargado(final boolean cargado) {
		Pais.cargado=cargado;
	}

	/**
	 * Consulta el numero de dias que se pueden mostrar alertas con ese pais
	 * @return numero de dias
	 */
	public final static int getAlertasDias() {
		return alertas_dias.get(paisSeleccionado);
	}

	/**
	 * Consulta de si hay mapas activos de radar o satelite
	 * @return boolean[] mapas activos del pais seleccionado
	 */
	public final static boolean[] getMapasActivos() {
		// Returns the stored array itself, so changing its elements changes the table for later
		// calls.
		return mapas_activos.get(paisSeleccionado);
	}
	
	/**
	 * Devuelve la unidad que indica la velocidad, definida para cada país
	 * @return 0 km/h Predeterminado, 2 mph
	 */
	public static int getUnidadVelocidad(){
		return unidad_velocidad.get(paisSeleccionado);
	}

	/**
	 * Principales ciudades del pais indicado
	 * @param idPais codigo del pais
	 * @return int[]
	 */
	public final static int[] getPrincipalesCiudades(final int idPais) {
		// Looks up the code passed in, not the selected country.
		return principales_ciudades.get(idPais);
	}
}
