package com.calrovio.epub.stubs;

import com.calrovio.epub.drm.EpubDRM;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library's EpubDRM functions (the library is not available here):
 * unpacking a book and its unpacked size. The certification (licence) check always refuses;
 * the other natives (the authoring server's socket) are not stood in for.
 */
@Implements(EpubDRM.class)
public class ShadowEpubDRM {

	/** Unpacks src below dest (a folder path ending in "/"); the extracted files' paths. */
	@Implementation
	protected ArrayList unzipFile(String src, String dest) {
		ArrayList<String> extracted = new ArrayList<String>();
		File root = new File(dest);
		try (ZipFile zip = new ZipFile(src)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File out = new File(root, entry.getName());
				if (!out.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					continue;
				}
				if (entry.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (InputStream in = zip.getInputStream(entry); FileOutputStream os = new FileOutputStream(out)) {
					in.transferTo(os);
				}
				extracted.add(dest + entry.getName());
			}
		} catch (Exception e) {
			return null;
		}
		return extracted;
	}

	/** The sum of the entries' unpacked sizes; 0 when the file is not a zip. */
	@Implementation
	protected int unzipFileSize(String filePath) {
		long size = 0;
		try (ZipFile zip = new ZipFile(filePath)) {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				size += Math.max(0, entries.nextElement().getSize());
			}
		} catch (Exception e) {
			return 0;
		}
		return (int) size;
	}

	/** The licence check: this stand-in never certifies. */
	@Implementation
	protected static int jniCheckCertification(String certCode) {
		return 0;
	}
}
