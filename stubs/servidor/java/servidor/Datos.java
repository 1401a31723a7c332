/*
 * Sustituto del servidor meteorologico para las pruebas y el arranque: lectura de sus ficheros de
 * datos (recursos /datos/... del classpath).
 */
package servidor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Datos del servidor: paises, localidades, avisos, satelites, publicidad y parametros.
 */
final class Datos {

	/** Pais: codigo de la app, numero de portal, continente, desfase horario y dias de avisos */
	static final class Pais {
		int codigo, continente, desfase, diasAlertas;
		String portal;
	}

	/** Localidad con sus coordenadas en grados */
	static final class Localidad {
		int id, pais;
		String nombre, provincia, latitudTexto, longitudTexto, nombreNormalizado;
		double latitud, longitud;
	}

	/** Provincia con avisos */
	static final class Provincia {
		int pais;
		String id, nombre, latitud, longitud;
	}

	/** Un aviso de una provincia para un dia (0 = hoy) */
	static final class Aviso {
		String provincia, fenomeno, ambito, inicio, fin, probabilidad, comentario;
		int dia, riesgo;
	}

	final Map<Integer, Pais> paises = new LinkedHashMap<Integer, Pais>();
	final Map<Integer, Localidad> localidades = new LinkedHashMap<Integer, Localidad>();
	final Map<String, Provincia> provincias = new LinkedHashMap<String, Provincia>();
	final List<Aviso> avisos = new ArrayList<Aviso>();
	/** Satelites y publicidad: campos de cada linea, el primero es la lista de paises */
	final List<String[]> satelites;
	final List<String[]> publicidad;
	final Properties config = new Properties();

	Datos() throws IOException {
		for (String[] c : leer("paises.txt")) {
			Pais p = new Pais();
			p.codigo = Integer.parseInt(c[0]);
			p.portal = c[1];
			p.continente = Integer.parseInt(c[2]);
			p.desfase = Integer.parseInt(c[3]);
			p.diasAlertas = Integer.parseInt(c[4]);
			paises.put(p.codigo, p);
		}
		for (String[] c : leer("localidades.txt")) {
			Localidad l = new Localidad();
			l.id = Integer.parseInt(c[0]);
			l.pais = Integer.parseInt(c[1]);
			l.nombre = c[2];
			l.provincia = c[3];
			l.latitudTexto = c[4];
			l.longitudTexto = c[5];
			l.latitud = Double.parseDouble(c[4]);
			l.longitud = Double.parseDouble(c[5]);
			l.nombreNormalizado = normalizar(l.nombre);
			localidades.put(l.id, l);
		}
		for (String[] c : leer("alertas.txt")) {
			if (c[0].equals("P")) {
				Provincia p = new Provincia();
				p.pais = Integer.parseInt(c[1]);
				p.id = c[2];
				p.nombre = c[3];
				p.latitud = c[4];
				p.longitud = c[5];
				provincias.put(p.id, p);
			} else {
				Aviso a = new Aviso();
				a.provincia = c[1];
				a.dia = Integer.parseInt(c[2]);
				a.riesgo = Integer.parseInt(c[3]);
				a.fenomeno = c[4];
				a.ambito = c[5];
				a.inicio = c[6];
				a.fin = c[7];
				a.probabilidad = c[8];
				a.comentario = c.length > 9 ? c[9] : "";
				avisos.add(a);
			}
		}
		satelites = leer("satelites.txt");
		publicidad = leer("publicidad.txt");
		try (InputStream in = abrir("config.properties")) {
			config.load(in);
		}
	}

	int entero(String clave) {
		return Integer.parseInt(config.getProperty(clave).trim());
	}

	String[] lista(String clave) {
		return config.getProperty(clave).trim().split(",");
	}

	/** Indica si una lista de paises separados por comas ("*" todos) incluye el pais dado */
	static boolean incluyePais(String lista, String pais) {
		if (lista.equals("*")) {
			return true;
		}
		for (String p : lista.split(",")) {
			if (p.equals(pais)) {
				return true;
			}
		}
		return false;
	}

	/** Minusculas y sin acentos, para buscar por nombre */
	static String normalizar(String texto) {
		String sinMarcas = Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
		return sinMarcas.toLowerCase(Locale.ROOT).trim();
	}

	private static InputStream abrir(String fichero) throws IOException {
		InputStream in = ServidorMeteo.class.getResourceAsStream("/datos/" + fichero);
		if (in == null) {
			throw new IOException("No se encuentra /datos/" + fichero);
		}
		return in;
	}

	/** Lineas del fichero partidas por ';', sin comentarios ni lineas vacias */
	private static List<String[]> leer(String fichero) throws IOException {
		List<String[]> lineas = new ArrayList<String[]>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(abrir(fichero), StandardCharsets.UTF_8))) {
			String linea;
			while ((linea = r.readLine()) != null) {
				if (!linea.isEmpty() && !linea.startsWith("#")) {
					lineas.add(linea.split(";", -1));
				}
			}
		}
		return lineas;
	}
}
