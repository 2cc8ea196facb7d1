/*
 * Builds the device sign-out body from params4 and parses only the reply's "result" part. The
 * field names do not match their contents: password carries the password, but deviceType carries
 * the device id.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;

import java.io.UnsupportedEncodingException;

/**
 * Releases this device from the user's account: the user id, the password and the device UUID
 * (in deviceType).
 */
public class DeviceUnregisterData extends BaseRequest {

    public StoreParams params4 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        // params is rebuilt on each call, so no key from an earlier body carries over.
        params = new RequestParams();
        params.addParam("id", params4.userId);
        params.addParam("password", params4.password);
        params.addParam("device_id", params4.deviceType);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
    }
}
