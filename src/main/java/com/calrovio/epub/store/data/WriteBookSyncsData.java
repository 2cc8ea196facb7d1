/*
 * Sends the user id and a prepared sync document from params7 and parses only the reply's "result"
 * part; it reads nothing else back.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;

import java.io.UnsupportedEncodingException;

/**
 * Uploads the local reading data: the user id and the sync document (in password) that
 * BookSync.getSyncData builds.
 */
public class WriteBookSyncsData extends BaseRequest {

    public StoreParams params7 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        params = new RequestParams();
        params.addParam("id", params7.userId);
        // The document goes under "sync_data" just as it sits in password; this class does not
        // encode or check it.
        params.addParam("sync_data", params7.password);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
    }
}
