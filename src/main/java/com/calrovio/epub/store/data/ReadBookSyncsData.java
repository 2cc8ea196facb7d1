/*
 * Builds the read-sync request from params6 and parses only the reply's "result" part. It sends a
 * Y/N full-sync flag that no other request here sends.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;

import java.io.UnsupportedEncodingException;

/**
 * Reads the reading data kept on the server: the user id (in password), the device UUID (in
 * deviceType) and, for one book, its id (in deviceName) with fullSync false.
 */
public class ReadBookSyncsData extends BaseRequest {

    public StoreParams params6 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        params = new RequestParams();
        // Here the user id comes from password, while the other requests send userId under "id".
        params.addParam("id", params6.password);
        params.addParam("device_id", params6.deviceType);
        params.addParam("book_id", params6.deviceName);
        // fullSync starts as true, so a request that never clears it sends "Y". A one-book read
        // sets it false and sends "N".
        params.addParam("full_sync", params6.fullSync ? "Y" : "N");
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
    }
}
