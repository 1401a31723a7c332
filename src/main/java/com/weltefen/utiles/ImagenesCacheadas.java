/*
 * Stores map frames as compressed image files, one file per key, in a fixed directory under
 * java.io.tmpdir, so a later instance finds what an earlier one saved. put writes the file and
 * then trims the directory to tamanoMaximo bytes by deleting the files with the oldest
 * modification time. getBitmap decodes a file only after containsKey finds it. The file operations
 * are synchronized on the instance, so a write, a trim and a read never interleave. If the
 * directory can't be made, mDiskCache stays null: put does nothing, containsKey returns false,
 * getBitmap returns null and clearCache deletes nothing.
 */
package com.weltefen.utiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Cach&eacute; en disco de los fotogramas de los mapas, un fichero por clave ("mapa_N"). El
 * directorio es siempre el mismo (bajo el directorio temporal de la aplicaci&oacute;n), de modo
 * que una instancia nueva tras un giro encuentra lo guardado. Al superar el tama&ntilde;o
 * m&aacute;ximo se borran los ficheros m&aacute;s antiguos.
 */
public final class ImagenesCacheadas {
	private static final String DIRECTORIO = "imagenes_cacheadas";

	/** Directorio de la cach&eacute;; null si no se pudo crear. */
	private File mDiskCache;
	private final long tamanoMaximo;
	private final Bitmap.CompressFormat formato;
	private final int calidad;

	public ImagenesCacheadas(long tamanoMaximo, Bitmap.CompressFormat formato, int calidad) {
		this.tamanoMaximo = tamanoMaximo;
		this.formato = formato;
		this.calidad = calidad;
		File directorio = new File(System.getProperty("java.io.tmpdir"), DIRECTORIO);
		// isDirectory is checked first because mkdirs returns false when the directory already
		// exists, which would otherwise leave the cache disabled on every instance after the
		// first.
		if (directorio.isDirectory() || directorio.mkdirs()) {
			mDiskCache = directorio;
		}
	}

	/**
	 * Guarda la imagen con esa clave. Se llama desde la tarea de descarga.
	 */
	public synchronized void put(String clave, Bitmap imagen) throws IOException {
		if (mDiskCache == null) {
			return;
		}
		// la pantalla de mapas borra el directorio tras clearCache
		mDiskCache.mkdirs();
		// The key is the file name, so writing the same key again replaces the earlier frame.
		FileOutputStream salida = new FileOutputStream(new File(mDiskCache, clave));
		try {
			imagen.compress(formato, calidad, salida);
			salida.flush();
		} finally {
			// The stream is closed even if flush throws. The IOException still reaches the caller,
			// and the trim is skipped.
			salida.close();
		}
		ajustarTamano();
	}

	/**
	 * Borra los ficheros m&aacute;s antiguos mientras la cach&eacute; supere el m&aacute;ximo.
	 */
	private void ajustarTamano() {
		File[] ficheros = mDiskCache.listFiles();
		if (ficheros == null) {
			return;
		}
		long total = 0;
		for (File fichero : ficheros) {
			total += fichero.length();
		}
		// Sorting by modification time puts the oldest first. With a maximum of 1000 bytes and
		// files of 400, 400 and 400 (total 1200), only the oldest is deleted, leaving 800. The
		// frame just written is newest, so it goes last, and only if it alone exceeds the maximum.
		Arrays.sort(ficheros, new Comparator<File>() {
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		for (int i = 0; total > tamanoMaximo && i < ficheros.length; i++) {
			total -= ficheros[i].length();
			ficheros[i].delete();
		}
	}

	public synchronized boolean containsKey(String clave) {
		return mDiskCache != null && new File(mDiskCache, clave).isFile();
	}

	/**
	 * La imagen de esa clave, o null si no est&aacute;.
	 */
	public synchronized Bitmap getBitmap(String clave) {
		// containsKey takes the same lock, which the thread already holds, so the check and the
		// decode see the same directory state.
		if (!containsKey(clave)) {
			return null;
		}
		return BitmapFactory.decodeFile(new File(mDiskCache, clave).getAbsolutePath());
	}

	public boolean isSeCachean() {
		return mDiskCache != null;
	}

	public File getmDiskCache() {
		return mDiskCache;
	}

	public synchronized void clearCache() {
		File[] ficheros = mDiskCache == null ? null : mDiskCache.listFiles();
		if (ficheros != null) {
			for (File fichero : ficheros) {
				fichero.delete();
			}
		}
	}

	public File getDirectory() {
		return mDiskCache;
	}
}
