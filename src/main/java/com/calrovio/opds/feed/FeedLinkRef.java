/*
 * An immutable value for one link. rel and type are the shared constants from parsing, so they can
 * be compared with ==. href must be resolved with LinkUtil.resolveUrl against the document's
 * address before it is used.
 */
package com.calrovio.opds.feed;

import com.calrovio.opds.LinkRel;
import com.calrovio.opds.MimeSource;

/**
 * One <link> of a feed or entry: its address as written (not yet resolved), relation and type.
 */
public class FeedLinkRef {

  private final String href;
  private final LinkRel rel;
  private final MimeSource type;

  public FeedLinkRef(String href, LinkRel rel, MimeSource type) {
    this.href = href;
    this.rel = rel;
    this.type = type;
  }

  public String getHref() {
    return href;
  }

  public LinkRel getRel() {
    return rel;
  }

  public MimeSource getType() {
    return type;
  }
}
