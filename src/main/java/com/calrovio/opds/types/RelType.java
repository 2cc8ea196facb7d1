/*
 * FeedEntry.parseRel matches a link's rel attribute against rel exactly and case-sensitively.
 * Feed's getters then look links up by these constants.
 */
package com.calrovio.opds.types;

/**
 * Link relations that are not OPDS ones: the Atom and paging relations a catalogue uses to link its
 * pages, and the names some catalogues give their feed art. UNDEFINED marks an item or request that
 * follows no relation.
 */
public enum RelType implements com.calrovio.opds.LinkRel {

  /**
   * parseRel never matches UNDEFINED directly; unknown relations get it, and so do the logo and
   * author links.
   */
  UNDEFINED(""),
  START("start"),
  /**
   * Also receives the short form "prev" in parseRel.
   */
  PREVIOUS("previous"),
  NEXT("next"),
  FIRST("first"),
  LAST("last"),
  UP("up"),
  SELF("self"),
  ALTERNATE("alternate"),
  RELATED("related"),
  SEARCH("search"),
  POSTER("poster"),
  BACKGROUND("background"),
  BANNER("banner");

  /**
   * The value of the link's rel attribute.
   */
  public final String rel;

  RelType(String rel) {
    this.rel = rel;
  }
}
