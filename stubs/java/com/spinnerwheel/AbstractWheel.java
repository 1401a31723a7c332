// Small replacement for this project of the android-spinnerwheel library (com.spinnerwheel): the state of a wheel
// (adapter, current item, visible items, listeners) and the item views around the current one. The layout and the
// touch handling are in WheelVerticalView.
package com.spinnerwheel;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.spinnerwheel.adapters.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends ViewGroup {

	private AbstractWheelTextAdapter adaptador;
	private int actual = 0;
	private int visibles = 5;
	private final List<OnWheelChangedListener> oyentes = new ArrayList<OnWheelChangedListener>();

	/** Intensidad (0-1) con que se atenuan los elementos que no son el actual */
	protected float coeficiente = 0.5f;

	/** Indice del elemento que muestra el primer hijo */
	protected int primerIndice = 0;

	public AbstractWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void setVisibleItems(int cantidad) {
		visibles = cantidad;
		reconstruir();
	}

	protected int getVisibleItems() {
		return visibles;
	}

	/**
	 * Pone un adaptador nuevo. El elemento actual se conserva; si ya no existe pasa al ultimo y se
	 * avisa del cambio.
	 */
	public void setViewAdapter(AbstractWheelTextAdapter adaptador) {
		// Only AbstractWheelTextAdapter is taken, and changes to its data are not watched; the
		// library's wheel takes any WheelViewAdapter and redraws through a data set observer.
		this.adaptador = adaptador;
		int cantidad = getCantidad();
		terminarMovimiento();
		if (cantidad > 0 && actual >= cantidad) {
			cambiarActual(cantidad - 1);
		} else {
			reconstruir();
		}
	}

	/** Mueve la rueda al elemento indice; fuera de rango no hace nada */
	public void setCurrentItem(int indice) {
		if (indice < 0 || indice >= getCantidad()) {
			return;
		}
		terminarMovimiento();
		cambiarActual(indice);
	}

	public int getCurrentItem() {
		return actual;
	}

	public void addChangingListener(OnWheelChangedListener oyente) {
		oyentes.add(oyente);
	}

	public void setSelectorPaintCoeff(float coeficiente) {
		this.coeficiente = coeficiente;
		requestLayout();
		invalidate();
	}

	protected int getCantidad() {
		return adaptador == null ? 0 : adaptador.getItemsCount();
	}

	/** Detiene cualquier desplazamiento en curso y deja la rueda centrada en el actual */
	protected abstract void terminarMovimiento();

	/** Cambia el elemento actual, rehace las vistas y avisa a los oyentes si de verdad cambio */
	protected void cambiarActual(int nuevo) {
		int anterior = actual;
		actual = nuevo;
		reconstruir();
		if (anterior != nuevo) {
			for (OnWheelChangedListener oyente : new ArrayList<OnWheelChangedListener>(oyentes)) {
				oyente.onChanged(this, anterior, nuevo);
			}
		}
	}

	/** Rehace los hijos: los elementos visibles alrededor del actual, y uno mas por cada lado */
	protected void reconstruir() {
		List<View> viejas = new ArrayList<View>();
		for (int i = 0; i < getChildCount(); i++) {
			viejas.add(getChildAt(i));
		}
		removeAllViewsInLayout();
		int cantidad = getCantidad();
		int margen = visibles / 2 + 1;
		primerIndice = Math.max(0, actual - margen);
		int ultimo = Math.min(cantidad - 1, actual + margen);
		for (int i = primerIndice; i <= ultimo; i++) {
			View vieja = viejas.isEmpty() ? null : viejas.remove(viejas.size() - 1);
			View vista = adaptador.getItem(i, vieja, this);
			if (vista.getParent() instanceof ViewGroup) {
				((ViewGroup) vista.getParent()).removeView(vista);
			}
			addViewInLayout(vista, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT), true);
		}
		requestLayout();
		invalidate();
	}
}
