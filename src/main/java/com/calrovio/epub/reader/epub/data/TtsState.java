/*
 * A mutable holder for a text, speaking and paused flags, and a FileState status that starts as
 * UNABLE.
 */
package com.calrovio.epub.reader.epub.data;

import com.calrovio.epub.reader.constant.FileState;

public final class TtsState {
  public String speechText = "";
  public boolean speaking = false;
  public boolean paused = false;
  public FileState status = FileState.UNABLE;
}
