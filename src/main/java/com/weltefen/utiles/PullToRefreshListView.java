/*
 * A ListView with a non-selectable header, hidden by a negative top padding equal to the header's
 * measured height. dispatchTouchEvent follows the vertical drag before the rows get the event.
 * Half the finger distance is revealed as padding. Past the header height the state becomes
 * SOLTAR, and lifting the finger then calls actualizar, which shows the progress view and calls
 * the listener. The header stays open in ACTUALIZANDO until onRefreshComplete returns everything
 * to REPOSO.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weltefen.controladores.R;

/**
 * Lista que, arrastrada hacia abajo desde su primera fila, muestra una cabecera y al soltarla
 * pide la actualización a su OnRefreshListener. onRefreshComplete vuelve a ocultarla.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private static final int REPOSO = 0;
	private static final int ARRASTRANDO = 1;
	private static final int SOLTAR = 2;
	private static final int ACTUALIZANDO = 3;

	private OnRefreshListener escuchador;
	private final View cabecera, imagen, progreso;
	private final TextView texto, actualizado;
	private String etiquetaSuelta = "", etiquetaArrastra = "", etiquetaActualizando = "";
	private int estado = REPOSO;
	/**
	 * -1 marks a gesture that did not start with the list at its top, so moves are ignored.
	 */
	private float yInicial = -1;
	private final int altoCabecera;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		cabecera = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		imagen = cabecera.findViewById(R.id.pull_to_refresh_image);
		progreso = cabecera.findViewById(R.id.pull_to_refresh_progress);
		texto = (TextView) cabecera.findViewById(R.id.pull_to_refresh_text);
		actualizado = (TextView) cabecera.findViewById(R.id.pull_to_refresh_updated_at);
		addHeaderView(cabecera, null, false);
		// The header is measured without constraints before any layout, so its height is known for
		// the padding.
		cabecera.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		altoCabecera = cabecera.getMeasuredHeight();
		reposo();
	}

	public void setOnRefreshListener(OnRefreshListener escuchador) {
		this.escuchador = escuchador;
	}

	/**
	 * Textos de la cabecera: al pasar el punto de actualización, mientras se arrastra y mientras se
	 * actualiza.
	 */
	public void setEtiquetas(String suelta, String arrastra, String actualizando) {
		etiquetaSuelta = suelta;
		etiquetaArrastra = arrastra;
		etiquetaActualizando = actualizando;
		// Refreshes the visible text at once, using the label for the current state.
		texto.setText(estado == ACTUALIZANDO ? actualizando : arrastra);
	}

	/**
	 * Termina la actualización (si la hay) y oculta la cabecera. Un texto no vacío pasa a ser el de
	 * la última actualización.
	 */
	public void onRefreshComplete(CharSequence ultimaActualizacion) {
		if (ultimaActualizacion != null && ultimaActualizacion.length() > 0) {
			actualizado.setText(ultimaActualizacion);
			actualizado.setVisibility(View.VISIBLE);
		}
		reposo();
	}

	/**
	 * Se sigue el gesto aquí, antes que las filas, que pueden quedarse con la pulsación.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Sólo con la lista en su principio
			yInicial = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (estado != ACTUALIZANDO && yInicial >= 0 && getFirstVisiblePosition() == 0) {
				// Example with a header 100 high: a finger 260 below the start gives 130, which
				// becomes SOLTAR with padding 30. A finger 120 below gives 60, which becomes
				// ARRASTRANDO with padding -40. A finger above the start gives 0.
				int distancia = Math.max(0, (int) ((ev.getY() - yInicial) / 2));
				// From REPOSO, a move up or no move changes nothing, so normal scrolling leaves
				// the header alone. Once dragging has started, moving back up lowers the padding
				// to fully hidden again.
				if (distancia > 0 || estado != REPOSO) {
					estado = distancia > altoCabecera ? SOLTAR : ARRASTRANDO;
					cabecera.setPadding(0, distancia - altoCabecera, 0, 0);
					texto.setText(estado == SOLTAR ? etiquetaSuelta : etiquetaArrastra);
					imagen.setRotation(estado == SOLTAR ? 180 : 0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			yInicial = -1;
			// A cancel collapses the header even in SOLTAR; only a real lift starts the refresh.
			if (estado == SOLTAR && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				actualizar();
			} else if (estado != ACTUALIZANDO) {
				reposo();
			}
			break;
		}
		// The event is always passed on, so the list still scrolls and the rows still get their
		// touches.
		return super.dispatchTouchEvent(ev);
	}

	private void actualizar() {
		estado = ACTUALIZANDO;
		// The padding is 0 so the whole header stays shown while the refresh runs.
		cabecera.setPadding(0, 0, 0, 0);
		texto.setText(etiquetaActualizando);
		imagen.setVisibility(View.GONE);
		progreso.setVisibility(View.VISIBLE);
		if (escuchador != null) {
			escuchador.onRefresh();
		}
	}

	private void reposo() {
		estado = REPOSO;
		cabecera.setPadding(0, -altoCabecera, 0, 0);
		texto.setText(etiquetaArrastra);
		imagen.setRotation(0);
		imagen.setVisibility(View.VISIBLE);
		progreso.setVisibility(View.GONE);
	}
}
