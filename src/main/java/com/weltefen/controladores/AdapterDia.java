/*
 * Adapts the main forecast list, whose Object array mixes three kinds of entry: Localidad entries
 * (a current-conditions block), Dia entries (one block per day) and AdView entries. It builds on
 * the shared setup and fields of AdapterGeneral. getView picks a builder by type: completaActual
 * reads the current hour from the location's first forecast day, completaDia fills a day block,
 * and ads are loaded with a request built from the URL of element 0. Both builders cache child
 * views in holders derived from AdapterGeneral.ViewHolderComun and call completaDatosComunes for
 * the fields they share. The hosting Context must implement View.OnClickListener, because clicks
 * on the favourite icon and on day blocks are sent to it.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

public final class AdapterDia extends AdapterGeneral implements InterfaceAdaptadorDiaHora {
    private static final int layoutDia = R.layout.prediccion_dia;
    private static final int layoutActual = R.layout.prediccion_actual;
    private static final int textoDia = R.id.dia;
    private static final int textoFecha = R.id.fecha;
    private static final int textoTemperaturaMaxima = R.id.maxima;
    private static final int textoTemperaturaMinima = R.id.minima;
    private static final int textoNubosidad = R.id.nubosidad;
    private static final int textoNiebla = R.id.niebla;
    private static final int textoSimbolo = R.id.simbolo_descripcion;
    private static final int textoTemperatura = R.id.temperatura;
    private static final int textoSensacion = R.id.sensacion;
    private static final int textoSolSalida = R.id.sol_salida;
    private static final int textoSolPuesta = R.id.sol_puesta;
    private static final int textoSolMedio = R.id.sol_medio;
    private static final int imagenLuna = R.id.luna;
    /**
     * Read from resources once in the constructor and reused on every day-block bind.
     */
    private final String string_hoy, manana;

    public AdapterDia(Context context, int textViewResourceId, Object[] objects) {
        super(context, textViewResourceId, objects);
        Resources recursos = contexto.getResources();
        manana = recursos.getString(R.string.manana);
        string_hoy = recursos.getString(R.string.hoy);
    }

    @Override
    public int getViewTypeCount() {
        // The list requires every value from getItemViewType to be below this count, and the
        // largest value returned is 3.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // Dia gives 0 and AdView gives 3. Any other object gives 1, and completaActual casts it to
        // Localidad.
        return objetos[position] instanceof Dia ? 0 : objetos[position] instanceof AdView ? 3 : 1;
    }

    @Override
    public View getView(int position, View bloquePrincipal, ViewGroup parent) {
        int tipo = getItemViewType(position);
        View vista;
        if (tipo == 0) {
            vista = completaDia(position, bloquePrincipal);
        } else if (tipo == 1) {
            vista = completaActual(position, bloquePrincipal);
        } else {
            // Ad rows are not recycled: the AdView stored in the array is returned itself, and a
            // new request is loaded every time the row is bound. Element 0 must be a Localidad,
            // because its URL builds the request.
            vista = (AdView) objetos[position];
            ((AdView) vista).loadAd(Util.creaRequest(((Localidad) objetos[0]).getUrl()));
            vista.setPadding(0, 2, 0, 2);
        }
        return vista;

    }

    private View completaActual(int position, View bloquePrincipal) {
        ViewHolderActual holder;
        Localidad localidad = (Localidad) objetos[position];
        // The current block uses the first day of the location's forecast, whatever its position
        // in the list.
        Dia dia = localidad.getPrediccion().getDia(0);
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutActual, null);
            holder = new ViewHolderActual();
            iniciaCamposComunes(holder, bloquePrincipal);
            holder.textoSimbolo = (TextView) bloquePrincipal.findViewById(textoSimbolo);
            holder.textoTemperatura = (TextView) bloquePrincipal.findViewById(textoTemperatura);
            holder.textoSensacion = (TextView) bloquePrincipal.findViewById(textoSensacion);
            holder.textoNubosidad = (TextView) bloquePrincipal.findViewById(textoNubosidad);
            holder.textoNiebla = (TextView) bloquePrincipal.findViewById(textoNiebla);
            holder.imagenFavorito = (ImageView) bloquePrincipal.findViewById(R.id.image_favorito);
            bloquePrincipal.setTag(holder);
        } else {
            holder = (ViewHolderActual) bloquePrincipal.getTag();
        }
        holder.textoVientoSimbolo.setText(textoVelocidad);
        holder.imagenFavorito.setSelected(localidad.isFija());
        // The cast throws ClassCastException unless the Context passed to the constructor
        // implements View.OnClickListener.
        holder.imagenFavorito.setOnClickListener((View.OnClickListener) contexto);
        // If there is no first day, or no hour matches Hora.horaActual(), only the speed symbol
        // and the favourite icon are bound. The other views keep their existing text.
        if (dia != null) {
            Hora hora = dia.buscarHora(Hora.horaActual());
            if (hora != null) {
                holder.textoTemperatura.setText(Integer.toString(Unidades.Temperatura.convertir(hora.getTemperatura(), unidad_temperatura)) + simbolo_temperatura);
                holder.textoSimbolo.setText(simbolo_descripcion[hora.getSimbolo() % 20]);
                completaDatosComunes(holder, hora);
                // Sensation, cloud, fog, CAPE and the mean-wind figure are filled only on tablets.
                if (tablet) {
                    int media = hora.getVelocidadViento();
                    holder.textoSensacion.setText(Integer.toString(Unidades.Temperatura.convertir(hora.getSensacion(), unidad_temperatura)) + simbolo_temperatura);
                    holder.textoNubosidad.setText(Integer.toString(hora.getNubosidad()) + "%");
                    holder.textoNiebla.setText(Integer.toString(hora.getNiebla()) + "%");
                    holder.textoCAPE.setText(Integer.toString(hora.getCape()) + "J/Kg");
                    // The second wind figure shows only when the mean speed differs from the
                    // gusts. Here it is hidden with GONE, and its value is the mean speed
                    // converted and truncated to int.
                    if (media != hora.getRachas()) {
                        holder.textoMedia.setVisibility(View.VISIBLE);
                        holder.textoMedia.setText(String.format(texto_rachas, (int) Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
                    } else {
                        holder.textoMedia.setVisibility(View.GONE);
                    }
                }
            }
        }
        return bloquePrincipal;
    }

    /**
     * Fills one day block and finally stores the day index in the block's view id, so the click
     * listener registered below can tell which day was tapped.
     */
    private View completaDia(int position, View bloquePrincipal) {
        Dia dia = (Dia) objetos[position];
        int indice = dia.getIndice();
        ViewHolderDia holder;
        if (bloquePrincipal == null) {
            bloquePrincipal = View.inflate(contexto, layoutDia, null);
            holder = new ViewHolderDia();
            iniciaCamposComunes(holder, bloquePrincipal);
            holder.textoDia = (TextView) bloquePrincipal.findViewById(textoDia);
            holder.textoFecha = (TextView) bloquePrincipal.findViewById(textoFecha);
            holder.textoTemperaturaMaxima = (TextView) bloquePrincipal.findViewById(textoTemperaturaMaxima);
            holder.textoTemperaturaMinima = (TextView) bloquePrincipal.findViewById(textoTemperaturaMinima);
            // These views are looked up only on tablets and stay null otherwise. Each later use of
            // them sits under the same tablet check.
            if (tablet) {
                holder.textoSolSalida = (TextView) bloquePrincipal.findViewById(textoSolSalida);
                holder.textoSolPuesta = (TextView) bloquePrincipal.findViewById(textoSolPuesta);
                holder.textoSolMedio = (TextView) bloquePrincipal.findViewById(textoSolMedio);
                holder.imagenLuna = (ImageView) bloquePrincipal.findViewById(imagenLuna);
            }
            // The whole block sends clicks to the Context, which can read the day from the view id
            // set at the end of this method.
            bloquePrincipal.setOnClickListener((View.OnClickListener) contexto);
            bloquePrincipal.setTag(holder);
        } else {
            holder = (ViewHolderDia) bloquePrincipal.getTag();
        }
        String texto;
        if (indice == 0) {
            texto = string_hoy;
        } else if (indice == 1) {
            texto = manana;
        } else {
            // dias is indexed by getDiaSemana() - 1, so weekday 1 maps to the first entry.
            texto = dias[dia.getDiaSemana() - 1];
        }
        // On tablets the date is appended to the day label, because textoFecha shows the weather
        // description in that case.
        if (tablet) {
            texto += ", " + String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]);
        }
        holder.textoDia.setText(texto);
        holder.textoTemperaturaMaxima.setText(Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), unidad_temperatura)) + simbolo_temperatura);
        holder.textoTemperaturaMinima.setText(Integer.toString(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(), unidad_temperatura)) + simbolo_temperatura);
        completaDatosComunes(holder, dia);
        if (tablet) {
            int media = dia.getVelocidadViento();
            holder.textoCAPE.setText(Integer.toString(dia.getCape()) + "J/Kg");
            if (media != dia.getRachas()) {
                holder.textoMedia.setVisibility(View.VISIBLE);
                holder.textoMedia.setText(String.format(texto_rachas, (int) Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
            } else {
                // INVISIBLE instead of GONE keeps the space of the mean-wind text in the day
                // layout.
                holder.textoMedia.setVisibility(View.INVISIBLE);
            }
            holder.textoVientoSimbolo.setText(textoVelocidad);
            holder.textoSolSalida.setText(dia.getSolSalida());
            holder.textoSolPuesta.setText(dia.getSolPuesta());
            holder.textoSolMedio.setText(dia.getSolCentro());
            holder.imagenLuna.setImageLevel(dia.getLunaSimbolo());
            holder.textoFecha.setText(simbolo_descripcion[dia.getSimbolo() % 20]);
        } else {
            holder.textoFecha.setText(String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]));
        }
        // El id del bloque codifica el índice del día (negativo)
        bloquePrincipal.setId(-indice - 1);
        // Index 0 gives id -1 and index 3 gives id -4, so a listener recovers the index as -id -
        // 1.
        return bloquePrincipal;
    }

    /**
     * Adds to the shared holder the views found only in the current-conditions layout, including
     * the favourite toggle.
     */
    private class ViewHolderActual extends AdapterGeneral.ViewHolderComun {
        TextView textoSimbolo, textoTemperatura, textoSensacion, textoNubosidad, textoNiebla;
        ImageView imagenFavorito;
    }

    /**
     * Adds the day-block views. The sun and moon fields are filled only on tablets.
     */
    private class ViewHolderDia extends AdapterGeneral.ViewHolderComun {
        TextView textoDia, textoFecha, textoTemperaturaMaxima, textoTemperaturaMinima;
        public TextView textoSolSalida, textoSolPuesta, textoSolMedio;
        public ImageView imagenLuna;
    }
}
