/*
 * Small string helpers: a null-or-empty test and reading a stream fully into a UTF-8 string.
 */
package br.com.fendenor.mksac.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

	public static boolean isEmpty(String s) {
		// Whitespace is not empty: " " returns false.
		return s == null || s.length() == 0;
	}

	/** Reads the whole stream as text (UTF-8). */
	public static String convertStreamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads 4096-byte chunks until read returns -1; the stream is not closed here.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}
}
