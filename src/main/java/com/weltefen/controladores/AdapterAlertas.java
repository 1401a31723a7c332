package com.weltefen.controladores;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weltefen.alertas.Alerta;

/**
 * Shows each alert with the alerta_bloque layout. Every element of objects must be an Alerta.
 */
public class AdapterAlertas extends ArrayAdapter<Object> {
	//IDs Layout
	private final static int layoutAlerta = R.layout.alerta_bloque; 		//Plantilla de alerta
	private final static int imagenNivel = R.id.nivel;					//ImageView con el nivel de alerta
	private final static int textoFenomeno = R.id.fenomeno;				//Nombre del fenomeno de la alerta
	private final static int textoFecha = R.id.fecha; 					//Fecha de emisión
	private final static int layoutBloqueFenomeno = R.id.bloque_fenomeno;
	private final static int textoAmbito = R.id.ambito;					//Ámbito de la alerta
	private final static int layoutSeparadorAmbito = R.id.separador_ambito;//Bloque separador de ámbito
	private final static int layoutBloqueAmbito = R.id.bloque_ambito;	//Bloque de ámbito
	private static final int textoInicio = R.id.inicio;					//Inicio de la alerta
	private static final int layoutSeparadorInicio = R.id.separador_inicio;//Bloque separador de inicio
	private static final int layoutBloqueInicio = R.id.bloque_inicio;	//Bloque de inicio
	private static final int textoFin = R.id.fin;						//Final de la alerta
	private static final int layoutSeparadorFin = R.id.separador_fin;	//Bloque separador de fin
	private static final int layoutBloqueFin = R.id.bloque_fin;			//Bloque de fin
	private static final int textoProbabilidad = R.id.probabilidad;		//Probabilidad de la alerta
	private static final int layoutSeparadorProbabilidad = R.id.separador_probabilidad;//Bloque separador de probabilidad
	private static final int layoutBloqueProbabilidad = R.id.bloque_probabilidad;//Bloque de probabilidad
	private static final int textoComentarios = R.id.comentarios;		//Comentario/descripción de la alerta
	private static final int layoutSeparadorComentarios = R.id.separador_comentarios;//Bloque separador de comentario
	private static final int layoutBloqueComentarios = R.id.bloque_comentarios;//Bloque de comentario
	
	private final Object[] objetos;
	private final Context contexto;
	
	public AdapterAlertas(Context context, int textViewResourceId, Object[] objects) {
		super(context, textViewResourceId, objects);
		this.objetos = objects;
		this.contexto = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View bloquePrincipal = convertView;
		// A non-null convertView is reused, and every field is filled again for this position.
		if (bloquePrincipal == null) {
			bloquePrincipal = View.inflate(contexto, layoutAlerta, null);	
		}
		
		Alerta alerta = (Alerta)objetos[position];
		
		//El nivel de la imagen se ajusta con el nivel de riesgo
		ImageView imagen = (ImageView)bloquePrincipal.findViewById(imagenNivel);
		// The risk value selects the level of the image's level-list drawable.
		imagen.setImageLevel(alerta.getRiesgo());
		
		String texto = alerta.getFenomeno();
		// An empty phenomenon hides its whole block. A null one throws.
		if (texto.length() > 0){
			TextView desc = (TextView)bloquePrincipal.findViewById(textoFenomeno);
			desc.setText(texto);
			bloquePrincipal.findViewById(layoutBloqueFenomeno).setVisibility(View.VISIBLE);
		} else {
			LinearLayout bloque = (LinearLayout)bloquePrincipal.findViewById(layoutBloqueFenomeno);
			bloque.setVisibility(View.GONE);
		}				
		
		TextView desc = (TextView)bloquePrincipal.findViewById(textoFecha);
		// This relies on the fixed character positions of actualizacion: 0–1, 3–4, 8–9, and 11
		// to the end. For example, "01/02/0304 05:06" gives "01", "02", "04" and "05:06".
		// Strings shorter than 11 characters throw.
		desc.setText(String.format(contexto.getResources().getString(R.string.alertas_fecha),
				alerta.getActualizacion().substring(0, 2),
				alerta.getActualizacion().substring(3, 5),
				alerta.getActualizacion().substring(8, 10),
				alerta.getActualizacion().substring(11)));
		
		ajustaTextos(alerta.getAmbito(), textoAmbito, bloquePrincipal, layoutSeparadorAmbito, layoutBloqueAmbito);
		ajustaTextos(alerta.getInicio(), textoInicio, bloquePrincipal, layoutSeparadorInicio, layoutBloqueInicio);
		ajustaTextos(alerta.getFin(), textoFin, bloquePrincipal, layoutSeparadorFin, layoutBloqueFin);
		ajustaTextos(alerta.getProbabilidad(), textoProbabilidad, bloquePrincipal, layoutSeparadorProbabilidad, layoutBloqueProbabilidad);
		ajustaTextos(alerta.getComentario(), textoComentarios, bloquePrincipal, layoutSeparadorComentarios, layoutBloqueComentarios);
		return bloquePrincipal;
	}
	
	/**
	 * Non-empty text is shown in view id, with the separator and the block visible. Empty text hides
	 * both. Null text throws.
	 */
	void ajustaTextos(String texto, int id, View bloquePrincipal, int idSeparador, int idBloque){
		if (texto.length() > 0) {
			TextView desc = (TextView)bloquePrincipal.findViewById(id);
			desc.setText(texto);
			bloquePrincipal.findViewById(idSeparador).setVisibility(View.VISIBLE);
			bloquePrincipal.findViewById(idBloque).setVisibility(View.VISIBLE);
		} else {
			LinearLayout separador = (LinearLayout)bloquePrincipal.findViewById(idSeparador);
			separador.setVisibility(View.GONE);
			
			LinearLayout bloque = (LinearLayout)bloquePrincipal.findViewById(idBloque);
			bloque.setVisibility(View.GONE);
		}
	}
}
