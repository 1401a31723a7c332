/*
 * Keeps the localities in memory in two static lists, fixed and non-fixed, plus a combined list
 * todas rebuilt lazily whenever cambio is set. cargar starts CargarLocalidades, which reads the
 * table in orden order and splits the rows by fija. anadir adds a locality and limpiar trims both
 * lists to maxLocalidades, deleting dropped entries from the database. guardar writes every
 * locality with orden equal to its position, fixed ones first, and may send the fixed ids to the
 * notification server. The default locality is the one marked seleccionada, and predeterminar
 * keeps that mark on one entry in memory and in the table.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.DB;
import com.weltefen.utiles.Util;

import java.io.File;
import java.util.ArrayList;

/**
 * All state is static and shared. The lists are plain ArrayLists: the loader task reads the rows
 * in the background and puts them into the lists on the main thread.
 */
@SuppressWarnings("WeakerAccess")
public final class Localidades {

    private static final ArrayList<Localidad> fijas = new ArrayList<>();
    private static final ArrayList<Localidad> nofijas = new ArrayList<>();
    /**
     * Cached concatenation of fijas then nofijas; get() rebuilds it and returns this same instance
     * to callers.
     */
    private static final ArrayList<Localidad> todas = new ArrayList<>();

    /**
     * Cap on fixed entries; non-fixed entries may fill the rest but always keep room for at least
     * one, so with 7 fixed there can be 8 in total.
     */
    private static final int maxLocalidades = 7;

    private static volatile boolean cargando = false;
    /**
     * Set by every change to the lists or to seleccionada so that the next get() rebuilds todas.
     */
    private static volatile boolean cambio = false;

    public static void cargar(Context c) {
        cargar(c, null);
    }

    public static void cargar(Context c, String codLocalidad) {
        cargar(c, codLocalidad, false);
    }

    public static void cargar(Context c, String codLocalidad, boolean forzar) {
        // cargando blocks a second load until onPostExecute clears it; forzar starts one anyway.
        if (!isCargando() || forzar) {
            setCargando(true);
            new CargarLocalidades(c, codLocalidad).execute();
        }
    }

    public final static class CargarLocalidades extends AsyncTask<Void, Void, Void> {

        private final Context contexto;
        /** Filas leídas en segundo plano; pasan a las listas en onPostExecute */
        private final ArrayList<Localidad> fijasLeidas = new ArrayList<>();
        private final ArrayList<Localidad> nofijasLeidas = new ArrayList<>();

        public CargarLocalidades(Context contexto, String codLocalidad) {
            this.contexto = contexto;
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            SQLiteDatabase db = DB.iniciar(contexto);

            // Runs only when Configuracion.VERSION_CODE_OLD is below 17, before the read, so
            // entries moved from preferences are included in the rows read next.
            if (Configuracion.VERSION_CODE_OLD < 17)
                transferirAdb(db, contexto);

            if (db != null) {
                Cursor c = db.rawQuery("SELECT * FROM localidades ORDER BY orden ASC", new String[]{ });

                if (c.moveToFirst()) {
                    Localidad localidad;

                    do {
                        // Each Localidad builds its Prediccion from db here, before the connection
                        // is closed below.
                        localidad = new Localidad(db, c);

                        // Rows come sorted by orden, so each list keeps the stored relative order.
                        if (localidad.isFija())
                            fijasLeidas.add(localidad);
                        else
                            nofijasLeidas.add(localidad);

                    } while (c.moveToNext());
                }
                c.close();
                db.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultado) {
            // The lists are replaced only when at least one row was read. An empty table leaves
            // the previous lists in memory.
            if (!fijasLeidas.isEmpty() || !nofijasLeidas.isEmpty()) {
                fijas.clear();
                fijas.addAll(fijasLeidas);
                nofijas.clear();
                nofijas.addAll(nofijasLeidas);
                cambio = true;
            }
            setCargando(false);
            super.onPostExecute(resultado);
        }
    }

    public static void guardar(Context contexto) {
        SQLiteDatabase db = DB.iniciar(contexto);

        if (db != null) {
            guardar(db);
            db.close();
        }
    }

    @Deprecated
    public static void transferirAdb(SQLiteDatabase db, Context context) {
        SharedPreferences pref = context.getSharedPreferences("ficheroconfiguracion", 0);
        int favoritosGuardados = pref.getInt("favoritos", 0);
        if (favoritosGuardados > 0) {
            for (int i = 0; i < favoritosGuardados; i++) {
                String v = Integer.toString(i);
                Localidad l = new Localidad(db,
                        pref.getInt("LocalidadId" + v, 0),
                        pref.getString("LocalidadNombre" + v, ""),
                        pref.getString("LocalidadProvincia" + v, ""),
                        pref.getString("LocalidadURL" + v, ""),
                        pref.getInt("LocalidadCreacion" + v, 0),
                        pref.getBoolean("LocalidadFija" + v, false), false, 0 ,0);
                l.guardar(context, i);
            }

            SharedPreferences.Editor editor = pref.edit();

            editor.remove("favoritos");
            editor.remove("maxFavoritos");

            for (int i = 0; i < favoritosGuardados; i++) {
                String v = Integer.toString(i);
                editor.remove("LocalidadId" + v);
                editor.remove("LocalidadNombre" + v);
                editor.remove("LocalidadProvincia" + v);
                editor.remove("LocalidadURL" + v);
                editor.remove("LocalidadXML" + v);
                editor.remove("LocalidadCreacion" + v);
                editor.remove("LocalidadFija" + v);
            }

            // Once "favoritos" is removed, later calls read 0 and skip the whole transfer.
            editor.commit();

            File predicciones = new File(Prediccion.BASEDIR);
            File[] ficherosPredicciones = predicciones.listFiles();
            if (ficherosPredicciones != null)
                for (File item : ficherosPredicciones)
                    item.delete();
            predicciones.delete();

        }
    }

    /**
     * Clears the mark on every other selected entry and sets it on the one with idLocalidad, in
     * memory and in the table; an id not in the list leaves none selected.
     */
    public synchronized static void predeterminar(int idLocalidad, Context context) {
        SQLiteDatabase db = DB.iniciar(context);
        if (db != null) {
            ArrayList<Localidad> localidades = get();
            for (Localidad l : localidades) {
                if (l.isSeleccionada() && l.getId() != idLocalidad)
                    actualizaPredeterminada(db, l, false);
                if (l.getId() == idLocalidad)
                    actualizaPredeterminada(db, l, true);
            }
            cambio = true;

            db.close();
        }
    }

    /**
     * Updates only the seleccionada column, so the other stored fields are untouched.
     */
    protected static void actualizaPredeterminada(SQLiteDatabase db, Localidad localidad, boolean seleccionada) {
        localidad.setSeleccionada(seleccionada);
        ContentValues contentValues = new ContentValues();
        contentValues.put("seleccionada", seleccionada ? 1 : 0);
        db.update("localidades", contentValues, "id=?", new String[]{ Integer.toString(localidad.getId()) });
    }

    /**
     * Returns the first selected entry, or null when there are none. If none is marked, the first
     * entry of get(), fixed ones first, becomes the default and is persisted.
     */
    public static Localidad predeterminada(Context context) {
        Localidad local = null;
        if (cantidad() > 0) {
            ArrayList<Localidad> localidades = get();
            for (Localidad l : localidades)
                if (l.isSeleccionada()) {
                    local = l;
                    break;
                }

            if (local == null) {
                local = localidades.get(0);
                predeterminar(local.getId(), context);
            }
        }
        return local;
    }

    /**
     * The local cambio shadows the static field: the returned value is true only when the row was
     * deleted, while the static flag is set whenever the id was found.
     */
    public static boolean borrar(int idLocalidad, Context context, boolean forzar) {
        boolean cambio = false;
        Localidad localidad = getId(idLocalidad);
        if (localidad != null) {
            SQLiteDatabase db = DB.iniciar(context);
            if (db != null) {
                if (localidad.borrar(db, forzar)) {
                    if (localidad.isFija())
                        fijas.remove(localidad);
                    else
                        nofijas.remove(localidad);

                    cambio = true;

                    if (Configuracion.isAptoParaNotificaciones() && Configuracion.isNotificacionesAlertas()) {
                        // Joins the remaining fixed ids with commas; ids 3 and 8 give "3,8" and no
                        // fixed entries give an empty string.
                        String idsCadena = "";
                        for (Localidad l : fijas)
                            idsCadena += l.getId() + ",";

                        if (!idsCadena.equals(""))
                            idsCadena = idsCadena.substring(0, idsCadena.length() - 1);

                        Util.peticionServidorNotificaciones(idsCadena);
                    }
                }
                db.close();
            }
            Localidades.cambio = true;
        }

        return cambio;
    }

    /**
     * ArrayList.add always returns true, so the removal from the other list always runs and the
     * entry ends up at the end of the list matching its fija.
     */
    public static void ordenar(Localidad localidad) {
        if (localidad.isFija()) {
            if (fijas.add(localidad) && nofijas.remove(localidad)) {
            }
        } else {
            if (nofijas.add(localidad) && fijas.remove(localidad)) {
            }
        }
        cambio = true;
    }

    public static ArrayList<Localidad> get() {
        // Rebuilds when the cache is empty or stale; a call on two empty lists clears and refills
        // it with nothing.
        if (todas.isEmpty() || cambio) {
            cambio = false;
            todas.clear();
            todas.addAll(fijas);
            todas.addAll(nofijas);
        }

        return todas;
    }

    public static ArrayList<Localidad> getFijas() {
        return fijas;
    }

    public static ArrayList<Localidad> getNoFijas() {
        return nofijas;
    }

    public static void anadir(Localidad localidad, SQLiteDatabase db) {
        // Entries whose id already exists are ignored. New ones set cambio, so get() rebuilds
        // todas with the fixed entries first and without those that limpiar removes.
        if (getId(localidad.getId()) == null) {
            if (localidad.isFija())
                fijas.add(localidad);
            else
                nofijas.add(localidad);

            cambio = true;
            limpiar(db);
        }
    }

    /**
     * Removes from the front, the oldest positions, and deletes each dropped entry from the
     * database with forzar. With 6 fixed entries the non-fixed limit is 1, so a second non-fixed
     * entry drops the first one.
     */
    private static void limpiar(SQLiteDatabase db) {
        while (cantidadFijas() > maxLocalidades)
            fijas.remove(0).borrar(db, true);
        int max = Math.max(maxLocalidades - cantidadFijas(), 1);
        while (cantidadNoFijas() > max)
            nofijas.remove(0).borrar(db, true);
    }

    /**
     * Uses guardar(db), which keeps each stored orden, and then saves each Prediccion, since that
     * overload does not save it.
     */
    public synchronized static void actualizar(Context context) {
        SQLiteDatabase db = DB.iniciar(context);
        if (db != null) {
            for (Localidad loc : get()) {
                loc.guardar(db);
                Prediccion pre = loc.getPrediccion();
                if (pre != null)
                    pre.guardar(db, false);
            }
            db.close();
        }
    }

    /**
     * orden follows the list position across both lists; 2 fixed and 3 non-fixed entries get 0, 1
     * and then 2, 3, 4. Only the fixed ids are sent to the notification server.
     */
    public synchronized static void guardar(SQLiteDatabase db) {
        int cont = 0;
        String idsCadena = "";

        for(Localidad b : getFijas()) {
            b.guardar(db, cont);
            idsCadena += b.getId() + ",";
            cont++;
        }

        for(Localidad b : getNoFijas()) {
            b.guardar(db, cont);
            cont++;
        }

        if (!idsCadena.equals(""))
            idsCadena = idsCadena.substring(0, idsCadena.length() - 1);

        if (Configuracion.isAptoParaNotificaciones() && Configuracion.isNotificacionesAlertas())
            Util.peticionServidorNotificaciones(idsCadena);
    }

    public static int cantidadFijas() {
        return fijas.size();
    }

    public static int cantidadNoFijas() {
        return nofijas.size();
    }

    public static int cantidad() {
        return fijas.size() + nofijas.size();
    }

    public static Localidad getIndice(int i) {
        Localidad salida = null;
        int tam = fijas.size() + nofijas.size();

        // The bounds check uses the list sizes, and the index then points into get(), where fixed
        // entries come first.
        if (tam != 0 && i >= 0 && i < tam) {
            ArrayList<Localidad> localidades = get();
            salida = localidades.get(i);
        }

        return salida;
    }

    /**
     * Linear search over get(), which may rebuild todas first; returns null when no entry has the
     * id.
     */
    public static Localidad getId(int id) {
        Localidad salida = null;

        ArrayList<Localidad> localidades = get();
        for (Localidad local : localidades)
            if (local.getId() == id) {
                salida = local;
                break;
            }

        return salida;
    }


    public static boolean isCargando() {
        return cargando;
    }

    public static void setCargando(boolean cargando) {
        Localidades.cargando = cargando;
    }
}
