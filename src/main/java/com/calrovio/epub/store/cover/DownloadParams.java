/*
 * Holds the request fields as public strings that start as "", so a field left unset holds an
 * empty string rather than null.
 */
package com.calrovio.epub.store.cover;

/**
 * Form fields of a store book download request. DownloadTask posts them as url_gubun, os_type,
 * lang, id, device_id and book_id; the last three are encrypted there with CalrovioReaderCipher.
 */
public class DownloadParams {
    public String urlGubun = "";
    public String osType = "";
    public String lang = "";
    public String id = "";
    public String deviceId = "";
    public String bookId = "";
}
