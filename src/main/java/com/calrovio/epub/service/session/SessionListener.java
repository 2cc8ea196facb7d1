/*
 * Callbacks that SessionManager relays to. onResult gets the FeedLink and SessionData taken from
 * the returned OpdsEntry, and each other method receives one FeedCallback event.
 */
package com.calrovio.epub.service.session;

import com.calrovio.epub.net.RequestException;
import com.calrovio.opds.feed.FeedLink;

public interface SessionListener {
	public void onRequestStart();
	public void onResult(FeedLink crypto, SessionData response);
	public void onError(RequestException error);
	public void onMessage(String message);
	public void onComplete();
	public void onProgress(String baseUri);
	public void onCancel();
	public void onWarning(String url);
	public void onFinish();
	public void onClose();
}
