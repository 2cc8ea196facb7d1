package com.calrovio.epub.net;

import java.io.UnsupportedEncodingException;

/**
 * The ApiCall class provides basic implementations for its subclasses.
 * <p>
 * HttpTask.run() calls buildBody() to build the request. create() instantiates
 * the subclass named by the response body and passes that body to handleResponse().
 * </p>
 */
public abstract class ApiCall {

    /**
     * Milliseconds, 30000 by default, and cast to int for the HTTP client parameters.
     */
    private long connectTimeout = 30 * 1000;
    private long socketTimeout = 30 * 1000;
    private boolean cancelled = false;
    protected boolean verbose = false;

    /**
     * Returns null for a null body. The named class must be an ApiCall subclass with a public
     * no-argument constructor. Otherwise asSubclass throws ClassCastException or newInstance
     * fails.
     */
    public static ApiCall create(RequestBody requestBody)
            throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        if (null == requestBody) {
            return null;
        }
        ApiCall apiCall = (ApiCall) Class.forName(requestBody.getClassName()).asSubclass(ApiCall.class).newInstance();
        apiCall.handleResponse(requestBody);
        return apiCall;
    }

    public abstract RequestBody buildBody() throws UnsupportedEncodingException;

    public abstract void handleResponse(RequestBody requestBody);

    public int getConnectTimeout() {
        return (int) connectTimeout;
    }

    public int getSocketTimeout() {
        return (int) socketTimeout;
    }

}
