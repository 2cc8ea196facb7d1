/*
 * Replaces the inherited params with a new set on every body build, so a rebuilt body holds only
 * the inherited value under "q". Encoding is left to the inherited buildBody, and reading to
 * parseResult with the element name "reply".
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;

import java.io.UnsupportedEncodingException;

/**
 * A request of the tests: sends one parameter and reads its answer from a reply element, as
 * the store's request classes do (ApiCall.create finds it by name in this package).
 */
public class EchoData extends BaseRequest {

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        params = new RequestParams();
        params.addParam("q", value);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "reply");
    }
}
