package com.calrovio.epub.stubs;

import com.calrovio.epub.reader.util.InternalEPubDataProvider;

import java.io.ByteArrayInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the native library's in-memory book (InternalEPubDataProvider's natives; the
 * library is not available here): opening reads the book's zip through the source the embedding
 * app handed in (the file its ProgressCallback opened, as many bytes as it reports), and its
 * entries are then listed, sized and read by name with java.util.zip until the book is closed.
 */
@Implements(InternalEPubDataProvider.class)
public class ShadowInternalEPubDataProvider {

	@RealObject
	private InternalEPubDataProvider realObject;

	private Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	/** Reads size bytes of the opened source as a zip; its entry count (0 when none can be read). */
	@Implementation
	protected long jniOpenZipMemory(long size) {
		entries.clear();
		try {
			RandomAccessFile file = (RandomAccessFile) field(field(realObject, "epubSource"), "file");
			byte[] data = new byte[(int) size];
			file.seek(0);
			file.readFully(data);
			try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (!entry.isDirectory()) {
						entries.put(entry.getName(), zip.readAllBytes());
					}
				}
			}
		} catch (Exception e) {
			entries.clear();
		}
		return entries.size();
	}

	/** The entries whose names start with the given folder ("" lists all). */
	@Implementation
	protected String[] jniGetFileList(String fileName) {
		ArrayList<String> names = new ArrayList<String>();
		for (String name : entries.keySet()) {
			if (name.startsWith(fileName)) {
				names.add(name);
			}
		}
		return names.toArray(new String[0]);
	}

	@Implementation
	protected long jniGetUncompressedFileSize(String fileName) {
		byte[] data = entries.get(fileName);
		return data == null ? 0 : data.length;
	}

	/** size bytes from offset (size 0: to the end); null for a name the book lacks. */
	@Implementation
	protected byte[] jniGetUncompressedZipData(String fileName, int offset, int size) {
		byte[] data = entries.get(fileName);
		if (data == null) {
			return null;
		}
		int end = size > 0 ? Math.min(data.length, offset + size) : data.length;
		return Arrays.copyOfRange(data, Math.min(offset, end), end);
	}

	@Implementation
	protected int jniCloseZip() {
		entries.clear();
		return 0;
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
