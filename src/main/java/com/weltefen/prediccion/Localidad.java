/*
 * Models one monitored locality: a row of the localidades table plus its Prediccion and a delegate
 * that hears about remote checks. Objects are built from a row (by id or from a positioned
 * cursor), from explicit values, or empty, and every path funnels through inicializar. The guardar
 * variants write the row with SQLite replace, either with a caller-given orden or keeping the
 * stored one. borrar removes the hour, day and locality rows, optionally refusing while widget
 * rows point at the locality. comprobar runs an AsyncTask that refreshes name, province, url and
 * coordinates from an XML request and then calls the delegate on the main thread.
 */
package com.weltefen.prediccion;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.weltefen.utiles.DB;
import com.weltefen.utiles.PeticionURL;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Clase localidad, que almacena la informacion sobre las localidades a monitorizar
 */
@SuppressWarnings("WeakerAccess")
public final class Localidad implements LocalidadDelegate {

    /**
     * Query string that Comprobar appends to the base url before the id; for id 42 the request
     * ends in "?tipo=1&v=3&id=42".
     */
    public static final String PARAMETROS_CHECK = "?tipo=1&v=3&id=";
    /** Id interno de Localidad */
    private int id;
    /** Nombre de la Localidad */
    private String nombre;
    /** Provincia a la que pertence la Localidad */
    private String provincia;
    /** URL de la localidad */
    private String url;
    /** Prediccion asociada a la localidad */
    private Prediccion prediccion;
    /** Campo para si la Localidad tiene la condicion de 'fija' */
    private boolean fija;
    /** Fecha de Creacion de la Localidad en forma de entero */
    private int creacion;
    /** Campo para saber si esta es la localidad seleccionada actual */
    private boolean seleccionada;
    /** Campo para comprobar si la localidad ha sido erronea */
    private boolean erronea;
    /** Longitud de GEOPosicion */
    private double longitud;
    /** Latitud de GEOPosicion */
    private double latitud;

    private boolean pendBorrar;

    /**
     * Receives actualizada when a Comprobar task finishes; inicializar points it at this object,
     * whose actualizada does nothing, until setDelegate replaces it.
     */
    private LocalidadDelegate delegate;

    //region CONSTRUCTOR

    /** Constructor estandar de Localidad */
    public Localidad(SQLiteDatabase db, int id) {
        if (db != null) {
            // The lookup is by primary key, so at most one row comes back and ORDER BY does not
            // change which one.
            Cursor c = db.rawQuery("SELECT * FROM localidades WHERE id=? ORDER BY orden ASC", new String[]{ Integer.toString(id) });
            if (c.moveToFirst())
                inicializar(db, id, c.getString(c.getColumnIndex("nombre")), c.getString(c.getColumnIndex("provincia")),
                        c.getString(c.getColumnIndex("url")), c.getInt(c.getColumnIndex("creacion")), c.getInt(c.getColumnIndex("fija")) == 1,
                        c.getInt(c.getColumnIndex("seleccionada")) == 1, c.getDouble(c.getColumnIndex("longitud")), c.getDouble(c.getColumnIndex("latitud")));
            else {
                // No row for the id: the object keeps the id but has empty fields and is marked
                // erronea.
                inicializar(db, id, "", "", "", 0, false, false, 0, 0);
                // setErronea(true) must come after inicializar, because inicializar resets erronea
                // to false.
                setErronea(true);
            }
            c.close();
        } else {
            inicializar(db, id, "", "", "", 0, false, false, 0, 0);
            setErronea(true);
        }
    }

    /** Constructor estandar de localidad */
    public Localidad(SQLiteDatabase db, Cursor cursor) {
        // Reads the cursor's current row and does not move it, so the caller must position the
        // cursor first, as the loop in Localidades.CargarLocalidades does.
        inicializar(db, cursor.getInt(cursor.getColumnIndex("id")), cursor.getString(cursor.getColumnIndex("nombre")), cursor.getString(cursor.getColumnIndex("provincia")),
                cursor.getString(cursor.getColumnIndex("url")), cursor.getInt(cursor.getColumnIndex("creacion")), cursor.getInt(cursor.getColumnIndex("fija")) == 1,
                cursor.getInt(cursor.getColumnIndex("seleccionada")) == 1, cursor.getDouble(cursor.getColumnIndex("longitud")), cursor.getDouble(cursor.getColumnIndex("latitud")));
    }

    /** Constructor vacio para inicializar objetos a los que no les queremos asignar ningun valor */
    public Localidad() {
        // The id field still holds its default 0 here, and the null db leaves prediccion null.
        inicializar(null, id, "", "", "", 0, false, false, 0, 0);
        setErronea(true);
    }

    /** Constructor completo de objeto <code>Localidad</code> */
    public Localidad(SQLiteDatabase db, int id, String nombre, String provincia, String url, int creacion, boolean fija, boolean seleccionada, double longitud, double latitud) {
        inicializar(db, id, nombre, provincia, url, creacion, fija, seleccionada, longitud, latitud);
    }

    /**
     * Shared by all constructors; erronea always starts false and the delegate always starts as
     * this object.
     */
    private void inicializar(SQLiteDatabase db, int id, String nombre, String provincia, String url, int creacion, boolean fija, boolean seleccionada, double longitud, double latitud) {
        setId(id);
        setNombre(nombre);
        setProvincia(provincia);
        setUrl(url);
        setFija(fija);
        setCreacion(creacion);
        setSeleccionada(seleccionada);
        setErronea(false);
        setLongitud(longitud);
        setLatitud(latitud);
        setDelegate(this);
        // Runs last, after every field is set, since the Prediccion is built with this object.
        inicializarPrediccion(db);
    }

    /**
     * Public so a Prediccion can be attached later to an object built without a database; a null
     * db clears it.
     */
    public final void inicializarPrediccion(SQLiteDatabase db) {
        if (db == null)
            prediccion = null;
        else
            prediccion = new Prediccion(db, this);
    }
    //endregion

    /**
     * Borra todos los registros asociados a la localidad de la base de datos
     * @param db Base de datos SQL donde se almacenan todos los datos
     * @param forzar <code>true</code> para borrarla directamente por funcionalidad de la app; <code>false</code> para borrar siempre que no haya widgets asociados
     * @return <code>true</code> si se ha podido borrar satisfactoriamente
     */
    public final boolean borrar(SQLiteDatabase db, boolean forzar) {
        // forzar skips the widget checks and deletes at once.
        if (forzar)
            return borrar(db, this);
        else {
            // Any row in widgets or in widgetsReloj that names this id blocks the deletion and the
            // method returns false without touching the database.
            Cursor c = db.rawQuery("SELECT id FROM widgets WHERE localidad=?", new String[]{ Integer.toString(getId()) });
            if (c.moveToFirst()) {
                c.close();
                return false;
            } else {
                c = db.rawQuery("SELECT id FROM widgetsReloj WHERE localidad=?", new String[]{ Integer.toString(getId()) });
                if (c.moveToFirst()) {
                    c.close();
                    return false;
                } else {
                    c.close();
                    return borrar(db, this);
                }
            }
        }
    }

    /**
     * Static and synchronized, so deletions lock on the Localidad class and not on the instance;
     * child rows in horas and dias go before the localidades row. Returns false only when db is
     * null.
     */
    private synchronized static boolean borrar(SQLiteDatabase db, Localidad loc) {
        if (db != null) {
            db.delete("horas", "localidad=?", new String[]{ Integer.toString(loc.getId()) });
            db.delete("dias", "localidad=?", new String[]{ Integer.toString(loc.getId()) });
            db.delete("localidades", "id=?", new String[] { Integer.toString(loc.getId()) });
            return true;
        }
        return false;
    }

    /** Guarda los datos de lacalidad en la base de datos */
    public final synchronized void guardar(SQLiteDatabase db, int orden) {
        // Variant for rewriting the whole list: orden comes from the caller, salida is written as
        // 0, and the Prediccion is saved with false as well.
        ContentValues valores = new ContentValues();
        valores.put("id", getId());
        valores.put("nombre", getNombre());
        valores.put("provincia", getProvincia());
        valores.put("url", getUrl());
        valores.put("fija", isFija() ? 1 : 0);
        valores.put("creacion", getCreacion());
        valores.put("salida", 0);
        valores.put("seleccionada", isSeleccionada() ? 1 : 0);
        valores.put("orden", orden);
        valores.put("longitud", getLongitud());
        valores.put("latitud", getLatitud());
        db.replace("localidades", null, valores);

        Prediccion predLocal = getPrediccion();
        if (predLocal != null)
            predLocal.guardar(db, false);
    }

    /**
     * Opens its own connection and closes it afterwards; nothing is written when DB.iniciar
     * returns null.
     */
    public final synchronized void guardar(Context context, int orden) {
        SQLiteDatabase db = DB.iniciar(context);
        if (db != null) {
            guardar(db, orden);
            db.close();
        }
    }

    /** Guarda los datos de lacalidad en la base de datos */
    public final synchronized void guardar(SQLiteDatabase db) {
        // Variant for updating one locality in place: it does not save the Prediccion and takes
        // salida from it, or 12 when there is none.
        ContentValues valores = new ContentValues();

        valores.put("id", getId());
        valores.put("nombre", getNombre());
        valores.put("provincia", getProvincia());
        valores.put("url", getUrl());
        valores.put("fija", isFija() ? 1 : 0);
        valores.put("creacion", getCreacion());
        valores.put("salida", getPrediccion() != null ? getPrediccion().getSalida() : 12);
        valores.put("seleccionada", isSeleccionada() ? 1 : 0);
        valores.put("longitud", getLongitud());
        valores.put("latitud", getLatitud());
        // replace reescribe la fila entera: se conserva el orden guardado
        Cursor c = db.rawQuery("SELECT orden FROM localidades WHERE id=?", new String[]{ Integer.toString(getId()) });
        // When no row exists yet, orden is left out of the values and the new row gets the table's
        // default for that column.
        if (c.moveToFirst())
            valores.put("orden", c.getInt(0));
        c.close();

        db.replace("localidades", null, valores);
    }

    /**
     * Same connection handling as the Context overload with orden.
     */
    public final synchronized void guardar(Context context) {
        SQLiteDatabase db = DB.iniciar(context);
        if (db != null) {
            guardar(db);
            db.close();
        }
    }

    /**
     * Inserts this locality only when its id is missing and returns true in that case, false if
     * the row already existed.
     */
    public final boolean comprobarLocalidad(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT id FROM localidades WHERE id=?", new String[]{ Integer.toString(getId()) });

        if (!c.moveToFirst()) {
            c.close();
            int orden;
            // Reads the largest orden and saves the new row with that same value; for stored
            // orders 0 to 3 the new row also gets 3, and an empty table gives 0.
            c = db.rawQuery("SELECT orden FROM localidades ORDER BY orden DESC LIMIT 0,1", new String[]{ });
            if (c.moveToFirst())
                orden = c.getInt(c.getColumnIndex("orden"));
            else
                orden = 0;

            c.close();
            guardar(db, orden);
            return true;
        } else
            c.close();

        return false;
    }

    /**
     * Default delegate implementation, so a plain Localidad can stand as its own delegate without
     * reacting to checks.
     */
    @Override
    public final void actualizada(Localidad localidad, boolean datosCorrectos) { }

    /**
     * Starts the check against the given base url and returns the running task.
     */
    public final Comprobar comprobar(String url)
    {
        Comprobar comprobar = new Comprobar(this);
        comprobar.execute(new String[]{ url });
        return comprobar;
    }

    /**
     * Inner task that fetches the locality's data in the background and writes it into the
     * Localidad it was given.
     */
    private final class Comprobar extends AsyncTask<String, Void, Boolean> {

        private final Localidad localidad;

        public Comprobar(Localidad localidad) {
            this.localidad = localidad;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Node item = PeticionURL.peticionXMLInterpretada(params[0] + PARAMETROS_CHECK + Integer.toString(localidad.getId()));
            // A null result, a cancelled task or a node with no children ends with false and
            // leaves the fields untouched.
            if (item != null && !isCancelled() && item.hasChildNodes()) {
                item = item.getFirstChild();
                if (item.hasAttributes()) {
                    NamedNodeMap attributes = item.getAttributes();

                    // The first child's attributes nombre, provincia, url, longitud and latitud
                    // overwrite the current values.
                    localidad.setNombre(attributes.getNamedItem("nombre").getNodeValue());
                    localidad.setProvincia(attributes.getNamedItem("provincia").getNodeValue());
                    localidad.setUrl(attributes.getNamedItem("url").getNodeValue());
                    try {
                        localidad.setLongitud(Double.parseDouble(attributes.getNamedItem("longitud").getNodeValue()));
                        localidad.setLatitud(Double.parseDouble(attributes.getNamedItem("latitud").getNodeValue()));
                    }
                    catch (NumberFormatException error) {
                        localidad.setLongitud(0);
                        localidad.setLatitud(0);
                    }

                    return true;
                }
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            // Runs on the main thread and passes true only when the attributes were read.
            localidad.getDelegate().actualizada(localidad, resultado);
            super.onPostExecute(resultado);
        }
    }

    //region GETTERS Y SETTERS
    public final int getId() {
        return id;
    }

    private final void setId(int id) {
        this.id = id;
    }

    public final String getNombre() {
        return nombre;
    }

    private final void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public final String getProvincia() {
        return provincia;
    }

    private final void setProvincia(String provincia) {
        this.provincia = provincia;
    }

    public final String getUrl() {
        return url;
    }

    private final void setUrl(String url) {
        this.url = url;
    }

    public final Prediccion getPrediccion() {
        return prediccion;
    }

    public final boolean isFija() {
        return fija;
    }

    private final void setFija(boolean fija) {
        this.fija = fija;
    }

    /**
     * Public way to change fija; it does not move the object between lists, which
     * Localidades.ordenar does.
     */
    public final void establecerFija(boolean fija) {
        setFija(fija);
    }

    public final int getCreacion() {
        return creacion;
    }

    public final void setCreacion(int creacion) {
        this.creacion = creacion;
    }

    public final boolean isSeleccionada() {
        return seleccionada;
    }

    public final void setSeleccionada(boolean seleccionada) {
        this.seleccionada = seleccionada;
    }

    public final boolean isErronea() {
        return erronea;
    }

    private final void setErronea(boolean erronea) {
        this.erronea = erronea;
    }

    public final double getLongitud() {
        return longitud;
    }

    private final void setLongitud(double longitud) {
        this.longitud = longitud;
    }

    public final double getLatitud() {
        return latitud;
    }

    private final void setLatitud(double latitud) {
        this.latitud = latitud;
    }

    public final LocalidadDelegate getDelegate() {
        return delegate;
    }

    public final void setDelegate(LocalidadDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isPendBorrar() {
        return pendBorrar;
    }

    public void setPendBorrar(boolean pendBorrar) {
        this.pendBorrar = pendBorrar;
    }
    //endregion

}
