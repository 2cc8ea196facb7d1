/*
 * Downloads or copies one book file onto external storage on a background thread and reports to
 * the BookDownloader's handler. For protocol "content" it copies the given input stream into
 * fileName. Otherwise it POSTs form fields built from the manager's params, checks the
 * Content-Disposition name for a DRM mark, saves the body under a generated name and reports
 * progress as megabyte text. doInBackground returns "1" on success and "fail" otherwise. Each
 * "fail" return is preceded by reportError, while success becomes a what 1 message sent after 900
 * ms.
 */
package com.calrovio.epub.store.cover;

import android.os.AsyncTask;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ChapterRef;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.cipher.CalrovioReaderCipher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

class DownloadTask extends AsyncTask<String, Integer, String> {
    // context
    final BookDownloader manager;

    private InputStream inputStream = null;
    /**
     * Starts as the caller's name. The network path overwrites it with a generated name, which is
     * the name the success message then carries.
     */
    private String fileName = "";
    private String title = "";
    private int status = -1;
    private String protocol = "http";
    /**
     * Set from the response's Content-Length. It stays 0 on the content path, so that path never
     * publishes progress.
     */
    private long contentLength = 0;
    private long bytesDownloaded = 0;
    private String sizeText = "";

    /**
     * Accumulates the URL-encoded form body. An AsyncTask executes only once, so this body is
     * built only once per task.
     */
    private String prm = "";


    DownloadTask(final BookDownloader manager) {
        super();
        this.manager = manager;
    }

    /**
     * Deletes whatever file currently sits at fileName, which on the network path is the generated
     * name once that name is assigned. It then sends a what 2 message, so the failure reaches the
     * handler's thread even though this runs in the background.
     */
    private void reportError() {
        // delete temporary file
        String baseDirectory = FileUtil.getExternalSubDirectory(this.manager.directoryType);

        File targetFile = new File(baseDirectory, this.fileName);
        if (targetFile.exists()) targetFile.delete();

        ChapterRef ref = new ChapterRef();
        ref.fileName = this.fileName;
        ref.displayName = this.title;
        ref.index = this.status;
        ref.message = this.manager.context.getString(R.string.open_in_download_error);

        Message m = this.manager.handler.obtainMessage(2);
        m.obj = ref;
        this.manager.handler.sendMessage(m);
    }

    /**
     * Example: key "lang" with value "en us" adds lang=en+us, and any later pair is preceded by &.
     * Null or empty keys are skipped, and a null value gives key=.
     */
    private void appendPostParam(String key, String value) throws UnsupportedEncodingException {
        if ((key == null) || (key.length() == 0)) {
            return;
        }
        if ((value == null) || (value.length() == 0)) {
            value = "";
        }

        key = URLEncoder.encode(key, "UTF-8");
        value = URLEncoder.encode(value, "UTF-8");

        if (this.prm.length() > 0) {
            this.prm += "&";
        }
        this.prm += key + "=" + value;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        String sdpath = null;

        if (this.protocol.equals("content")) {
            InputStream inputStream = null;

            OutputStream output = null;
            BufferedInputStream outBuff = null;
            BufferedOutputStream inBuff = null;

            try {
                sdpath = FileUtil.getExternalSubDirectory(this.manager.directoryType);

                File resultFile = new File(sdpath, this.fileName);
                if (resultFile.exists())
                    resultFile.delete();
                else
                    resultFile.createNewFile();

                inputStream = this.inputStream;

                // The names are swapped against their roles: outBuff reads from the source and
                // inBuff writes to the file.
                outBuff = new BufferedInputStream(inputStream);
                output = new FileOutputStream(resultFile, false);
                inBuff = new BufferedOutputStream(output);

                byte[] buffer = new byte[10240];
                int bytesRead = 0;

                // Copies in chunks of up to 10240 bytes. A set cancelled flag ends the loop after
                // the current read, and the check below then deletes the partial file.
                while ((bytesRead = outBuff.read(buffer)) != -1) {
                    if (this.manager.cancelled) {
                        break;
                    }

                    inBuff.write(buffer, 0, bytesRead);

                    this.bytesDownloaded += bytesRead;
                    if ((this.contentLength > 0)) {
                        publishProgress((int) this.bytesDownloaded);
                    }
                }

                inBuff.flush();
                output.flush();
            } catch (Exception e) {
                reportError();

                return "fail";
            }

            // Each close has its own try, so a failure in one still lets the others run.
            try {
                inBuff.close();
            } catch (Exception ex) {
            }
            try {
                output.close();
            } catch (Exception ex) {
            }
            try {
                outBuff.close();
            } catch (Exception ex) {
            }
            try {
                inputStream.close();
            } catch (Exception ex) {
            }

            try {
                if (this.manager.cancelled) {
                    reportError();

                    return "fail";
                }
            } catch (Exception ex) {
                reportError();

                return "fail";
            }
            return Integer.toString(1);
        }

        // A cancel made before the request fails the download without contacting the server.
        if (this.manager.cancelled) {
            reportError();

            return "fail";
        }

        InputStream input = null;
        OutputStream output = null;

        HttpURLConnection connection = null;
        BufferedInputStream outBuff = null;
        BufferedOutputStream inBuff = null;

        try {
            URL url = new URL(sUrl[0]);

            connection = (HttpURLConnection) url.openConnection();
            // Connect waits up to 10 s and each read up to 15 s. A timeout throws and ends in the
            // outer catch as a failure.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);

            // Post Parameters
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            appendPostParam("url_gubun", this.manager.params.urlGubun);
            appendPostParam("os_type", this.manager.params.osType);
            appendPostParam("lang", this.manager.params.lang);
            // Only id, device_id and book_id pass through CalrovioReaderCipher.encrypt. The other
            // fields are sent as given.
            appendPostParam("id", CalrovioReaderCipher.encrypt(this.manager.params.id));
            appendPostParam("device_id", CalrovioReaderCipher.encrypt(this.manager.params.deviceId));
            appendPostParam("book_id", CalrovioReaderCipher.encrypt(this.manager.params.bookId));
            // writeBytes keeps only the low byte of each char, which is enough because URLEncoder
            // output is ASCII. The body is closed before any header is read, because reading the
            // response ends the request.
            os.writeBytes(this.prm);
            os.flush();
            os.close();

            // Get Title name by downloading url
            String title = "";
            String cd = connection.getHeaderField("Content-Disposition");
            if ((cd != null) && !cd.isEmpty()) {
                // Example: filename=books/calrovio_DRM_x.epub gives the title calrovio_DRM_x.epub,
                // taken after the last slash and trimmed. Quotes around the name are not removed.
                int index = cd.lastIndexOf("filename=");
                if (index != -1) {
                    title = cd.substring(index+9);

                    int slash = title.lastIndexOf("/");
                    if (slash != -1) {
                        title = title.substring(slash+1).trim();
                    } else {
                        title = title.trim();
                    }
                }
            }
            // When the header gives no usable name, the caller's fileName is used, and the
            // download fails only if that is empty too.
            if (title.isEmpty()) {
                if (this.fileName == null || fileName.isEmpty()) {
                    reportError();

                    return "fail";
                } else {
                    title = this.fileName;
                }
            }

            // The header name is used only to detect "calrovio_DRM". The file is always saved under
            // a generated name. The local title shadows this.title, so success still reports the
            // caller's title.
            String name = "Store_" + ReaderUtil.currentTimestampUtc() + ".epub";
            if (title.indexOf("calrovio_DRM")!=-1) {
                // The mark is put in front, so a marked download is saved as calrovio_DRM_Store_
                // followed by the timestamp and .epub.
                name = "calrovio_DRM_" + name;
            }
            this.fileName = name;

            // getContentLength returns -1 when the length is unknown. That case, like a length of
            // zero, fails the download before any file is created.
            this.contentLength = connection.getContentLength();
            if (this.contentLength > 0) {
                this.sizeText = ReaderUtil.formatMegabytes(this.contentLength);
            } else {
                reportError();

                return "fail";
            }

            sdpath = FileUtil.getExternalSubDirectory(this.manager.directoryType);
            File resultFile = new File(sdpath, this.fileName);
            if (resultFile.exists())
                resultFile.delete();
            else
                resultFile.createNewFile();

            input = connection.getInputStream();

            outBuff = new BufferedInputStream(input);
            output = new FileOutputStream(resultFile, false);
            inBuff = new BufferedOutputStream(output);

            byte[] buffer = new byte[10240];
            int bytesRead = 0;

            while ((bytesRead = outBuff.read(buffer)) != -1) {
                if (this.manager.cancelled) {
                    break;
                }

                inBuff.write(buffer, 0, bytesRead);

                this.bytesDownloaded += bytesRead;
                // The running total is published after each chunk of at most 10240 bytes, so a
                // 1,048,576-byte body gives at least 103 updates.
                if ((this.contentLength > 0)) {
                    publishProgress((int) this.bytesDownloaded);
                }
            }

            inBuff.flush();
            output.flush();

            try {
                inBuff.close();
            } catch (Exception ex) {
            }
            try {
                output.close();
            } catch (Exception ex) {
            }
            try {
                outBuff.close();
            } catch (Exception ex) {
            }
            try {
                input.close();
            } catch (Exception ex) {
            }

            try {
                if (this.manager.cancelled) {
                    reportError();

                    return "fail";
                }
            } catch (Exception ex) {
                reportError();

                return "fail";
            }
        } catch (Exception e) {
            reportError();

            return "fail";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return Integer.toString(1);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Runs on the UI thread through onProgressUpdate and sends a what 3 message with text of the
     * form "done / total MB", both parts from formatMegabytes.
     */
    public void showProgress(Integer... progress) {
        Message m = this.manager.handler.obtainMessage(3);

        String message = ReaderUtil.formatMegabytes((long) progress[0]);
        m.obj = message + " / " + this.sizeText + " MB";

        this.manager.handler.sendMessage(m);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    /**
     * Only the result "1" produces a message here, because a "fail" result was already reported by
     * reportError. displayName is the caller's title, while fileName may be the generated name.
     */
    protected void onDownloadResult(String result) {
        if (result.compareTo(Integer.toString(1)) == 0) {
            ChapterRef chapterRef = new ChapterRef();
            chapterRef.fileName = this.fileName;
            chapterRef.displayName = this.title;
            chapterRef.index = this.status;

            Message m = this.manager.handler.obtainMessage(1);
            m.obj = chapterRef;
            this.manager.handler.sendMessageDelayed(m, 900);
        }
    }

    /**
     * Runs in place of onPostExecute only when the AsyncTask itself is cancelled. Setting the
     * manager's cancelled flag does not trigger it; that flag leads to reportError inside
     * doInBackground instead.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();

        ChapterRef chapterRef = new ChapterRef();
        chapterRef.fileName = this.fileName;
        chapterRef.displayName = this.title;
        chapterRef.index = this.status;
        chapterRef.message = this.manager.context.getString(R.string.open_in_download_error);

        Message m = this.manager.handler.obtainMessage(2);
        m.obj = chapterRef;
        this.manager.handler.sendMessage(m);
    }

    @Override
    protected void onPostExecute(String result) {
        onDownloadResult(result);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        showProgress(progress);
    }
}
