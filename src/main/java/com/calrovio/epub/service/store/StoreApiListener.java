/*
 * Callbacks that StoreApi calls. Each response type has one method, which gets the server's result
 * code and description plus the original params. onSyncWritten is also called directly with N and
 * an empty description when there is nothing to sync. The rest mirror FeedCallback events.
 */
package com.calrovio.epub.service.store;

import com.calrovio.epub.net.RequestException;

public interface StoreApiListener {
	public void onRequestStart();
	public void onBuyList(String resultCode, String resultDesc, StoreRequestParams params);
	public void onBuyOneBook(String resultCode, String resultDesc, StoreRequestParams params);
	public void onLogin(String resultCode, String resultDesc, StoreRequestParams params);
	public void onError(RequestException error);
	public void onMessage(String message);
	public void onComplete();
	public void onProgress(String baseUri);
	public void onCancel();
	public void onWarning(String url);
	public void onFinish();
	public void onClose();
	public void onSyncWritten (String resultCode, String resultDesc);
	public void onReadSync(String resultCode, String resultDesc, StoreRequestParams params);
	public void onDeviceRelease(String resultCode, String resultDesc, StoreRequestParams params);
}
