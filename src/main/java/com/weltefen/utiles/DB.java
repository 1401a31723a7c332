/*
 * Opens the app's SQLite database through a private SQLiteOpenHelper and creates its schema. On
 * first creation and on every version change, the same repeatable script runs: CREATE TABLE IF NOT
 * EXISTS for each table, and INSERT OR IGNORE for the default settings rows. Existing tables and
 * rows therefore survive an upgrade untouched. The helper records the previous version in
 * Configuracion.VERSION_CODE_OLD. iniciar is synchronized, so two threads never run creation or
 * upgrade at the same time.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Acceso a la base de datos de la aplicación (Configuracion.BBDD).
 * Cada llamada a iniciar abre su propia conexión, porque las llamadas se anidan (una conexión se
 * abre y se cierra mientras otra sigue en uso) y llegan también desde tareas en segundo plano.
 * Quien la pide la cierra.
 */
public final class DB {

	/**
	 * Filas de configuracion que se crean con la base de datos: id y valor inicial.
	 * 1 temperatura, 2 idioma, 3 velocidad, 4 precipitación, 5 gráficas, 6 sensación térmica,
	 * 7 contador de opinar, 8 longitud, 9 país (0 = el de los recursos), 13 alertas, 14 sonido, 15 vibración.
	 */
	private static final int[][] CONFIGURACION_INICIAL = { { 1, 0 }, { 2, 0 }, { 3, 0 }, { 4, 0 }, { 5, 0 }, { 6, 0 },
			{ 7, 0 }, { 8, 0 }, { 9, 0 }, { 13, 1 }, { 14, 2 }, { 15, 1 } };

	/**
	 * Abre (y crea o actualiza si hace falta) la base de datos en modo escritura
	 * @param contexto Contexto de la aplicación
	 * @return una conexión nueva, o null si no se ha podido abrir
	 */
	public static synchronized SQLiteDatabase iniciar(final Context contexto) {
		// Each call builds a new helper and returns a separate connection, which the caller must
		// close. The caller must also handle null, as cargarPais does.
		try {
			return new Ayudante(contexto).getWritableDatabase();
		}
		catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Crea las tablas en la primera apertura. La versión de la base de datos es la de la aplicación,
	 * y la versión encontrada (0 si no había base de datos) queda en Configuracion.VERSION_CODE_OLD,
	 * de modo que Localidades pase a la base de datos las favoritas de versiones antiguas.
	 */
	private static final class Ayudante extends SQLiteOpenHelper {

		Ayudante(final Context contexto) {
			// The database version follows the app's version code, so every app update goes
			// through onUpgrade.
			super(contexto, Configuracion.BBDD, null, Configuracion.VERSION_CODE);
		}

		@Override
		public void onCreate(final SQLiteDatabase db) {
			// SQLiteOpenHelper runs onCreate and onUpgrade inside getWritableDatabase, in a
			// transaction, before it returns the connection. Callers therefore read
			// VERSION_CODE_OLD only after iniciar.
			Configuracion.VERSION_CODE_OLD = 0;
			crearTablas(db);
		}

		@Override
		public void onUpgrade(final SQLiteDatabase db, final int anterior, final int nueva) {
			Configuracion.VERSION_CODE_OLD = anterior;
			crearTablas(db);
		}

		private void crearTablas(final SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS configuracion (id INTEGER PRIMARY KEY, valor INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS localidades (id INTEGER PRIMARY KEY, nombre TEXT, provincia TEXT, url TEXT, "
					+ "fija INTEGER DEFAULT 0, seleccionada INTEGER DEFAULT 0, creacion INTEGER DEFAULT 0, salida INTEGER DEFAULT 12, "
					+ "orden INTEGER DEFAULT 0, longitud REAL DEFAULT 0, latitud REAL DEFAULT 0, validez INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS dias (localidad INTEGER, fecha TEXT, nfecha INTEGER, dia_semana INTEGER, "
					+ "simbolo INTEGER, minima INTEGER, maxima INTEGER, def_atmosfera INTEGER, simbolo_viento INTEGER, "
					+ "velocidad_viento INTEGER, rachas INTEGER, lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, "
					+ "cota_nieve INTEGER, dhlocal INTEGER, sol_in TEXT, sol_out TEXT, sol_mid TEXT, luna_in TEXT, luna_out TEXT, "
					+ "luna_iluminada REAL, luna_simbolo INTEGER, PRIMARY KEY (localidad, nfecha))");
			db.execSQL("CREATE TABLE IF NOT EXISTS horas (localidad INTEGER, dia INTEGER, hora TEXT, temperatura INTEGER, "
					+ "sensacion INTEGER, simbolo INTEGER, simbolo_viento INTEGER, velocidad_viento INTEGER, rachas INTEGER, "
					+ "lluvia REAL, presion INTEGER, humedad INTEGER, cape INTEGER, cota_nieve INTEGER, nubosidad INTEGER, "
					+ "niebla INTEGER, PRIMARY KEY (localidad, dia, hora))");
			db.execSQL("CREATE TABLE IF NOT EXISTS widgets (id INTEGER PRIMARY KEY, localidad INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS widgetsReloj (id INTEGER PRIMARY KEY, localidad INTEGER, forzar INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE IF NOT EXISTS satelites (id INTEGER PRIMARY KEY, zona TEXT, imagen TEXT, tipo INTEGER)");
			// Los ajustes solo se actualizan, nunca se insertan: cada fila tiene que existir.
			// La velocidad parte de la unidad del país (mph en Reino Unido y EEUU).
			for (int[] fila : CONFIGURACION_INICIAL) {
				// The speed unit is read from Pais when the row is first created. Because of
				// INSERT OR IGNORE, a later upgrade never overwrites a value the user has already
				// set.
				int valor = fila[0] == 3 ? Pais.getUnidadVelocidad() : fila[1];
				// The values are bound as parameters. OR IGNORE skips ids that already exist, so
				// an upgrade only adds the rows that are missing.
				db.execSQL("INSERT OR IGNORE INTO configuracion (id, valor) VALUES (?, ?)", new Object[] { fila[0], valor });
			}
		}
	}
}
