// Stand-in for this project of Google Play services' ConnectionResult: only the constant the code compares with.
package com.google.android.gms.common;

public class ConnectionResult {

	/** Resultado de un servicio disponible */
	public static final int SUCCESS = 0;
}
