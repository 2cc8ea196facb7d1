/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.calrovio.epub.reader.epub;

class TtsHolder {

}
