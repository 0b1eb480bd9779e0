package com.android.BlackMarketApp.loaders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an input stream to an output stream in 1 KB chunks until the end of the stream. Both
 * streams are left open for the caller to close.
 */
public class Utils {

	/**
	 * Copies the whole stream; neither stream is closed.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			os.write(buffer, 0, len);
		}
	}
}
