/*
 * Declares an empty package-private class with no members.
 */
package com.calrovio.epub.reader.util;

class Marker {
}
