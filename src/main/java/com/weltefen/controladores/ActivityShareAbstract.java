/*
 * Hands text to another app. Callers first store the subject and body in the static fields, then
 * start this activity. Its onCreate builds a plain-text ACTION_SEND intent, shows the system
 * chooser and finishes at once. shareOrigen is only stored and read back by callers.
 */
package com.weltefen.controladores;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Comparte el asunto y el cuerpo guardados por quien la lanza: al crearse los envia como texto a
 * traves del selector del sistema y termina.
 */
public abstract class ActivityShareAbstract extends Activity {
	private static String shareAsunto;
	private static String shareCuerpo;
	private static String shareOrigen; // Pantalla desde la que se comparte

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, shareAsunto);
		intent.putExtra(Intent.EXTRA_TEXT, shareCuerpo);

		startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_titulo)));
		// Finishing right after startActivity leaves no blank screen behind the chooser.
		finish();
	}

	public static void setShareAsunto(String asunto) {
		shareAsunto = asunto;
	}

	public static void setShareCuerpo(String cuerpo) {
		shareCuerpo = cuerpo;
	}

	public static String getShareOrigen() {
		return shareOrigen;
	}

	public static void setShareOrigen(String origen) {
		shareOrigen = origen;
	}
}
