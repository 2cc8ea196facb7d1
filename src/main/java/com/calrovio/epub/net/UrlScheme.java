/*
 * Maps a URL scheme string to one of these constants.
 */
package com.calrovio.epub.net;

public enum UrlScheme {

    INVALID(""), HTTP("http"), HTTPS("https"), FILE("file"), CONTENT("content");
    public final String value;

    UrlScheme(String value) {
        this.value = value;
    }

    /**
     * Matches value without regard to case, so "HTTPS" gives HTTPS; null or an unknown scheme
     * gives INVALID.
     */
    public static UrlScheme fromString(String scheme) {
        UrlScheme mappedScheme = UrlScheme.INVALID;
        if (null != scheme) {
            for (UrlScheme s : UrlScheme.values()) {
                if (s.value.equalsIgnoreCase(scheme)) {
                    mappedScheme = s;
                    break;
                }
            }
        }
        return mappedScheme;
    }
}
