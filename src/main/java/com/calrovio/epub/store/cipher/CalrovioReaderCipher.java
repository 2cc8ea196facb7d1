/*
 * Turns a string into hex text and back with AES in CBC mode, under a key that key() derives from
 * a fixed passphrase. encrypt draws a fresh random 16-byte IV on every call and writes it before
 * the ciphertext; decrypt reads the IV back from the first 16 bytes of the decoded hex.
 */
package com.calrovio.epub.store.cipher;

import com.calrovio.epub.reader.util.ReaderUtil;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher for the ids and paths exchanged with the store: AES-128/CBC/PKCS5 with a random IV that
 * is sent in front of the ciphertext, all as hex. decrypt(encrypt(s)) gives s back. As with
 * DrmUtil, null, empty input or any failure gives "".
 */
public class CalrovioReaderCipher {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	/** The key is the first 16 bytes of the SHA-256 of this passphrase. */
	private static final String PASSPHRASE = "com.calrovio.epub.store.cipher";

	/**
	 * Recomputed on every call; SHA-256 gives 32 bytes, and the first 16 make an AES-128 key.
	 */
	private static SecretKeySpec key() throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(PASSPHRASE.getBytes("UTF-8"));
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public static String encrypt(String text) {
		String sResult = "";
		if (text != null && !text.equals("")) {
			try {
				byte[] iv = new byte[IV_LENGTH];
				// Because the IV is random, encrypting the same text twice gives different hex.
				new SecureRandom().nextBytes(iv);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				cipher.init(Cipher.ENCRYPT_MODE, key(), new IvParameterSpec(iv));
				// Padding rounds up to whole 16-byte blocks: a 3-byte input gives 16 bytes of
				// body, 32 with the IV, and 64 hex characters.
				byte[] body = cipher.doFinal(text.getBytes("UTF-8"));
				byte[] out = new byte[iv.length + body.length];
				System.arraycopy(iv, 0, out, 0, iv.length);
				System.arraycopy(body, 0, out, iv.length, body.length);
				sResult = ReaderUtil.bytesToHex(out);
			} catch (Exception e) {
			}
		}
		return sResult;
	}

	public static String decrypt(String text) {
		String sResult = "";
		if (text != null && !text.equals("")) {
			try {
				byte[] in = ReaderUtil.hexToBytes(text);
				Cipher cipher = Cipher.getInstance(TRANSFORMATION);
				// Input that decodes to fewer than 16 bytes fails while the IV is built, and a
				// wrong key or broken padding fails in doFinal; either way the catch leaves "".
				cipher.init(Cipher.DECRYPT_MODE, key(), new IvParameterSpec(in, 0, IV_LENGTH));
				sResult = new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), "UTF-8");
			} catch (Exception e) {
			}
		}
		return sResult;
	}
}
