/*
 * Builds the one-book purchase check from params3 and parses only the reply's "result" part;
 * buildBody reads params3 when the body is built, so its fields must be set before then.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;

import java.io.UnsupportedEncodingException;

/**
 * Asks whether the user has bought one book: the user id, the device UUID (in password) and the
 * book id (in deviceType). The reply's code is "N" when the book may not be downloaded.
 */
public class BookBuyOneBookData extends BaseRequest {

    public StoreParams params3 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        // params is replaced on every call, so building the body twice sends only the current
        // values and never repeats a key.
        params = new RequestParams();
        params.addParam("id", params3.userId);
        params.addParam("device_id", params3.password);
        params.addParam("book_id", params3.deviceType);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
    }
}
