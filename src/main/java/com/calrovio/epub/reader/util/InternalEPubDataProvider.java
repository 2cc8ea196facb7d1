/*
 * Serves book entries either from a native zip layer in the "gitdenepub" library or from a
 * ContentProvider, choosing the route on each call from AppConfig2.resourceLoader. getInstance
 * returns one shared instance. openEpub opens the native zip, and close resets the handle and
 * drops both sources. When a content read returns null, or a size returns 0, and a listener is
 * registered, the file name is passed to ContentListenerHolder.dispatchFile.
 */
package com.calrovio.epub.reader.util;

import com.calrovio.epub.lib.types.ResourceLoader;
import com.calrovio.epub.lib.callbacks.ContentProvider;
import com.calrovio.epub.lib.callbacks.ProgressCallback;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.ContentListenerHolder;

public class InternalEPubDataProvider
{
    private ProgressCallback epubSource = null;
    private ContentProvider fileSource = null;

    private long zipHandle = 0;

    private native String[] jniGetFileList(String fileName);
    private native long jniGetUncompressedFileSize(String fileName);
    private native byte[] jniGetUncompressedZipData(String fileName, int offset, int size);
    private native long jniOpenZipMemory(long size);
    private native int jniCloseZip();

    private static InternalEPubDataProvider instance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static InternalEPubDataProvider getInstance()
    {
        if(instance == null)
            instance = new InternalEPubDataProvider();
        return instance;
    }

    /**
     * Loads the native library when the class initializes, before any jni method can run; a
     * failure to load throws UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("gitdenepub");
    }

    /**
     * Calls start on the source, passes the value from its getElapsed to jniOpenZipMemory, and
     * reports success only for a positive native result. A null source returns false and changes
     * nothing; otherwise the source is kept even if opening fails.
     */
    public boolean openEpub(ProgressCallback epubSource)
    {
        boolean ret = false;
        if(epubSource != null)
        {
            this.epubSource = epubSource;
            epubSource.start();
            zipHandle = epubSource.getElapsed();
            if(jniOpenZipMemory(zipHandle) > 0)
            {
                ret = true;
            }
        }
        return ret;
    }


    /**
     * Synchronized on the instance, as are the list and size methods, so these calls do not run at
     * the same time. Returns null when resourceLoader matches neither mode.
     */
    public synchronized byte[] getFileContent(String fileName, int offset, int size)
    {
        byte[] ret = null;
        if(AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK)
        {
            ret = jniGetUncompressedZipData(fileName, offset, size);
            if (ret == null && ContentListenerHolder.getListener() != null)
            {
                ContentListenerHolder.dispatchFile(fileName);
            }
        }else
        if(AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK)
        {
            ret = fileSource.readBytes(fileName, offset, size);
            if (ret == null && ContentListenerHolder.getListener() != null)
            {
                ContentListenerHolder.dispatchFile(fileName);
            }
        }
        return ret;
    }


    /**
     * Returns null for any other loader mode; unlike content and size lookups, this never reports
     * to the listener.
     */
    public synchronized String[] listFiles(String fileName)
    {
        String[] ret = null;
        if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
            ret = jniGetFileList(fileName);
        } else if (AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK) {
            ret = fileSource.listEntries(fileName);
        }
        return ret;
    }



    /**
     * A size of 0 triggers the listener report, so an entry that exists but is empty is reported
     * as well.
     */
    public synchronized long getFileSize(String fileName) {
        long ret = 0;
        if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
            ret = jniGetUncompressedFileSize(fileName);
            if (ret == 0 && ContentListenerHolder.getListener() != null) {
                ContentListenerHolder.dispatchFile(fileName);
            }
        } else if (AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK) {
            ret = fileSource.getEntrySize(fileName);
            if (ret == 0 && ContentListenerHolder.getListener() != null) {
                ContentListenerHolder.dispatchFile(fileName);
            }
        }
        return ret;
    }

    /**
     * The native zip is closed and the source stopped only in EPUB_CALLBACK mode, but both source
     * references are cleared in every mode.
     */
    public void close()
    {
        zipHandle = 0;
        if (AppConfig2.resourceLoader == ResourceLoader.EPUB_CALLBACK) {
            jniCloseZip();
            if (epubSource != null) {
                epubSource.stop();
            }
        }
        if (AppConfig2.resourceLoader == ResourceLoader.FILE_CALLBACK) {
            if(fileSource != null) {
                fileSource.open();
            }
        }
        epubSource = null;
        fileSource = null;
    }
}
