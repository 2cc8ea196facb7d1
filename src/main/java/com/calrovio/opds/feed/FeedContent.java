/*
 * An immutable value built by FeedEntry. readText fills all three parts from a text element, while
 * getId wraps the entry id with type TEXT and no src.
 */
package com.calrovio.opds.feed;

import com.calrovio.opds.MimeSource;

/**
 * An Atom text element (content, summary, id ...): its type, its text and, for content kept
 * elsewhere, the src address.
 */
public class FeedContent {

  private final MimeSource type;
  private final String text;
  private final String src;

  public FeedContent(MimeSource type, String text, String src) {
    this.type = type;
    this.text = text;
    this.src = src;
  }

  public MimeSource getType() {
    return type;
  }

  public String getText() {
    return text;
  }

  public String getSrc() {
    return src;
  }
}
