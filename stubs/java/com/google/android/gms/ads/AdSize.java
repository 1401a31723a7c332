// Stand-in for this project of Google Mobile Ads' AdSize: the banner sizes the code names, in dp
// (a width of -1 fills the width available).
package com.google.android.gms.ads;

public final class AdSize {

	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);
	/**
	 * Height is fixed at 50 dp here, whereas the library's smart banner takes an automatic height
	 * chosen from the screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize(-1, 50);

	final int ancho;
	final int alto;

	private AdSize(int ancho, int alto) {
		this.ancho = ancho;
		this.alto = alto;
	}
}
