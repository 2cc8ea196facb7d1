/*
 * Result provider that wraps the inherited source, context, xml and extra in a SecureRequest and
 * passes it to ApiCall.create. SessionManager names this class when starting HttpTask.
 */
package com.calrovio.epub.service.session;

import com.calrovio.epub.net.ApiCall;
import com.calrovio.epub.net.ProviderConfig;
import com.calrovio.epub.net.RequestException;

public class SessionLoader extends ProviderConfig {

	@Override
	protected ApiCall createResult() throws RequestException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		return ApiCall.create(new SecureRequest(source, context, xml, extra));
	}
	
}
