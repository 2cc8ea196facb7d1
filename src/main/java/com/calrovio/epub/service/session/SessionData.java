/*
 * Mutable extra sent with a session request: SessionManager.request uses userName as the request
 * path, and state starts at RelType.UNDEFINED.
 */
package com.calrovio.epub.service.session;

import com.calrovio.epub.net.ExtraData;
import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.opds.LinkRel;
import com.calrovio.opds.types.RelType;

public class SessionData implements ExtraData {
	public String userName = "";
	public ContentItem settings = null;
	
	public LinkRel state = RelType.UNDEFINED;
}
