// Stand-in for this project of Google Mobile Ads' AdRequest: an ad request built with the page the ad goes with.
// No ad service is reached.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		public Builder() {
		}

		/** Direccion del contenido junto al que se muestra el anuncio; sin servicio de anuncios no se usa */
		public Builder setContentUrl(String url) {
			// The URL is dropped here, while the library's builder stores it in the request it
			// builds.
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
