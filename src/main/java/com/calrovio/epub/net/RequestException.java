/*
 * Checked failure whose message HttpTask reports as the description of the error result.
 */
package com.calrovio.epub.net;

public class RequestException extends Exception {

    public boolean retryable = true;

    public RequestException(String message) {
        super(message);
    }

}
