/*
 * Provides file helpers for the ePub reader. It creates app and config directories on external
 * storage with a .nomedia marker, and maps WebView request URLs to paths under the unpacked ePub
 * root. It reads book entries either from disk, plain or DRM-decoded through DrmUtil, or from
 * InternalEPubDataProvider. The shared AppConfig2.resourceLoader setting picks the source: any
 * value other than DEFAULT sends reads to the provider. CSS margin, font and vertical-writing work
 * goes to native functions in the same library DrmUtil loads. The file also holds copy, move,
 * recursive delete, zip and directory-listing routines.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;

import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.file.DrmFileEntry;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.opf.BookParser;
import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.reader.bridge.MessageHolder;
import com.calrovio.epub.reader.config.AppConfig2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File 연산에 대한 유틸 클래스다.
 * 
 */
public class FileUtil {

	static {
		// Loads the native library when the class is initialised, so every jni method below can be
		// resolved before any public method runs.
		System.loadLibrary("gitdenepub");
	}

	/**
	 * Path 이름으로 Storage 디렉토리를 만든다.
	 * 
	 * @param dir
	 *            : 만들어질 directory Path 이름
	 * @return 디렉토리가 있거나 만들어졌으면 1 : 만들지 못했으면 -2 : 외부 스토리지가 안보여 오류이면 -1
	 */
	public static int createStorageDirectory(String dir) {
		// Storage state is checked first, so no path is built or created while external storage is
		// unavailable.
		if (!isExternalStorageMounted()) {
			return -1;
		}

		// dir is appended with no separator, so it is expected to begin with "/", for example
		// "/books" under the storage root.
		final String path = FileUtil.getExternalStoragePath() + dir;
		File file = new File(path);
		// exists() short-circuits mkdirs(), so an existing directory counts as success; the
		// .nomedia marker is still written if it is missing.
		if (file.exists() || file.mkdirs()) {
			createNoMediaFile(path);
			return 1;
		}
		return -2;
	}

	/**
	 * Storage상의 Application Directory를 반환한다. 없으면 만든다.
	 * @return 
	 */
	public static File getAppDirectory() {
		// The result comes from createDirectoryIfMounted, so it is null when storage is unmounted
		// or the directory cannot be made.
		final String path = FileUtil.getExternalStoragePath() + AppConfig2.getAppDirectoryName();

		return createDirectoryIfMounted(path);
	}

	/**
	 * Storage상의 설정 디렉토리를 만들어 돌려준다. 
	 * @param context
	 * @return
	 */
	public static final File getConfigDirectory(Context context) {
		// Works like getAppDirectory, except the directory name comes from the context-dependent
		// config setting.
		final String path = FileUtil.getExternalStoragePath() + AppConfig2.getConfigDirectoryName(context);
		return createDirectoryIfMounted(path);
	}

	/**
	 * 요청 URL을 ePub 루트 기준의 파일 경로로 변환한다.
	 * 외부 스토리지를 사용할 수 없으면 메시지를 띄우고 빈 문자열을 반환한다.
	 * 
	 * @param context
	 * @param requestUrl
	 * @param epubFilePath
	 * @return 변환된 경로, 실패시 빈 문자열
	 */
	public static String resolveSdcardPath(Context context, String requestUrl, String epubFilePath) {
		// The empty string is returned both when storage is unmounted and when the URL does not
		// contain the ePub root URL.
		String requestPath = "";
		if (!isExternalStorageMounted()) {
			// Picks a toast over an info dialog only when sync is enabled, night or bookmark mode
			// is on, and a message listener is registered.
			boolean nightOrOriginalTextMode 
				= (AppConfig2.syncEnabled && (ReaderState.isNightMode 
					|| ReaderState.isBookmarkMode))	
					&& MessageHolder.getListener() != null;
			
			if (nightOrOriginalTextMode)
				Alerts.showToast(context, R.string.open_in_sdcard_no_permission);
			else
				Alerts.showInfo(context, R.string.open_in_sdcard_no_permission);
			
			return "";
		}

		String epubRootPath = epubFilePath;
		epubRootPath = epubRootPath + "/";

		String epubRootUrl = Uri.fromFile(new File(epubFilePath)).toString();

		int indexEpubRoot = requestUrl.indexOf(epubRootUrl);
		if (indexEpubRoot != -1) {
			requestPath = requestUrl.substring(indexEpubRoot, requestUrl.length()).replace(epubRootUrl + "/", "");
			requestPath = epubRootPath + requestPath;
		}
		return requestPath;
	}

	/**
	 * CSS 문자열에 마진 값을 적용해 반환한다.
	 * @param cssOrJsCode CSS 문자열
	 * @param length 길이
	 * @param marginHeight 마진 높이
	 * @return
	 */
	public static String applyCssStyle(String cssOrJsCode, int length, int marginHeight) {
		// The native call returns the rewritten CSS as bytes, and they are decoded with the
		// platform default charset.
		byte[] byteJavaScript = jniChangeCssFileMarginAndFontsFromMemory(cssOrJsCode, length, marginHeight);
		return new String(byteJavaScript);

	}

	/**
	 * ePub 내부 텍스트 파일을 읽어 문자열로 반환한다. DRM 파일이면 복호화한다.
	 * @param epubFilePath ePub 경로
	 * @param requestPath 파일 경로
	 * @return 파일 내용
	 */
	public static String readTextFile(String epubFilePath, String requestPath, String key, String subKey, String drmKey, Context context) {
		// The URL-decoded str is what the DRM check and the DRM readers receive; filePath is used
		// only for the plain-file read, with any remaining "%20" turned into a space.
		String str = ReaderUtil.urlDecode(requestPath);
		String filePath = epubFilePath + "/" + str.replace("%20", " ");
		String sResult = "";
		
		// With a non-DEFAULT loader the text always comes from readDrmFileText, which then reads
		// from the in-memory provider instead of the disk.
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			sResult = readDrmFileText(epubFilePath, str, key, subKey, drmKey, context);
		} else if (DrmUtil.getDrmFileType(key, str, drmKey) == 2 ) { //DRM여부 확인 
			sResult = readDrmFileText(epubFilePath, str, key, subKey, drmKey, context);
		} else { // 일반 Epub Text파일 
			try {
				// A path that resolves outside the ePub root, for example through "..", throws
				// into the catch below, so the result stays "".
				if (!isInsideDirectory(epubFilePath, filePath)) {
					throw new FileNotFoundException(filePath);
				}
				FileInputStream fin = new FileInputStream(filePath);
				// The buffer is sized from available(), so an empty file skips the read and gives
				// "".
				byte[] bytes = new byte[fin.available()];
				if (bytes.length > 0) {
					while (fin.read(bytes) != -1);
				}
				fin.close();
				sResult = new String(bytes).trim();
			} catch (Exception e) {	//Text 파일이 없음 
			}
			// After trimming, if the second character is '<', the first character is dropped, so
			// one stray leading character before "<html>" is removed.
			if ((sResult.length() > 1) && (sResult.substring(1, 2).equals("<"))) {	//원본을 복원하기위하여 추가 
				sResult = sResult.substring(1);
			}
		}
		return sResult;
	}

	/**
	 * Lists the direct children of path. Type 2 collects directories, type 1 collects non-hidden
	 * files ending in ".epub", and any other value returns an empty list. A path that cannot be
	 * listed also returns an empty list.
	 */
	public static ArrayList listEpubFiles(String path, int nSearchType) {
		File file = new File(path);
		ArrayList alResult = new ArrayList();
		File[] files = file.listFiles();
		if (files == null) {
			return alResult;
		}
		for (File item : files) {
			if (item.isDirectory()) { //디렉토리 
				if (nSearchType == 2) {
					FontFileInfo fontFileInfo = new FontFileInfo();
					// For directories, path holds the bare name and name holds the absolute path.
					fontFileInfo.path = item.getName();
					fontFileInfo.name = item.getAbsolutePath();
					alResult.add(fontFileInfo);
				}
			} else { //파일 	
				// The length check guards the substring call, and names starting with "." count as
				// hidden and are skipped.
				if (item.getName().length() < 1
						|| !item.getName().substring(0, 1).equals(".")) { //숨김 파일 아닌 경우 
					if (nSearchType == 1) {
						if (item.getName().toLowerCase().endsWith(".epub")) { //백업된 epub파일 추가 
							FontFileInfo fontFileInfo = new FontFileInfo();
							fontFileInfo.path = item.getName();
							fontFileInfo.name = item.getAbsolutePath();
							// Removes "/" plus the file name, so "/sdcard/backup/a.epub" leaves
							// the parent "/sdcard/backup" in name.
							fontFileInfo.name = fontFileInfo.name.replace("/" + fontFileInfo.path, "");
							alResult.add(fontFileInfo);
						}
					}
				}
			}
		}
		return alResult;
	}
	
	/**
	 * Extracts archive src into outputDir through EpubDRM and returns one DrmFileEntry per
	 * extracted file, holding its absolute path, its path relative to outputDir and its CRC32.
	 * Returns null when extraction yields null.
	 */
	public static ArrayList listEpubEntries(String src, String outputDir, int nCreateority) {
		EpubDRM epubDRM = new EpubDRM();
		String prefix = outputDir + "/";
		ArrayList<String> archiveEntries = epubDRM.extractEntries(src, prefix);
		ArrayList alResult= null;
		if (archiveEntries != null) {
			alResult = new ArrayList();
			
			for (String absolutePathName : archiveEntries) {
				// Each extracted path is assumed to start with the prefix: with prefix "/out/",
				// "/out/OEBPS/a.html" gives "OEBPS/a.html".
				String pathName = absolutePathName.substring(prefix.length());
				
				long crc32 = 0l;
				// A failed checksum leaves the CRC at 0 instead of dropping the entry.
				try { crc32 = Checksums.crc32OfFile(absolutePathName); } catch (Exception ex) {}
				alResult.add(new DrmFileEntry(absolutePathName, pathName, crc32));
			}

		}
		
		// When nCreateority is 1 the source archive is deleted, and this runs whether or not
		// extraction produced entries.
		if (nCreateority == 1) {
			try {
				File file = new File(src);
				file.delete();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return alResult;
	}

	/**
	 * 주어진 디렉토리 내의 서브 폴더 및 파일을 모두 삭제한다.
	 * 
	 * @param fileOrDirectory
	 *            -- 삭제할 디렉토리
	 * @param bRootDelete
	 *            -- 디렉토리 자신도 삭제할지 여부
	 */
	public final static void deleteDirectory(File fileOrDirectory, boolean bRootDelete) {
		// Null or missing input returns quietly; only directories go on to
		// removeDirectoryContents.
		if (fileOrDirectory == null) {
			return;
		}

		if (!fileOrDirectory.exists()) {
			return;
		}

		if (fileOrDirectory.isDirectory()) {
			removeDirectoryContents(fileOrDirectory, bRootDelete);
		}
	}

	/**
	 * CSS 정보중에 margin 값과 font 정보를 수정해 준다.
	 */
	public static void applyCssMarginAndFonts(String strEpubPathName, int iMarginHeight, String drmKey, String font_family,
			String font_size, Context context) {
		// The native status code is not returned, so callers cannot tell whether the CSS was
		// changed.
		jniChangeCssFileMarginAndFonts(strEpubPathName, iMarginHeight, drmKey, font_family, font_size);
	}

	public final static void deletePath(String path, boolean bRootDelete) {
		// A null or empty path does nothing, which keeps new File("") from being handed to
		// deleteDirectory.
		if (path == null || path.isEmpty()) {
			return;
		}
		File dir = new File(path);
		deleteDirectory(dir, bRootDelete);
	}

	/**
	 * Null file or data returns false. Otherwise the file is opened for overwrite, and open or
	 * write exceptions are caught here.
	 */
	public static boolean writeBytes(File file, byte[] writeBytes) {
		if ((file == null) || (writeBytes == null))
			return false;

		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(writeBytes);
				fos.flush();
				fos.close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		} catch (FileNotFoundException e) {
		}

		return true;
	}

	/**
	 * 파일을 복제한다. 비트단위 복사가 수행된다. 대상 파일이 이미 있으면 복사하지 않는다.
	 * 
	 * @param sourcePath
	 *            -- original 파일 경로
	 * @param destPath
	 *            -- 복제될 파일 경로
	 */
	public final static boolean copyFile(String sourcePath, String destPath) {
		// Copies only when the source is an existing regular file and the destination does not
		// exist yet. returnData first records that the destination is free, then the outcome of
		// the copy.
		boolean returnData = false;
		if (sourcePath == null || sourcePath.isEmpty() || destPath == null || destPath.isEmpty()) {
			return false;
		}

		File file = new File(sourcePath);
		if (file.exists() && file.isFile()) {
			// Process Source and Read
			File destFile = new File(destPath);
			if (!destFile.exists()) {
				//init
				destFile.getParentFile().mkdirs();
				returnData = true;
			}
			
			//Source, dest exists
			if (returnData) {
				FileInputStream is = null;
				FileOutputStream fos = null;
				try {
					byte[] buf = new byte[4096];
					int n = 0;
					is = new FileInputStream(file);
					fos = new FileOutputStream(destFile);

					// Copies in 4096-byte blocks and stops when read returns zero or less.
					while (true) {
						n = is.read(buf);
						if (n <= 0) {
							break;
						}
						fos.write(buf, 0, n);
					}
					returnData = true;
				} catch (IOException e) {
					returnData = false;
				} finally {
					// Both streams are closed in finally and close errors are ignored, so a failed
					// copy still releases both files.
					if (fos != null) {
						try { fos.close(); } catch (Exception ex) { }
					}
					if (is != null) {
						try { is.close(); } catch (Exception ex){ } 
					}
				}
			}
		}
		return returnData;
	}

	/**
	 * ePub 파일을 풀고 책 정보를 읽어 CSS의 마진과 폰트를 적용한다.
	 * 
	 * @return : 풀기에 성공하면 true
	 */
	public static boolean loadAndStyleBook(String filePath, String outputBasePath, String epubFilePath, Context context, int nCreatority) {
		// Extraction counts as success when listEpubEntries returns a non-null list; only then is
		// the book parsed and its CSS rewritten.
		boolean bResult = false;
		
		// nCreatority is passed on, so 1 deletes the source archive after extraction.
		ArrayList listEntries = listEpubEntries(filePath, outputBasePath, nCreatority);
		if (listEntries != null)
			bResult = true;

		if (bResult) {
			BookInfo bookInfo = new BookInfo();
			BookParser bookParser = new BookParser(context);
			bookInfo = bookParser.parseBook(outputBasePath, epubFilePath);
			if (bookInfo.epubFormat != 4) {  	//고정배열의 경우 변경 불가 
				FileUtil.applyCssMarginAndFonts(bookInfo.filePath, bookInfo.epubFormat, epubFilePath,
						bookInfo.fontFamily, String.valueOf(bookInfo.fontSize), context);
			}
		}

		return bResult;
	}

	/**
	 * CSS 파일로부터 세로쓰기 여부를 판별한다.
	 * 
	 * @return 세로쓰기이면 true, 기본은 가로로 본다
	 */
	public static boolean isVerticalWriting(String strEpubDirectoryPathName, String opfDirname,
			String manifestCssfileName, String writingType, Context context) {

		// With the DEFAULT loader the native code scans CSS on disk. Otherwise every ".css" name
		// in the provider's root listing is checked in memory, and the first match returns true.
		if (AppConfig2.resourceLoader == ResourceLoader.DEFAULT) {
			if (jniFindCssFileVerticalMode(strEpubDirectoryPathName, opfDirname,
					manifestCssfileName, writingType) == 1) {
				return true;
			}
		} else {
			String[] arrFileName = InternalEPubDataProvider.getInstance().listFiles("");
			for (int i = 0; i < arrFileName.length; i++) {
				if (arrFileName[i].toLowerCase().endsWith(".css")) {
					// CSS bytes are decoded with the default charset before they go to the
					// in-memory vertical-mode check.
					byte[] arrBytes = InternalEPubDataProvider.getInstance().getFileContent(arrFileName[i], 0, 0);
					if (jniFindCssFileVerticalModeFromMemory(new String(arrBytes), arrBytes.length) == 1) {
						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * ePub DRM을 변경해서 다시 파일로 쓴다.
	 * @param epubFilePath
	 * @param requestPath
	 * @param byteData
	 * @param key
	 * @param subKey
	 * @param drmKey
	 * @return
	 */
	public static boolean writeProtectedFile(String epubFilePath, String requestPath, byte[] byteData, String key, String subKey, String drmKey) {
		// Builds the target path the same way the readers do, and refuses a target outside the
		// ePub root before any native write.
		String str = ReaderUtil.urlDecode(requestPath);
		String filePath = epubFilePath + "/" + str.replace("%20", " ");
		boolean bResult = false;
		if (!isInsideDirectory(epubFilePath, filePath)) {
			return bResult;
		}
		// The native writer reports success as 1; any other code gives false.
		int nResult = jniWriteFile(filePath, str, byteData, key, subKey, drmKey);
		if (nResult == 1) bResult = true;
		return bResult;
	}
	

	/**
	 * 주어진 디렉토리에 포함된 ZIP파일 추가 작업을 실제로 수행하는 함수
	 * 
	 * @param zip
	 * @param buf
	 * @param sourcePath
	 * @param file
	 * @return
	 */
	private final static boolean addDirectoryToZip(ZipOutputStream zip, byte[] buf, String sourcePath, File file) {
		// Adds a directory entry whose name ends in "/", then recurses with the extended prefix.
		// With prefix "" and directory "OEBPS", the file a.html is stored as "OEBPS/a.html". It
		// stops at the first child that fails.
		boolean returnData = false;
		sourcePath = sourcePath + file.getName() + "/";
		ZipEntry entry = new ZipEntry(sourcePath);
		try {
			zip.putNextEntry(entry);
			File[] files = file.listFiles();
			returnData = true;
			for (File item : files) {
				if (item.isFile()) {
					boolean bAdd = addFileToZip(zip, buf, sourcePath, item);
					if (!bAdd) {
						returnData = false;
						break;
					}
				} else if (item.isDirectory()) {
					boolean bAdd = addDirectoryToZip(zip, buf, sourcePath, item);
					if (!bAdd) {
						returnData = false;
						break;
					}
				}
			}
		} catch (IOException e) {
		} finally {
			try {
				// The directory entry is closed in finally, so the stream can take the next entry
				// even after an IOException.
				zip.closeEntry();
			} catch (Exception e2) {
			}
		}
		return returnData;
	}

	/**
	 * 내부 Drm ePub 파일의 내부 Entry를 읽어 byte로 반환한다.
	 * @param epubFilePath
	 * @param requestPath
	 * @param key
	 * @return
	 */
	private static byte[] readInternalEntry(String epubFilePath, String requestPath, String key, Context context) {
		// Removes the dummy-directory prefix, joins the rest to requestPath with "/", and
		// collapses "//". For epubFilePath "CalrovioDummy_Dir" the prefix becomes "", so only
		// requestPath is looked up.
		epubFilePath = stripDummyDirPrefix(epubFilePath);

		String sSearchPath = "";
		if (!epubFilePath.equals("")) {
			sSearchPath = epubFilePath + "/";
		}
		sSearchPath = sSearchPath + requestPath;
		sSearchPath = sSearchPath.replace("//", "/");
		
		// The provider's result is returned as is, including null.
		byte[] fileBytes = InternalEPubDataProvider.getInstance().getFileContent(sSearchPath, 0, 0);

		return fileBytes;
	}
	
	/**
	 * 주어진 디렉토리가 없을 경우 디렉토리를 만드는 함수 해당 path 를 리턴한다
	 * 
	 * @param dir
	 * @return 디렉토리를 만들지 못하면 null을 return한다
	 */
	public static final File ensureDirectory(String dir) {
		// Returns null only when a missing directory cannot be created; an existing path is
		// returned without checking that it is a directory.
		File file = new File(dir);
		if (!file.exists()) {
			if (!file.mkdirs()) {
				return null;
			}
		}
		return file;
	}

	/**
	 * @return : External Storage 의 Path<br>
	 * 
	 *         <pre>
	 * ex) /mnt/sdcard
	 *         </pre>
	 */
	public static String getExternalStoragePath() {
		// Returns the platform's primary external storage root with no trailing separator.
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 언어에 맞는 about html 파일을 assets에서 읽어 반환한다.
	 * 
	 * @param context
	 * @return
	 */
	public static String readAboutHtml(Context context) {
		// ko and ja get their own page. zh uses the tw page for TAIWAN or TRADITIONAL_CHINESE and
		// the cn page for every other zh locale. All remaining languages get the English page.
		String strLanguage = DeviceUtils.getLanguageCode(context);
		String strAssetFileName = "html/";
		if (strLanguage.equals("ko"))
			strAssetFileName += "about_ko.html";
		else if (strLanguage.equals("ja"))
			strAssetFileName += "about_ja.html";
		else if (strLanguage.equals("zh")) {
			Locale loc = DeviceUtils.getLocale(context);
			if (loc.equals(Locale.CHINA) || loc.equals(Locale.SIMPLIFIED_CHINESE)) {
				strAssetFileName += "about_zh_rcn.html";
			}
			else if (loc.equals(Locale.TAIWAN) || loc.equals(Locale.TRADITIONAL_CHINESE)) {
				strAssetFileName += "about_zh_rtw.html";
			}
			else
				strAssetFileName += "about_zh_rcn.html";

		} else
			strAssetFileName += "about_en.html";

		AssetManager asset = context.getAssets();
		String strReturnString = "";
		try {
			InputStream is = asset.open(strAssetFileName);
			// The whole asset is read in one call into a buffer sized by available(); an
			// IOException gives "". The text is decoded with the default charset and trimmed.
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			strReturnString = new String(buffer);
		} catch (IOException e) {
			strReturnString = "";
		}
		return strReturnString.trim();
	}

	/**
	 * 삭제할 파일 또는 디렉토리의 정보가 주어졌을 때 이를처리하는 함수 file 이 디렉토리일 경우 이를 삭제하고 해당
	 * 디렉토리 내에 하위 디렉토리에 대한 재귀적으로 호출을 한다.
	 * 
	 * @param file
	 */
	private final static void removeDirectoryContents(File file, boolean bDelete) {
		// Deletes depth-first: subdirectories always recurse with true, files are removed, and the
		// given directory itself goes only when bDelete is true. An unlistable directory returns
		// at once.
		File[] files = file.listFiles();
		if (files == null) {
			return;
		}
		for (File item : files) {
			if (item.isDirectory()) {
				removeDirectoryContents(item, true);
			} else {
				// Each file is renamed to its path plus the current millisecond count, and delete
				// is applied to that renamed path.
				File rename = new File(item.getAbsolutePath() + System.currentTimeMillis());
				item.renameTo(rename);
				rename.delete();
			}
		}

		if (bDelete) {
			File rename = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(rename);
			rename.delete();
		}

	}

	public final static boolean moveFile(String sourcePath, String destPath) {
		// The source is deleted only after a successful copy. An existing destination makes
		// copyFile return false, so the source is then kept.
		boolean isSuccess = copyFile(sourcePath, destPath);
		if (isSuccess) {
			File oldFile = new File(sourcePath);
			oldFile.delete();
		}
		return isSuccess;
	}

	/**
	 * 주어진 디렉토리에 포함된 ZIP파일에 추가할 파일에 대한 작업을 실제로 수행하는 함수
	 * 
	 * @param zip
	 * @param buf
	 * @param sourcePath
	 * @param file
	 * @return
	 */
	private final static boolean addFileToZip(ZipOutputStream zip, byte[] buf, String sourcePath, File file) {
		// Writes one entry named prefix plus file name, copying buf-sized blocks until read
		// returns zero or less.
		boolean returnData = true;
		ZipEntry entry = new ZipEntry(sourcePath + file.getName());
		int bytesRead;
		FileInputStream fis = null;
		try {
			zip.putNextEntry(entry);
			fis = new FileInputStream(file);

			while ((bytesRead = fis.read(buf)) > 0) {
				zip.write(buf, 0, bytesRead);
			}
			return true;
		} catch (IOException e) {
			returnData = false;
		} finally {
			// Cleanup runs in finally. If putNextEntry fails, fis is still null, and the exception
			// from its close is caught here.
			try {
				zip.closeEntry();
			} catch (Exception e) {
			}

			try {
				fis.close();
			} catch (Exception e) {
			}
		}
		return returnData;
	}

	/**
	 * 오디오/비디오가 아닌 리소스를 내부 ePub 데이터에서 읽어 byte배열로 반환한다.
	 * CSS 파일은 마진을 적용한 내용을 반환한다.
	 * 
	 * @return
	 */
	public static byte[] readCssOrAsset(String sPath, int iheight) {
		byte[] buf = null;
		// Audio and video paths return null without reading. Other paths are URI-decoded, stripped
		// of the dummy prefix and fetched from the provider, and a null or empty result returns
		// null.
		if (!MimeTypes.isAudioOrVideo(sPath)) {

			String strPath = stripDummyDirPrefix(Uri.decode(sPath));
			byte[] byteData = InternalEPubDataProvider.getInstance().getFileContent(strPath, 0, 0);

			if (byteData == null || byteData.length == 0) {
				return buf;
			}

			// CSS gets the margin height applied through native code and is re-encoded as UTF-8;
			// an empty result is returned as null. Other types return the raw bytes.
			if (sPath.toLowerCase().endsWith(".css")) {
				String strCssString = FileUtil.applyCssStyle(new String(byteData), byteData.length, iheight);
				if (strCssString == null || strCssString.length() == 0) {
					return buf;
				}

				try {
					buf = strCssString.getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
				}

				if (buf.length == 0) return null;
			} else {
				buf = byteData;
			}

		}
		return buf;
	}
	
	/**
	 * Drm 을 적용한 파일에 대한 바이트 파일을 반환한다. 
	 * @param epubFilePath 해당 epub 파일 경로
	 * @param requestPath 파일 경로
	 * @param key
	 * @param subKey
	 * @param drmKey
	 *
	 * @return
	 */
	public static byte[] readDrmFileBytes(String epubFilePath, String requestPath, String key, String subKey, String drmKey, Context ctx) {
		// Chooses the source the same way readTextFile does, but returns bytes; a failed plain
		// read gives an empty array instead of null.
		String str = ReaderUtil.urlDecode(requestPath);
		String filePath = epubFilePath + "/" + str.replace("%20", " ");
		
		byte[] bytes = null;
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			bytes = readDecryptedBytes(epubFilePath, str, key, subKey, drmKey, ctx);
		} else if (DrmUtil.getDrmFileType(key, str, drmKey) == 2 ) { //DRM여부 확인 
			bytes = readDecryptedBytes(epubFilePath, str, key, subKey, drmKey, ctx);			
		} else { // 일반 Epub 파일 
			try {
				if (!isInsideDirectory(epubFilePath, filePath)) {
					throw new FileNotFoundException(filePath);
				}
				FileInputStream fin = new FileInputStream(filePath); 
				bytes = new byte[fin.available()];
				if (bytes.length > 0) {
					while (fin.read(bytes) != -1);
				}
				fin.close();
			} catch (Exception e) {
				try {
					bytes = ("").getBytes("UTF-8");
				} catch (Exception ex) {	}
			}
		}
		
		return bytes;
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only or removed medium gives false.
	 */
	private final static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED))
			return true;
		else
			return false;
	}

	/**
	 * A null or empty base accepts any path. Otherwise both paths are canonicalised, resolving
	 * ".." and symlinks. The separator check keeps "/book2/a" from matching base "/book". A
	 * canonicalisation failure gives false.
	 */
	private static boolean isInsideDirectory(String baseDir, String filePath) {
		if (baseDir == null || baseDir.isEmpty()) {
			return true;
		}
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns null when storage is unmounted or mkdirs fails. The .nomedia marker is written only
	 * for directories created here.
	 */
	public final static File createDirectoryIfMounted(String dir) {
		File file = null;
		if (FileUtil.isExternalStorageMounted()) {
			file = new File(dir);
			if (!file.exists()) {
				if (file.mkdirs()) {
					createNoMediaFile(dir);
				} else {
					file = null;
				}
			}
		}

		return file;
	}

	public final static boolean zipDirectory(String sourcePath, String zipFile) {
		boolean returnData = false;
		byte[] buf = new byte[4096];
		ZipOutputStream zip = null;
		try {

			// The output file is created before the source is checked, so a source that is a
			// regular file still leaves an output archive behind while the method returns false.
			zip = new ZipOutputStream(new FileOutputStream(zipFile));
			File sourceFile = new File(sourcePath);
			if (!sourceFile.isFile()) {
				if (sourceFile.isDirectory()) {
					File[] files = sourceFile.listFiles();
					for (File item : files) {
						if (item.isFile()) {
							// Top-level children get an empty prefix, so entry names are relative
							// to sourcePath. An early return still runs the finally block that
							// closes the archive.
							boolean bAdd = addFileToZip(zip, buf, "", item);
							if (!bAdd) return false;
						} else if (item.isDirectory()) {
							boolean bAdd = addDirectoryToZip(zip, buf, "", item);
							if (!bAdd) return false;
						}
					}
				}
				returnData = true;
			}
		} catch (Exception e) {
		} finally {
			try {
				zip.close();
			} catch (Exception e2) {
			}
		}
		return returnData;
	}

	/**
	 * An empty second part gives storage root plus aPath1; otherwise they are joined with "/", for
	 * example "/books" and "a.epub" become root + "/books/a.epub".
	 */
	public static String buildPath(String aPath1, String aPath2) {
		if (aPath2.equals(""))
			return FileUtil.getExternalStoragePath() + aPath1;
		else
			return FileUtil.getExternalStoragePath() + aPath1 + "/" + aPath2;
	}

	/**
	 * Writes an empty .nomedia file only if none exists yet.
	 */
	private static void createNoMediaFile(String aPath) {
		File file = new File(aPath + "/.nomedia");
		if (!file.exists()) {
			try {
				FileUtil.writeBytes(file, "".getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	/**
	 * Acts only when the path is missing; the marker write is attempted whatever mkdirs returns.
	 */
	public static void createMediaDirectory(String aPath) {
		File file = new File(aPath);
		if (!file.exists()) {
			if (file.mkdirs()) {
			} else {
			}
			FileUtil.createNoMediaFile(aPath);
		}
	}

	/**
	 * With a non-DEFAULT loader the provider bytes are returned without DRM decoding. Otherwise
	 * the file is read from disk and decoded, and a failed read returns an empty array before
	 * decoding.
	 */
	public static byte[] readDecryptedBytes(String epubFilePath, String requestPath, String key, String subkey, String drmKey, Context context) {
		byte[] byteData = null;

		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			byteData = readInternalEntry(epubFilePath, requestPath, key, context);

		} else {
			String str = ReaderUtil.urlDecode(requestPath);
			String filePath = epubFilePath + "/" + str.replace("%20", " ");

			try {
				if (!isInsideDirectory(epubFilePath, filePath)) {
					throw new FileNotFoundException(filePath);
				}
				FileInputStream fin = new FileInputStream(filePath);
				byteData = new byte[fin.available()];
				if (byteData.length > 0) {
					while (fin.read(byteData) != -1);
				}
				fin.close();
			} catch (Exception e) {
				try {
					return ("").getBytes("UTF-8");
				} catch (UnsupportedEncodingException e1) {
						}
			}
			// subkey and drmKey fill the key and subKey parameters of decodeDrmBytes; key is not
			// passed on this path.
			byteData = DrmUtil.decodeDrmBytes(byteData, subkey, drmKey, context);
		}
		return byteData;
	}

	/**
	 * Returns true when free storage is at least the archive's uncompressed size, and false
	 * otherwise.
	 */
	public static boolean isEpubExpired(String src) {
		EpubDRM epubDRM = new EpubDRM();
		long lSize = epubDRM.getUncompressedSize(src);
		long lFree = StorageUtil.getAvailableStorageBytes();
		if (lFree >= lSize) {
			return true;
		} else {
			return false;
		}
	}

	public static final boolean fileExists(String dir) {
		boolean returnData = false;

		File file = new File(dir);
		try {
			if (file.exists()) {
				returnData = true;
			}
		} catch (Exception e) {
		} finally {
		}

		return returnData;
	}
	
	public static Uri parseUri(String uriAsString) {
		return Uri.parse(uriAsString);
	}

	/**
	 * 내부 Drm ePub 파일의 내부 Entry를 읽어 byte로 반환한다.
	 * @param requestPath
	 * @return
	 */
	public static byte[] readInternalBytes(String requestPath) {

		// Unlike readInternalText, the path is not URI-decoded here. The provider result is
		// returned as is, so it may be null.
		requestPath = stripDummyDirPrefix(requestPath);
		
		requestPath = requestPath.replace("//", "/");
		
		byte[] fileBytes = InternalEPubDataProvider.getInstance().getFileContent(requestPath, 0, 0);

		return fileBytes;
	}
	
	/**
	 * 내부 Drm ePub 파일의 내부 Entry를 읽어 문자열로 반환한다.
	 * @param requestPath
	 * @return
	 */
	public static String readInternalText(String requestPath) {

		// The path is URI-decoded before the dummy prefix is stripped, and a null provider result
		// becomes "".
		requestPath = stripDummyDirPrefix(Uri.decode(requestPath));
		
		byte[] fileBytes = InternalEPubDataProvider.getInstance().getFileContent(requestPath, 0, 0);
		
		return fileBytes != null ? new String(fileBytes) : "";
	}
	
	/**
	 * The index arithmetic expects the marker to be followed by one separator, as in the example
	 * below; only the bare marker is special-cased.
	 */
	public static String stripDummyDirPrefix(String string) {
		/*
		 *  CalrovioDummy_Dir 마지막 이후를 잘라서 사용한다  
		 */
		if (string.equals("CalrovioDummy_Dir")) {
			return "";
		}

		// Keeps what follows the last marker and the one separator after it, e.g.
		// "x/CalrovioDummy_Dir/OEBPS/a.css" gives "OEBPS/a.css".
		return string.substring(string.lastIndexOf("CalrovioDummy_Dir") + "CalrovioDummy_Dir".length() + 1);
	}

	/**
	 * DRM 파일을 읽어 복호화한 텍스트를 반환한다.
	 * @param epubFilePath ePub 경로
	 * @param requestPath 파일 경로
	 * @return 파일 내용
	 */
	public static String readDrmFileText(String epubFilePath, String requestPath, String key, String subKey, String drmKey, Context context) {
		// The provider branch applies no DRM decoding; the disk branch reads the file and decodes
		// it with subKey and drmKey. Both trim the text and drop one leading character before '<'.
		String sResult = "";
		
		if (AppConfig2.resourceLoader != ResourceLoader.DEFAULT) {
			byte[] byteData = readInternalEntry(epubFilePath, requestPath, key, context);
			if (byteData != null) {
					sResult = new String(byteData).trim();
					
					if ((sResult.length() > 1) && (sResult.substring(1, 2).equals("<"))) {	//원본을 복원하기위하여 추가 
						sResult = sResult.substring(1);
					}
				}
			
		} else {
			String str = ReaderUtil.urlDecode(requestPath);
			String filePath = epubFilePath + "/" + str.replace("%20", " ");
	
			byte[] bytes = null;
					
			try {
				if (!isInsideDirectory(epubFilePath, filePath)) {
					throw new FileNotFoundException(filePath);
				}
				FileInputStream fin = new FileInputStream(filePath);
				bytes = new byte[fin.available()];
				 
				if (bytes.length > 0) {
					while (fin.read(bytes) != -1);
				}
				fin.close();
			} catch (Exception e) { 
			
			}

			bytes = DrmUtil.decodeDrmBytes(bytes, subKey, drmKey, context);
			sResult = new String(bytes).trim();
			if ((sResult.length() > 1) && (sResult.substring(1, 2).equals("<"))) {	//원본을 복원하기위하여 추가 
		         sResult = sResult.substring(1);      
		      	}
		}
		
		 return sResult;	
	}

	/**
	 * 외부 스토리지 아래에 디렉토리를 만들고 "/"로 끝나는 경로를 반환한다.
	 * 실패하면 "-1/"을 반환한다.
	 */
	public static String getExternalSubDirectory(String dir) {
		// The result always ends in "/". The mkdirs result is not checked, and "-1/" comes back
		// only when an exception is thrown.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + dir;
		try {
			File file = new File(path);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			path = "-1";
		}
		return path + "/";
	}

	public static boolean isImageFile(String fileName) {
		// The extension check is case-insensitive, so "COVER.JPG" counts as an image.
		String lowerName = fileName.toLowerCase();
		return lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || lowerName.endsWith(".jpe") || lowerName.endsWith(".png")
				|| lowerName.endsWith(".bmp") || lowerName.endsWith(".gif");
	}

	public static String withTrailingSlash(String path) {
		// Adds "/" only when it is missing, so "a" becomes "a/" and "a/" is returned unchanged.
		return !path.substring(path.length() - 1).equals("/") ? path + "/" : path;
	}

	/**
	 * 경로에서 디렉토리와 확장자를 뺀 파일 이름을 반환한다.
	 */
	public static final String getBaseName(String path) {
		// Trace: "/x/OEBPS/cover.v2.jpg" becomes "cover.v2.jpg" after the last slash and
		// "cover.v2" before the last dot. Null or empty input gives null.
		if (path != null && !path.isEmpty()) {
			int slashIndex = path.lastIndexOf('/');
			if (slashIndex >= 0) {
				slashIndex++;
				path = path.substring(slashIndex);
			}
			int dotIndex = path.lastIndexOf('.');
			if (dotIndex >= 0) {
				path = path.substring(0, dotIndex);
			}
		} else {
			path = null;
		}
		return path;
	}
	
	/**
	 * The native writer returns 1 on success, which is the only value writeProtectedFile treats as
	 * success.
	 */
	private native static int jniWriteFile(String filePath, String str, byte[] byteData, String key, String subKey, String drmKey);
	

	/**
	 * CSS 파일로부터 세로쓰기 여부를 판별한다.
	 */
	private native static int jniFindCssFileVerticalMode(String strEpubDirectoryPathName, String opfDirname, String manifestCssfileName, String writingType);

	/**
	 * Returns the rewritten CSS as bytes, which applyCssStyle decodes.
	 */
	private native static byte[] jniChangeCssFileMarginAndFontsFromMemory(String sCssJavascript, int length, int iMarginHeight);

	/**
	 * Rewrites CSS files on disk and returns a status code that applyCssMarginAndFonts discards.
	 */
	private native static int jniChangeCssFileMarginAndFonts(String strCssFileName, int iMarginHeight, String drmKey, String FontFamily, String FontSize);

	/**
	 * Returns 1 when the in-memory CSS declares vertical writing, which isVerticalWriting maps to
	 * true.
	 */
	private native static int jniFindCssFileVerticalModeFromMemory(String str, int nLength);

}
