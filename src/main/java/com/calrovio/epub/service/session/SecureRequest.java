/*
 * Request body that builds a FeedLink from a source and path with FeedLink.create and keeps the
 * Context and ExtraData beside it. SessionLoader builds one from its inherited fields for each
 * session call.
 */
package com.calrovio.epub.service.session;

import android.content.Context;

import com.calrovio.epub.net.ExtraData;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestException;
import com.calrovio.epub.opds.feed.OpdsEntry;
import com.calrovio.opds.feed.FeedException;
import com.calrovio.opds.feed.FeedLink;

public class SecureRequest implements RequestBody  {
	private Context context = null;
	private ExtraData listener = null;
	private FeedLink crypto = null;
	
	public SecureRequest () {
	}
	
	public SecureRequest (String source, Context context, String path, ExtraData listener) throws RequestException {
		this.context = context;
		this.listener = listener;
		try{
			crypto = FeedLink.create(source, path);
		}catch (FeedException e) {
			// Rethrown as RequestException carrying only the message, so callers handle a single
			// exception type.
			throw new RequestException(e.getMessage());
		}
	}

	@Override
	public String getClassName () {
        return OpdsEntry.class.getName();
    }
	@Override
	public byte[] getBytes () {
        return null;
    }
	@Override
	public String toString () {
		return null;
    }
	
	public FeedLink getCrypto() {
		return crypto;
	}
	
	public ExtraData getListener () {
		return listener;
	}
	
}
