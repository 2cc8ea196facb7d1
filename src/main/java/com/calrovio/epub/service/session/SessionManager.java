/*
 * Sends session requests through HttpTask with SessionLoader as the provider, and relays each
 * FeedCallback event to a SessionListener through a CallbackHandler wrapping this object. request
 * builds an OpdsEntry from the SessionData and sends it as a get. onResult unpacks the returned
 * entry into a FeedLink and SessionData. The static initialized flag is shared by every instance,
 * and each constructor resets it to false.
 */
package com.calrovio.epub.service.session;

import android.content.Context;

import com.calrovio.epub.net.ApiCall;
import com.calrovio.epub.net.CallbackHandler;
import com.calrovio.epub.net.FeedCallback;
import com.calrovio.epub.net.HttpTask;
import com.calrovio.epub.net.RequestException;
import com.calrovio.epub.opds.feed.OpdsEntry;
import com.calrovio.epub.net.ExtraData;
import com.calrovio.epub.service.store.StoreRequestParams;
import com.calrovio.opds.feed.FeedLink;

public final class SessionManager implements FeedCallback {
	protected static boolean initialized = false;
	
	private Context context = null;
	private SessionListener sessionListener = null;
	private CallbackHandler handler = null;

	public SessionManager(Context context, SessionListener sessionListener) {
		this.context = context;
		this.sessionListener = sessionListener;
		
		this.handler = new CallbackHandler(this);
		
		initialized = false;
	}
	
	private void get(OpdsEntry entry, ExtraData extra) {
		send(entry, extra, "get");
	}
	
	private void send(OpdsEntry entry, ExtraData extra, String method) {
		// requests are skipped while the flag is set
		if(!initialized) {
			if(null == extra) {
				// Supplies an empty StoreRequestParams so the task always carries an extra object.
				extra = new StoreRequestParams();
			}
			
			HttpTask.start2(context, SessionLoader.class, this.handler, entry.path(), entry, "UTF-8", method, extra);
		}
	}

	@Override
	public void onStart() {
		sessionListener.onRequestStart();
	}

	public void request(SessionData sessionData) {
		// userName serves as the request path, and sessionData travels as the extra.
		String path = sessionData.userName;
		OpdsEntry entry = new OpdsEntry(path);
		get(entry, sessionData);
	}
	
	@Override
	public void onResult(ApiCall result) {
		// The casts assume the result is an OpdsEntry whose info() holds a SessionData; anything
		// else throws ClassCastException.
		OpdsEntry entry = (OpdsEntry) result;
		FeedLink crypto = entry.drmInfo();
		SessionData response = (SessionData)entry.info();
		
		sessionListener.onResult (crypto, response);
	}

	@Override
	public void onError(RequestException error) {
		sessionListener.onError(error);
	}

	@Override
	public void onData(String data) {
		sessionListener.onMessage (data);
	}

	@Override
	public void onFinish() {
		// onFinish maps to onComplete while onEnd below maps to onFinish, so listener names differ
		// from the event names.
		sessionListener.onComplete ();
	}
	
	@Override
	public void onUrl(String baseUri) {
		sessionListener.onProgress (baseUri);
	}
	
	@Override
	public void onCancel() {
		sessionListener.onCancel ();
	}
	
	@Override
	public void onRedirect(String url) {
		sessionListener.onWarning (url);
	}
	
	@Override
	public void onEnd() {
		sessionListener.onFinish ();
	}
	
	@Override
	public void onClose() {
		sessionListener.onClose ();
	}

}
