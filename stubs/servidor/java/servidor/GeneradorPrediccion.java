/*
 * Sustituto del servidor meteorologico para las pruebas y el arranque: prediccion (tipo=2)
 * generada de forma determinista a partir de la localidad y la fecha, con los dias desde hoy.
 */
package servidor;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Random;

/**
 * Construye la respuesta tipo=2: raiz con validez y servidor, un nodo con salida y fecha y los
 * elementos dia con sus horas.
 */
final class GeneradorPrediccion {

	/** Luna nueva de referencia (6/1/2000 18:14 UTC) y mes sinodico en dias */
	private static final long LUNA_NUEVA = 947182440L;
	private static final double MES_LUNAR = 29.530588853;

	private final Datos datos;

	GeneradorPrediccion(Datos datos) {
		this.datos = datos;
	}

	String prediccion(Datos.Localidad l) {
		StringBuilder xml = new StringBuilder();
		if (l == null) {
			return "<prediccion/>";
		}
		LocalDate hoy = LocalDate.now();
		int horaSalida = LocalTime.now().getHour() / 6 * 6;
		ServidorMeteo.abrir(xml, "prediccion", "validez", datos.config.getProperty("validez").trim(),
				"servidor", Long.toString(System.currentTimeMillis() / 1000));
		ServidorMeteo.abrir(xml, "datos", "salida", Integer.toString(horaSalida), "fecha", ServidorMeteo.fecha(hoy));
		int dias = datos.entero("dias");
		int horarios = datos.entero("dias_horarios");
		for (int i = 0; i < dias; i++) {
			dia(xml, l, hoy.plusDays(i), i < horarios ? 1 : 3);
		}
		return xml.append("</datos></prediccion>").toString();
	}

	private void dia(StringBuilder xml, Datos.Localidad l, LocalDate fecha, int paso) {
		Random r = new Random(l.id * 1000003L + fecha.toEpochDay());
		Datos.Pais pais = datos.paises.get(l.pais);
		int desfase = pais != null ? pais.desfase : 0;
		// temperatura media segun latitud y estacion (invertida en el hemisferio sur)
		double estacion = Math.cos(2 * Math.PI * (fecha.getDayOfYear() - 196) / 365.0);
		if (l.latitud < 0) {
			estacion = -estacion;
		}
		double absLat = Math.abs(l.latitud);
		double media = 27 - 0.35 * absLat + 12 * Math.min(1, absLat / 45) * estacion + r.nextInt(7) - 3;
		int oscilacion = 6 + r.nextInt(6);
		int tmin = (int) Math.round(media - oscilacion / 2.0);
		int tmax = tmin + oscilacion;
		int nubes = r.nextInt(101);
		float lluvia = nubes > 55 && r.nextInt(100) < 60 ? (1 + r.nextInt(150)) / 10f : 0f;
		int humedad = 35 + r.nextInt(50) + (lluvia > 0 ? 15 : 0);
		int simbolo = simbolo(nubes, lluvia, tmax, humedad, r);
		int vMedia = 5 + r.nextInt(25);
		int vMax = vMedia + r.nextInt(4) * 5;
		int vSimbolo = 1 + r.nextInt(8);
		int presion = 995 + r.nextInt(35);
		int cape = simbolo == 10 ? 500 + r.nextInt(1500) : r.nextInt(200);
		int cotaNieve = (int) Math.max(0, Math.min(4000, Math.round((media * 150 + 300) / 100.0) * 100));
		// sol: duracion del dia por la declinacion, mediodia por la longitud y el desfase
		double declinacion = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + fecha.getDayOfYear()) / 365.0));
		double cosH = -Math.tan(Math.toRadians(l.latitud)) * Math.tan(declinacion);
		double duracion = 2 * Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosH)))) / 15;
		double mediodia = Math.max(11.5, Math.min(14.5, 12 - l.longitud / 15 + desfase));
		double salidaSol = mediodia - duracion / 2;
		double puestaSol = mediodia + duracion / 2;
		// luna: fase por la edad desde la luna nueva de referencia
		long segundos = fecha.atTime(12, 0).toEpochSecond(ZoneOffset.UTC);
		double fase = (((segundos - LUNA_NUEVA) / 86400.0) % MES_LUNAR) / MES_LUNAR;
		double salidaLuna = salidaSol + fase * 24.8;
		int iluminada = (int) Math.round((1 - Math.cos(2 * Math.PI * fase)) / 2 * 100);

		ServidorMeteo.abrir(xml, "dia", "fecha", ServidorMeteo.fecha(fecha),
				"dia", Integer.toString(fecha.getDayOfWeek().getValue()), "desfase", Integer.toString(desfase),
				"solin", hora(salidaSol), "solout", hora(puestaSol), "solmed", hora(mediodia),
				"lunain", hora(salidaLuna), "lunaout", hora(salidaLuna + 12.42),
				"iluminada", Integer.toString(iluminada), "luna_simb", Integer.toString((int) (fase * 26) % 26),
				"simb", Integer.toString(simbolo), "tmin", Integer.toString(tmin), "tmax", Integer.toString(tmax),
				"v_simb", Integer.toString(vSimbolo), "v_med", Integer.toString(vMedia), "v_max", Integer.toString(vMax),
				"lluvia", Float.toString(lluvia), "pres", Integer.toString(presion), "humed", Integer.toString(humedad),
				"cape", Integer.toString(cape), "cnieve", Integer.toString(cotaNieve));
		int horas = 24 / paso;
		for (int h = 0; h < 24; h += paso) {
			Random rh = new Random(r.nextLong());
			// curva diaria: minima a las 6, maxima a las 15
			double curva = h < 6 ? (6 - h) / 18.0 : h <= 15 ? (1 - Math.cos(Math.PI * (h - 6) / 9)) / 2 : 1 - (h - 15) / 15.0;
			int temperatura = (int) Math.round(tmin + oscilacion * curva);
			int nubesHora = Math.max(0, Math.min(100, nubes + rh.nextInt(31) - 15));
			float lluviaHora = lluvia > 0 ? Math.round(lluvia / horas * (0.5f + rh.nextFloat()) * 10) / 10f : 0f;
			int humedadHora = Math.max(20, Math.min(100, humedad + (int) Math.round((0.5 - curva) * 20)));
			int vMediaHora = Math.max(0, vMedia + rh.nextInt(9) - 4);
			int sensacion = temperatura - (vMediaHora > 20 ? 2 : 0) + (humedadHora > 80 && temperatura > 25 ? 2 : 0);
			ServidorMeteo.vacio(xml, "hora", "hora", String.format(Locale.ROOT, "%02d:00", h),
					"temp", Integer.toString(temperatura), "sens", Integer.toString(sensacion),
					"simb", Integer.toString(simbolo(nubesHora, lluviaHora, tmax, humedadHora, rh)),
					"v_simb", Integer.toString(vSimbolo), "v_med", Integer.toString(vMediaHora),
					"v_max", Integer.toString(vMediaHora + vMax - vMedia), "lluvia", Float.toString(lluviaHora),
					"pres", Integer.toString(presion + rh.nextInt(3) - 1), "humed", Integer.toString(humedadHora),
					"cape", Integer.toString(cape), "cnieve", Integer.toString(cotaNieve),
					"nubes", Integer.toString(nubesHora), "niebla", Integer.toString(humedadHora > 90 ? rh.nextInt(60) : 0));
		}
		xml.append("</dia>");
	}

	/**
	 * Simbolo de dia (1-12): 1 despejado a 5 cubierto, 6 niebla, 7 lluvia debil, 8 lluvia,
	 * 9 chubascos, 10 tormenta, 11 nieve, 12 aguanieve. La app suma 20 a las horas de noche.
	 */
	private static int simbolo(int nubes, float lluvia, int tmax, int humedad, Random r) {
		if (lluvia > 0) {
			if (tmax <= 1) {
				return 11;
			}
			if (tmax <= 4) {
				return 12;
			}
			if (lluvia > 8) {
				return r.nextBoolean() ? 10 : 9;
			}
			return lluvia > 3 ? 8 : 7;
		}
		if (humedad > 90 && nubes < 50) {
			return 6;
		}
		return 1 + Math.min(4, nubes / 21);
	}

	/** Hora decimal como "hh:mm" dentro del dia */
	private static String hora(double horas) {
		int minutos = (int) Math.round(horas * 60) % 1440;
		if (minutos < 0) {
			minutos += 1440;
		}
		return String.format(Locale.ROOT, "%02d:%02d", minutos / 60, minutos % 60);
	}
}
