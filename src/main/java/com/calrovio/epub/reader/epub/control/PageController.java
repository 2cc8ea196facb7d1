package com.calrovio.epub.reader.epub.control;

import com.calrovio.epub.reader.epub.data.TtsState;

/**
 * Paging and speech playback control. This interface fixes no ranges for the integer status, rate
 * and volume codes; callers and implementations must agree on them.
 */
public interface PageController {
  public abstract void setPage(int statusCode);
  public abstract void setPageIndex(int pageIndex);
  public abstract int getPageIndex();
  public abstract void setUtteranceIndex(int utteranceIndex);
  public abstract void seekTo(int utteranceIndex);
  public abstract void setStatus(int status);
  public abstract void setRate(int rate);
  public abstract void setVolume(int volume);
  public abstract TtsState getTtsState(int status);
  public abstract String getSpeechText();
  public abstract void setSpeaking(boolean speaking);
  public abstract void pause();
  public abstract void stop();
}
