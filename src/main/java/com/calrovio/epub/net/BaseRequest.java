/*
 * Base for XML API requests: a subclass fills params, buildBody appends the OS type and language,
 * and once the reply is parsed into a RequestParams the subclass calls parseResult to read its
 * code and desc. A missing code hands over to parseError, which reads the result element that
 * HttpTask.sendError writes, so network and server failures surface here as code N with a message.
 */
package com.calrovio.epub.net;

import com.calrovio.epub.reader.app.R;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

public abstract class BaseRequest extends ApiCall {

    public String value;
    public String language;
    public String osType;
    // the endpoint's path, appended to the server address
    public String clientVersion;

    private String resultCode;
    private String resultDesc;
    private ExtraData extra = null;

    protected RequestParams params;

    /**
     * params must be assigned by the subclass before this runs; these two fields are appended
     * last, so a subclass that added id=7 sends id=7&os_type=android&lang=en.
     */
    @Override
    public RequestBody buildBody() throws UnsupportedEncodingException {
        params.addParam("os_type", osType);
        params.addParam("lang", language);
        return params;
    }

    /**
     * ApiCall.create calls this right after instantiating the response class; subclasses override
     * it to read their reply.
     */
    @Override
    public void handleResponse(RequestBody requestBody) {

    }

    /**
     * requestBody must be a RequestParams. A missing tagName element, a missing code child or an
     * empty code all give an empty code and fall back to parseError, so sendError's result XML is
     * still read.
     */
    public void parseResult(RequestBody requestBody, String tagName) {
        extra = ((RequestParams) requestBody).getExtra();
        Element element = (Element) ((RequestParams) requestBody).getDocument().getElementsByTagName(tagName).item(0);
        resultCode = RequestParams.getTagText(element, "code");
        resultDesc = RequestParams.getTagText(element, "desc");
        if (resultCode.equals("")) {
            parseError(requestBody);
        }
    }

    public void parseResultFields(RequestBody requestBody, String tagName, String codeTag, String descTag) {
        extra = ((RequestParams) requestBody).getExtra();
        Element element = (Element) ((RequestParams) requestBody).getDocument().getElementsByTagName(tagName).item(0);
        resultCode = RequestParams.getTagText(element, codeTag);
        resultDesc = RequestParams.getTagText(element, descTag);
        if (resultCode.equals("")) {
            parseError(requestBody);
        }
    }

    public void setResult(String code, String desc) {
        resultCode = code;
        resultDesc = desc;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void parseError(RequestBody requestBody) {
        Element element = (Element) ((RequestParams) requestBody).getDocument().getElementsByTagName("result").item(0);
        resultCode = RequestParams.getTagText(element, "code");
        resultDesc = RequestParams.getTagText(element, "desc");
        // Neither the request's own tag nor a result element held a code, so code N and a
        // receive-error text ending in (001) are used.
        if (resultCode.equals("")) {
            resultCode = "N";
            resultDesc = ((RequestParams) requestBody).getContext().getString(R.string.network_error_receive) + "(001)";
        }
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public ExtraData getExtra() {
        return extra;
    }


}
