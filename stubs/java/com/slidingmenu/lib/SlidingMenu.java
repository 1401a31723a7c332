// Small replacement for this project of the SlidingMenu library (its SlidingMenu view): the activity's content
// with a menu behind it on the left (or on the right in mode RIGHT) and, in mode LEFT_RIGHT, a second menu on the
// right. Both menus are part of the view tree from the moment they are set. The content slides aside to show a
// menu, by showMenu/showSecondaryMenu or by a horizontal drag as the touch mode allows, and back by showContent,
// a tap on the content left visible or a drag back.
package com.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	/** Estados: contenido a la vista, menu abierto, menu secundario abierto */
	private static final int CONTENIDO = 0;
	private static final int MENU = 1;
	private static final int SECUNDARIO = 2;

	private final FrameLayout marcoMenu;
	private final FrameLayout marcoSecundario;
	private final FrameLayout marcoContenido;

	private int modo = LEFT;
	private int modoToque = TOUCHMODE_MARGIN;
	private boolean deslizable = true;
	private int estado = CONTENIDO;

	/** Parte del contenido que queda a la vista con un menu abierto */
	private final int margenDetras;
	/** Franja del borde desde la que se puede arrastrar en TOUCHMODE_MARGIN */
	private final int margenToque;
	private Drawable sombra;
	private Drawable sombraSecundaria;

	private final int umbralToque;
	private final int velocidadMinima;
	private VelocityTracker velocidad;
	private float xInicio;
	private float yInicio;
	private float posicionInicio;
	private boolean candidato;
	private boolean arrastrando;
	private ValueAnimator animacion;

	public SlidingMenu(Context context) {
		super(context);
		float densidad = getResources().getDisplayMetrics().density;
		// The part of the content left showing is fixed at 60 dp here, while the library lets
		// setBehindOffset choose it.
		margenDetras = (int) (60 * densidad);
		margenToque = (int) (48 * densidad);
		ViewConfiguration configuracion = ViewConfiguration.get(context);
		umbralToque = configuracion.getScaledTouchSlop();
		velocidadMinima = configuracion.getScaledMinimumFlingVelocity() * 4;

		marcoMenu = new FrameLayout(context);
		marcoSecundario = new FrameLayout(context);
		marcoContenido = new FrameLayout(context);
		addView(marcoMenu);
		addView(marcoSecundario);
		addView(marcoContenido);
		colocar(0f);
	}

	public void setContent(View vista) {
		poner(marcoContenido, vista);
	}

	public void setMenu(View vista) {
		poner(marcoMenu, vista);
	}

	public View getMenu() {
		return marcoMenu.getChildCount() > 0 ? marcoMenu.getChildAt(0) : null;
	}

	public void setSecondaryMenu(View vista) {
		poner(marcoSecundario, vista);
	}

	public void setSecondaryMenu(int recursoLayout) {
		setSecondaryMenu(LayoutInflater.from(getContext()).inflate(recursoLayout, marcoSecundario, false));
	}

	public View getSecondaryMenu() {
		return marcoSecundario.getChildCount() > 0 ? marcoSecundario.getChildAt(0) : null;
	}

	private void poner(FrameLayout marco, View vista) {
		if (vista.getParent() instanceof ViewGroup) {
			((ViewGroup) vista.getParent()).removeView(vista);
		}
		marco.removeAllViews();
		ViewGroup.LayoutParams parametros = vista.getLayoutParams();
		if (parametros == null) {
			marco.addView(vista, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		} else {
			marco.addView(vista, new FrameLayout.LayoutParams(parametros));
		}
	}

	public void setMode(int modo) {
		// Any value is taken and an open menu is closed at once; the library's setMode throws
		// IllegalStateException for a value other than LEFT, RIGHT or LEFT_RIGHT.
		this.modo = modo;
		estado = CONTENIDO;
		requestLayout();
		colocar(0f);
	}

	public void setTouchModeAbove(int modoToque) {
		// Any value is kept, and an unknown one acts like TOUCHMODE_MARGIN in puedeEmpezar; the
		// library throws IllegalStateException for a mode it does not know.
		this.modoToque = modoToque;
	}

	public void setSlidingEnabled(boolean deslizable) {
		this.deslizable = deslizable;
	}

	public void setShadowDrawable(int recursoDrawable) {
		sombra = getResources().getDrawable(recursoDrawable, getContext().getTheme());
		invalidate();
	}

	public void setSecondaryShadowDrawable(int recursoDrawable) {
		sombraSecundaria = getResources().getDrawable(recursoDrawable, getContext().getTheme());
		invalidate();
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animar) {
		cambiarEstado(MENU, animar);
	}

	public void showSecondaryMenu() {
		showSecondaryMenu(true);
	}

	/** Solo en el modo LEFT_RIGHT hay menu secundario; en otro modo muestra el menu */
	public void showSecondaryMenu(boolean animar) {
		cambiarEstado(modo == LEFT_RIGHT ? SECUNDARIO : MENU, animar);
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animar) {
		cambiarEstado(CONTENIDO, animar);
	}

	/** Cierto con cualquiera de los dos menus abierto */
	public boolean isMenuShowing() {
		return estado != CONTENIDO;
	}

	public boolean isSecondaryMenuShowing() {
		return estado == SECUNDARIO;
	}

	private boolean menuALaDerecha() {
		return modo == RIGHT;
	}

	private int getAnchoMenu() {
		return Math.max(0, getWidth() - margenDetras);
	}

	/** Posicion del contenido en cada estado: positiva con el panel izquierdo abierto */
	private float posicionDe(int estadoPedido) {
		if (estadoPedido == MENU) {
			return menuALaDerecha() ? -getAnchoMenu() : getAnchoMenu();
		} else if (estadoPedido == SECUNDARIO) {
			return -getAnchoMenu();
		}
		return 0f;
	}

	private float maximo() {
		return !menuALaDerecha() && getMenu() != null ? getAnchoMenu() : 0f;
	}

	private float minimo() {
		boolean hayDerecho = (menuALaDerecha() && getMenu() != null)
				|| (modo == LEFT_RIGHT && getSecondaryMenu() != null);
		return hayDerecho ? -getAnchoMenu() : 0f;
	}

	private void cambiarEstado(int nuevo, boolean animar) {
		estado = nuevo;
		arrastrando = false;
		mover(posicionDe(nuevo), animar && getWidth() > 0);
	}

	private void mover(float destino, boolean animar) {
		detenerAnimacion();
		float origen = marcoContenido.getTranslationX();
		if (!animar || origen == destino) {
			colocar(destino);
			return;
		}
		animacion = ValueAnimator.ofFloat(origen, destino);
		// Always 250 ms here; the library's settle time grows with the distance and shrinks with
		// the fling speed.
		animacion.setDuration(250);
		animacion.setInterpolator(new DecelerateInterpolator());
		animacion.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animador) {
				colocar((Float) animador.getAnimatedValue());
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

	/** Situa el contenido y muestra solo el menu que queda al descubierto (o el del estado, aun sin medidas) */
	private void colocar(float x) {
		// Only the content moves; the menus stay put and just show or hide, whereas the library
		// also scrolls the menu behind by its behind scroll scale.
		marcoContenido.setTranslationX(x);
		boolean izquierdoVisible = x > 0 || (x == 0 && estado == MENU && !menuALaDerecha());
		boolean derechoVisible = x < 0 || (x == 0 && (estado == SECUNDARIO || (estado == MENU && menuALaDerecha())));
		if (menuALaDerecha()) {
			marcoMenu.setVisibility(derechoVisible ? VISIBLE : INVISIBLE);
			marcoSecundario.setVisibility(INVISIBLE);
		} else {
			marcoMenu.setVisibility(izquierdoVisible ? VISIBLE : INVISIBLE);
			marcoSecundario.setVisibility(modo == LEFT_RIGHT && derechoVisible ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int anchoSpec, int altoSpec) {
		int ancho = getDefaultSize(0, anchoSpec);
		int alto = getDefaultSize(0, altoSpec);
		setMeasuredDimension(ancho, alto);
		int anchoMenu = Math.max(0, ancho - margenDetras);
		int altoExacto = MeasureSpec.makeMeasureSpec(alto, MeasureSpec.EXACTLY);
		marcoMenu.measure(MeasureSpec.makeMeasureSpec(anchoMenu, MeasureSpec.EXACTLY), altoExacto);
		marcoSecundario.measure(MeasureSpec.makeMeasureSpec(anchoMenu, MeasureSpec.EXACTLY), altoExacto);
		marcoContenido.measure(MeasureSpec.makeMeasureSpec(ancho, MeasureSpec.EXACTLY), altoExacto);
	}

	@Override
	protected void onLayout(boolean cambio, int l, int t, int r, int b) {
		int ancho = r - l;
		int alto = b - t;
		int anchoMenu = marcoMenu.getMeasuredWidth();
		if (menuALaDerecha()) {
			marcoMenu.layout(ancho - anchoMenu, 0, ancho, alto);
		} else {
			marcoMenu.layout(0, 0, anchoMenu, alto);
		}
		marcoSecundario.layout(ancho - marcoSecundario.getMeasuredWidth(), 0, ancho, alto);
		marcoContenido.layout(0, 0, ancho, alto);
		if (animacion == null && !arrastrando) {
			colocar(posicionDe(estado));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Sombra del borde del contenido sobre el menu descubierto
		float x = marcoContenido.getTranslationX();
		Drawable dibujo = x < 0 && sombraSecundaria != null && modo == LEFT_RIGHT ? sombraSecundaria : sombra;
		if (x == 0 || dibujo == null) {
			return;
		}
		// The shadow takes the drawable's own width or 8 dp, whereas the library draws it at the
		// width given by setShadowWidth.
		int ancho = dibujo.getIntrinsicWidth();
		if (ancho <= 0) {
			ancho = (int) (8 * getResources().getDisplayMetrics().density);
		}
		int borde = x > 0 ? (int) x - ancho : (int) x + getWidth();
		dibujo.setBounds(borde, 0, borde + ancho, getHeight());
		dibujo.draw(canvas);
	}

	/** Cierto si el punto cae sobre la parte del contenido que se ve */
	private boolean sobreContenido(float x) {
		float izquierda = marcoContenido.getTranslationX();
		return x >= izquierda && x < izquierda + getWidth();
	}

	/** Cierto si desde el contenido a la vista se puede empezar a arrastrar en x */
	private boolean puedeEmpezar(float x) {
		if (!deslizable || modoToque == TOUCHMODE_NONE) {
			return false;
		}
		if (modoToque == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		return (maximo() > 0 && x <= margenToque) || (minimo() < 0 && x >= getWidth() - margenToque);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent evento) {
		switch (evento.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			xInicio = evento.getX();
			yInicio = evento.getY();
			posicionInicio = marcoContenido.getTranslationX();
			arrastrando = false;
			// Sliding disabled still lets an open menu be tapped or dragged shut here, while the
			// library's view ignores touches entirely when sliding is off.
			if (estado != CONTENIDO) {
				// Con un menu abierto, el contenido que asoma solo sirve para cerrarlo
				candidato = sobreContenido(xInicio);
				return candidato;
			}
			candidato = puedeEmpezar(xInicio);
			return false;
		case MotionEvent.ACTION_MOVE:
			return candidato && empiezaArrastre(evento);
		default:
			return arrastrando;
		}
	}

	/** Un movimiento horizontal mayor que el umbral, hacia un lado con menu, empieza el arrastre */
	private boolean empiezaArrastre(MotionEvent evento) {
		if (arrastrando) {
			return true;
		}
		float dx = evento.getX() - xInicio;
		float dy = evento.getY() - yInicio;
		if (Math.abs(dx) <= umbralToque || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		boolean haciaLado = posicionInicio != 0 || (dx > 0 ? maximo() > 0 : minimo() < 0);
		if (haciaLado && (deslizable || estado != CONTENIDO)) {
			arrastrando = true;
			detenerAnimacion();
			xInicio = evento.getX();
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		return arrastrando;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evento) {
		if (!candidato) {
			return false;
		}
		if (velocidad == null) {
			velocidad = VelocityTracker.obtain();
		}
		velocidad.addMovement(evento);
		switch (evento.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return true;
		case MotionEvent.ACTION_MOVE:
			if (empiezaArrastre(evento)) {
				float minimo = posicionInicio > 0 ? 0f : minimo();
				float maximo = posicionInicio < 0 ? 0f : maximo();
				float x = posicionInicio + evento.getX() - xInicio;
				colocar(Math.max(minimo, Math.min(maximo, x)));
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (arrastrando) {
				velocidad.computeCurrentVelocity(1000);
				float vx = velocidad.getXVelocity();
				float x = marcoContenido.getTranslationX();
				float previsto = Math.abs(vx) > velocidadMinima ? x + vx : x;
				if (x > 0 && previsto > maximo() / 2) {
					cambiarEstado(MENU, true);
				} else if (x < 0 && previsto < minimo() / 2) {
					cambiarEstado(menuALaDerecha() ? MENU : SECUNDARIO, true);
				} else {
					cambiarEstado(CONTENIDO, true);
				}
			} else if (estado != CONTENIDO) {
				// Un toque sobre el contenido que asoma cierra el menu
				cambiarEstado(CONTENIDO, true);
			}
			terminarToque();
			return true;
		case MotionEvent.ACTION_CANCEL:
			cambiarEstado(estado, true);
			terminarToque();
			return true;
		default:
			return true;
		}
	}

	private void terminarToque() {
		arrastrando = false;
		candidato = false;
		if (velocidad != null) {
			velocidad.recycle();
			velocidad = null;
		}
	}
}
