/*
 * getBytes gives the POST body, toString the GET query, and getClassName the response class.
 */
package com.calrovio.epub.net;

public interface RequestBody {
    String getClassName();
    byte[] getBytes();
    @Override
    String toString();
}
