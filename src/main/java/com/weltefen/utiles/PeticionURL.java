/*
 * Fetches resources over HTTP with URLConnection and turns them into a DOM node, a Drawable or a
 * Bitmap. Every request goes through peticionGET, which never throws: any failure is printed and
 * gives null, so callers only test for null. peticionXMLInterpretada adds a fallback: when the
 * first GET fails, it retries the same query string against the other country servers in
 * Pais.url_peticion_movil. Streams returned by peticionGET belong to the caller, who must close
 * them.
 */
package com.weltefen.utiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Funciones Utiles y generales de acceso a la informacion en internet
 */
public final class PeticionURL {

	/**
	 * Crea una peticion a Internet, comprueba su tipo y devuelve el XML interpretado
	 * @param url String url a recibir
	 * @return Node nodePrincipal
	 */
	public static final Node peticionXMLInterpretada(final String url) {
		Node principal=null;
		// A URL containing the text "null", as string concatenation of a null value produces, is
		// never requested and gives null.
		if (!url.contains("null")) {
			// hacemos la peticion
			InputStream xml=PeticionURL.peticionGET(url);
			if (xml==null) {
				// y si falla la peticion busca el nuevo server
				xml=compruebaServidores(url);
			}
			// The stream comes either from the original URL or from the first fallback server that
			// answered.
			if (xml!=null) {
				// y devolvemos el XML interpretado
				principal=PeticionURL.interpretarXML(xml);
			}
		}
		return principal;
	}

	/**
	 * compreuba los diferentes servidores por si hubiera alguno online
	 * @param url directorio
	 * @return inputStream
	 */
	private static InputStream compruebaServidores(String url) {
		InputStream xml=null;
		int c=Pais.url_peticion_movil.size();
		// The URL must contain "?": everything from "?" onward is kept and appended to each base
		// URL, and without "?" substring(-1) throws. Example: "base/peticionMovil.php?tipo=2"
		// keeps "?tipo=2".
		String directorio=url.substring(url.indexOf("?"));
		// Servers are tried in ascending key order, each with a 5000 ms connect timeout, stopping
		// at the first stream that opens. If every server fails, null is returned.
		for (int i=0; i<c && xml==null; i++) {
			// se salta el servidor del pais seleccionado, que ya ha fallado
			if (Pais.url_peticion_movil.keyAt(i)!=Pais.getPaisSeleccionado()) {
				xml=peticionGET(Pais.url_peticion_movil.valueAt(i).concat(directorio), false, 5000);
			}
		}
		return xml;
	}

	/**
	 * Crea una peticion a Internet, comprueba su tipo y devuelve el Drawable
	 * @param url String url a recibir
	 * @return Drawable Imagen
	 */
	public static final Drawable peticionDrawable(final String url) {
		Drawable imagen=null;
		InputStream im=PeticionURL.peticionGET(url);
		if (im!=null) {
			// interpretamos
			imagen=Drawable.createFromStream(im, url);
			// The stream is closed after createFromStream has consumed it, and a failed close does
			// not discard the image.
			try {
				im.close();
			}
			catch (IOException e) {
				// ya esta leida
			}
		}
		return imagen;
	}

	/**
	 * Crea una peticion a Internet de tipo GET
	 * @param url String url a recibir
	 * @return InputStream con la respuesta
	 */
	public static final InputStream peticionGET(final String url) {
		return peticionGET(url, false, -1);
	}

	/**
	 * Crea una peticion a Internet de tipo GET
	 * @param url String url a recibir
	 * @param cachearPeticion si es true, cachea los datos
	 * @return InputStream con la respuesta
	 */
	public static final InputStream peticionGET(final String url, final boolean cachearPeticion) {
		return peticionGET(url, cachearPeticion, -1);
	}

	/**
	 * Crea una peticion a Internet de tipo GET
	 * @param inputUrl String url a recibir
	 * @param cachearPeticion si es true, cachea los datos
	 * @param timeout int milisegundos a esperar (negativo para el valor por defecto)
	 * @return InputStream con la respuesta
	 */
	public static final InputStream peticionGET(final String inputUrl, final boolean cachearPeticion, final int timeout) {
		InputStream datosUrl=null;
		try {
			URL url=new URL(inputUrl);
			URLConnection conn=url.openConnection();
			// si tiene caché o no
			if (cachearPeticion) {
				conn.setUseCaches(true);
			}
			// Only the connect timeout is set. A negative value means 10000 ms, and 0 means no
			// limit for URLConnection.
			if (timeout<0) {
				conn.setConnectTimeout(10000);
			}
			else {
				conn.setConnectTimeout(timeout);
			}
			// Reading a header field opens the connection before getInputStream is called. For
			// URLs containing "tipo=2", the server's date header is passed to Configuracion.
			if (inputUrl.contains("tipo=2")) {
				Configuracion.setHeader(conn.getHeaderField("date"));
			}
			datosUrl=conn.getInputStream();
		}
		catch (SocketTimeoutException e) {
			// SocketTimeoutException and ClientProtocolException are subclasses of IOException, so
			// their catch blocks must stay above the IOException one or the code does not compile.
			e.printStackTrace();
		}
		catch (ClientProtocolException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (IOException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (org.apache.http.ParseException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (Exception e) {
			// errores por pantalla
			e.printStackTrace();
		}
		return datosUrl;
	}

	/**
	 * Crea una peticion a Internet, comprueba su tipo y devuelve la imagen
	 * @param url String url a recibir
	 * @return Bitmap imagen
	 */
	public static final Bitmap peticionBitmap(final String url) {
		Bitmap imagen=null;
		// Only asks the VM to collect garbage before a possibly large image is decoded.
		System.gc();
		try {
			URL imageUrl=new URL(url);
			URLConnection conn=imageUrl.openConnection();
			// Caching is always on here and the connect timeout is fixed at 5000 ms.
			// OutOfMemoryError while decoding is also caught, so an image too large for memory
			// returns null, as does data that decodeStream cannot decode.
			conn.setUseCaches(true);
			conn.setConnectTimeout(5000);
			InputStream im=conn.getInputStream();
			if (im!=null) {
				imagen=BitmapFactory.decodeStream(im);
				im.close();
			}
		}
		catch (ClientProtocolException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (IOException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (org.apache.http.ParseException e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (Exception e) {
			// errores por pantalla
			e.printStackTrace();
		}
		catch (OutOfMemoryError e) {
			// errores por pantalla
			e.printStackTrace();
		}
		return imagen;
	}

	/** Interpreta un XML
	 * @param xmlInformacion InputStream
	 * @return Node primer nodo del documento, null si falla
	 */
	public static final Node interpretarXML(final InputStream xmlInformacion) {
		Node estructura=null;
		try {
			// factoría para el documento XML
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			// ignora los espacios en blanco entre elementos
			dbf.setIgnoringElementContentWhitespace(true);
			// activa la expansión de entidades referenciadas
			dbf.setExpandEntityReferences(true);
			// no resuelve entidades externas, si el analizador lo permite
			try {
				// Turning off external entities means the parser reads only the received stream. A
				// parser that rejects these features keeps its defaults.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch (ParserConfigurationException e) {
				// caracteristica no soportada por el analizador
			}
			// constructor DOM para el documento XML
			DocumentBuilder builder=dbf.newDocumentBuilder();
			// A parse error raises SAXException, which the outer block catches, so every failure
			// leaves estructura null. The input stream is left open for its owner to close.
			try {
				// analizador de documento
				final Document xml=builder.parse(xmlInformacion);
				// devuelve el objeto
				estructura=xml.getFirstChild();
			}
			catch (org.w3c.dom.DOMException | ArrayIndexOutOfBoundsException e) {
				// error con xml ed respuesta (no tiene raiz un elemento) 
			}
		}
		catch (ParserConfigurationException | org.xml.sax.SAXException | IOException e) {
			// si falla se devuelve null
		}
		// getFirstChild gives the document's first child node. If a comment or processing
		// instruction comes before the root element, that node is returned instead of the root.
		return estructura;
	}
}
