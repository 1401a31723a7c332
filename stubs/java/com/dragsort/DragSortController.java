// Small replacement for this project of the DragSortListView library (com.dragsort): the touch listener of a
// DragSortListView. With sorting on, a press on a row's drag handle starts dragging that row; with removing on
// (fling mode), a sideways fling of a row calls the list's remove listener. onDown and onTouch may be overridden
// to filter the rows; the drag and fling detection happens in them.
package com.dragsort;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

public class DragSortController implements View.OnTouchListener, DragSortListView.FloatViewManager {

	/** Modo de inicio del arrastre: al pulsar sobre el asa */
	public static final int ON_DOWN = 0;
	/** Modo de borrado: lanzando la fila hacia un lado */
	public static final int FLING_REMOVE = 1;

	private final DragSortListView lista;
	private final int idAsa;
	private final int modoInicio;
	private final int modoBorrado;
	private final int idLanzamiento;
	private boolean ordenarActivo = false;
	private boolean borrarActivo = false;

	/**
	 * @param idAsa vista de la fila que hay que pulsar para arrastrarla (0: toda la fila)
	 * @param modoInicio ON_DOWN
	 * @param modoBorrado FLING_REMOVE para borrar lanzando
	 * @param idClicBorrar vista que borraria con un clic (no se usa en este proyecto)
	 * @param idLanzamiento vista desde la que se puede lanzar la fila (0: toda la fila)
	 */
	public DragSortController(DragSortListView lista, int idAsa, int modoInicio, int modoBorrado,
			int idClicBorrar, int idLanzamiento) {
		this.lista = lista;
		this.idAsa = idAsa;
		this.modoInicio = modoInicio;
		this.modoBorrado = modoBorrado;
		this.idLanzamiento = idLanzamiento;
	}

	public void setSortEnabled(boolean activo) {
		ordenarActivo = activo;
	}

	public void setRemoveEnabled(boolean activo) {
		borrarActivo = activo;
	}

	@Override
	public boolean onTouch(View vista, MotionEvent evento) {
		if (evento.getActionMasked() == MotionEvent.ACTION_DOWN) {
			lista.limpiarGesto();
			onDown(evento);
			return lista.isArrastrando();
		}
		return lista.gestionarToque(evento);
	}

	/** Pulsacion sobre la lista: anota la fila y, si se pulsa su asa con la ordenacion activa, empieza el arrastre */
	public boolean onDown(MotionEvent evento) {
		int x = (int) evento.getX();
		int y = (int) evento.getY();
		int posicion = lista.pointToPosition(x, y);
		if (posicion == AdapterView.INVALID_POSITION) {
			return false;
		}
		boolean lanzar = borrarActivo && modoBorrado == FLING_REMOVE && sobreVista(posicion, idLanzamiento, x, y);
		lista.empezarGesto(posicion, evento, lanzar);
		if (ordenarActivo && modoInicio == ON_DOWN && sobreVista(posicion, idAsa, x, y)) {
			lista.iniciarArrastre(posicion, x, y);
		}
		return true;
	}

	/** Cierto si (x, y) cae en la vista id de la fila posicion, visible; id 0 es toda la fila */
	private boolean sobreVista(int posicion, int id, int x, int y) {
		View fila = lista.getChildAt(posicion - lista.getFirstVisiblePosition());
		if (fila == null) {
			return false;
		}
		if (id == 0) {
			return true;
		}
		View parte = fila.findViewById(id);
		if (parte == null || parte.getVisibility() != View.VISIBLE || parte.getWidth() == 0) {
			return false;
		}
		Rect zona = new Rect();
		parte.getDrawingRect(zona);
		lista.offsetDescendantRectToMyCoords(parte, zona);
		return zona.contains(x, y);
	}

	/** La vista flotante es una imagen de la fila, sobre el fondo de la lista */
	@Override
	public View onCreateFloatView(int posicion) {
		View fila = lista.getChildAt(posicion - lista.getFirstVisiblePosition());
		if (fila == null) {
			return null;
		}
		fila.setPressed(false);
		Bitmap imagen = Bitmap.createBitmap(Math.max(1, fila.getWidth()), Math.max(1, fila.getHeight()),
				Bitmap.Config.ARGB_8888);
		fila.draw(new Canvas(imagen));
		ImageView vista = new ImageView(lista.getContext());
		vista.setImageBitmap(imagen);
		vista.setScaleType(ImageView.ScaleType.FIT_XY);
		vista.setImageAlpha(0xD0);
		int fondo = lista.getBackground() instanceof ColorDrawable
				? ((ColorDrawable) lista.getBackground()).getColor() : 0xFF9E9E9E;
		vista.setBackgroundColor(fondo);
		vista.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, fila.getHeight()));
		return vista;
	}

	/** La lista ya coloca la vista bajo el dedo; las subclases pueden moverla o cambiarla */
	@Override
	public void onDragFloatView(View vistaFlotante, Point puntoFlotante, Point puntoToque) {
	}

	@Override
	public void onDestroyFloatView(View vistaFlotante) {
		if (vistaFlotante instanceof ImageView) {
			((ImageView) vistaFlotante).setImageDrawable(null);
		}
	}
}
