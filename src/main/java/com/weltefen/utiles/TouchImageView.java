/*
 * A map image that is zoomed with two fingers and panned with one by changing the view's own scale
 * and translation. That moves the frame and the base map behind it together. Touch coordinates are
 * taken in the parent's space, so they don't shift as the view transforms. aplicar clamps every
 * change so the scaled view always covers its original area, and it clips drawing to that area.
 * While zoomed in, it also turns off the sliding menu's gestures in the hosting map activity.
 */
package com.weltefen.utiles;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import com.slidingmenu.lib.SlidingMenu;
import com.weltefen.controladores.ActivityMapasAbstract;

/**
 * Imagen de mapa que se ampl&iacute;a con dos dedos y se desplaza con uno. Se transforma la vista
 * entera, as&iacute; que el fotograma y el mapa base del fondo se mueven juntos; lo que sale de
 * su sitio original no se dibuja.
 */
public class TouchImageView extends ImageView {
	private static final float ESCALA_MAXIMA = 4f;

	private final ScaleGestureDetector detectorEscala;
	private float ultimoX;
	private float ultimoY;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// With the pivot at the top-left corner, the translation is where that corner lands. The
		// focus formula and the clamping both rely on this.
		setPivotX(0);
		setPivotY(0);
		detectorEscala = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float escala = getScaleX();
				float nueva = Math.max(1f, Math.min(ESCALA_MAXIMA, escala * detector.getScaleFactor()));
				// El punto entre los dedos se queda en su sitio
				float x = detector.getFocusX() - (detector.getFocusX() - getTranslationX()) * nueva / escala;
				float y = detector.getFocusY() - (detector.getFocusY() - getTranslationY()) * nueva / escala;
				aplicar(nueva, x, y);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordenadas sin la transformacion actual, para que no cambien al ampliar o desplazar
		MotionEvent evento = MotionEvent.obtain(event);
		evento.transform(getMatrix());
		detectorEscala.onTouchEvent(evento);
		switch (evento.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Panning uses the change since the last event, and only with one finger and no pinch
			// in progress.
			if (!detectorEscala.isInProgress() && evento.getPointerCount() == 1) {
				aplicar(getScaleX(), getTranslationX() + evento.getX() - ultimoX, getTranslationY() + evento.getY() - ultimoY);
			}
			ultimoX = evento.getX();
			ultimoY = evento.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// sigue el dedo que queda
			int queda = evento.getActionIndex() == 0 ? 1 : 0;
			ultimoX = evento.getX(queda);
			ultimoY = evento.getY(queda);
			break;
		default:
			ultimoX = evento.getX();
			ultimoY = evento.getY();
		}
		// The copy made by obtain is recycled; the original event is left untouched.
		evento.recycle();
		// Always consumes the event, so the view receives the whole gesture.
		return true;
	}

	/**
	 * Aplica escala y desplazamiento sin dejar huecos dentro del sitio de la vista. Ampliada, el
	 * menu deslizante no atiende los gestos sobre el contenido.
	 */
	private void aplicar(float escala, float x, float y) {
		float ancho = getWidth();
		float alto = getHeight();
		// Example with width 400 at scale 2: x is kept between -400 and 0. At scale 1 the range
		// collapses to 0.
		x = Math.max(ancho - ancho * escala, Math.min(0, x));
		y = Math.max(alto - alto * escala, Math.min(0, y));
		setScaleX(escala);
		setScaleY(escala);
		setTranslationX(x);
		setTranslationY(y);
		if (escala > 1f) {
			// The clip rect is in unscaled view coordinates and covers only what lands inside the
			// original area. Example: x -200, scale 2, width 400 gives left 100 and right 300.
			setClipBounds(new Rect((int) (-x / escala), (int) (-y / escala), (int) ((ancho - x) / escala), (int) ((alto - y) / escala)));
		} else {
			setClipBounds(null);
		}
		if (getContext() instanceof ActivityMapasAbstract) {
			((ActivityMapasAbstract) getContext()).touchMode(escala > 1f ? SlidingMenu.TOUCHMODE_NONE : SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	/**
	 * Vuelve al tama&ntilde;o y la posici&oacute;n originales.
	 */
	public void resetCurrent() {
		aplicar(1f, 0, 0);
	}
}
