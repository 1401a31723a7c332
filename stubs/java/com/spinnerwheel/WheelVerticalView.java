// Small replacement for this project of the android-spinnerwheel library (com.spinnerwheel): a vertical wheel that
// shows its adapter's items one under another, the current one in the middle between two lines and the others
// dimmed; dragging scrolls it (with a fling), a tap on an item brings it to the middle, and it always stops centred.
package com.spinnerwheel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public class WheelVerticalView extends AbstractWheel {

	/** Desplazamiento en pixeles de los elementos respecto al actual; positivo hacia abajo */
	private float desplazamiento = 0f;
	private int altoItem = 0;

	private final int umbralToque;
	private VelocityTracker velocidad;
	private float yInicio;
	private float yUltimo;
	private boolean arrastrando;
	private ValueAnimator animacion;

	private final Paint pincelLinea = new Paint();

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		umbralToque = ViewConfiguration.get(context).getScaledTouchSlop();
		// Line colour and width are fixed and the attributes go only to the View constructor,
		// whereas the library's wheel reads its styled attributes, such as the selection divider
		// and visible items.
		pincelLinea.setColor(0x99FFFFFF);
		pincelLinea.setStrokeWidth(Math.max(1f, 2 * getResources().getDisplayMetrics().density));
	}

	@Override
	protected void onMeasure(int anchoSpec, int altoSpec) {
		int anchoDisponible = MeasureSpec.getSize(anchoSpec) - getPaddingLeft() - getPaddingRight();
		int modoAncho = MeasureSpec.getMode(anchoSpec);
		int specHijo = modoAncho == MeasureSpec.UNSPECIFIED
				? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
				: MeasureSpec.makeMeasureSpec(Math.max(0, anchoDisponible), MeasureSpec.AT_MOST);
		int anchoMaximo = 0;
		int alto = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View hijo = getChildAt(i);
			hijo.measure(specHijo, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			anchoMaximo = Math.max(anchoMaximo, hijo.getMeasuredWidth());
			alto = Math.max(alto, hijo.getMeasuredHeight());
		}
		if (alto > 0) {
			altoItem = alto;
		} else if (altoItem == 0) {
			altoItem = (int) (40 * getResources().getDisplayMetrics().density);
		}
		int ancho = resolveSize(anchoMaximo + getPaddingLeft() + getPaddingRight(), anchoSpec);
		int altoTotal = resolveSize(altoItem * getVisibleItems() + getPaddingTop() + getPaddingBottom(), altoSpec);
		setMeasuredDimension(ancho, altoTotal);

		int anchoHijo = Math.max(0, ancho - getPaddingLeft() - getPaddingRight());
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(anchoHijo, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(altoItem, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean cambio, int l, int t, int r, int b) {
		colocar();
	}

	private float getCentro() {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
	}

	/** Situa cada hijo segun su distancia al actual y el desplazamiento, y atenua los que no son el actual */
	private void colocar() {
		float arriba = getCentro() - altoItem / 2f + desplazamiento;
		for (int i = 0; i < getChildCount(); i++) {
			View hijo = getChildAt(i);
			int indice = primerIndice + i;
			int y = Math.round(arriba + (indice - getCurrentItem()) * altoItem);
			hijo.layout(getPaddingLeft(), y, getWidth() - getPaddingRight(), y + altoItem);
			hijo.setAlpha(indice == getCurrentItem() ? 1f : 1f - 0.7f * coeficiente);
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Lineas que marcan el elemento seleccionado
		float centro = getCentro();
		canvas.drawLine(getPaddingLeft(), centro - altoItem / 2f, getWidth() - getPaddingRight(),
				centro - altoItem / 2f, pincelLinea);
		canvas.drawLine(getPaddingLeft(), centro + altoItem / 2f, getWidth() - getPaddingRight(),
				centro + altoItem / 2f, pincelLinea);
	}

	/** Mueve los elementos dy pixeles, cambiando el actual cada vez que otro pasa por el centro */
	private void desplazar(float dy) {
		desplazamiento += dy;
		int cantidad = getCantidad();
		float mitad = altoItem / 2f;
		while (desplazamiento > mitad && getCurrentItem() > 0) {
			desplazamiento -= altoItem;
			cambiarActual(getCurrentItem() - 1);
		}
		while (desplazamiento < -mitad && getCurrentItem() < cantidad - 1) {
			desplazamiento += altoItem;
			cambiarActual(getCurrentItem() + 1);
		}
		// The ends stop half an item past the first and last entries; the library's wheel can
		// instead wrap around when set cyclic.
		if (getCurrentItem() == 0 && desplazamiento > mitad) {
			desplazamiento = mitad;
		}
		if (getCurrentItem() >= cantidad - 1 && desplazamiento < -mitad) {
			desplazamiento = -mitad;
		}
		colocar();
	}

	/** Lleva la rueda, animando, hasta dejar centrado el elemento objetivo */
	private void irA(int objetivo) {
		detenerAnimacion();
		objetivo = Math.max(0, Math.min(getCantidad() - 1, objetivo));
		final float recorrido = (getCurrentItem() - objetivo) * (float) altoItem - desplazamiento;
		if (Math.abs(recorrido) < 0.5f) {
			desplazar(-desplazamiento);
			return;
		}
		animacion = ValueAnimator.ofFloat(0f, recorrido);
		animacion.setDuration(Math.min(600, 200 + 60 * Math.abs(getCurrentItem() - objetivo)));
		animacion.setInterpolator(new DecelerateInterpolator());
		animacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			private float hecho = 0f;

			@Override
			public void onAnimationUpdate(ValueAnimator animador) {
				float valor = (Float) animador.getAnimatedValue();
				desplazar(valor - hecho);
				hecho = valor;
				if (animador.getAnimatedFraction() >= 1f && desplazamiento != 0f) {
					desplazar(-desplazamiento);
				}
			}
		});
		animacion.start();
	}

	private void detenerAnimacion() {
		if (animacion != null) {
			ValueAnimator anterior = animacion;
			animacion = null;
			anterior.cancel();
		}
	}

	@Override
	protected void terminarMovimiento() {
		detenerAnimacion();
		arrastrando = false;
		desplazamiento = 0f;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evento) {
		if (!isEnabled() || getCantidad() == 0 || altoItem == 0) {
			return false;
		}
		if (velocidad == null) {
			velocidad = VelocityTracker.obtain();
		}
		velocidad.addMovement(evento);
		float y = evento.getY();
		switch (evento.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			detenerAnimacion();
			yInicio = y;
			yUltimo = y;
			arrastrando = false;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!arrastrando && Math.abs(y - yInicio) > umbralToque) {
				arrastrando = true;
				yUltimo = y;
			}
			if (arrastrando) {
				desplazar(y - yUltimo);
				yUltimo = y;
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (arrastrando) {
				velocidad.computeCurrentVelocity(1000);
				// Un lanzamiento sigue un cuarto de segundo a la velocidad final
				float distancia = desplazamiento + velocidad.getYVelocity() * 0.25f;
				// The library flings with a Scroller that slows to a stop; here the quarter-second
				// guess is rounded to a whole number of items and animated by irA.
				irA(getCurrentItem() - Math.round(distancia / altoItem));
			} else {
				// Un toque sobre otro elemento lo lleva al centro
				irA(getCurrentItem() + Math.round((y - getCentro() - desplazamiento) / altoItem));
				performClick();
			}
			liberarVelocidad();
			arrastrando = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			irA(getCurrentItem());
			liberarVelocidad();
			arrastrando = false;
			return true;
		default:
			return true;
		}
	}

	private void liberarVelocidad() {
		if (velocidad != null) {
			velocidad.recycle();
			velocidad = null;
		}
	}
}
