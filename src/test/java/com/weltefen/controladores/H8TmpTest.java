package com.weltefen.controladores;
import android.content.Intent;
import org.junit.Test;
import org.robolectric.Robolectric;
import com.weltefen.host.PruebaBase;
public class H8TmpTest extends PruebaBase {
	@Test public void a() {
		System.out.println("ANTES");
		android.app.Activity p = Robolectric.buildActivity(ar.com.obvavia.aplicacion.WidgetConfiguracionActivity.class, new Intent()).create().get();
		System.out.println("CREADA");
		Robolectric.buildActivity(ar.com.obvavia.aplicacion.OpcionesActivity.class, new Intent()).create().get();
		System.out.println("OPCIONES");
	}
}
