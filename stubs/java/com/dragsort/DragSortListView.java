// Small replacement for this project of the DragSortListView library (com.dragsort): a ListView whose rows can be
// dragged to another place (a floating copy follows the finger and the drop listener gets the old and new
// positions) and flung sideways (the remove listener gets the position; the list itself changes nothing). The
// DragSortController set as its touch listener decides when a drag or a fling starts.
package com.dragsort;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

public class DragSortListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	public interface RemoveListener {
		void remove(int which);
	}

	/** Crea, mueve y descarta la vista flotante que sigue al dedo durante un arrastre */
	public interface FloatViewManager {
		View onCreateFloatView(int position);

		void onDragFloatView(View floatView, Point floatPoint, Point touchPoint);

		void onDestroyFloatView(View floatView);
	}

	private DropListener oyenteSoltar;
	private RemoveListener oyenteQuitar;
	private FloatViewManager gestorFlotante;

	private final int umbralToque;
	private final int velocidadLanzamiento;
	private final int pasoDesplazamiento;

	/** Gesto en curso, identificado por el instante de su pulsacion */
	private long inicioGesto = Long.MIN_VALUE;
	private int posicionToque = INVALID_POSITION;
	private boolean lanzarPermitido;
	private float xToque;
	private float yToque;
	private boolean deslizando;
	private View filaDeslizada;

	private boolean arrastrando;
	private int posicionOrigen;
	private int posicionDestino;
	private View vistaFlotante;
	private int desfaseY;
	private final Point puntoFlotante = new Point();
	private final Point puntoToque = new Point();
	private final Paint pincelDestino = new Paint();

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuracion = ViewConfiguration.get(context);
		umbralToque = configuracion.getScaledTouchSlop();
		velocidadLanzamiento = configuracion.getScaledMinimumFlingVelocity() * 8;
		float densidad = getResources().getDisplayMetrics().density;
		pasoDesplazamiento = (int) (8 * densidad);
		pincelDestino.setColor(0xFF33B5E5);
		pincelDestino.setStrokeWidth(3 * densidad);
	}

	public void setDropListener(DropListener oyente) {
		oyenteSoltar = oyente;
	}

	public void setRemoveListener(RemoveListener oyente) {
		oyenteQuitar = oyente;
	}

	public void setFloatViewManager(FloatViewManager gestor) {
		gestorFlotante = gestor;
	}

	boolean isArrastrando() {
		return arrastrando;
	}

	/** Empieza un gesto sobre la fila posicion; lanzarPermitido dice si un lanzamiento lateral la quita */
	void empezarGesto(int posicion, MotionEvent evento, boolean lanzarPermitido) {
		limpiarGesto();
		inicioGesto = evento.getDownTime();
		posicionToque = posicion;
		this.lanzarPermitido = lanzarPermitido;
		xToque = evento.getX();
		yToque = evento.getY();
	}

	void limpiarGesto() {
		if (filaDeslizada != null) {
			filaDeslizada.setTranslationX(0f);
		}
		filaDeslizada = null;
		deslizando = false;
		posicionToque = INVALID_POSITION;
		inicioGesto = Long.MIN_VALUE;
	}

	/** Empieza a arrastrar la fila posicion, cogida en el punto (x, y) de la lista */
	boolean iniciarArrastre(int posicion, int x, int y) {
		if (arrastrando || gestorFlotante == null || posicion < 0 || posicion >= getCount()) {
			return false;
		}
		View fila = getChildAt(posicion - getFirstVisiblePosition());
		if (fila == null) {
			return false;
		}
		vistaFlotante = gestorFlotante.onCreateFloatView(posicion);
		if (vistaFlotante == null) {
			return false;
		}
		if (vistaFlotante.getLayoutParams() == null) {
			vistaFlotante.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					fila.getHeight()));
		}
		medirFlotante();
		posicionOrigen = posicion;
		posicionDestino = posicion;
		desfaseY = y - fila.getTop();
		arrastrando = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		moverArrastre(x, y);
		return true;
	}

	private void medirFlotante() {
		ViewGroup.LayoutParams parametros = vistaFlotante.getLayoutParams();
		int ancho = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
		int altoSpec = parametros.height > 0
				? MeasureSpec.makeMeasureSpec(parametros.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		vistaFlotante.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY), altoSpec);
		vistaFlotante.layout(0, 0, vistaFlotante.getMeasuredWidth(), vistaFlotante.getMeasuredHeight());
	}

	private void moverArrastre(int x, int y) {
		puntoToque.set(x, y);
		puntoFlotante.set(getPaddingLeft(), y - desfaseY);
		gestorFlotante.onDragFloatView(vistaFlotante, puntoFlotante, puntoToque);
		medirFlotante();
		int alto = vistaFlotante.getHeight();
		puntoFlotante.y = Math.max(-alto / 2, Math.min(getHeight() - alto / 2, puntoFlotante.y));
		posicionDestino = destinoEn(puntoFlotante.y + alto / 2);

		// Cerca de los bordes la lista se desplaza para alcanzar las filas ocultas
		int franja = getHeight() / 6;
		if (y < franja && canScrollList(-1)) {
			scrollListBy(-pasoDesplazamiento);
		} else if (y > getHeight() - franja && canScrollList(1)) {
			scrollListBy(pasoDesplazamiento);
		}
		invalidate();
	}

	/** Posicion de la fila bajo la altura y, o la primera o la ultima si cae fuera de las filas */
	private int destinoEn(int y) {
		if (getChildCount() == 0) {
			return posicionOrigen;
		}
		int posicion = pointToPosition(getWidth() / 2, y);
		if (posicion == INVALID_POSITION) {
			posicion = y < getChildAt(0).getTop() ? getFirstVisiblePosition() : getCount() - 1;
		}
		return Math.max(0, Math.min(getCount() - 1, posicion));
	}

	private void terminarArrastre(boolean soltar) {
		View flotante = vistaFlotante;
		arrastrando = false;
		vistaFlotante = null;
		limpiarGesto();
		if (gestorFlotante != null) {
			gestorFlotante.onDestroyFloatView(flotante);
		}
		invalidate();
		if (soltar && oyenteSoltar != null) {
			oyenteSoltar.drop(posicionOrigen, posicionDestino);
		}
	}

	/**
	 * Sigue el gesto empezado con empezarGesto: mueve un arrastre o desliza la fila tocada y, al
	 * levantar el dedo tras un movimiento lateral rapido o largo, la quita. Devuelve si el evento se
	 * consumio.
	 */
	boolean gestionarToque(MotionEvent evento) {
		if (evento.getDownTime() != inicioGesto) {
			return false;
		}
		int accion = evento.getActionMasked();
		if (arrastrando) {
			if (accion == MotionEvent.ACTION_MOVE) {
				moverArrastre((int) evento.getX(), (int) evento.getY());
			} else if (accion == MotionEvent.ACTION_UP) {
				terminarArrastre(true);
			} else if (accion == MotionEvent.ACTION_CANCEL) {
				terminarArrastre(false);
			}
			return true;
		}
		if (posicionToque == INVALID_POSITION) {
			return false;
		}
		float dx = evento.getX() - xToque;
		float dy = evento.getY() - yToque;
		switch (accion) {
		case MotionEvent.ACTION_MOVE:
			if (!deslizando && lanzarPermitido && Math.abs(dx) > umbralToque && Math.abs(dx) > Math.abs(dy)) {
				deslizando = true;
				filaDeslizada = getChildAt(posicionToque - getFirstVisiblePosition());
				// La lista deja la pulsacion: ni clic ni desplazamiento vertical
				MotionEvent cancelar = MotionEvent.obtain(evento);
				cancelar.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancelar);
				cancelar.recycle();
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
			}
			if (deslizando && filaDeslizada != null) {
				filaDeslizada.setTranslationX(dx);
			}
			return deslizando;
		case MotionEvent.ACTION_UP:
			if (!deslizando) {
				limpiarGesto();
				return false;
			}
			int posicion = posicionToque;
			long duracion = Math.max(1, evento.getEventTime() - evento.getDownTime());
			boolean lanzado = Math.abs(dx) > getWidth() / 3f
					|| Math.abs(dx) * 1000f / duracion > velocidadLanzamiento;
			limpiarGesto();
			if (lanzado && oyenteQuitar != null) {
				oyenteQuitar.remove(posicion);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			boolean consumido = deslizando;
			limpiarGesto();
			return consumido;
		default:
			return deslizando;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evento) {
		// Los eventos de un arrastre o deslizamiento que el controlador no reciba llegan aqui
		if ((arrastrando || deslizando) && gestionarToque(evento)) {
			return true;
		}
		return super.onTouchEvent(evento);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (arrastrando && vistaFlotante != null) {
			// Linea donde caera la fila y, encima, la vista flotante
			View destino = getChildAt(posicionDestino - getFirstVisiblePosition());
			if (destino != null) {
				float y = posicionDestino > posicionOrigen ? destino.getBottom() : destino.getTop();
				canvas.drawLine(getPaddingLeft(), y, getWidth() - getPaddingRight(), y, pincelDestino);
			}
			canvas.save();
			canvas.translate(puntoFlotante.x, puntoFlotante.y);
			vistaFlotante.draw(canvas);
			canvas.restore();
		}
	}
}
