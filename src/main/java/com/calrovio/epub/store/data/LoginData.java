/*
 * Builds the sign-in body from params5 and parses the reply. On success it marks the caller's
 * StoreRequestParams as signed in. That happens inside handleResponse, so the request's extra must
 * already hold that params object when the reply arrives.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;
import com.calrovio.epub.service.store.StoreRequestParams;

import java.io.UnsupportedEncodingException;

/**
 * Signs in: the user id, the password, the device UUID (in deviceType) and the device's alias
 * (in deviceName). On success the caller's params get the signed-in id as loginId, which
 * PreferenceStore.setLoginId encrypts when onLogin stores it.
 */
public class LoginData extends BaseRequest {

    public StoreParams params5 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        params = new RequestParams();
        params.addParam("id", params5.userId);
        params.addParam("password", params5.password);
        params.addParam("device_id", params5.deviceType);
        params.addParam("device_name", params5.deviceName);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
        // Any code other than "N" counts as success.
        if (!getResultCode().equals("N")) {
            // The extra must be a StoreRequestParams; any other type fails this cast with a
            // ClassCastException.
            StoreRequestParams login = (StoreRequestParams) getExtra();
            // Copies the extra's own userId, not params5.userId, so both must name the same user.
            login.loginId = login.userId;
        }
    }
}
