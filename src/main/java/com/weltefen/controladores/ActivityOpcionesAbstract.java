/*
 * Settings screen for units, language, country profile and alert notifications. Each option row is
 * a LinearLayout whose second child shows the current value. Tapping a row fills the list on the
 * second page of a ViewSwitcher, and picking an item saves the setting through Unidades, Idioma,
 * Pais or Configuracion, then flips back. Two static maps keyed by view id hold the values found
 * at first open and the values chosen since. Leaving the screen compares them to pick RESULT_OK or
 * RESULT_CANCELED, and onPause persists units and configuration.
 */
package com.weltefen.controladores;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.weltefen.alertas.Alertas;
import com.weltefen.prediccion.Localidad;
import com.weltefen.prediccion.Localidades;
import com.weltefen.utiles.Analytics;
import com.weltefen.utiles.Configuracion;
import com.weltefen.utiles.Idioma;
import com.weltefen.utiles.Notificaciones;
import com.weltefen.utiles.Pais;
import com.weltefen.utiles.Unidades;
import com.weltefen.utiles.Util;

import java.util.ArrayList;

public abstract class ActivityOpcionesAbstract extends GoogleAnalyticsActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Labels of the countries that have service, in list-row order; row i belongs to Pais index
	 * vectorOrdenado.get(i).
	 */
	private String[] perfiles;
    private ViewSwitcher switchel;
    /**
     * Static, so both survive the restart in refresh(), which finishes without clearing them.
     * Values are strings: a selected position such as "2", or "true"/"false" for checkboxes.
     */
    private static SparseArray<String> valoresIniciales, valoresSeleccionados;
    /**
     * True only when this creation built a fresh valoresIniciales; it gates recording initial
     * values and copying them into valoresSeleccionados.
     */
    private boolean nuevosValores = false;
    /**
     * View id of the row whose list is on screen; onItemClick uses it to know which setting the
     * tapped position belongs to.
     */
    private static int opcionElegida;
    /**
     * Language at creation, compared in onItemClick to decide whether the screen must restart.
     */
    private String idioma_actual;
	
    /**
     * Maps a row in perfiles to its Pais index; rebuilt by creaSpinnerPerfil on each creation.
     */
    private final ArrayList<Integer> vectorOrdenado = new ArrayList<Integer>();

    
    /************************************************************************************************/
    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Idioma.cargar(this, true);
	    
	    // Read after Idioma.cargar, so it is the language in effect when the screen opened.
	    idioma_actual = recursos.getConfiguration().locale.getLanguage();
        
	    // A null map means a first open, or an open after finalizarActividad cleared it, so
	    // initial values are recorded again. After a refresh() restart the old record is kept, so
	    // changes are still measured against the first open.
	    if (valoresIniciales == null){ 
	        valoresIniciales = new SparseArray<String>();
	        nuevosValores = true;
	    } else nuevosValores = false;
		setContentView(R.layout.opciones);
		
		// Must run before the country row is filled, because it fills vectorOrdenado, which the
		// indexOf lookup below depends on.
		perfiles = creaSpinnerPerfil();
		switchel = (ViewSwitcher) findViewById(R.id.switcher);
			
		// Each row shows the label at the stored unit index and, on a fresh record, stores that
		// index. For example, temperature unit 1 shows temperatura_unidad[1] and stores "1" under
		// R.id.temperatura.
		completaSpinner(recursos.getStringArray(R.array.temperatura_unidad)[Unidades.getUnidadTemperatura()], R.id.temperatura, Unidades.getUnidadTemperatura());
		completaSpinner(recursos.getStringArray(R.array.velocidad_unidad)[Unidades.getUnidadVelocidad()], R.id.velocidad, Unidades.getUnidadVelocidad());
		completaSpinner(recursos.getStringArray(R.array.precipitacion_unidad)[Unidades.getUnidadPrecipitacion()], R.id.lluvia, Unidades.getUnidadPrecipitacion());
		completaSpinner(recursos.getStringArray(R.array.longitud_unidad)[Unidades.getUnidadLongitud()], R.id.cota_nieve, Unidades.getUnidadLongitud());
		
		final int posicion = Idioma.getPosicion();
		completaSpinner(recursos.getStringArray(R.array.idiomas)[posicion], R.id.idioma, posicion);
		
		// The row of the country in the built profile list; a country without service has none.
		final int indicePais = vectorOrdenado.indexOf(Pais.getIndicePais());
		if (indicePais >= 0)
			completaSpinner(perfiles[indicePais], R.id.pais, indicePais);
		
		completaCheckbox(R.id.graficas, Configuracion.isMostrarGraficas());
		completaCheckbox(R.id.stermica, Configuracion.isMostrarSensacionTermica());
		
		// On devices not fit for notifications the alert rows are hidden and never recorded, so
		// they take no part in the change check.
		if (Configuracion.isAptoParaNotificaciones()) {
		    completaCheckbox(R.id.alertas, Configuracion.isNotificacionesAlertas());
		    completaSpinner(recursos.getStringArray(R.array.sonidos)[Configuracion.getTieneSonido()], R.id.activar_audio, Configuracion.getTieneSonido());
		    completaCheckbox(R.id.vibracion, Configuracion.isTieneVibracion());
		    
		    // With alerts off, the sound and vibration controls start dimmed and inactive.
		    if (!Configuracion.isNotificacionesAlertas())
                inutilizaOpcionesAlertas();
        
		} else {
            findViewById(R.id.activar_vibracion).setVisibility(View.GONE);
            findViewById(R.id.activar_audio).setVisibility(View.GONE);
            findViewById(R.id.info).setVisibility(View.GONE);
            findViewById(R.id.notificacion_alertas).setVisibility(View.GONE);
            findViewById(R.id.textview69).setVisibility(View.GONE);
        }
		
		// Both maps start with the same keys and values. SparseArray keeps keys sorted, so
		// comprobarCambios can compare them index by index.
		if (nuevosValores) {
    	    valoresSeleccionados = new SparseArray<String>();
    	    for (int i = 0; i < valoresIniciales.size(); i++)
                valoresSeleccionados.put(valoresIniciales.keyAt(i), valoresIniciales.valueAt(i));
		}
		
		if (recursos.getBoolean(R.bool.isTablet))
		    findViewById(R.id.layout_grafica).setVisibility(View.GONE);
	

		// Only the back button is registered here; option rows get their listener in
		// completaSpinner and completaCheckbox.
		findViewById(R.id.volver).setOnClickListener(this);
	}

	/************************************************************************************************/
	private void completaCheckbox( final int idCheckbox, final boolean isChecked ) {
        // A checkbox missing from the layout is skipped and leaves no entry in the maps.
        CompoundButton checkbox = ((CompoundButton) findViewById(idCheckbox));
        if (checkbox != null) {
            checkbox.setChecked(isChecked);
            checkbox.setOnCheckedChangeListener(this);
            if (nuevosValores) 
                valoresIniciales.put(idCheckbox, String.valueOf(isChecked));
        }
    }
	
	/************************************************************************************************/
	private void completaSpinner( final String cadena, final int idSpinner, final int unidadSelec ) {
        // Expects a LinearLayout whose child 0 is the title (copied to the list header in onClick)
        // and whose child 1 shows the value.
        LinearLayout spinner = ((LinearLayout) findViewById(idSpinner));
        
		spinner.setOnClickListener(this);
		((TextView) spinner.getChildAt(1)).setText(cadena);
		if (nuevosValores) 
		    valoresIniciales.put(idSpinner, String.valueOf(unidadSelec));
	}

	/************************************************************************************************/
	private String[] creaSpinnerPerfil() {
		final String[] textosPaises = recursos.getStringArray(R.array.perfiles);
		// Sized to the countries that have service. Each gets the next row, and its Pais index is
		// recorded in vectorOrdenado.
		final String[] textos = new String[Pais.codigoPais.length - Pais.mapasSinServicio.size()];

		final int length = textosPaises.length;

		vectorOrdenado.clear();
		// Stops at the shorter of the country codes and the localized profile names. Countries in
		// mapasSinServicio get no row and no vectorOrdenado entry.
		for (int i = 0; (i < Pais.codigoPais.length) && (i < length); i++)
			if (!Pais.mapasSinServicio.contains(Pais.codigoPais[i])) {
				textos[vectorOrdenado.size()] = Pais.url_share.get(Pais.codigoPais[i]).replace("http://www.", "") + " (" + textosPaises[i] + ")";
				vectorOrdenado.add(i);
			}

		return textos;
	}
    
    /************************************************************************************************/
	@Override
    protected void onPause() {
		// Runs on every pause, including the one before finish, so choices are persisted even when
		// the screen is left with RESULT_CANCELED.
		Unidades.guardar(this);
        Configuracion.guardar(this);
        
		super.onPause();
	}

	/************************************************************************************************/
	@Override
	public void onClick( final View v ) {
	    if (v.getId() == R.id.volver) {
            retrocedePantalla();
            
        } else {
            // Forward animations are used here; retrocedePantalla and onItemClick set the reverse
            // pair before going back.
            switchel.setInAnimation(this, R.anim.horas_in);
            switchel.setOutAnimation(this, R.anim.dias_out);
            // Kept so onItemClick knows which setting the chosen position applies to.
            opcionElegida = v.getId();
        
            final ListView lista = (ListView) findViewById(R.id.lista_switch);
            final SimpleAdapter adapter = new SimpleAdapter(this);
            String[] cadenasUnidad;
            if (v.getId() == R.id.idioma) cadenasUnidad = recursos.getStringArray(R.array.idiomas);
            else if (v.getId() == R.id.lluvia) cadenasUnidad = recursos.getStringArray(R.array.precipitacion_unidad);
            else if (v.getId() == R.id.cota_nieve) {
                final String[] cadenasLongitud = recursos.getStringArray(R.array.longitud_unidad);
                // The snow-level list offers only the first two longitud_unidad entries.
                cadenasUnidad = new String[] { cadenasLongitud[0], cadenasLongitud[1] };
            } else if (v.getId() == R.id.temperatura) cadenasUnidad = recursos.getStringArray(R.array.temperatura_unidad);
            else if (v.getId() == R.id.velocidad) cadenasUnidad = recursos.getStringArray(R.array.velocidad_unidad);
            else if (v.getId() == R.id.pais) cadenasUnidad = perfiles;
            else if (v.getId() == R.id.activar_audio) cadenasUnidad = recursos.getStringArray(R.array.sonidos);
            else cadenasUnidad = new String[0];
        
            int length = cadenasUnidad.length;
            for ( int i = 0; i < length; i++ ) {
                SampleItem item = new SampleItem(cadenasUnidad[i]);
                // valoresSeleccionados holds the chosen position as a string, so "2" marks the
                // third item as selected.
                if (Integer.valueOf(valoresSeleccionados.get(v.getId())).intValue() == i)
                    item.setSeleccionado();
                adapter.add(item);
            }
            ((TextView) findViewById(R.id.textView4)).setText(((TextView) ((LinearLayout)v).getChildAt(0)).getText());
        
            lista.setAdapter(adapter);
            lista.setDividerHeight(0);
            lista.setOnItemClickListener(this);
            // Shows child 1, the list page; retrocedePantalla checks for this child to decide
            // between going back and finishing.
            switchel.showNext();
        }
	}

	/************************************************************************************************/
    @Override
    public void onBackPressed() {
        retrocedePantalla();
    }
    
    /************************************************************************************************/
    private void retrocedePantalla() {
        // On the list page, back returns to the options page and restores its title. On the
        // options page it ends the activity.
        if (switchel.getDisplayedChild() == 1) {
            ((TextView) findViewById(R.id.textView4)).setText(recursos.getString(R.string.configurar));
            switchel.setInAnimation(this, R.anim.dias_in);
            switchel.setOutAnimation(this, R.anim.horas_out);
            switchel.showPrevious();
           
        } else finalizarActividad();
    }
    
    /************************************************************************************************/
    private void finalizarActividad() {
        // A detected change sets RESULT_OK and asks Configuracion to restart the forecast;
        // otherwise RESULT_CANCELED.
        if (comprobarCambios()) {
            setResult(RESULT_OK, new Intent());
            Configuracion.setReiniciarTiempo(true);
        
        } else {
            setResult(RESULT_CANCELED, new Intent());
            Configuracion.setReiniciarTiempo(false);
        }
        // Clearing the static record makes the next open start a fresh one.
        if (valoresIniciales != null) valoresIniciales = null;
        
        finish();
    }
    
    /************************************************************************************************/
    private boolean comprobarCambios() {
        // Compares entry by entry and stops at the first difference; for example, initial "0"
        // against selected "1" reports a change. Any change also clears
        // ActivityTiempoAbstract.alertasCargadas. A null record counts as changed.
        if (valoresIniciales != null) {
            final int size = valoresIniciales.size();
            for (int i = 0; i < size; i++)
                if (!valoresIniciales.valueAt(i).equals(valoresSeleccionados.valueAt(i))) {
                    ActivityTiempoAbstract.alertasCargadas = false;
                    return true;
                }
            return false;
        
        } return true;
    }

	/************************************************************************************************/
	@Override
	public void onItemClick(	final AdapterView<?> parent, final View view, final int pos, final long id ) {
		// Reverse animations for the flip back to the options page at the end.
		switchel.setInAnimation(this, R.anim.dias_in);
		switchel.setOutAnimation(this, R.anim.horas_out);

		// pos is the row in the list built by onClick, so it is the unit index. The row's value
		// text is updated to match.
		if (opcionElegida == R.id.temperatura) {
			Unidades.setUnidadTemperatura(pos);
			((TextView) findViewById(R.id.text_temp)).setText(recursos.getStringArray(R.array.temperatura_unidad)[pos]);

		} else if (opcionElegida == R.id.velocidad) {
			Unidades.setUnidadVelocidad(pos);
			((TextView) findViewById(R.id.text_vel)).setText(recursos.getStringArray(R.array.velocidad_unidad)[pos]);

		} else if (opcionElegida == R.id.lluvia) {
			Unidades.setUnidadPrecipitacion(pos);
			((TextView) findViewById(R.id.text_lluv)).setText(recursos.getStringArray(R.array.precipitacion_unidad)[pos]);

		} else if (opcionElegida == R.id.cota_nieve) {
			Unidades.setUnidadLongitud(pos);
			((TextView) findViewById(R.id.text_nie)).setText(recursos.getStringArray(R.array.longitud_unidad)[pos]);

		} else if (opcionElegida == R.id.idioma) {
		    // Idioma.set applies the choice; the screen restarts only if the new language differs
		    // from idioma_actual, ignoring case, or none was recorded. The method then carries on
		    // and records pos below.
		    Idioma.set(pos, getBaseContext());
		    final String idioma = Idioma.get();
		    if (idioma_actual == null || (idioma != null && !idioma.equalsIgnoreCase(idioma_actual))) {
                Idioma.guardar(this);
                Analytics.trackCustomVar(2, "idioma", idioma.toUpperCase());
                refresh();
			}

		} else if (opcionElegida == R.id.pais) {
		    // pos is translated to a Pais index through vectorOrdenado. Nothing happens if the
		    // same country is chosen again.
		    if (vectorOrdenado.get(pos).intValue() != Pais.getIndicePais()) {
                ((TextView) findViewById(R.id.text_pais)).setText(perfiles[pos]);
                Pais.setPaisSeleccionadoIndice(vectorOrdenado.get(pos).intValue());
                Pais.setCargado(true);
                Pais.guardar(this);
                Pais.setCargado(false);
                Analytics.trackCustomVar(2, "perfil", Pais.getPais());
                // Alerts held by Alertas are cleared once the country changes.
                Alertas.setAlertas(null);
            }
        } else if (opcionElegida == R.id.activar_audio) {
            Configuracion.setTieneSonido(pos);
            ((TextView) findViewById(R.id.text_aud)).setText(recursos.getStringArray(R.array.sonidos)[pos]);
        }
		// Recorded for every option. comprobarCambios compares this value, and onClick uses it to
		// mark the selected item next time.
		valoresSeleccionados.put(opcionElegida, String.valueOf(pos));

		((TextView) findViewById(R.id.textView4)).setText(recursos.getString(R.string.configurar));
		switchel.showPrevious();
	}
	
	/************************************************************************************************/
    @Override
    public void onCheckedChanged(final CompoundButton buttonView,final boolean isChecked) {
        // Each toggle writes straight to Configuracion; all of them are recorded as "true"/"false"
        // at the end.
        if (buttonView.getId() == R.id.graficas) {
            Configuracion.setMostrarGraficas(isChecked);
            
        } else if (buttonView.getId() == R.id.stermica) {
            Configuracion.setMostrarSensacionTermica(isChecked);
            
        } else if (buttonView.getId() == R.id.alertas) {
            Configuracion.setNotificacionesAlertas(isChecked);
            
            // The server is only contacted on devices fit for notifications.
            if (Configuracion.isAptoParaNotificaciones()) {
                String ids = "";
                // Enabling restores the sound and vibration controls and builds comma-separated
                // lists of fixed-locality ids and provinces; for example, ids 10 and 20 give
                // "10,20".
                if (isChecked) {
                    final View botonSonido = findViewById(R.id.activar_audio);
                    if (Build.VERSION.SDK_INT > 10) {
                        botonSonido.setAlpha(1.0f); // 0.5f para transparencia.
                        findViewById(R.id.activar_vibracion).setAlpha(1.0f);
                    }
                    botonSonido.setOnClickListener(this);
                    ((CompoundButton) findViewById(R.id.vibracion)).setEnabled(true);
                    
                    final ArrayList<Localidad> localidades = Localidades.getFijas();
                    String provincias = "";
                    for (Localidad loc : localidades) {
                        ids += loc.getId() + ",";
                        // Repeats are found by substring search in the text built so far, so a
                        // province is skipped if its name already appears there.
                        if (!provincias.contains(loc.getProvincia()))
                            provincias += loc.getProvincia() + ",";	
                    }
                    if (!ids.equals(""))
                        ids = ids.substring(0, ids.length()-1);
                    if (!provincias.equals("")) {
                        provincias = provincias.substring(0, provincias.length()-1);
                        Notificaciones.corta("Recibir\u00e1 notificaciones de alertas para " + provincias, this);
                    }
                    
                } else {
                    inutilizaOpcionesAlertas();
                }
                // When alerts are turned off, ids stays "" and that empty list is what gets sent.
                Util.peticionServidorNotificaciones(ids);
            }
        } else if (buttonView.getId() == R.id.vibracion) {
            Configuracion.setTieneVibracion(isChecked);
        }
        // Same key scheme as in onItemClick, so comprobarCambios sees checkbox changes.
        valoresSeleccionados.put(buttonView.getId(), String.valueOf(isChecked));
    }
    
    /************************************************************************************************/
    private void inutilizaOpcionesAlertas() {
        final View botonSonido = findViewById(R.id.activar_audio);
        // View.setAlpha exists only from API 11 on, so older devices are not dimmed and only lose
        // interaction.
        if (Build.VERSION.SDK_INT > 10) {
            findViewById(R.id.activar_vibracion).setAlpha(0.5f);
            botonSonido.setAlpha(0.5f);
        }
        botonSonido.setOnClickListener(null);
        ((CompoundButton) findViewById(R.id.vibracion)).setEnabled(false);
    }

	/************************************************************************************************/
	private void refresh() {
        // Restarts through the subclass's context and activity class. finalizarActividad is not
        // called, so the static maps keep the first-open values.
        finish();
        startActivity(new Intent(getPackageContext(), getOpcionesActivity()));
    }
	
	/************************************************************************************************/
    protected abstract Context getPackageContext();
    
    /************************************************************************************************/
    protected abstract Class<?> getOpcionesActivity();
    
    /************************************************************************************************/
	private class SimpleAdapter extends ArrayAdapter<SampleItem> {

		/**
		 * Resource id 0 is passed because getView inflates and fills each row itself.
		 */
		public SimpleAdapter(	final Context context ) {
			super(context, 0);
		}

		/********************************************************************************************/
		@Override
		public View getView(	final int position, View convertView, final ViewGroup parent ) {
			// A new row is inflated on every call; convertView is not reused.
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.resultado_busqueda, null);
			
			final TextView texto = (TextView) convertView.findViewById(R.id.localidad);
			texto.setPadding(10, 15, 0, 15);
			convertView.findViewById(R.id.provincia).setVisibility(View.GONE);
			texto.setText(getItem(position).tag);
			texto.setTextSize(14f);
			
			// The selected row gets white text and a background by position: the top piece for the
			// first row, the bottom piece for the last, the plain colour otherwise. In a one-item
			// list the first-row case wins.
			if (getItem(position).seleccionado) {
                if (position == 0) convertView.setBackgroundResource(R.drawable.fondo_opcion_seleccionado_sup);
                else if (position == getCount()-1) convertView.setBackgroundResource(R.drawable.fondo_opcion_seleccionado_inf);
                else convertView.setBackgroundResource(R.color.azulillo);
                texto.setTextColor(Color.WHITE);
            
			} else {
                texto.setTextColor(0xff7d8896);
                convertView.setBackgroundResource(R.drawable.selector_layout);
                
                // Unselected rows share selector_layout and pick its shape by level: 3 for the
                // first row, 2 for the last, 4 for the middle.
                if (position == 0) convertView.getBackground().setLevel(3);
                else if (position == getCount()-1) convertView.getBackground().setLevel(2);
                else convertView.getBackground().setLevel(4);
            }
			
		    return convertView;
		}
	}

	/************************************************************************************************/
	private class SampleItem {
		private final String tag;
		private boolean seleccionado = false;
		
		private SampleItem(final String tag) {
			this.tag = tag;
		}
		
		private void setSeleccionado() {
		    seleccionado = true;
		}
	}

}
