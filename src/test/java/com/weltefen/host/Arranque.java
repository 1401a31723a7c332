/*
 * Opens the app as the launcher would, then acts as a small activity manager: a stack of
 * controllers holds the open activities, and the top one is the front. Each pass drains background
 * work first. It then pushes what the front asked to open, or pops a finished front and hands its
 * result to the one below, or stops when nothing is pending. The last front is drawn to a PNG and
 * its visible texts are printed.
 */
package com.weltefen.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import ar.com.obvavia.aplicacion.TiempoActivity;

/**
 * El arranque de la aplicacion (README): abre TiempoActivity, la actividad principal del manifiesto, como
 * lo haria el lanzador; abre cada actividad que la aplicacion pide y devuelve sus resultados a quien la
 * pidio; deja terminar el trabajo en segundo plano y guarda en target/pantalla.png la pantalla del
 * frente, imprimiendo los textos que muestra. No toca nada: es solo el anfitrion.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Arranque extends PruebaBase {

	@Test
	public void arrancar() throws Exception {
		Intent lanzador = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Deque<ActivityController<? extends Activity>> pila = new ArrayDeque<>();
		pila.push(Robolectric.buildActivity(TiempoActivity.class, lanzador).setup());
		// Capped at 20 passes, and each pass opens, closes or stops. For example, the launcher
		// activity, a screen it asks for with a result, and that screen finishing take pass 0 to
		// push, pass 1 to pop and pass 2 to break.
		for (int paso = 0; paso < 20; paso++) {
			esperar();
			Activity frente = pila.peek().get();
			ShadowActivity sombra = shadowOf(frente);
			ShadowActivity.IntentForResult pedida = sombra.getNextStartedActivityForResult();
			// Both getters consume the intent they return. An intent without a component is
			// therefore dropped, and the next pass reads the following one.
			Intent siguiente = pedida != null ? pedida.intent : sombra.getNextStartedActivity();
			if (siguiente != null && siguiente.getComponent() != null) {
				if (frente.isFinishing() && pedida == null) {
					// la actividad que se cierra y abre otra en su lugar (reinicio) deja de existir
					pila.pop().pause().stop().destroy();
				}
				@SuppressWarnings("unchecked")
				Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(siguiente.getComponent().getClassName());
				pila.push(Robolectric.buildActivity(clase, siguiente).setup());
				continue;
			}
			// A finished front is closed only when another activity stays below it; a lone
			// finished launcher activity falls through to the check that ends the loop.
			if (frente.isFinishing() && pila.size() > 1) {
				pila.pop().pause().stop().destroy();
				Activity anterior = pila.peek().get();
				ShadowActivity sombraFinal = shadowOf(frente);
				// receiveResult finds the request code by this intent, which is built from the
				// finished activity's class alone, and delivers the code and data to the activity
				// below.
				shadowOf(anterior).receiveResult(new Intent(anterior, frente.getClass()),
						sombraFinal.getResultCode(), sombraFinal.getResultIntent());
				continue;
			}
			if (siguiente == null) {
				break;
			}
		}
		Activity frente = pila.peek().get();
		View raiz = frente.getWindow().getDecorView();
		// createBitmap rejects a zero width or height, so a decor view that was never laid out
		// still yields a 1×1 image instead of an exception.
		Bitmap imagen = Bitmap.createBitmap(Math.max(1, raiz.getWidth()), Math.max(1, raiz.getHeight()), Bitmap.Config.ARGB_8888);
		raiz.draw(new Canvas(imagen));
		File png = new File("target/pantalla.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream salida = new FileOutputStream(png)) {
			imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
		}
		System.out.println("Pantalla: " + frente.getClass().getSimpleName() + " -> " + png.getAbsolutePath());
		imprimirTextos(raiz);
	}

	/**
	 * Depth first, in child order. A view that is not VISIBLE cuts off its whole subtree, and any
	 * TextView, subclasses included, with non-empty text prints one indented line.
	 */
	private static void imprimirTextos(View vista) {
		if (vista.getVisibility() != View.VISIBLE) {
			return;
		}
		if (vista instanceof TextView && ((TextView) vista).getText().length() > 0) {
			System.out.println("  " + ((TextView) vista).getText());
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				imprimirTextos(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
