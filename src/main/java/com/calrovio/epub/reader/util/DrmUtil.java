package com.calrovio.epub.reader.util;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;

public class DrmUtil {
	
	static {
		// Loads the native library behind every jni method below. It runs once, before the first
		// call into this class.
		System.loadLibrary("gitdenepub");		
	}

	/**
	 * Takes a hex string and returns the decrypted text. Null, empty or any failure gives "".
	 */
	public static String decryptText(String text) {
		String sResult = "";
		byte[] byteOut;
		if (text != null && !text.equals("")) {
			try {
				byteOut = jniDecrypt(ReaderUtil.hexToBytes(text));
				sResult = new String(byteOut);
			} catch (Exception e) {
			}
		}
		return sResult;
	}
	
	/**
	 * Encrypts the UTF-8 bytes and returns them as hex, the form decryptText expects. Null, empty
	 * or any failure gives "".
	 */
	public static String encryptText(String text) {
		String sResult = "";
		byte[] byteOut;
		if (text != null && !text.equals("")) {
			try {
				byteOut = jniEncrypt(text.getBytes("UTF-8"));
				sResult = ReaderUtil.bytesToHex(byteOut);
			} catch (Exception e) {
			}
		}
		return sResult;
	}
	/**
	 * @param zipFile   ePub 파일 경로
	 * @param filePath  폴더 또는 파일 경로
	 * @param key
	 * @return DRM 적용 파일이면 2, zipFile이 비어 있으면 1
	 */
	public static int getDrmFileType(String zipFile, String filePath, String key) {
		if (zipFile == null || zipFile.equals("")) return 1;
		return jniGetDRMFileGubun(zipFile, filePath, key);
	}
	
	/**
	 * DRM을 해제
	 * @param bytes
	 * @param key
	 * @param subKey
	 * @param context
	 */
	public static byte[] decodeDrmBytes(byte[] bytes, String key, String subKey, Context context) {
		return jniGetDRMDecodeBytes(bytes, key, subKey);
	}

	/**
	 * ePub Drm을 Decode해서 Byte로 가져온다 
	 * @param bytes
	 * @param key
	 * @param subKey
	 * @return
	 */
	private native static byte[] jniGetDRMDecodeBytes(byte[] bytes, String key, String subKey);

	/**
	 * 해당 ePub의 DRM 타입을 가져온다
	 * @param zipFile
	 * @param filePath
	 * @param key
	 * @return
	 */
	private native static int jniGetDRMFileGubun(String zipFile, String filePath, String key);

	/**
	 * 복호화
	 * @param bRawData
	 * @return
	 */
	private native static byte[] jniDecrypt(byte[] bRawData);
	/**
	 * 암호화
	 * @param bRawData
	 * @return
	 */
	private native static byte[] jniEncrypt(byte[] bRawData);

	public static WebResourceResponse createDrmResourceResponse(Context context, String requestUrl, String epubFilePath, String key, String subKey, String drmKey) {
		WebResourceResponse response = null;
		String epubRootPath = epubFilePath;
		String requestPath = FileUtil.resolveSdcardPath(context, requestUrl, epubRootPath);
		
		// Drops the epub root and its slash to leave the entry path, e.g.
		// "/sdcard/book/OEBPS/a.html" becomes "OEBPS/a.html".
		requestPath = requestPath.replace(epubRootPath +"/", "");
		
		byte[] fileBytes = FileUtil.readDecryptedBytes(epubFilePath, requestPath, key, subKey, drmKey, context);

		// Empty content gives null rather than an empty response.
		if (fileBytes.length == 0) {
			return response;
		} else {
			response = new WebResourceResponse(MimeTypes.mimeTypeOf(requestUrl), "UTF-8", new ByteArrayInputStream(fileBytes));
		}
		return response;
	}
	
}
