/*
 * Request object for the buy list: buildBody fills a fresh form from params2 just before sending,
 * and handleResponse reads the result code and hands the reply document to BookListStore.
 */
package com.calrovio.epub.store.data;

import com.calrovio.epub.net.BaseRequest;
import com.calrovio.epub.net.RequestBody;
import com.calrovio.epub.net.RequestParams;
import com.calrovio.epub.reader.database.BookListStore;

import java.io.UnsupportedEncodingException;

/**
 * The list of books the user has bought: the user id, the device UUID (in password) and the book
 * selection ("all", in deviceType). A successful reply's <book> elements replace the stored buy
 * list.
 */
public class BookBuyListData extends BaseRequest {

    public StoreParams params2 = new StoreParams();

    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        // A new RequestParams on each build, so building twice does not add the fields twice.
        params = new RequestParams();
        params.addParam("id", params2.userId);
        params.addParam("device_id", params2.password);
        params.addParam("book_id", params2.deviceType);
        return super.buildBody();
    }

    @Override
    public void handleResponse(RequestBody requestBody) {
        parseResult(requestBody, "result");
        // A refused or failed request keeps the stored list.
        if (!getResultCode().equals("N")) {
            // The reply must be a RequestParams carrying the context and the parsed document; any
            // other RequestBody fails this cast.
            RequestParams reply = (RequestParams) requestBody;
            new BookListStore(reply.getContext()).importBooks(reply.getDocument());
        }
    }
}
