/*
 * Sustituto del servidor meteorologico (peticionMovil.php y sus imagenes) para las pruebas y el
 * arranque. La app llega a el por el proxy HTTP de la JVM (http.proxyHost/http.proxyPort), asi que
 * las peticiones traen la URI absoluta. Cada respuesta se calcula a partir de la peticion y de los
 * ficheros de datos /datos/... (XML compacto, todo en atributos, siempre con cabecera Date).
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Servidor HTTP en 127.0.0.1 que contesta a cada tipo de peticionMovil.php y sirve las imagenes
 * PNG de mapas, radar y satelites que esas respuestas enlazan.
 */
public final class ServidorMeteo {

	private static final DateTimeFormatter FECHA_HTTP = DateTimeFormatter
			.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH).withZone(ZoneOffset.UTC);
	private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.ROOT);
	private static final DateTimeFormatter FECHA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ROOT);
	private static final DateTimeFormatter FOTOGRAMA = DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ROOT);
	/** Maximo de resultados de una busqueda por nombre */
	private static final int MAXIMO_RESULTADOS = 20;

	private final HttpServer servidor;
	private final ExecutorService hilos;
	private final Datos datos;
	private final GeneradorPrediccion generador;
	private final List<String> peticiones = new ArrayList<String>();
	private final Map<String, String> registros = new LinkedHashMap<String, String>();

	private ServidorMeteo(int puerto) throws IOException {
		datos = new Datos();
		generador = new GeneradorPrediccion(datos);
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), puerto), 0);
		hilos = Executors.newCachedThreadPool(tarea -> {
			Thread hilo = new Thread(tarea, "servidor-meteo");
			hilo.setDaemon(true);
			return hilo;
		});
		servidor.setExecutor(hilos);
		servidor.createContext("/", this::atender);
		servidor.start();
	}

	/** Arranca el servidor en 127.0.0.1; con puerto 0 toma uno libre */
	public static ServidorMeteo iniciar(int puerto) throws IOException {
		return new ServidorMeteo(puerto);
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	public void detener() {
		servidor.stop(0);
		hilos.shutdownNow();
	}

	/** Cada peticion recibida, en orden: ruta + "?" + consulta */
	public List<String> getPeticiones() {
		synchronized (peticiones) {
			return new ArrayList<String>(peticiones);
		}
	}

	/** Registros de notificaciones (tipo=12): id de registro -> consulta de su ultima peticion */
	public Map<String, String> getRegistros() {
		synchronized (registros) {
			return new LinkedHashMap<String, String>(registros);
		}
	}

	private void atender(HttpExchange intercambio) throws IOException {
		try {
			URI uri = intercambio.getRequestURI();
			String ruta = uri.getPath();
			String consulta = uri.getRawQuery();
			synchronized (peticiones) {
				peticiones.add(consulta == null ? ruta : ruta + "?" + consulta);
			}
			String host = uri.getHost() != null ? uri.getHost() : intercambio.getRequestHeaders().getFirst("Host");
			if (ruta.endsWith("peticionMovil.php")) {
				String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + responder(host, parametros(consulta), consulta);
				enviar(intercambio, 200, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
			} else if (ruta.endsWith(".png")) {
				enviar(intercambio, 200, "image/png", imagen(ruta));
			} else {
				enviar(intercambio, 404, "text/plain", "No encontrado".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			enviar(intercambio, 500, "text/plain", "Error".getBytes(StandardCharsets.UTF_8));
		} finally {
			intercambio.close();
		}
	}

	private static void enviar(HttpExchange intercambio, int codigo, String tipo, byte[] cuerpo) throws IOException {
		intercambio.getResponseHeaders().set("Date", FECHA_HTTP.format(java.time.Instant.now()));
		intercambio.getResponseHeaders().set("Content-Type", tipo);
		intercambio.sendResponseHeaders(codigo, cuerpo.length);
		try (OutputStream salida = intercambio.getResponseBody()) {
			salida.write(cuerpo);
		}
	}

	/** Respuesta XML segun el parametro tipo */
	private String responder(String host, Map<String, String> p, String consulta) {
		StringBuilder xml = new StringBuilder();
		String pais = p.getOrDefault("p", "");
		switch (p.getOrDefault("tipo", "")) {
			case "1":
				// comprobacion y busqueda por id: la localidad o una raiz vacia
				Datos.Localidad l = datos.localidades.get(entero(p.get("id")));
				return localidades(xml, l == null ? new ArrayList<Datos.Localidad>() : Arrays.asList(l));
			case "2":
				return generador.prediccion(datos.localidades.get(entero(p.get("id"))));
			case "3":
				return localidades(xml, buscar(p.getOrDefault("nombre", ""), entero(pais)));
			case "4":
				return cercana(xml, p);
			case "5":
				abrir(xml, "publicidad");
				for (String[] b : datos.publicidad) {
					if (Datos.incluyePais(b[0], pais)) {
						vacio(xml, "bloque", "lista", b[1], "posicion", b[2], "tamano", b[3], "id", b[4]);
					}
				}
				return xml.append("</publicidad>").toString();
			case "8":
				return alertas(xml, datos.paises.get(entero(pais)));
			case "9":
				return mapas(xml, host, p.getOrDefault("mapa", ""), p.getOrDefault("categoria", ""));
			case "10":
				return radar(xml, host, p.getOrDefault("radar", ""));
			case "11":
				abrir(xml, "satelites");
				for (int tipo = 1; tipo <= 3; tipo++) {
					for (String[] s : datos.satelites) {
						if (Datos.incluyePais(s[0], pais) && s[1].equals(Integer.toString(tipo))) {
							vacio(xml, "satelite", "zona", s[2], "imagen",
									"http://" + hostImagenes(host) + "/satelites/" + s[3] + ".png", "tipo", s[1]);
						}
					}
				}
				return xml.append("</satelites>").toString();
			case "12":
				String id = p.get("id");
				if (id != null && !id.isEmpty()) {
					synchronized (registros) {
						registros.put(id, consulta);
					}
				}
				return "<ok/>";
			default:
				return "<error/>";
		}
	}

	/** Raiz con los elementos localidad dados (vacia si no hay ninguno) */
	private String localidades(StringBuilder xml, List<Datos.Localidad> lista) {
		if (lista.isEmpty()) {
			return "<localidades/>";
		}
		abrir(xml, "localidades");
		for (Datos.Localidad l : lista) {
			localidad(xml, l);
		}
		return xml.append("</localidades>").toString();
	}

	private void localidad(StringBuilder xml, Datos.Localidad l) {
		Datos.Pais pais = datos.paises.get(l.pais);
		vacio(xml, "localidad", "id", Integer.toString(l.id), "nombre", l.nombre, "provincia", l.provincia,
				"url", "http://www.portal" + pais.portal + ".example/?id=" + l.id,
				"longitud", l.longitudTexto, "latitud", l.latitudTexto,
				"pais", Integer.toString(l.pais), "continente", Integer.toString(pais.continente));
	}

	/**
	 * Busqueda por nombre sin acentos ni mayusculas: primero el nombre exacto, luego los que
	 * empiezan por el texto, luego los que lo contienen al inicio de una palabra y al final el
	 * resto; a igualdad, las del pais pedido y por orden alfabetico.
	 */
	private List<Datos.Localidad> buscar(String nombre, int pais) {
		String texto = Datos.normalizar(nombre);
		List<Datos.Localidad> encontradas = new ArrayList<Datos.Localidad>();
		if (!texto.isEmpty()) {
			for (Datos.Localidad l : datos.localidades.values()) {
				if (l.nombreNormalizado.contains(texto)) {
					encontradas.add(l);
				}
			}
		}
		encontradas.sort(Comparator.<Datos.Localidad>comparingInt(l -> l.nombreNormalizado.equals(texto) ? 0
				: l.nombreNormalizado.startsWith(texto) ? 1 : l.nombreNormalizado.contains(" " + texto) ? 2 : 3)
				.thenComparingInt(l -> l.pais == pais ? 0 : 1)
				.thenComparing(l -> l.nombreNormalizado));
		return encontradas.subList(0, Math.min(MAXIMO_RESULTADOS, encontradas.size()));
	}

	/** tipo=4: el punto pedido y las tres localidades mas cercanas, la mas cercana primero */
	private String cercana(StringBuilder xml, Map<String, String> p) {
		final double latitud, longitud;
		try {
			latitud = Double.parseDouble(p.getOrDefault("lat", ""));
			longitud = Double.parseDouble(p.getOrDefault("lon", ""));
		} catch (NumberFormatException e) {
			return "<geo/>";
		}
		List<Datos.Localidad> lista = new ArrayList<Datos.Localidad>(datos.localidades.values());
		lista.sort(Comparator.comparingDouble(l -> {
			double dx = (l.longitud - longitud) * Math.cos(Math.toRadians((l.latitud + latitud) / 2));
			double dy = l.latitud - latitud;
			return dx * dx + dy * dy;
		}));
		abrir(xml, "geo");
		vacio(xml, "punto", "latitud", Double.toString(latitud), "longitud", Double.toString(longitud));
		abrir(xml, "localidades");
		for (Datos.Localidad l : lista.subList(0, Math.min(3, lista.size()))) {
			localidad(xml, l);
		}
		return xml.append("</localidades></geo>").toString();
	}

	/** tipo=8: un dia por cada dia de avisos del pais (hoy primero) con sus provincias con avisos */
	private String alertas(StringBuilder xml, Datos.Pais pais) {
		if (pais == null || pais.diasAlertas == 0) {
			return "<alertas/>";
		}
		LocalDate hoy = LocalDate.now();
		String actualizacion = hoy.atTime(6, 0).format(FECHA_HORA);
		abrir(xml, "alertas");
		for (int d = 0; d < pais.diasAlertas; d++) {
			LocalDate dia = hoy.plusDays(d);
			abrir(xml, "dia", "fecha", fecha(dia));
			for (Datos.Provincia provincia : datos.provincias.values()) {
				if (provincia.pais != pais.codigo) {
					continue;
				}
				List<Datos.Aviso> avisos = new ArrayList<Datos.Aviso>();
				int riesgo = 0;
				for (Datos.Aviso a : datos.avisos) {
					if (a.provincia.equals(provincia.id) && a.dia == d) {
						avisos.add(a);
						riesgo = Math.max(riesgo, a.riesgo);
					}
				}
				if (avisos.isEmpty()) {
					continue;
				}
				abrir(xml, "provincia", "id", provincia.id, "nombre", provincia.nombre,
						"cantidad", Integer.toString(avisos.size()), "longitud", provincia.longitud,
						"latitud", provincia.latitud, "riesgo", Integer.toString(riesgo));
				String prefijo = dia.atStartOfDay().format(FECHA_HORA).substring(0, 11);
				for (Datos.Aviso a : avisos) {
					vacio(xml, "alerta", "riesgo", Integer.toString(a.riesgo), "fenomeno", a.fenomeno,
							"actualizacion", actualizacion, "ambito", a.ambito, "inicio", prefijo + a.inicio,
							"fin", prefijo + a.fin, "probabilidad", a.probabilidad, "comentario", a.comentario);
				}
				xml.append("</provincia>");
			}
			xml.append("</dia>");
		}
		return xml.append("</alertas>").toString();
	}

	/** tipo=9: fotogramas de la zona y categoria, en orden de tiempo desde la pasada de hoy */
	private String mapas(StringBuilder xml, String host, String zona, String categoria) {
		if (!Arrays.asList(datos.lista("zonas")).contains(zona)
				|| !Arrays.asList(datos.lista("categorias")).contains(categoria)) {
			return "<mapas/>";
		}
		LocalDateTime inicio = LocalDate.now().atStartOfDay().plusHours(datos.entero("mapas_desde_horas"));
		abrir(xml, "mapas");
		for (int i = 0; i < datos.entero("mapas_fotogramas"); i++) {
			fotograma(xml, host, "mapas/" + zona + "/" + categoria, inicio.plusHours((long) i * datos.entero("mapas_paso_horas")));
		}
		return xml.append("</mapas>").toString();
	}

	/** tipo=10: fotogramas del radar hasta ahora, el mas reciente primero */
	private String radar(StringBuilder xml, String host, String radar) {
		if (!Arrays.asList(datos.lista("radares")).contains(radar)) {
			return "<radar/>";
		}
		int paso = datos.entero("radar_paso_minutos");
		LocalDateTime ahora = LocalDateTime.now().withSecond(0).withNano(0);
		LocalDateTime ultimo = ahora.minusMinutes(ahora.getMinute() % paso);
		abrir(xml, "radar");
		abrir(xml, "imagenes");
		for (int i = 0; i < datos.entero("radar_fotogramas"); i++) {
			fotograma(xml, host, "radar/" + radar, ultimo.minusMinutes((long) i * paso));
		}
		return xml.append("</imagenes></radar>").toString();
	}

	private void fotograma(StringBuilder xml, String host, String ruta, LocalDateTime momento) {
		vacio(xml, "mapa", "url", "http://" + hostImagenes(host) + "/" + ruta + "/" + momento.format(FOTOGRAMA) + ".png",
				"fecha", fecha(momento.toLocalDate()), "hora", String.format(Locale.ROOT, "%02d:%02d", momento.getHour(), momento.getMinute()));
	}

	/** Host de las imagenes: img.portalNN.example para app.portalNN.example */
	private static String hostImagenes(String host) {
		return host != null && host.startsWith("app.") ? "img." + host.substring(4) : "img.portal01.example";
	}

	/** PNG liso: azul los mapas, verde el radar, gris los satelites; el tono varia con la ruta */
	private static byte[] imagen(String ruta) {
		int ancho = 100, alto = 100, color = 0x909090;
		if (ruta.startsWith("/mapas/")) {
			ancho = 136;
			color = 0x3A6EA5;
		} else if (ruta.startsWith("/radar/")) {
			color = 0x2E8B57;
		} else if (ruta.startsWith("/satelites/")) {
			ancho = 120;
			alto = 90;
			color = 0x606060;
		}
		int luz = Math.floorMod(ruta.hashCode(), 6) * 0x0C0C0C;
		return png(ancho, alto, color + luz);
	}

	/** Codifica una imagen RGB de un solo color como PNG */
	static byte[] png(int ancho, int alto, int rgb) {
		try {
			ByteArrayOutputStream filas = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(filas, new Deflater(9))) {
				byte[] fila = new byte[1 + ancho * 3];
				for (int x = 0; x < ancho; x++) {
					fila[1 + x * 3] = (byte) (rgb >> 16);
					fila[2 + x * 3] = (byte) (rgb >> 8);
					fila[3 + x * 3] = (byte) rgb;
				}
				for (int y = 0; y < alto; y++) {
					z.write(fila);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
			byte[] cabecera = { 0, 0, (byte) (ancho >> 8), (byte) ancho, 0, 0, (byte) (alto >> 8), (byte) alto, 8, 2, 0, 0, 0 };
			bloque(png, "IHDR", cabecera);
			bloque(png, "IDAT", filas.toByteArray());
			bloque(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bloque(ByteArrayOutputStream png, String tipo, byte[] datos) throws IOException {
		byte[] nombre = tipo.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(nombre);
		crc.update(datos);
		png.write(new byte[] { (byte) (datos.length >> 24), (byte) (datos.length >> 16), (byte) (datos.length >> 8), (byte) datos.length });
		png.write(nombre);
		png.write(datos);
		long c = crc.getValue();
		png.write(new byte[] { (byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c });
	}

	// Utilidades de la peticion y del XML

	private static Map<String, String> parametros(String consulta) {
		Map<String, String> p = new LinkedHashMap<String, String>();
		if (consulta != null) {
			for (String par : consulta.split("&")) {
				int igual = par.indexOf('=');
				String clave = igual < 0 ? par : par.substring(0, igual);
				String valor = igual < 0 ? "" : par.substring(igual + 1);
				try {
					valor = URLDecoder.decode(valor, StandardCharsets.UTF_8);
				} catch (IllegalArgumentException e) {
					// se deja el valor tal cual
				}
				p.put(clave, valor);
			}
		}
		return p;
	}

	/** Los digitos iniciales del texto como entero, -1 si no hay */
	private static int entero(String texto) {
		int fin = 0;
		while (texto != null && fin < texto.length() && fin < 9 && Character.isDigit(texto.charAt(fin))) {
			fin++;
		}
		return fin == 0 ? -1 : Integer.parseInt(texto.substring(0, fin));
	}

	static String fecha(LocalDate dia) {
		return dia.format(FECHA);
	}

	/** Abre un elemento con sus atributos (pares nombre, valor) */
	static void abrir(StringBuilder xml, String nombre, String... atributos) {
		elemento(xml, nombre, atributos);
		xml.append('>');
	}

	/** Elemento vacio con sus atributos (pares nombre, valor) */
	static void vacio(StringBuilder xml, String nombre, String... atributos) {
		elemento(xml, nombre, atributos);
		xml.append("/>");
	}

	private static void elemento(StringBuilder xml, String nombre, String[] atributos) {
		xml.append('<').append(nombre);
		for (int i = 0; i < atributos.length; i += 2) {
			xml.append(' ').append(atributos[i]).append("=\"");
			for (char c : atributos[i + 1].toCharArray()) {
				switch (c) {
					case '&': xml.append("&amp;"); break;
					case '<': xml.append("&lt;"); break;
					case '"': xml.append("&quot;"); break;
					default: xml.append(c);
				}
			}
			xml.append('"');
		}
	}
}
