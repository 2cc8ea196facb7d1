/*
 * An empty interface that declares no methods.
 */
package com.calrovio.epub.reader.epub;

public interface JavascriptInterfaceCallback {
}
