/*
 * Computes digests for the reader: SHA-1 over a stream or a UTF-8 string, CRC32 over a file, and
 * lowercase hex text of digest bytes. A SHA-1 result is 20 bytes, so toHex turns it into 40
 * characters.
 */
package com.calrovio.epub.reader.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

public class Checksums {
	
	public static String toHex(byte[] bytes) {
	    StringBuilder sb = new StringBuilder();
	    for (byte b : bytes) {         
	        for (int i = 1; i >= 0; i--) {             
	            // The byte is sign-extended to an int, but masking with 0xf keeps a single nibble,
	            // high nibble first; byte 0xA3 yields 10 then 3, giving "a3".
	            int x = ((b >>> 4 * i) & 0xf);    
	            char c; 
	            if (x >= 0 && x <= 9) {
	            	c = (char) (x + '0');
	            } else {
	            	c = (char) (x - 10 + 'a');
	            }    	                       
	            sb.append(c);         
	        }     
	    }                                                                             
	    return sb.toString();
	}
	
	/**
	 * Reads in 1024-byte chunks until read returns 0 or -1. It does not close the stream, so the
	 * caller owns it.
	 */
	public static byte[] sha1OfStream(InputStream is) 
			throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");  
		final int CHUNK_SIZE = 1024;
		byte[] buffer = new byte[CHUNK_SIZE];
		
		int read;
		while ((read = is.read(buffer)) > 0) {
			digest.update(buffer, 0, read);
		}
		return digest.digest();
	}

	public static byte[] sha1OfString(String value) 
			throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");  
		byte[] bytes = value.getBytes("UTF-8");
		digest.update(bytes, 0, bytes.length);
		return digest.digest();
	}

	public static long crc32OfFile(String path) throws IOException {
		FileInputStream fis = new FileInputStream(path);
		CRC32 crc32 = new CRC32(); 
		// The buffer is sized by what available() reports and filled by a single read before the
		// CRC is updated.
		byte[] buf = new byte[fis.available()]; 
		fis.read(buf); 
		crc32.update(buf);  
		fis.close();
		return crc32.getValue();
	}
}
