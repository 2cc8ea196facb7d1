/*
 * Holds the texts HttpTask reports for each failure stage; HttpTask reads them as inherited static
 * fields.
 */
package com.calrovio.epub.net;

/**
 * Stores error messages.
 */
public abstract class ErrorMessages {

    static String messageUnknown = "";
    static String messageNetwork = "";
    static String messageHttp = "";
    static String messageTimeout = "";
    static String messageParse = "";

    /**
     * type 0 is unknown, 1 network, 2 http, 3 timeout and 4 parse; other values are ignored.
     */
    public static void setMessage(int type, String msg) {
        switch(type) {
            case 0: messageUnknown = msg; break;
            case 1: messageNetwork = msg; break;
            case 2: messageHttp = msg; break;
            case 3: messageTimeout = msg; break;
            case 4: messageParse = msg; break;
        }
    }
}
