/*
 * Manages font families per language. It lists them from FontFamilyDao and repairs or drops
 * records whose files are gone, checks a font zip, and sorts an archive's font files by style into
 * a FontDownloadRequest. It then moves the chosen files from a temp folder into the language's
 * font folder as a new imported record. Downloads run on a FontDownloadThread whose events come
 * back through a MessageHandler into dispatchMessage, which forwards them to the listener.
 * currentEntry and loadThread together mark the single active load: startLoading sets them, and
 * terminal events or stopLoading clear them. fillSelection must run before saveSelection, which
 * relies on the indexes and temp paths it filled.
 */
package com.calrovio.epub.reader.font;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.database.ResultCode;
import com.calrovio.epub.reader.file.DrmFileEntry;
import com.calrovio.epub.reader.file.FileEntryType;
import com.calrovio.epub.reader.task.TaskEvent;
import com.calrovio.epub.reader.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class FontManager {
	
	/**
	 * Path relative to external storage. It is used to create the temp folder and as the text
	 * replaced in each file path when saveSelection moves fonts out of it.
	 */
	private static final String tempFontDir = (AppConfig2.appDir + "/.fonts/temp");
	private final String fontRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + tempFontDir;
	
	private Context context = null;
	private FontFamilyDao fontDb = null;
	private FontDownloadThread loadThread = null;
	private FontFamily currentEntry = null;
	private FontDownloadListener listener = null;
	
	public FontManager(Context context) {
		
		this.context = context;
		fontDb = new FontFamilyDao(context);
	}
	
	void dispatchMessage(Message msg) {
		
		// msg.what carries a TaskEvent ordinal, so the sender and this enum must agree on order;
		// an out-of-range value throws.
		TaskEvent event = TaskEvent.values()[msg.what];
		
		switch (event) {
			case STARTED:
				if (listener != null) listener.onStarted(currentEntry);
				break;
				
			case FINISHED:
				if (listener != null) listener.onFinished(currentEntry);
				// Terminal events clear both fields so isLoading turns false and a new load may
				// start; STARTED keeps them.
				currentEntry = null;
				loadThread = null;
				break;
				
			case CANCELED:
				if (listener != null) listener.onCanceled(currentEntry);
				currentEntry = null;
				loadThread = null;
				break;
				
			case ERR_OCCURED:
				if (listener != null) listener.onError(currentEntry);
				currentEntry = null;
				loadThread = null;
				break;
				
			default:
				break;
		}
	}
	
	/**
	 * Only DOWNLOAD and IMPORT sources are checked, since they are the ordinals from DOWNLOAD on,
	 * so the enum's order matters; others stay valid. An IMPORT entry that still needs download is
	 * reported invalid without touching the database. Otherwise each non-empty style path whose
	 * file is gone is blanked. The record is then rewritten, or deleted when it is an import that
	 * needs download once its paths are blanked.
	 */
	private boolean validateEntry(FontFamily entry) {
		
		boolean valid = true;
		LoadType source = entry.source;
			
		if (source.ordinal() >= LoadType.DOWNLOAD.ordinal()) {
			if (entry.needsDownload()) {
				if (source != LoadType.DOWNLOAD) valid = false;
				
			} else {
				String path = entry.defaultPath;
				if (path != null && !path.isEmpty() && !FileUtil.fileExists(path)) {
					entry.defaultPath = "";
					valid = false;
				}
				
				path = entry.boldPath;
				if (path != null && !path.isEmpty() && !FileUtil.fileExists(path)) {
					entry.boldPath = "";
					valid = false;
				}
				
				path = entry.italicPath;
				if (path != null && !path.isEmpty() && !FileUtil.fileExists(path)) {
					entry.italicPath = "";
					valid = false;
				}
				
				path = entry.boldItalicPath;
				if (path != null && !path.isEmpty() && !FileUtil.fileExists(path)) {
					entry.boldItalicPath = "";
					valid = false;
				}
				
				if (!valid) {
					if (source == LoadType.IMPORT && entry.needsDownload())
						fontDb.deleteFontFamily(entry.langId);
					else
						fontDb.updateFontFamily(entry.langId, entry);
				}
			}
		}
		
		return valid;
	}
	
	/**
	 * Returns ABLE as soon as one non-hidden .ttf or .otf entry has a CRC not already in use, and
	 * DONE when font files exist but every CRC is in use. It returns UNABLE for a null or empty
	 * path, a zip without fonts, or a zip that fails to open. An exception after a font was seen
	 * still ends as DONE, because the check below runs after the catch.
	 */
	public FileState checkFontZip(String zipPath) {
		
		FileState result = FileState.UNABLE;
		
		if (zipPath != null && zipPath.isEmpty() == false) {
			ZipFile zipFile = null;
			boolean fontExist = false;
			
			try {
				zipFile = new ZipFile(new File(zipPath));
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (entry.isDirectory()) continue;
					
					// Only the last path segment is tested, lowercased, so "Fonts/Serif.TTF"
					// becomes "serif.ttf" and counts, while "fonts/.x.ttf" is skipped as hidden.
					String name = entry.getName().toLowerCase(Locale.getDefault());
					int pos = name.lastIndexOf('/');
					
					name = name.substring(pos + 1, name.length());
					if (name.startsWith(".")) continue;
					
					if (name.endsWith(".ttf") || name.endsWith(".otf")) {
						fontExist = true;
						
						if (!fontDb.hasHashInUse(entry.getCrc())) {
							result = FileState.ABLE;
							break;
						}
					}
				}
				
			} catch (Exception e) {
				result = FileState.UNABLE;
				
			} finally {
				if (zipFile != null) try {
					zipFile.close();
				} catch (Exception e) { }
			}
			
			if (fontExist && result != FileState.ABLE) result = FileState.DONE;
		}
		
		return result;
	}
	
	public FontFamily getEntry(int langId) {
		
		FontFamily entry = null;
		
		// Returns null without querying the database when FontLangType.hasId accepts the id.
		if (FontLangType.hasId(langId)) return entry;
		entry = fontDb.getFontFamily(langId);
		
		return entry;
	}
	
	/**
	 * If validation changed any record, the list is read again so it matches the database. The
	 * language's built-in family is then put at index 0.
	 */
	public ArrayList getFontList(FontLangType lang) {
		
		ArrayList fontList = fontDb.listFontFamilies(lang);
		boolean needsUpdate = false;
		
		for (FontFamily entry : (ArrayList<FontFamily>)fontList) {
			if (!validateEntry(entry)) needsUpdate = true;
		}
		
		if (needsUpdate) fontList = fontDb.listFontFamilies(lang);
		fontList.add(0, FontFamily.forLanguage(lang));
		
		return fontList;
	}
	
	public boolean isLoading() {
		
		return (currentEntry != null || loadThread != null);
	}
	
	/**
	 * Rejects the request unless its file entry is a visible, non-empty file with a path and name,
	 * external storage is mounted, and the temp folder can be created. Of the entries
	 * FileUtil.listEpubEntries returns under the temp folder, it drops each one that is hidden, is
	 * not .ttf or .otf, fails to load as a Typeface, or has a CRC already in use. Returns false
	 * when none remain.
	 */
	public boolean fillSelection(FontDownloadRequest request) {
		
		if (	request == null
				|| request.fileEntry == null
				|| request.fileEntry.kind != FileEntryType.FILE
				|| !request.fileEntry.visible
				|| request.fileEntry.size <= 0
				|| request.fileEntry.path == null
				|| request.fileEntry.path.isEmpty()
				|| request.fileEntry.name == null
				|| request.fileEntry.name.isEmpty()
				|| !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				|| FileUtil.createStorageDirectory(tempFontDir) < 0	) {
			
			return false;
		}
		
		ArrayList entries = FileUtil.listEpubEntries(request.fileEntry.name, fontRootPath, 2);
		if (entries == null) return false;
		
		DrmFileEntry fonts[] = new DrmFileEntry[4];
		
		for (int i = 0; i < entries.size(); ++i) {
			
			DrmFileEntry entry = (DrmFileEntry)entries.get(i);
			int pos = entry.entryPath.lastIndexOf('/');
			String fileName = entry.entryPath.substring(pos + 1, entry.entryPath.length());
			
			// Each removal steps i back so the element sliding into slot i is not skipped. With
			// [.a, b.ttf], removing .a at i = 0 moves b.ttf to 0, and i is 0 again after the
			// increment.
			if (fileName.startsWith(".")) {
				entries.remove(i);
				--i;
				continue;
			}
			
			String path = entry.path.toLowerCase(Locale.getDefault());
			
			if (!path.endsWith(".ttf") && !path.endsWith(".otf")) {
				entries.remove(i);
				--i;
				continue;
			}
			
			Typeface face = null;
			
			try {
				// Loading the face doubles as a validity check; a file the platform cannot parse
				// is dropped.
				face = Typeface.createFromFile(entry.path);
				
			} catch (Exception e) {
				entries.remove(i);
				--i;
				continue;
			}
			
			if (fontDb.hasHashInUse(entry.crc)) {
				entries.remove(i);
				--i;
				continue;
			}
			
			// The name is set once, from the first accepted file: its embedded family name, or
			// else fileEntry.path cut before its last dot, so "Serif.zip" gives "Serif".
			if (request.name.isEmpty()) {
				String name = (new FontNameReader()).readFontName(entry.path);
				if (name == null) {
					int pos2 = request.fileEntry.path.lastIndexOf(".");
					name = request.fileEntry.path.substring(0, pos2);
				}
				
				request.name = name;
				request.path = name;
			}
				
			// Masking with 3 keeps only the bold and italic bits, so the four cases cover every
			// value. Only the first file of each style is pulled out; later ones stay in the list.
			switch (face.getStyle() & 3) {
			
			case Typeface.BOLD:
				if (fonts[1] == null) {
					fonts[1] = entry;
					entries.remove(i);
					--i;
				}
				break;
				
			case Typeface.ITALIC:
				if (fonts[2] == null) {
					fonts[2] = entry;
					entries.remove(i);
					--i;
				}
				break;
				
			case Typeface.BOLD_ITALIC:
				if (fonts[3] == null) {
					fonts[3] = entry;
					entries.remove(i);
					--i;
				}
				break;
				
			default:
				if (fonts[0] == null) {
					fonts[0] = entry;
					entries.remove(i);
					--i;
				}
				break;
			}
		}
		
		// The pulled files go back at the front in the order regular, bold, italic, bold italic,
		// and their positions are stored in firstIndex, lastIndex, currentIndex and selectedIndex.
		// A style that was not found leaves its field as it was.
		int index = 0;
		
		if (fonts[0] != null) {
			request.firstIndex = 0;
			entries.add(index, fonts[0]);
			++index;
		}
		
		if (fonts[1] != null) {
			request.lastIndex = index;
			entries.add(index, fonts[1]);
			++index;
		}
		
		if (fonts[2] != null) {
			request.currentIndex = index;
			entries.add(index, fonts[2]);
			++index;
		}
		
		if (fonts[3] != null) {
			request.selectedIndex = index;
			entries.add(index, fonts[3]);
		}
		
		if (entries.size() <= 0) return false;
		request.entries = entries;
		
		return true;
	}
	
	/**
	 * Refuses a null entry or a second concurrent load. The thread reports through a
	 * MessageHandler that posts back to dispatchMessage.
	 */
	public boolean startLoading(FontFamily entry, FontDownloadListener listener) {
		
		if (entry == null) return false;
		if (isLoading()) return false;
		
		currentEntry = entry;
		this.listener = listener;
		loadThread = new FontDownloadThread(context, new MessageHandler(this), entry, fontDb);
		loadThread.start();
		
		return true;
	}
	
	/**
	 * Clears the state at once instead of waiting for a CANCELED event; the listener is not called
	 * from here.
	 */
	public boolean stopLoading() {
		
		if (!isLoading()) return false;
		
		loadThread.quit();
		loadThread = null;
		currentEntry = null;
		
		return true;
	}
	
	/**
	 * Only IMPORT records are removed. The database row goes first, then each non-empty style
	 * file; file delete results do not affect the return value.
	 */
	public boolean deleteImported(int langId) {
		
		FontFamily entry = fontDb.getFontFamily(langId);
		
		if (entry == null || entry.source != LoadType.IMPORT) {
			return false;
		}
		
		fontDb.deleteFontFamily(entry.langId);
		
		if (!entry.defaultPath.isEmpty()) {
			File file = new File(entry.defaultPath);
			file.delete();
		}
		
		if (!entry.boldPath.isEmpty()) {
			File file = new File(entry.boldPath);
			file.delete();
		}
		
		if (!entry.italicPath.isEmpty()) {
			File file = new File(entry.italicPath);
			file.delete();
		}
		
		if (!entry.boldItalicPath.isEmpty()) {
			File file = new File(entry.boldItalicPath);
			file.delete();
		}
		
		return true;
	}
	
	/**
	 * Needs a request filled by fillSelection with at least one index other than -1. Each chosen
	 * file is moved from the temp folder into the language's folder by swapping the temp directory
	 * text in its path. It is registered in style slot 0 to 3, in the same style order
	 * fillSelection used. Returns true only when inserting the IMPORT record yields SUCCESS.
	 */
	public boolean saveSelection(FontDownloadRequest request) {
		
		if (request == null) return false;
		
		if (	request.fileEntry == null
				|| (	request.firstIndex == -1
						&& request.lastIndex == -1
						&& request.currentIndex == -1
						&& request.selectedIndex == -1	)) {
			return false;
		}
		
		FontFamily entry = new FontFamily();
		
		entry.langId = fontDb.getNextFontId(request.lang);
		entry.displayName = request.name;
		entry.originalName = request.path;
		entry.fileName = request.fileEntry.path;
		entry.localPath = request.fileEntry.name;
		
		String dirPath = FontLangType.getFontDirPath(request.lang);
		FileUtil.createStorageDirectory(dirPath);
		
		if (request.firstIndex != -1) {
			DrmFileEntry font = (DrmFileEntry)request.entries.get(request.firstIndex);
			
			if (font != null && font.path.isEmpty() == false) {
				String path = font.path.replace(tempFontDir, dirPath);
				
				FileUtil.moveFile(font.path, path);
				entry.addFontFile(path, font.crc, 0);
			}
		}
		
		if (request.lastIndex != -1) {
			DrmFileEntry font = (DrmFileEntry)request.entries.get(request.lastIndex);
			if (font != null && font.path.isEmpty() == false) {
				String path = font.path.replace(tempFontDir, dirPath);
				
				FileUtil.moveFile(font.path, path);
				entry.addFontFile(path, font.crc, 1);
			}
		}
		
		if (request.currentIndex != -1) {
			DrmFileEntry font = (DrmFileEntry)request.entries.get(request.currentIndex);
			if (font != null && font.path.isEmpty() == false) {
				String path = font.path.replace(tempFontDir, dirPath);
				
				FileUtil.moveFile(font.path, path);
				entry.addFontFile(path, font.crc, 2);
			}
		}
		
		if (request.selectedIndex != -1) {
			DrmFileEntry font = (DrmFileEntry)request.entries.get(request.selectedIndex);
			if (font != null && font.path.isEmpty() == false) {
				String path = font.path.replace(tempFontDir, dirPath);
				
				FileUtil.moveFile(font.path, path);
				entry.addFontFile(path, font.crc, 3);
			}
		}
		
		entry.source = LoadType.IMPORT;
		ResultCode ret = fontDb.insertFontFamily(entry);
		
		return (ret == ResultCode.SUCCESS);
	}
	
	public int getCount() {
		
		return fontDb.countImportedFonts();
	}
	
	/**
	 * Removes the temp folder where fillSelection places candidate files.
	 */
	public void clearFontCache() {
		
		FileUtil.deletePath(fontRootPath, false);
	}
}
