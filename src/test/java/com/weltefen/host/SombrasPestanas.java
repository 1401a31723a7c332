/*
 * Registered through PruebaBase's @Config, these shadows leave TabActivity, ActivityGroup and
 * TabHost to their real code. The tab content goes through the LocalActivityManager shadow
 * instead, which builds each tab's activity once per tab id and reuses it afterwards. That shadow
 * keeps per-instance state: the children by id and the id last started.
 */
package com.weltefen.host;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.view.Window;
import android.widget.TabHost;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Parte del anfitrion (Robolectric), no de la aplicacion: las sombras propias de Robolectric para
 * TabActivity, ActivityGroup, TabHost y TabSpec no alojan el contenido de las pestanas. Estas sombras
 * vacias dejan pasar las llamadas a las clases reales, y la de LocalActivityManager crea cada actividad
 * hija con Robolectric y devuelve su ventana, como hace Android.
 */
public final class SombrasPestanas {

	public static final Class<?>[] TODAS = { SombraTabActivity.class, SombraActivityGroup.class,
			SombraTabHost.class, SombraTabSpec.class, SombraLocalActivityManager.class };

	private SombrasPestanas() {}

	@Implements(TabActivity.class)
	public static class SombraTabActivity extends ShadowActivity {}

	@Implements(ActivityGroup.class)
	public static class SombraActivityGroup extends ShadowActivity {}

	@Implements(TabHost.class)
	public static class SombraTabHost extends ShadowViewGroup {}

	@Implements(TabHost.TabSpec.class)
	public static class SombraTabSpec {}

	@Implements(LocalActivityManager.class)
	public static class SombraLocalActivityManager {
		/**
		 * Children in the order their ids were first started; actual is the id last passed to
		 * startActivity.
		 */
		private final Map<String, ActivityController<? extends Activity>> hijas = new LinkedHashMap<>();
		private String actual;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> hija = hijas.get(id);
			// Only the first call for an id builds a child. Later calls return that child's window
			// and ignore the new intent. The intent must name a component, because getClassName is
			// read from it.
			if (hija == null) {
				try {
					@SuppressWarnings("unchecked")
					Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
					// The child is taken to resumed without the visible() step that setup()
					// includes, and its window is handed back to the caller.
					hija = Robolectric.buildActivity(clase, intent).create().start().postCreate(null).resume();
				}
				catch (ClassNotFoundException e) {
					// The overridden startActivity cannot declare the checked exception, so it is
					// rethrown unchecked.
					throw new IllegalStateException(e);
				}
				hijas.put(id, hija);
			}
			actual = id;
			return hija.get().getWindow();
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> hija = hijas.get(id);
			// An id that was never started gives null. Before any startActivity, actual is null,
			// so getCurrentActivity also gives null.
			return hija == null ? null : hija.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return getActivity(actual);
		}
	}
}
