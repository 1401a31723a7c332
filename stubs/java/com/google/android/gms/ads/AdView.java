// Stand-in for this project of Google Mobile Ads' AdView: a placeholder view of the ad's size, a solid block with
// the word "Publicidad". loadAd and destroy do nothing (no ad service is reached).
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

	/** Color del bloque y de su texto */
	private static final int COLOR_FONDO = 0xFFFFC107;
	private static final int COLOR_TEXTO = 0xFF212121;

	private final TextView bloque;

	public AdView(Context contexto) {
		super(contexto);
		bloque = new TextView(contexto);
		bloque.setText("Publicidad");
		bloque.setGravity(Gravity.CENTER);
		bloque.setBackgroundColor(COLOR_FONDO);
		bloque.setTextColor(COLOR_TEXTO);
		bloque.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The placeholder shows at once at smart-banner height, while the library's AdView stays
		// empty until an ad loads.
		addView(bloque, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				dp(AdSize.SMART_BANNER.alto), Gravity.CENTER));
	}

	public void setAdUnitId(String id) {
	}

	/** El bloque toma el tamano del anuncio; el ancho -1 ocupa todo el ancho */
	public void setAdSize(AdSize tamano) {
		FrameLayout.LayoutParams parametros = (FrameLayout.LayoutParams) bloque.getLayoutParams();
		parametros.width = tamano.ancho < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(tamano.ancho);
		parametros.height = dp(tamano.alto);
		bloque.setLayoutParams(parametros);
	}

	public void loadAd(AdRequest peticion) {
	}

	public void destroy() {
	}

	private int dp(int valor) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valor,
				getResources().getDisplayMetrics());
	}
}
