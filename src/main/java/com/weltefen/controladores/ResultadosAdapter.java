/*
 * Turns each locality search result into one list row reading "name (province)", reusing a row
 * layout and hiding its temperature view. The two arrays are read in parallel by position. The
 * base ArrayAdapter receives only the names, so the row count comes from nombres.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Filas de los resultados de una búsqueda de localidades: nombre y provincia de cada resultado,
 * con el layout de las filas del menú de localidades. Las filas no atienden clics: los recibe
 * el diálogo que las muestra.
 */
public class ResultadosAdapter extends ArrayAdapter<Object> {

	private final Context contexto;
	private final int recurso;
	private final CharSequence[] nombres, provincias;

	/**
	 * provincias must have at least as many entries as nombres, because getView indexes both with
	 * the same position.
	 */
	public ResultadosAdapter(Context context, int recurso, CharSequence[] nombres, CharSequence[] provincias) {
		super(context, recurso, nombres);
		this.contexto = context;
		this.recurso = recurso;
		this.nombres = nombres;
		this.provincias = provincias;
	}

	@Override
	public View getView(int position, View vista, ViewGroup parent) {
		// The temperature view is hidden only when a row is inflated. A recycled row already has
		// it hidden, so reusing it only means resetting the text.
		if (vista == null) {
			vista = View.inflate(contexto, recurso, null);
			// Del layout de favoritos sólo se usa el nombre; lo demás, salvo la temperatura, ya está oculto
			vista.findViewById(R.id.temperatura).setVisibility(View.GONE);
		}
		((TextView) vista.findViewById(R.id.localidad_favorito)).setText(nombres[position] + " (" + provincias[position] + ")");
		return vista;
	}
}
