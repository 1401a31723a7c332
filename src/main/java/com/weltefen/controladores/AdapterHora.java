/*
 * Builds the rows of a list that mixes hourly forecasts, day headers and ad banners, and picks one
 * of three row types from the class of each element in objetos. getView dispatches on that type.
 * Hora and Dia rows inflate a layout once, keep the found child views in a holder stored as the
 * view's tag, and refill them on every call. Ad rows return the AdView held in the array itself.
 * The inherited tablet flag selects richer layouts and extra fields, while units, templates and
 * name arrays come from the parent adapter.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

/**
 * Clase encargada de crear las vistas de la lista de horas.
 * 
 * Existen varios estado posible de la vista, la cabecera de día, las horas y los anuncios, cada 
 * uno mostrado de forma diferente
 */
public final class AdapterHora extends AdapterGeneral implements InterfaceAdaptadorDiaHora {

	/**
	 * Layouts inflated for hour rows and, on phones, for day headers; tablets inflate a separate
	 * day layout instead.
	 */
	private final static int layoutHora = R.layout.prediccion_hora;
	private final static int layoutTitulo = R.layout.titulo_bloque;

	/**
	 * Child view ids, looked up once per inflated row and cached in the holders below.
	 */
	private final static int textoFecha = R.id.fecha;
	private final static int textoAnterior = R.id.anterior;
	private final static int textoHora = R.id.hora;
	private final static int textoDia = R.id.dia;
	private final static int textoSensacion = R.id.sensacion;
	private final static int textoTemperatura = R.id.temperatura;

	private final static int textoHumedad = R.id.humedad;
	private final static int textoNiebla = R.id.niebla;
	private final static int textoNubosidad = R.id.nubosidad;
	private final static int imagenTriangulo = R.id.triangulo;
	private final static int textoTemperaturaMaxima = R.id.maxima;
	private final static int textoTemperaturaMinima = R.id.minima;
	private final static int textoSolSalida = R.id.sol_salida;
	private final static int textoSolPuesta = R.id.sol_puesta;
	private final static int textoSolMedio = R.id.sol_medio;
	private final static int imagenLuna = R.id.luna;
	private final static int puestaLuna = R.id.luna_puesta;
	private final static int salidaLuna = R.id.luna_salida;

	public AdapterHora(Context context, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
	}

	/**
	 * Indica el numero de layout posibles, dependiendo de si exitsen horas, dias y anuncios
	 */
	@Override
	public int getViewTypeCount() {
		// Must match the three values getItemViewType can return, so the list recycles each kind
		// of row only into rows of the same kind.
		return 3;
	}

	/**
	 * Devuelve el tipo de vista de la fila insertada, exite un plantilla por cada tipo de elemento
	 */
	@Override
	public int getItemViewType(int position) {
		// Hora maps to 0, Dia to 1, and any other object to 2, which getView then casts to AdView.
		return (objetos[position] instanceof Hora ? 0 : (objetos[position] instanceof Dia ? 1 : 2));
	}

	/**
	 * Añade datos a la vista en uso o la crea si la vista aun no se ha creado
	 */
	@Override
	public View getView(int position, View bloquePrincipal, ViewGroup parent) {
		int tipo = getItemViewType(position);
		if (tipo == 0) bloquePrincipal = crearHolderParaFilasDetalleHoras(position, bloquePrincipal);
		else if (tipo == 1) bloquePrincipal = crearHolderParaDetallesDias(position, bloquePrincipal);
		else {
			// Ad rows ignore the recycled view, return the AdView stored in the array, and request
			// a new ad each time they are drawn.
			bloquePrincipal = (AdView)objetos[position];
			((AdView)bloquePrincipal).loadAd(Util.creaRequest(""));
			bloquePrincipal.setPadding(0, 2, 0, 2);
		}
		return bloquePrincipal;
	}

	/**
	 * Actualiza el contenido de las vistas que muestran los días Si no existe encargada de crear una
	 */
	private View crearHolderParaDetallesDias(int position, View bloquePrincipal) {
						
		Dia dia = (Dia)objetos[position];
		ViewHolderTitulo holder;
		// A recycled view can be reused here because day rows have their own view type, so its tag
		// holds a ViewHolderTitulo.
		if (bloquePrincipal == null) {
			holder = new ViewHolderTitulo();
			// Tablets inflate the full day layout and cache the sun, moon and temperature fields;
			// phones inflate only the title layout, so those fields stay null.
			if (tablet) {
				bloquePrincipal = View.inflate(contexto, R.layout.prediccion_dia_hora, null);

				iniciaCamposComunes(holder, bloquePrincipal);
				
				holder.textoHumedad = (TextView)bloquePrincipal.findViewById(textoHumedad);
				holder.textoTemperaturaMaxima = (TextView)bloquePrincipal.findViewById(textoTemperaturaMaxima);
				holder.textoTemperaturaMinima = (TextView)bloquePrincipal.findViewById(textoTemperaturaMinima);
				holder.textoSolSalida = (TextView)bloquePrincipal.findViewById(textoSolSalida);
				holder.textoSolPuesta = (TextView)bloquePrincipal.findViewById(textoSolPuesta);
				holder.textoSolMedio = (TextView)bloquePrincipal.findViewById(textoSolMedio);
				holder.imagenLuna = (ImageView)bloquePrincipal.findViewById(imagenLuna);
				holder.puestaLuna = (TextView)bloquePrincipal.findViewById(puestaLuna);
				holder.salidaLuna = (TextView)bloquePrincipal.findViewById(salidaLuna);
				holder.iluminacionLuna = (TextView)bloquePrincipal.findViewById(R.id.luna_iluminada);
			} else bloquePrincipal = View.inflate(contexto, layoutTitulo, null);

			holder.textoDia = (TextView)bloquePrincipal.findViewById(textoDia);
			holder.textoFecha = (TextView)bloquePrincipal.findViewById(textoFecha);
			bloquePrincipal.setTag(holder);
		} else holder = (ViewHolderTitulo)bloquePrincipal.getTag();

		// Index 0 and index 1 get the today and tomorrow labels. Later days use the 1-based
		// weekday, so weekday 1 reads dias[0].
		switch (dia.getIndice()) {
		case 0:
			holder.textoDia.setText(contexto.getResources().getString(R.string.hoy));
			break;

		case 1:
			holder.textoDia.setText(contexto.getResources().getString(R.string.manana));
			break;

		default:
			holder.textoDia.setText(dias[dia.getDiaSemana() - 1]);
			break;
		}

		holder.textoFecha.setText(String.format(plantilla_Fecha, dia.getDia(false), meses[dia.getMes()]));

		// On tablets, completarElementosTablet overwrites the label and date set above.
		if (tablet) completarElementosTablet(dia, holder, dia.getIndice(), dia.getDiaSemana());

		return bloquePrincipal;
	}

	/**
	 * Completa ciertos parametros exclusivos de las vistas de Tablet
	 * @param dia Datos de día
	 * @param holder ViewHolderTitulo
	 */
	private void completarElementosTablet(Dia dia, ViewHolderTitulo holder, int indice, int  dia_semana) {
		
		// Runs only for tablet holders, whose extra fields are filled; textoCAPE and textoMedia
		// come from the shared ViewHolderComun.
		completaDatosComunes(holder, dia);
		
		holder.textoSolSalida.setText(dia.getSolSalida());
		holder.textoSolPuesta.setText(dia.getSolPuesta());
		holder.textoSolMedio.setText(dia.getSolCentro());
		holder.imagenLuna.setImageLevel(dia.getLunaSimbolo());
		holder.salidaLuna.setText(dia.getLunaSalida());
		holder.puestaLuna.setText(dia.getLunaPuesta());
		holder.iluminacionLuna.setText(dia.getLunaIluminada() + "%");
		// Temperatures are converted to the configured unit before the unit symbol is appended.
		holder.textoTemperaturaMaxima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMaxima(), unidad_temperatura) + simbolo_temperatura);
		holder.textoTemperaturaMinima.setText(Unidades.Temperatura.convertir(dia.getTemperaturaMinima(), unidad_temperatura) + simbolo_temperatura);
		
		int viento = dia.getRachas();
		
		// Rebuilds the day label with the formatted day and month appended after a comma, so the
		// separate date field is free for other use.
		if (indice == 0) holder.textoDia.setText(contexto.getResources().getString(R.string.hoy));
		else {

			String texto;
			if (indice == 1) texto = contexto.getResources().getString(R.string.manana);
			else texto = dias[dia_semana - 1];
			if (tablet) texto = texto.concat(", " + String.format(plantilla_Fecha, dia.getDia(), meses[dia.getMes()]));
			holder.textoDia.setText(texto);

		}
		
		// The date field now shows the weather description. The modulo keeps the index below 20
		// for non-negative symbols, so symbol 23 reads entry 3.
		holder.textoFecha.setText(simbolo_descripcion[dia.getSimbolo() % 20]);
		holder.textoCAPE.setText(Integer.toString(dia.getCape()) + "J/Kg");
		int media = dia.getVelocidadViento();
        // When the mean speed equals the gusts, the mean is hidden but keeps its space
        // (INVISIBLE); hour rows use GONE instead.
        if (media == viento) holder.textoMedia.setVisibility(View.INVISIBLE);
        else {
        	holder.textoMedia.setVisibility(View.VISIBLE);
        	holder.textoMedia.setText(String.format(texto_rachas, (int)Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
        }
	}

	/**
	 * Encarga de añadir los datos a las vistas que muestran las horas
	 * @param position Posición del elemento en el adaptdar
	 * @param bloquePrincipal Vista Principal
	 * @return vista a insertar
	 */
	private View crearHolderParaFilasDetalleHoras(int position, View bloquePrincipal) {
		
		// The gust speed is read here and compared with the mean speed on tablets.
		Hora hora = (Hora)objetos[position];
		int viento = hora.getRachas(); // velocidad rachas del viento

		ViewHolderHora holder;
		if (bloquePrincipal == null) {
			
			bloquePrincipal = View.inflate(contexto, layoutHora, null);
			holder = new ViewHolderHora();
			iniciaCamposComunes(holder, bloquePrincipal);
			holder.textoHora = (TextView)bloquePrincipal.findViewById(textoHora);
			holder.textoSensacion = (TextView)bloquePrincipal.findViewById(textoSensacion);
			holder.textoTemperatura = (TextView)bloquePrincipal.findViewById(textoTemperatura);
			if (tablet) {
				holder.textoAnterior = (TextView)bloquePrincipal.findViewById(textoAnterior);
				holder.textoNiebla = (TextView)bloquePrincipal.findViewById(textoNiebla);
				holder.textoNubosidad = (TextView)bloquePrincipal.findViewById(textoNubosidad);
				
				// Transparency is applied only once, when the row is inflated, to the fog, cloud
				// and CAPE fields.
				transparencia(holder.textoNiebla);
				transparencia(holder.textoNubosidad);
				transparencia(holder.textoCAPE);
				
			} else {
				holder.imagenTriangulo = (ImageView)bloquePrincipal.findViewById(imagenTriangulo);
				// Phone rows become clickable only when the layout has the triangle, and the
				// Context must implement View.OnClickListener or this cast fails.
				if (holder.imagenTriangulo != null) bloquePrincipal.setOnClickListener((View.OnClickListener)contexto);
			}
			bloquePrincipal.setTag(holder);
		} else holder = (ViewHolderHora)bloquePrincipal.getTag();

		// The view id joins the normalized day value with the two-digit hour and parses the result
		// as an int, so "3" and hour 7 give 307. A non-numeric or out-of-range result throws
		// NumberFormatException.
		bloquePrincipal.setId(Integer.valueOf(hora.getFechaNormalizadaDia() + String.format("%02d", hora.getPosHora())));

		// The feels-like temperature is always shown on tablets and otherwise only when the
		// setting is on; GONE removes it from the layout.
		if (Configuracion.isMostrarSensacionTermica() || tablet) {
			holder.textoSensacion.setText(String.format(plantilla_temperatura, Integer.toString(Unidades.Temperatura.convertir(hora.getSensacion(), unidad_temperatura)), temperaturas[unidad_temperatura]));
			holder.textoSensacion.setOnClickListener((View.OnClickListener)contexto);
			holder.textoSensacion.setVisibility(View.VISIBLE);
		} else holder.textoSensacion.setVisibility(View.GONE);

		completaDatosComunes(holder, hora);
		// Phones show an hour such as 14 as "14h"; tablets overwrite this below with "14:00".
		holder.textoHora.setText(hora.getHoraNormalizada() + "h");

		holder.textoTemperatura.setText(String.format(
				plantilla_temperatura,
				Integer.toString(Unidades.Temperatura.convertir(hora.getTemperatura(), unidad_temperatura)),
				temperaturas[unidad_temperatura]));
		// el nivel del fondo indica la dirección del viento
		Drawable aux = holder.textoViento.getBackground();
		// Rows whose wind view has no background skip setting its level.
		if(aux != null) aux.setLevel(hora.getSimboloViento());
		
		if (tablet) {
			
			int media = hora.getVelocidadViento(); //velocidad media
			// The previous-hour label uses the preceding item when it is a Hora. Otherwise it
			// steps back one hour with wraparound, so hour 0 shows 23:00.
			holder.textoHora.setText(hora.getHoraNormalizada() + ":00");
			
			// determina la hora anterior
			if ((position > 0) && (objetos[position - 1] instanceof Hora))
				holder.textoAnterior.setText(((Hora)(objetos[position - 1])).getHoraNormalizada() + ":00");
			else holder.textoAnterior.setText(((hora.getHoraNormalizada() + 23) % 24) + ":00");

			holder.textoNiebla.setText(hora.getNiebla() + "%");
			holder.textoNubosidad.setText(hora.getNubosidad() + "%");
			holder.textoCAPE.setText(hora.getCape() + "J/Kg");
			holder.textoVientoSimbolo.setText(textoVelocidad);
            
			// The mean speed is shown, converted to the configured unit, only when it differs from
			// the gusts.
			if (media != viento) {
				holder.textoMedia.setVisibility(View.VISIBLE);
				holder.textoMedia.setText(String.format(texto_rachas, (int)Unidades.Velocidad.convertir(media, unidad_velocidad), textoVelocidad));
			} else holder.textoMedia.setVisibility(View.GONE);			
		}

		return bloquePrincipal;
		
	}
	
	/**
	 * Clase encargada de contener las vistas para las filas con las horas
	 *
	 */
	private class ViewHolderHora extends ViewHolderComun {
		
		/**
		 * Tablet-only fields stay null on phones. imagenTriangulo is set only on phones and may be
		 * null if the layout lacks it.
		 */
		TextView textoAnterior, textoSensacion, textoHora, textoTemperatura;
		ImageView imagenTriangulo;		
		TextView textoNiebla, textoNubosidad;
	}
	
	/**
	 * rellena los componentes de la lista que muestran días
	 */
	private class ViewHolderTitulo extends ViewHolderComun {

		/**
		 * The temperature, sun and moon fields are filled only from the tablet layout and stay
		 * null on phones.
		 */
		TextView textoDia, textoFecha, textoTemperaturaMaxima, textoTemperaturaMinima,
	             textoSolSalida, textoSolPuesta, textoSolMedio, puestaLuna, salidaLuna, iluminacionLuna;
		ImageView imagenLuna;
		
	}


}
