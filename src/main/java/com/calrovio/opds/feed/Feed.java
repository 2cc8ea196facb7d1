/*
 * Walks only the feed element's direct children in document order. Each Atom entry becomes a
 * FeedEntry, and only the first logo is kept. The feed's own id, title, links and authors are read
 * by passing the same element to FeedEntry, and the link getters then search that object. Links
 * are therefore matched by identity against the constants FeedEntry.parseRel returns.
 */
package com.calrovio.opds.feed;

import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.types.RelType;

/**
 * One Atom <feed>, read from its DOM element: its own metadata and links, and its entries.
 */
public class Feed {

  /**
   * The feed's entries (FeedEntry), in document order.
   */
  public ArrayList entries = new ArrayList();

  /**
   * The feed's own id, title, links and authors: atom:feed carries the same metadata elements as
   * atom:entry, so they are read the same way.
   */
  private final FeedEntry info;

  private FeedLinkRef logoLink = null;

  public Feed(Element feed) {
    // FeedEntry handles no child named entry, so info holds only the feed's own metadata.
    info = new FeedEntry(feed);
    // Nested elements are not searched, so an entry wrapped in another element is not collected.
    for (Node n = feed.getFirstChild(); n != null; n = n.getNextSibling()) {
      // Text, comments and non-Atom elements are skipped. This depends on the namespace-aware
      // parse in FeedLink.create.
      if (!(n instanceof Element) || !FeedLink.ATOM_NS.equals(n.getNamespaceURI())) {
        continue;
      }
      Element e = (Element) n;
      if ("entry".equals(e.getLocalName())) {
        entries.add(new FeedEntry(e));
      } else if ("logo".equals(e.getLocalName()) && logoLink == null) {
        logoLink = new FeedLinkRef(e.getTextContent().trim(), RelType.UNDEFINED,
            GenericMimeType.NONE);
      }
    }
  }

  public FeedEntry getInfo() {
    return info;
  }

  /**
   * The link to the catalogue's start (root) page, or null.
   */
  public FeedLinkRef getStartLink() {
    return info.findLink(RelType.START);
  }

  /**
   * The address in the feed's atom:logo, or null.
   */
  public FeedLinkRef getLogoLink() {
    return logoLink;
  }

  public FeedLinkRef getPosterLink() {
    return info.findLink(RelType.POSTER);
  }

  public FeedLinkRef getBackgroundLink() {
    return info.findLink(RelType.BACKGROUND);
  }

  public FeedLinkRef getBannerLink() {
    return info.findLink(RelType.BANNER);
  }

  /**
   * The link to the page before this one of a paged feed, or null.
   */
  public FeedLinkRef getPreviousLink() {
    // parseRel also maps a rel of "prev" to PREVIOUS, so both spellings are found here.
    return info.findLink(RelType.PREVIOUS);
  }

  /**
   * The link to the page after this one of a paged feed, or null.
   */
  public FeedLinkRef getNextLink() {
    return info.findLink(RelType.NEXT);
  }
}
