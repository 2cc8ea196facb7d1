/*
 * Opaque payload passed from the request through HttpTask to the parsed reply's getExtra.
 */
package com.calrovio.epub.net;

public interface ExtraData {
}
