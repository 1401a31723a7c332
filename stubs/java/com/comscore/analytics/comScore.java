// Stand-in for this project of comScore's legacy analytics class (com.comscore.analytics.comScore): the
// set-up calls the application makes do nothing and never throw (no analytics service is reached).
package com.comscore.analytics;

import android.content.Context;

public class comScore {

	/**
	 * Ignored here; the real class stores it.
	 */
	public static void setAppContext(Context contexto) {
	}

	public static void setCustomerC2(String c2) {
	}

	public static void setPublisherSecret(String secreto) {
	}
}
