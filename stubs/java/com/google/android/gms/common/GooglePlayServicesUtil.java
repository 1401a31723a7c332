// Stand-in for this project of Google Play services' GooglePlayServicesUtil: the services always count as
// available, so the app's push-notification paths run.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context contexto) {
		// The device is never checked, unlike the library, which reports missing or outdated
		// services.
		return ConnectionResult.SUCCESS;
	}
}
