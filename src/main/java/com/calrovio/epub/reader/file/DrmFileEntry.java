/*
 * Holds one extracted archive file: where it now lies, its path inside the archive and its
 * checksum. It is a plain value holder.
 */
package com.calrovio.epub.reader.file;

/**
 * A file extracted from an archive: where it now lies, its path inside the archive and its CRC-32
 * checksum.
 */
public class DrmFileEntry {
	public String path;
	public String entryPath;
	public long crc;

	public DrmFileEntry(String path, String entryPath, long crc) {
		this.path = path;
		this.entryPath = entryPath;
		this.crc = crc;
	}
}
