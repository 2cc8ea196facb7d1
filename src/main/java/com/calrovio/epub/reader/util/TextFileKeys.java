package com.calrovio.epub.reader.util;

import java.io.FileInputStream;
import java.io.InputStream;

public final class TextFileKeys {
	/**
	 * Key is "calrovio_text_" plus the 40-char hex SHA-1 of the file contents. Returns null if the
	 * file cannot be opened or hashed.
	 */
	public static final String textFileKey(String filePath) {
		InputStream is = null;
		String rt = null;
		
		try {
			is = new FileInputStream(filePath);
			byte[] sha1Bytes = Checksums.sha1OfStream(is);
		    rt = "calrovio_text_" + Checksums.toHex(sha1Bytes);
		} catch (Exception ex) {
		} finally {
			try {
				// is is still null when opening failed; the resulting exception is swallowed.
				is.close();
			} catch (Exception ex) {
	        }
		}
		return rt;
	}
}
