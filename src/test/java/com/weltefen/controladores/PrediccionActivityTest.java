package com.weltefen.controladores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.weltefen.host.PruebaBase;
import com.weltefen.prediccion.Dia;
import com.weltefen.prediccion.Hora;
import com.weltefen.prediccion.Localidad;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.PullToRefreshListView;
import com.weltefen.utiles.Unidades;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ar.com.obvavia.aplicacion.PrediccionActivity;
import ar.com.obvavia.aplicacion.TiempoActivity;

/** Pestaña de predicción con una localidad guardada y su menú de localidades */
public class PrediccionActivityTest extends PruebaBase {

	private PrediccionActivity pred;

	@Before
	public void procesoNuevo() throws Exception {
		new TiempoActivityTest().procesoNuevo();
		Configuracion.getDias().clear();
		Configuracion.getHoras().clear();
		Configuracion.setPosicionFlipper(0);
	}

	private void abrir() throws Exception {
		TiempoActivity tiempo = Robolectric.buildActivity(TiempoActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		TiempoActivityTest.esperarHasta(() -> tiempo.getLocalActivityManager().getCurrentActivity() instanceof PrediccionActivity
				&& ((PrediccionActivity) tiempo.getLocalActivityManager().getCurrentActivity()).findViewById(-3) != null);
		pred = (PrediccionActivity) tiempo.getLocalActivityManager().getCurrentActivity();
	}

	private String texto(View vista, int id) {
		return ((TextView) vista.findViewById(id)).getText().toString();
	}

	private int flipper() {
		return ((ViewFlipper) pred.findViewById(R.id.switcher)).getDisplayedChild();
	}

	@Test
	public void muestraLosDiasDeLaLocalidadGuardada() throws Exception {
		TiempoActivityTest.guardarLocalidad(313, "Madrid", 18);
		abrir();
		View raiz = pred.getWindow().getDecorView();
		assertEquals("Madrid", texto(raiz, R.id.localidad_marco));
		ListView dias = (ListView) pred.findViewById(R.id.lista_dias);
		Localidad madrid = null;
		int filasDia = 0;
		for (int i = 0; i < dias.getAdapter().getCount(); i++) {
			Object fila = dias.getAdapter().getItem(i);
			madrid = fila instanceof Localidad ? (Localidad) fila : madrid;
			filasDia += fila instanceof Dia ? 1 : 0;
		}
		Dia hoy = madrid.getPrediccion().getDia(0);
		assertTrue(texto(raiz, R.id.fecha).startsWith(hoy.getSDia() + "/" + hoy.getSMes() + "/" + hoy.getSAno()));
		assertTrue(filasDia > 3);
		assertEquals(madrid.getPrediccion().getDias().size(), filasDia);
		assertEquals("Hoy", texto(pred.findViewById(-1), R.id.dia));
		Hora ahora = hoy.buscarHora(Hora.horaActual());
		if (ahora != null) {
			assertEquals(Unidades.Temperatura.convertir(ahora.getTemperatura(), 0) + "ºC", texto(dias, R.id.temperatura));
		}
	}
}
