/*
 * Maps file names to MIME types by lowercase extension for the reader. One method is a plain
 * lookup that returns "" for unknown types, one gives a content type that reader state can
 * override, and one tests for audio or video.
 */
package com.calrovio.epub.reader.util;

import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.FileType;
import com.calrovio.epub.reader.config.AppConfig2;

public class MimeTypes {

	/**
	 * Matching ignores case, so "Cover.JPG" gives image/jpeg. Names without a listed extension
	 * give "".
	 */
	public static String mimeTypeOf(String fileName) {
		String lowerName = fileName.toLowerCase(), rt = "";
		if (lowerName.endsWith(".xhtml")) {
			rt = "application/xhtml+xml";
		} else if (lowerName.endsWith(".html") || lowerName.endsWith(".htm")) {
			rt = "text/html";
		} else if (lowerName.endsWith(".css")) {
			rt = "text/css";
		} else if (lowerName.endsWith(".jpe") || lowerName.endsWith(".jpg")
		    || lowerName.endsWith(".jpeg")) {
			rt = "image/jpeg";
		} else if (lowerName.endsWith(".png")) {
			rt = "image/png";
		} else if (lowerName.endsWith(".bmp")) {
			rt = "image/bmp";
		} else if (lowerName.endsWith(".gif")) {
			rt = "image/gif";
		} else if (lowerName.endsWith(".otf")) {
			rt = "application/x-font-opentype";
		} else if (lowerName.endsWith(".ttf")) {
			rt = "application/x-font-ttf";
		} else if (lowerName.endsWith(".woff")) {
			rt = "application/font-woff";
		}
		return rt;
	}

	/**
	 * When sync is enabled, night mode with isPrimary uses the session's general file type, and
	 * bookmark mode with !isPrimary uses its image file type. Only HTML and XHTML return early;
	 * any other type falls through to the extension check.
	 */
	public static String contentTypeFor(String fileName, boolean isPrimary) {
		if (AppConfig2.syncEnabled) {
			if (ReaderState.isNightMode && isPrimary) {
				if (ReaderSession.getReaderInfo().general.fileType == FileType.HTML) {
					return "text/html";
				}
				if (ReaderSession.getReaderInfo().general.fileType == FileType.XHTML) {
					return "application/xhtml+xml";
				}
			} else if (ReaderState.isBookmarkMode && !isPrimary) {
				if (ReaderSession.getReaderInfo().image.fileType == FileType.HTML) {
					return "text/html";
				}
				if (ReaderSession.getReaderInfo().image.fileType == FileType.XHTML) {
					return "application/xhtml+xml";
				}
			}
		}

		// The fallback defaults to application/xhtml+xml, which also covers .xhtml. The listed
		// HTML, image and .svg extensions, such as "page.png", get text/html instead.
		String lowerName = fileName.toLowerCase(), rt = "application/xhtml+xml";
		if (lowerName.endsWith(".html") || lowerName.endsWith(".htm")
		    || lowerName.endsWith(".jpe") || lowerName.endsWith(".jpg")
		    || lowerName.endsWith(".jpeg") || lowerName.endsWith(".png")
		    || lowerName.endsWith(".bmp") || lowerName.endsWith(".gif")
		    || lowerName.endsWith(".svg")) {
			rt = "text/html";
		}
		return rt;
	}

	public static boolean isAudioOrVideo(String fileName) {
		String temp = fileName.toLowerCase();
		// The extension runs from the last dot, so a name without a dot makes substring(-1) throw
		// StringIndexOutOfBoundsException. "Track.MP3" gives ".mp3" and returns true.
		String fileExt = temp.substring(temp.lastIndexOf("."));
		return fileExt.equals(".mp3") || fileExt.equals(".mp4")
		    || fileExt.equals(".mpe") || fileExt.equals(".mpeg")
		    || fileExt.equals(".mpg") || fileExt.equals(".mpa")
		    || fileExt.equals(".m4a") || fileExt.equals(".aac")
		    || fileExt.equals(".flac") || fileExt.equals(".mid")
		    || fileExt.equals(".xmf") || fileExt.equals(".mxmf")
		    || fileExt.equals(".rtttl") || fileExt.equals(".rtx")
		    || fileExt.equals(".ota") || fileExt.equals(".imy")
		    || fileExt.equals(".ogg") || fileExt.equals(".wav")
		    || fileExt.equals(".m4v") || fileExt.equals(".3gp")
		    || fileExt.equals(".ts") || fileExt.equals(".webm")
		    || fileExt.equals(".mkv");
	}
}
