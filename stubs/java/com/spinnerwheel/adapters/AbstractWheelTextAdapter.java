// Small replacement for this project of the android-spinnerwheel library (com.spinnerwheel): the base of the
// adapters that give a wheel its items as texts; each item is shown by a centred TextView.
package com.spinnerwheel.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	protected final Context context;
	private int colorTexto = 0xFF101010;
	private int tamanoTexto = 24;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** Texto del elemento de la posicion dada */
	protected abstract CharSequence getItemText(int indice);

	public abstract int getItemsCount();

	public void setTextColor(int color) {
		colorTexto = color;
	}

	/** Tamano del texto en sp */
	public void setTextSize(int tamano) {
		tamanoTexto = tamano;
	}

	/** Vista del elemento indice; reutiliza vistaVieja si es un TextView */
	public View getItem(int indice, View vistaVieja, ViewGroup padre) {
		// Unlike the library, whose getItem returns null for an index outside
		// 0..getItemsCount()-1, this stub has no range check and passes any index to getItemText.
		TextView vista;
		if (vistaVieja instanceof TextView) {
			vista = (TextView) vistaVieja;
		} else {
			vista = new TextView(context);
			vista.setGravity(Gravity.CENTER);
			vista.setSingleLine();
			vista.setEllipsize(TextUtils.TruncateAt.END);
			int margen = (int) (4 * context.getResources().getDisplayMetrics().density);
			vista.setPadding(margen, margen, margen, margen);
		}
		vista.setText(getItemText(indice));
		vista.setTextColor(colorTexto);
		vista.setTextSize(tamanoTexto);
		return vista;
	}
}
