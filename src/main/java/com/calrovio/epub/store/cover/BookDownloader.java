/*
 * Checks that a book download can start, then hands it to a DownloadTask. startDownload runs three
 * checks in order: external storage mounted, some network available and enough free space. On the
 * first failure it sends the handler a what 2 message whose obj is a ChapterRef holding the file
 * name, title, status and an error string. When all checks pass, the task is given those fields
 * plus the protocol and input stream and is executed with the url. title and status are copied
 * into the task at that point. The task reads directoryType, params and cancelled through this
 * object while it runs, so setting cancelled later stops a copy in progress.
 */
package com.calrovio.epub.store.cover;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ChapterRef;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.NetworkUtil;

import java.io.InputStream;

public class BookDownloader {
    Context context;
    public String title;
    public int status = 0;
    public String directoryType = "Download";
    /**
     * DownloadTask polls this before the network request and between read chunks.
     */
    public boolean cancelled = false;
    public DownloadParams params = null;
    Handler handler;
    /**
     * Only "content" makes the task copy the input stream; any other value makes it POST to the
     * url.
     */
    private String protocol = "http";
    private InputStream inputStream = null;
    private String url;
    private String fileName;
    private long requiredBytes;

    public BookDownloader(Context c, String fileName, String u, Handler h, DownloadParams params) {
        this.context = c;
        this.handler = h;
        this.fileName = fileName;
        this.url = u;
        this.params = params;

        this.cancelled = false;
    }

    private boolean hasEnoughSpace(long requiredBytes) {
        // Free space is measured on the external storage root as available blocks times block
        // size, so 1000 free blocks of 4096 bytes give 4,096,000 bytes.
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long blockSize = statFs.getBlockSize();
        long freeBlocks = statFs.getAvailableBlocks();
        long free = freeBlocks * blockSize;
        // The comparison is strict, so free space exactly equal to the need counts as not enough.
        return (free > requiredBytes);
    }

    private boolean isSdCardMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public void startDownload() {
        if (!isSdCardMounted()) {
            ChapterRef ref = new ChapterRef();
            ref.fileName = this.fileName;
            ref.displayName = this.title;
            ref.index = this.status;
            ref.message = context.getString(R.string.open_in_sdcard_no_permission);

            Message m = this.handler.obtainMessage(2);
            m.obj = ref;
            this.handler.sendMessage(m);

            return;
        }

        try {
            FileUtil.getExternalSubDirectory(directoryType);
        } catch (Exception e) {
        }

        boolean connectedWifi = NetworkUtil.isWifiAvailable(context);
        boolean connectedMobile = NetworkUtil.isMobileAvailable(context);
        boolean connectedWimax = NetworkUtil.isNetworkAvailable(context);

        // A connection through any one of Wi-Fi, mobile or any other active network (WiMAX) is
        // enough.
        if (!connectedWifi && !connectedMobile && !connectedWimax) {
            ChapterRef ref = new ChapterRef();
            ref.fileName = this.fileName;
            ref.displayName = this.title;
            ref.index = this.status;
            ref.message = context.getString(R.string.open_in_network_error);

            Message m = this.handler.obtainMessage(2);
            m.obj = ref;
            this.handler.sendMessage(m);

            return;
        }

        if (!hasEnoughSpace(requiredBytes)) {
            ChapterRef ref = new ChapterRef();
            ref.fileName = this.fileName;
            ref.displayName = this.title;
            ref.index = this.status;
            ref.message = context.getString(R.string.open_in_no_space_sdcard);

            Message m = this.handler.obtainMessage(2);
            m.obj = ref;
            this.handler.sendMessage(m);

            return;
        }

        DownloadTask task = new DownloadTask(this);
        task.setFileName(this.fileName);
        task.setTitle(this.title);
        task.setStatus(this.status);
        task.setProtocol(this.protocol);
        task.setInputStream(this.inputStream);

        task.execute(url);
    }
}
