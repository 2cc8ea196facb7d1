/*
 * Serves both directions of a call. Outgoing, addParam builds a URL-encoded form string that is
 * sent as a GET query or a POST body. Returning, the constructor parses the reply XML into a DOM
 * that BaseRequest reads through getTagText, and getClassName turns storeName into the class
 * ApiCall.create instantiates. A reply that fails to parse leaves document null.
 */
package com.calrovio.epub.net;

import android.content.Context;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * This class stores request fields to send HTTP request.
 * <p>It also hosts XML document parsed from the body of the response
 * and provides methods which parse XML document. </p>
 */
public class RequestParams implements RequestBody {

    private String params = "";
    private Document document = null;
    private String storeName;
    private Context context;
    private ExtraData extra;

    public RequestParams() {}

    public RequestParams(String className, String storeName, Context context, String xml,
                         ExtraData extraData) {
        this.storeName = storeName;
        this.context = context;
        this.extra = extraData;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            try {
                // External general and parameter entities are turned off when the parser allows
                // it; a parser that rejects these features still parses with its defaults.
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception ignored) {
                // the parser may not support these features
            }
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            StringReader stringReader = new StringReader(xml);
            document = documentBuilder.parse(new InputSource(stringReader));
            // Merges adjacent text nodes so that getTagText's first-child read gets an element's
            // whole text.
            document.getDocumentElement().normalize();
        } catch (Exception ex) {

        }
    }

    /**
     * Searches all descendants of parent, not only direct children, and returns the text of the
     * first match's first child. A null parent, no match or an empty element each give ""; for
     * example <code>N</code> gives N, while <code/> gives "".
     */
    public static String getTagText(Element parent, String tagName) {
        String text = "";
        try {
            text = parent.getElementsByTagName(tagName).item(0).getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
        }
        return text;
    }

    /**
     * Works like getTagText but on the index-th match; an index past the end gives "".
     */
    public static String getTagTextAt(Element parent, String tagName, int index) {
        String text = "";
        try {
            text = parent.getElementsByTagName(tagName).item(index).getChildNodes().item(0).getNodeValue();
        } catch (Exception e) {
        }
        return text;
    }

    @Override
    public String getClassName() {
        // The response class is found from storeName. For example, "LoginRequest" gives
        // "com.calrovio.epub.store.data.LoginRequest".
        return "com.calrovio.epub.store.data." + storeName;
    }


    /**
     * Null or empty names are skipped and a null value is sent as empty. Name and value are
     * URL-encoded as UTF-8 and joined with &, so addParam("q","a b") followed by
     * addParam("lang","en") gives q=a+b&lang=en.
     */
    public void addParam(String name, String value) throws UnsupportedEncodingException {
        if (name != null && name.length() != 0) {
            if (value == null || value.length() == 0) {
                value = "";
            }
            name = URLEncoder.encode(name, "UTF-8");
            value = URLEncoder.encode(value, "UTF-8");
            if (params.length() > 0) {
                params += "&";
            }
            params += name + "=" + value;
        }
    }

    @Override
    public byte[] getBytes() {
        try {
            return params.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    public Document getDocument() {
        return document;
    }

    public Context getContext() {
        return context;
    }

    public ExtraData getExtra() {
        return extra;
    }

    @Override
    public String toString() {
        return params;
    }
}
