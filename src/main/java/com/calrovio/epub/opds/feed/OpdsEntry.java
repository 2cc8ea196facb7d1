package com.calrovio.epub.opds.feed;

import com.calrovio.opds.feed.FeedLink;
import com.calrovio.epub.net.ApiCall;
import com.calrovio.epub.net.ExtraData;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.service.session.SecureRequest;

/**
 * API call that reads an OPDS entry.
 *
 */
public class OpdsEntry extends ApiCall {
	// the request object containing information of this call
	protected SecureRequest state = null; 
	
	private String path = "";
	private ExtraData info = null;
	private FeedLink drmInfo = null;
	
	public OpdsEntry() {
	}

	public OpdsEntry(String path) {
		this.path = path;
	}

	/**
	 * Creates the request object of this call.
	 */
	@Override
	public RequestBody buildBody() {
		// Kept in a field so subclasses can reach the request. Each call replaces the previous
		// one.
		state = new SecureRequest();
		return state;
	}

	/**
	 * Reads the extra data and the link from the response object.
	 */
	@Override
	public void handleResponse(RequestBody body) {
		// body must be the SecureRequest made by buildBody, or the cast throws ClassCastException.
		SecureRequest state = (SecureRequest) body;
		info = state.getListener();
		drmInfo = state.getCrypto();
		// The response link's path replaces the one given to the constructor. If getCrypto returns
		// null, this throws NullPointerException.
		path = drmInfo.id;
	}
	
	public String path() {
		return path;
	}
	
	public ExtraData info() {
		return info;
	}
	
	public FeedLink drmInfo() {
		return drmInfo;
	}
}
