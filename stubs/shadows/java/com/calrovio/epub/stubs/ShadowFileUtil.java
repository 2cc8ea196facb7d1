package com.calrovio.epub.stubs;

import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's FileUtil functions (the library is not available here):
 * writing a book file, telling vertical writing from a style sheet, and the CSS rewrites, which
 * hand the CSS back unchanged.
 */
@Implements(FileUtil.class)
public class ShadowFileUtil {

	private static final Pattern VERTICAL = Pattern.compile("writing-mode\\s*:\\s*vertical", Pattern.CASE_INSENSITIVE);

	/** Writes the bytes (or, without bytes, the text) to filePath; 1 on success. */
	@Implementation
	protected static int jniWriteFile(String filePath, String str, byte[] byteData, String key, String subKey, String drmKey) {
		File file = new File(filePath);
		if (file.getParentFile() != null) {
			file.getParentFile().mkdirs();
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(byteData != null ? byteData : str.getBytes(StandardCharsets.UTF_8));
			return 1;
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 1 when a style sheet below the book's folder (the OPF folder, its one caller BookParser's
	 * first argument; the others are the book's DRM key, identifier and DRM version) asks for
	 * vertical writing.
	 */
	@Implementation
	protected static int jniFindCssFileVerticalMode(String bookDir, String drm, String identifier, String drmVersion) {
		try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(new File(bookDir).toPath())) {
			return files.filter(f -> f.toString().toLowerCase().endsWith(".css")).anyMatch(f -> {
				try {
					return jniFindCssFileVerticalModeFromMemory(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), 0) == 1;
				} catch (Exception e) {
					return false;
				}
			}) ? 1 : 0;
		} catch (Exception e) {
			return 0;
		}
	}

	@Implementation
	protected static int jniFindCssFileVerticalModeFromMemory(String css, int length) {
		return css != null && VERTICAL.matcher(css).find() ? 1 : 0;
	}

	@Implementation
	protected static byte[] jniChangeCssFileMarginAndFontsFromMemory(String css, int length, int marginHeight) {
		return css.getBytes(StandardCharsets.UTF_8);
	}

	@Implementation
	protected static int jniChangeCssFileMarginAndFonts(String cssFile, int marginHeight, String drmKey, String fontFamily, String fontSize) {
		return 1;
	}
}
