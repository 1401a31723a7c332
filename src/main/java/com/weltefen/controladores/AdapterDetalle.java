/*
 * Binds a detail list whose rows are either a Dia (day summary) or an Hora (hour period), both
 * taken from one Object array, to two inflated layouts. The constructor fixes everything that
 * stays constant for the adapter's life: the pressure unit from the language, the gust template,
 * the date label taken from element 0 (which must therefore be a Dia), and the unit symbols.
 * getView sends each row by type to completaCuadroDia or completaCuadroHora. Each of these fills
 * its own views and then passes the shared fields to completaComunes through the ViewHolderComun
 * base. Hour labels depend on horaAnterior, which carries over between successive getView calls,
 * so the labels follow the order in which rows are bound.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weltefen.prediccion.DatosComunes;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Unidades;

public final class AdapterDetalle extends ArrayAdapter<Object> {

    private static final int layoutDia = R.layout.bloque_extra_dia;
    private static final int layoutHora = R.layout.bloque_extra_hora;
    private static final int textoFecha = R.id.fecha;
    private static final int textoDescripcion = R.id.descripcion;
    private static final int imagenSimbolo = R.id.simbolo;
    private static final int textoReal = R.id.real;
    private static final int textoSensacion = R.id.sensacion;
    private static final int textoViento = R.id.viento;
    private static final int textoPrecipitacion = R.id.precipitacion;
    private static final int textoPresion = R.id.presion;
    private static final int textoHumedad = R.id.humedad;
    private static final int textoCotaNieve = R.id.cota_nieve;
    private static final int textoNubosidad = R.id.nubosidad;
    private static final int textoNiebla = R.id.niebla;
    private static final int textoCAPE = R.id.cape;
    private static final int textoRachas = R.id.rachas;
    private static final int textoUnidadVelocidad = R.id.unidad_velocidad;
    private static final int textoMinima = R.id.minima;
    private static final int textoMaxima = R.id.maxima;
    private static final int textoSolSalida = R.id.sol_salida;
    private static final int textoSolPuesta = R.id.sol_puesta;
    private static final int textoSolMedio = R.id.sol_medio;
    private static final int textoLunaSalida = R.id.luna_salida;
    private static final int textoLunaPuesta = R.id.luna_puesta;
    private static final int imagenLuna = R.id.luna;
    private static final int textoLunaIluminada = R.id.luna_iluminada;
    private final Context contexto;
    private final Resources recursos;
    /**
     * Array copy of the constructor's argument; its elements are shared with the caller. Counts,
     * view types and casts in this adapter all read from here.
     */
    private final Object[] objetos;
    private final String unidadPresion;
    /**
     * Assigned only in the constructor from resources and the unit settings current at that
     * moment, while the conversions read the unit setting again on every bind.
     */
    private String plantilla_rachas, fecha, simbolo_temperatura, simbolo_velocidad;
    final String simboloLLuvia, simboloLongitud;
    /**
     * Label of the hour row bound most recently, stored as e.g. "6h". It is null until the first
     * hour row, which then starts its range at "0h".
     */
    private String horaAnterior;

    public AdapterDetalle(Context context, int textViewResourceId, Object[] objects) {
        super(context, textViewResourceId, objects);
        // Only these language values show pressure as mb, and any other value shows hPa. The
        // pressure number itself is printed unchanged in both cases.
        if (Idioma.get().equals("es") || Idioma.get().equals("gl") || Idioma.get().equals("ca") ||
                Idioma.get().equals("eu") || Idioma.get().equals("español") || Idioma.get().equals("català")) {
            unidadPresion = "mb";
        } else {
            unidadPresion = "hPa";
        }
        contexto = context;
        // The adapter keeps its own array, so replacing entries in the caller's array later does
        // not change the rows.
        objetos = objects.clone();
        recursos = contexto.getResources();
        plantilla_rachas = recursos.getString(R.string.media_default);
        // In portrait the gust figure goes onto its own line because a newline is inserted before
        // the number-and-unit placeholders. If the resource lacks that exact placeholder sequence,
        // replace leaves the template unchanged.
        if (recursos.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            plantilla_rachas = plantilla_rachas.replace("%1$d%2$s", "\n%1$d%2$s");
        }
        // Element 0 sets the date shown on every row. An empty array fails here with an index
        // exception, and a first element that is not a Dia fails with a ClassCastException.
        completaEtiquetaFecha((Dia) objetos[0]);
        // Each unit setting is an index into a parallel string array of symbols for that unit.
        simboloLLuvia = recursos.getStringArray(R.array.lluvia_simbolo)[Unidades.getUnidadPrecipitacion()];
        simbolo_temperatura = recursos.getStringArray(R.array.temperatura_simbolo)[Unidades.getUnidadTemperatura()];
        simbolo_velocidad = recursos.getStringArray(R.array.velocidad_simbolo)[Unidades.getUnidadVelocidad()];
        simboloLongitud = recursos.getStringArray(R.array.longitud_simbolo)[Unidades.getUnidadLongitud()];
    }

    /**
     * Matches the two values getItemViewType returns, so the list recycles day views only for day
     * rows and hour views only for hour rows. The getTag casts in both builders rely on this.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return objetos.length;
    }

    @Override
    public int getItemViewType(int position) {
        // Any object that is not a Dia counts as type 0 and is later cast to Hora.
        return objetos[position] instanceof Dia ? 1 : 0;
    }

    @Override
    public View getView(int position, View bloquePrincipal, ViewGroup parent) {
        return getItemViewType(position) == 0 ? completaCuadroHora(position, bloquePrincipal) : completaCuadroDia(position, bloquePrincipal);
    }

    /**
     * On first use, inflates the day layout, looks up its child views once and stores them in the
     * tag. Later calls reuse the tag and only rebind values. The view type guarantees that a
     * recycled view came from a day row.
     */
    private View completaCuadroDia(int position, View bloquePrincipal) {
        ViewHolderDia holder;
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutDia, null);
            holder = new ViewHolderDia();
            inicializaComunes(holder, bloquePrincipal);
            holder.textoMinima = (TextView) bloquePrincipal.findViewById(textoMinima);
            holder.textoMaxima = (TextView) bloquePrincipal.findViewById(textoMaxima);
            holder.textoSolSalida = (TextView) bloquePrincipal.findViewById(textoSolSalida);
            holder.textoSolPuesta = (TextView) bloquePrincipal.findViewById(textoSolPuesta);
            holder.textoSolMedio = (TextView) bloquePrincipal.findViewById(textoSolMedio);
            holder.textoLunaSalida = (TextView) bloquePrincipal.findViewById(textoLunaSalida);
            holder.textoLunaPuesta = (TextView) bloquePrincipal.findViewById(textoLunaPuesta);
            holder.imagenLuna = (ImageView) bloquePrincipal.findViewById(imagenLuna);
            holder.textoLunaIluminada = (TextView) bloquePrincipal.findViewById(textoLunaIluminada);
            bloquePrincipal.setTag(holder);
        } else {
            holder = (ViewHolderDia) bloquePrincipal.getTag();
        }
        Dia dia = (Dia) objetos[position];
        // Every row shows the same date label, computed from element 0, not a date of its own.
        holder.textoFecha.setText(fecha);
        holder.textoMinima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
        holder.textoMaxima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
        holder.textoSolSalida.setText(dia.getSolSalida());
        holder.textoSolPuesta.setText(dia.getSolPuesta());
        holder.textoSolMedio.setText(dia.getSolCentro());
        holder.textoLunaSalida.setText(dia.getLunaSalida());
        holder.textoLunaPuesta.setText(dia.getLunaPuesta());
        // The moon symbol selects a level of the image's drawable rather than a separate image
        // resource.
        holder.imagenLuna.setImageLevel(dia.getLunaSimbolo());
        holder.textoLunaIluminada.setText(dia.getLunaIluminada() + "%");
        completaComunes(holder, dia);
        return bloquePrincipal;
    }

    /**
     * Works like completaCuadroDia but for Hora rows, and it also advances horaAnterior so the
     * next hour row can label its range.
     */
    private View completaCuadroHora(int position, View bloquePrincipal) {
        ViewHolderHora holder;
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutHora, null);
            holder = new ViewHolderHora();
            inicializaComunes(holder, bloquePrincipal);
            holder.textoReal = (TextView) bloquePrincipal.findViewById(textoReal);
            holder.textoSensacion = (TextView) bloquePrincipal.findViewById(textoSensacion);
            holder.textoNubosidad = (TextView) bloquePrincipal.findViewById(textoNubosidad);
            holder.textoNiebla = (TextView) bloquePrincipal.findViewById(textoNiebla);
            bloquePrincipal.setTag(holder);
        } else {
            holder = (ViewHolderHora) bloquePrincipal.getTag();
        }
        Hora hora = (Hora) objetos[position];
        if (horaAnterior == null) {
            horaAnterior = "0h";
        }
        int horaNormalizada = hora.getHoraNormalizada();
        Dia objeto = (Dia) objetos[0];
        // When element 0 is today or has at least three hours, the label shows a range starting at
        // the previous hour row: hours 6 then 12 give "<fecha> 0h-6h" then "<fecha> 6h-12h".
        // Otherwise the label shows only "<fecha> 6h".
        if (objeto.getIndice() == 0 || objeto.getCantidadHoras() >= 3) {
            holder.textoFecha.setText(fecha + " " + horaAnterior + "-" + horaNormalizada + "h");
        } else {
            holder.textoFecha.setText(fecha + " " + horaNormalizada + "h");
        }
        // Updated after the label so the next hour row starts its range here. Because the value
        // persists, a row bound out of order, for example when scrolling back, starts from
        // whichever hour row was bound last.
        horaAnterior = Integer.toString(horaNormalizada) + "h";
        holder.textoReal.setText(Unidades.Temperatura.convertir(hora.getTemperatura(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
        holder.textoSensacion.setText(Unidades.Temperatura.convertir(hora.getSensacion(), Unidades.getUnidadTemperatura()) + simbolo_temperatura);
        holder.textoNubosidad.setText(hora.getNubosidad() + "%");
        holder.textoNiebla.setText(hora.getNiebla() + "%");
        completaComunes(holder, hora);
        return bloquePrincipal;
    }

    /**
     * Runs once per inflated view. The speed unit text is set here instead of on every bind
     * because simbolo_velocidad is assigned only in the constructor.
     */
    private void inicializaComunes(ViewHolderComun holder, View bloquePrincipal) {
        holder.textoFecha = (TextView) bloquePrincipal.findViewById(textoFecha);
        holder.textoDescripcion = (TextView) bloquePrincipal.findViewById(textoDescripcion);
        holder.imagenSimbolo = (ImageView) bloquePrincipal.findViewById(imagenSimbolo);
        holder.textoViento = (TextView) bloquePrincipal.findViewById(textoViento);
        holder.textoRachas = (TextView) bloquePrincipal.findViewById(textoRachas);
        holder.textoUnidadVelocidad = (TextView) bloquePrincipal.findViewById(textoUnidadVelocidad);
        holder.textoPrecipitacion = (TextView) bloquePrincipal.findViewById(textoPrecipitacion);
        holder.textoPresion = (TextView) bloquePrincipal.findViewById(textoPresion);
        holder.textoHumedad = (TextView) bloquePrincipal.findViewById(textoHumedad);
        holder.textoCotaNieve = (TextView) bloquePrincipal.findViewById(textoCotaNieve);
        holder.textoCAPE = (TextView) bloquePrincipal.findViewById(textoCAPE);
        holder.textoUnidadVelocidad.setText(simbolo_velocidad);
    }

    private void completaComunes(ViewHolderComun holder, DatosComunes datos) {
        int rachas = datos.getRachas();
        // The description array is indexed by the symbol modulo 20, while the image gets the full
        // symbol as its level: symbol 23 shows description 3 but image level 23.
        holder.textoDescripcion.setText(recursos.getStringArray(R.array.descripcion_simbolo)[datos.getSimbolo() % 20]);
        holder.imagenSimbolo.setImageLevel(datos.getSimbolo());
        // The background drawable of the wind view takes its level from the wind symbol,
        // separately from the text written on it below.
        holder.textoViento.getBackground().setLevel(datos.getSimboloViento());
        // Zero rain is printed as "0" plus the symbol without calling the conversion. Any other
        // amount is converted to the current precipitation unit.
        if (datos.getLluvia() == 0) {
            holder.textoPrecipitacion.setText("0" + simboloLLuvia);
        } else {
            holder.textoPrecipitacion.setText(Unidades.Precipitacion.convertir(datos.getLluvia(), Unidades.getUnidadPrecipitacion()) + simboloLLuvia);
        }
        holder.textoPresion.setText(datos.getPresion() + unidadPresion);
        holder.textoHumedad.setText(datos.getHumedad() + "%");
        // The snow level is converted to the current length unit and truncated to int before the
        // symbol is appended.
        holder.textoCotaNieve.setText((int) Unidades.Longitud.convertir(datos.getCotaNieve(), Unidades.getUnidadLongitud()) + simboloLongitud);
        holder.textoCAPE.setText(datos.getCape() + "J/Kg");
        // The main wind figure shows the converted getRachas value, truncated to int.
        holder.textoViento.setText(Integer.toString((int) Unidades.Velocidad.convertir(rachas, Unidades.getUnidadVelocidad())));
        // When getVelocidadViento equals getRachas, the second figure is hidden with GONE.
        // Otherwise getVelocidadViento is converted and formatted into the gust template with the
        // speed symbol. The view is set visible again because a recycled view may have been
        // hidden.
        if (datos.getVelocidadViento() == rachas) {
            holder.textoRachas.setVisibility(View.GONE);
        } else {
            holder.textoRachas.setText(String.format(plantilla_rachas, (int) Unidades.Velocidad.convertir(datos.getVelocidadViento(), Unidades.getUnidadVelocidad()), simbolo_velocidad));
            holder.textoRachas.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the shared date label: index 0 uses the "today" string, index 1 the "tomorrow" string
     * and any other index a weekday name. The day number and month name fill the other template
     * arguments, and getMes is used directly as the month array index.
     */
    private void completaEtiquetaFecha(Dia dia) {
        String plantilla_fecha = recursos.getString(R.string.grafica_fecha);
        switch (dia.getIndice()) {
            case 0:
                fecha = String.format(plantilla_fecha, recursos.getString(R.string.hoy), dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
                break;
            case 1:
                fecha = String.format(plantilla_fecha, recursos.getString(R.string.manana), dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
                break;
            default:
                // (getDiaSemana() - 1) % 7 maps 1 to the first weekday entry and 7 to the seventh,
                // and wraps 8 back to the first.
                fecha = String.format(plantilla_fecha, recursos.getStringArray(R.array.semana)[(dia.getDiaSemana() - 1) % 7], dia.getDia(), recursos.getStringArray(R.array.meses)[dia.getMes()]);
        }
    }

    /**
     * Holds the views that both row layouts share, so inicializaComunes and completaComunes can
     * serve either subclass.
     */
    private class ViewHolderComun {
        TextView textoViento, textoRachas, textoUnidadVelocidad, textoFecha, textoDescripcion, textoPrecipitacion, textoPresion, textoHumedad, textoCotaNieve, textoCAPE;
        ImageView imagenSimbolo;
    }

    private class ViewHolderHora extends ViewHolderComun {
        TextView textoReal, textoSensacion, textoNubosidad, textoNiebla;
    }

    private class ViewHolderDia extends ViewHolderComun {
        TextView textoMinima, textoMaxima, textoSolSalida, textoSolPuesta, textoSolMedio, textoLunaSalida, textoLunaPuesta, textoLunaIluminada;
        ImageView imagenLuna;
    }
}
