/*
 * Keeps one static NoteCallback and forwards file paths to its onNoteDeleted. Forwarding happens
 * only when a listener is set.
 */
package com.calrovio.epub.reader.bridge;

import com.calrovio.epub.lib.callbacks.NoteCallback;

public class ContentListenerHolder {
  private static NoteCallback listener = null;

  public static NoteCallback getListener() {
    return listener;
  }

  public static void setListener(NoteCallback listener) {
    ContentListenerHolder.listener = listener;
  }

  public static void dispatchFile(String contentDir) {
    if (getListener() == null) return;
    // The match is case-insensitive because the path is lowercased first. For example,
    // "OEBPS/META-INF/Encryption.xml" is skipped and never reaches the listener.
    if (isEncryptionXml(contentDir)) return;

    getListener().onNoteDeleted(contentDir);
  }

  private static boolean isEncryptionXml(String contentDir) {
    return contentDir.toLowerCase().endsWith("meta-inf/encryption.xml");
  }
}
