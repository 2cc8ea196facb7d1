package com.calrovio.epub.net;

/**
 * DefaultResultProvider creates the ApiCall instance from values received from server.
 * <p> The method, createResult, is called on executing HttpTask.
 * </p>
 */
public class DefaultResultProvider extends ProviderConfig {

    @Override
    protected ApiCall createResult() throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        // ApiCall.create picks the handling class from storeName and passes it the parsed
        // response.
        RequestParams params = new RequestParams(source, storeName, context, xml, extra);
        return ApiCall.create(params);
    }
}
