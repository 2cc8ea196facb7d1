package com.calrovio.epub.stubs;

import com.calrovio.epub.reader.util.DrmUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's DrmUtil functions (the library is not available here).
 * encrypt/decrypt are a reversible AES cipher with a key of this stand-in's own, so what the
 * program stores encrypted comes back unchanged. Like the program's own cipher it is
 * deterministic (one text, one cipher text): the program looks rows up by encrypted values; a book is DRM (type 2) only when its
 * META-INF/encryption.xml exists; decoding hands plain bytes back unchanged.
 */
@Implements(DrmUtil.class)
public class ShadowDrmUtil {

	private static final byte[] KEY = keyOf("calrovio-reader-stand-in");

	private static byte[] keyOf(String seed) {
		try {
			return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
		return cipher;
	}

	@Implementation
	protected static byte[] jniEncrypt(byte[] raw) throws Exception {
		return cipher(Cipher.ENCRYPT_MODE).doFinal(raw);
	}

	@Implementation
	protected static byte[] jniDecrypt(byte[] data) throws Exception {
		return cipher(Cipher.DECRYPT_MODE).doFinal(data);
	}

	/** 2 for a book (an EPUB file or its unpacked folder) that has META-INF/encryption.xml. */
	@Implementation
	protected static int jniGetDRMFileGubun(String zipFile, String filePath, String key) {
		if (zipFile == null) {
			return 0;
		}
		File book = new File(zipFile);
		if (book.isDirectory()) {
			return new File(book, "META-INF/encryption.xml").isFile() ? 2 : 0;
		}
		if (book.isFile()) {
			try (ZipFile zip = new ZipFile(book)) {
				return zip.getEntry("META-INF/encryption.xml") != null ? 2 : 0;
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	@Implementation
	protected static byte[] jniGetDRMDecodeBytes(byte[] bytes, String key, String subKey) {
		return bytes;
	}
}
