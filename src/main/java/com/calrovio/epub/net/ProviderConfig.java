package com.calrovio.epub.net;

import android.content.Context;

/**
 * ProviderConfig prepares values to create the ApiCall instance.
 * These values are set when class HttpTask ends executing its run().
 *
 */
public abstract class ProviderConfig extends ResultProvider {

    protected String xml;
    protected String source;
    protected String storeName;
    protected Context context;
    protected ExtraData extra;

    void setContext(Context context) {
        this.context = context;
    }

    void setExtra(ExtraData extra) {
        this.extra = extra;
    }

    void setXml(String xml) {
        this.xml = xml;
    }

    void setSource(String source) {
        this.source = source;
    }

    void setStoreName(String storeName) {
        this.storeName = storeName;
    }
}
