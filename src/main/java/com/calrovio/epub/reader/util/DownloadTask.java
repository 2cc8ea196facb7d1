/*
 * Checks the conditions for a download and either reports a failure to a Handler or hands the work
 * to DownloadTask2. start checks that external storage is mounted, that some network is available,
 * and that free space exceeds requiredSpace. Each failure sends message code 2 carrying a
 * ChapterRef with fileName, fileType, resultCode and a localized error string. On success, those
 * same fields plus scheme and the input stream are copied onto a DownloadTask2, which runs with
 * the download URL. The constructor does not set fileType or resultCode, so they must be assigned
 * before start for them to reach either path.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ChapterRef;

import java.io.InputStream;

public class DownloadTask {
    Context context;
    Handler handler;
    private String fileName;
    private String downloadUrl;
    
    public int resultCode = 0;
    public String fileType;
    public boolean cancelled = false;

    private String scheme = "http";
    private InputStream inputStream = null;
    

    public DownloadTask(Context context, String fileName, String downloadUrl,
    						Handler handler, String protocol, InputStream stream){
    	this.context = context;
    	this.handler = handler;
    	this.fileName = fileName;
    	this.downloadUrl = downloadUrl;
    	cancelled = false;
    	this.scheme = protocol;
    	this.inputStream = stream;
    }

    private long requiredSpace;
    
    /**
     * Free bytes are block size times available blocks on the external storage root, e.g. 4096 ×
     * 1000 = 4,096,000. The test is strictly greater, so exactly the required amount counts as not
     * enough.
     */
    private boolean hasEnoughSpace(long requiredSpace) {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		if (blockSize * availableBlocks > requiredSpace) {
			return true;
		} else {
			return false;
		}
	}
    
    private boolean isSdCardMounted() {
		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	public void start() {
		if (!isSdCardMounted()){
	    	ChapterRef chp = new ChapterRef();
	        chp.fileName=fileName;
	        chp.displayName=fileType;
	        chp.index=resultCode;
	            
	        chp.message=context.getString(R.string.open_in_sdcard_no_permission);            
	            
	        Message msg = handler.obtainMessage(2);
	        msg.obj = chp;
	        handler.sendMessage(msg);
			
		} else {

			try{
				// Any exception from getExternalSubDirectory is ignored, so the checks below run
				// either way.
				FileUtil.getExternalSubDirectory(Environment.DIRECTORY_DOWNLOADS);
			}
			catch(Exception e){
				
			}			
			
			// Fails only when the wifi, mobile and general network checks all return false.
			if ((!NetworkUtil.isWifiAvailable(context))&&(!NetworkUtil.isMobileAvailable(context))&&(!NetworkUtil.isNetworkAvailable(context))) {
				
				ChapterRef chp = new ChapterRef();
                chp.fileName=fileName;
                chp.displayName=fileType;
                chp.index=resultCode;
                    
                chp.message=context.getString(R.string.open_in_network_error);            
                    
                Message msg = handler.obtainMessage(2);
                msg.obj = chp;
                handler.sendMessage(msg);
			} else if (!hasEnoughSpace(requiredSpace)) {
				
            	ChapterRef chp = new ChapterRef();
                chp.fileName=fileName;
                chp.displayName=fileType;
                chp.index=resultCode;
                    
                chp.message=context.getString(R.string.open_in_no_space_sdcard);            
                    
                Message msg = handler.obtainMessage(2);
                msg.obj = chp;
                handler.sendMessage(msg);
			} else {
				
				// The task gets this instance as well as copies of its fields; execute receives
				// downloadUrl as its single argument.
				DownloadTask2 task = new DownloadTask2(this);
				task.setFileName(this.fileName);
				task.setDisplayName(this.fileType);
				task.setIndex(this.resultCode);
				task.setScheme(this.scheme);
				task.setStream(this.inputStream);
				task.execute(downloadUrl);
			}
		}		
    }

}
