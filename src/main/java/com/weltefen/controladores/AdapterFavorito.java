/*
 * Adapter for the location menu, backed by one mixed list: Integer markers render as section
 * headers and Localidad objects as location rows. It reports two view types, so recycled header
 * and location views are never swapped. Callers either edit the list from getObjetos and then call
 * recargar, or use limpiar and addTodas, which edit and notify in one step. How a row looks
 * depends on ordenarActivo, which shows the drag handle, and on each location's pending-delete
 * flag.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.utiles.Unidades;

import java.util.ArrayList;
import java.util.List;

/**
 * Lista del menú de localidades. Sus objetos son las cabeceras (Integer 1: últimas visitadas,
 * Integer 2: favoritas) y las localidades de cada grupo. La lista de getObjetos() es la misma que
 * muestra el adaptador.
 *
 * Una localidad pendiente de borrar muestra el botón de confirmación, cuyo id es
 * -(posición * 100) y cuyo clic va al escuchador dado.
 */
public class AdapterFavorito extends ArrayAdapter<Object> {

	private static final int TIPO_LOCALIDAD = 0;
	private static final int TIPO_CABECERA = 1;

	private final Context contexto;
	private final int recurso;
	private final View.OnClickListener escuchador;
	/**
	 * The same list instance is handed to ArrayAdapter, so edits made through getObjetos are
	 * exactly what the adapter shows.
	 */
	private final List<Object> objetos;
	private boolean ordenarActivo = false;

	public AdapterFavorito(Context context, int recurso, View.OnClickListener escuchador) {
		this(context, recurso, escuchador, new ArrayList<Object>());
	}

	/**
	 * Private, so the backing list is always created here and shared with the superclass.
	 */
	private AdapterFavorito(Context context, int recurso, View.OnClickListener escuchador, List<Object> objetos) {
		super(context, recurso, objetos);
		this.contexto = context;
		this.recurso = recurso;
		this.escuchador = escuchador;
		this.objetos = objetos;
	}

	/**
	 * Activa o desactiva la ordenación. Sin localidades no se activa. Al desactivarla se quita
	 * la cabecera de favoritas si quedó vacía. Devuelve el estado aplicado.
	 */
	public boolean setOrdenarActivo(boolean activo) {
		boolean hayLocalidades = false;
		// Headers are Integers, so only Localidad entries count; a list holding only headers
		// cannot turn sorting on.
		for (Object objeto : objetos) {
			hayLocalidades |= objeto instanceof Localidad;
		}
		ordenarActivo = activo && hayLocalidades;
		// Example: [1, A, B, 2] becomes [1, A, B] when sorting is turned off. This method does not
		// notify, so callers refresh the list with recargar.
		if (!ordenarActivo && !objetos.isEmpty() && objetos.get(objetos.size() - 1).equals(2)) {
			objetos.remove(objetos.size() - 1);
		}
		return ordenarActivo;
	}

	public boolean isOrdenarActivo() {
		return ordenarActivo;
	}

	public List<Object> getObjetos() {
		return objetos;
	}

	public Object getObjeto(int posicion) {
		return objetos.get(posicion);
	}

	public void recargar() {
		notifyDataSetChanged();
	}

	public void limpiar() {
		objetos.clear();
		notifyDataSetChanged();
	}

	public void addTodas(ArrayList<Localidad> localidades) {
		objetos.addAll(localidades);
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Must agree with the 2 returned by getViewTypeCount, so headers and locations are
		// recycled separately.
		return objetos.get(position) instanceof Integer ? TIPO_CABECERA : TIPO_LOCALIDAD;
	}

	@Override
	public View getView(int position, View vista, ViewGroup parent) {
		Object objeto = objetos.get(position);
		if (objeto instanceof Integer) {
			if (vista == null) {
				vista = View.inflate(contexto, R.layout.bloque_favoritas, null);
			}
			((TextView) vista.findViewById(R.id.etiqueta)).setText(objeto.equals(1) ? R.string.ultimas_visitadas : R.string.favoritos);
			return vista;
		}

		ViewHolder holder;
		if (vista == null) {
			vista = View.inflate(contexto, recurso, null);
			holder = new ViewHolder();
			holder.nombre = (TextView) vista.findViewById(R.id.localidad_favorito);
			holder.temperatura = (TextView) vista.findViewById(R.id.temperatura);
			holder.arrastre = vista.findViewById(R.id.drag_handle);
			holder.borrar = vista.findViewById(R.id.localidad_borrar);
			holder.confirmar = vista.findViewById(R.id.confirmar_borrar);
			// The listener is attached only once, when the row is inflated. The id set below tells
			// the listener which position was clicked.
			holder.confirmar.setOnClickListener(escuchador);
			vista.setTag(holder);
		} else {
			holder = (ViewHolder) vista.getTag();
		}
		Localidad localidad = (Localidad) objeto;
		holder.nombre.setText(localidad.getNombre());
		holder.temperatura.setText(temperaturaActual(localidad));
		holder.arrastre.setVisibility(ordenarActivo ? View.VISIBLE : View.GONE);
		int pendiente = localidad.isPendBorrar() ? View.VISIBLE : View.GONE;
		holder.borrar.setVisibility(pendiente);
		holder.confirmar.setVisibility(pendiente);
		// Example: the row at position 3 gets id -300, and position 0 gets 0. The id is rewritten
		// on every bind because a recycled row moves to new positions.
		holder.confirmar.setId(-(position * 100));
		return vista;
	}

	/**
	 * Temperatura de la hora en curso, si la predicción de la localidad está cargada.
	 */
	private String temperaturaActual(Localidad localidad) {
		if (localidad.getPrediccion() != null) {
			Dia dia = localidad.getPrediccion().getDia(0);
			// Looks up the current hour in day 0 of the forecast. A missing day or hour falls
			// through and returns an empty string.
			Hora hora = dia == null ? null : dia.buscarHora(Hora.horaActual());
			if (hora != null) {
				int unidad = Unidades.getUnidadTemperatura();
				// The same unit index chooses both the conversion and the symbol from
				// temperatura_simbolo; for example, index 1 appends that array's second symbol.
				return Unidades.Temperatura.convertir(hora.getTemperatura(), unidad)
						+ contexto.getResources().getStringArray(R.array.temperatura_simbolo)[unidad];
			}
		}
		return "";
	}

	private static class ViewHolder {
		TextView nombre, temperatura;
		View arrastre, borrar, confirmar;
	}
}
