/*
 * Lets constants of several enums share one field type and be compared with ==.
 */
package com.calrovio.opds;

/**
 * Anything that names a MIME type.
 */
public interface MimeSource {
  String getMimeType();
}
