/*
 * Reads an entry in one pass over its direct Atom children. Text elements become strings or
 * FeedContent, and every link becomes a FeedLinkRef in document order, its rel and type turned
 * into shared enum constants. Authors are reduced to a list of names and one address. The getters
 * then search that link list: getLink for navigation to another feed, findLink by relation, and
 * getAcquisitionLink by relation family and type. Feed runs the same constructor on a feed
 * element, so nothing here may assume the element is an entry.
 */
package com.calrovio.opds.feed;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.LinkRel;
import com.calrovio.opds.MimeSource;
import com.calrovio.opds.MimeTypes;
import com.calrovio.opds.types.ContentType;
import com.calrovio.opds.types.FeedMimeType;
import com.calrovio.opds.types.MimeTypeParser;
import com.calrovio.opds.types.RelType;

/**
 * One Atom <entry>, read from its DOM element. Missing text elements read as "", missing links
 * as null.
 */
public class FeedEntry {

  private String id = "";
  private String title = "";
  private String summary = "";
  private FeedContent content = null;
  /**
   * All links in document order; that order decides which link every first-match lookup returns.
   */
  private final ArrayList<FeedLinkRef> links = new ArrayList<FeedLinkRef>();
  private FeedLinkRef authorLink = null;
  /**
   * Only non-empty names are stored, so getAuthors never shows an empty part.
   */
  private final ArrayList<String> authorNames = new ArrayList<String>();
  private FeedLinkRef publisherLink = null;

  public FeedEntry(Element entry) {
    for (Node n = entry.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (!(n instanceof Element) || !FeedLink.ATOM_NS.equals(n.getNamespaceURI())) {
        continue;
      }
      Element e = (Element) n;
      String name = e.getLocalName();
      // A repeated id, title, summary or content element overwrites the earlier one, so the last
      // in the document wins.
      if ("id".equals(name)) {
        id = e.getTextContent().trim();
      } else if ("title".equals(name)) {
        title = e.getTextContent().trim();
      } else if ("summary".equals(name)) {
        // summary keeps only the text of its construct and drops its type and src, so XHTML markup
        // comes back as serialised text.
        summary = readText(e).getText();
      } else if ("content".equals(name)) {
        content = readText(e);
      } else if ("link".equals(name)) {
        // rel is parsed into a constant and type goes through MimeTypeParser; href stays exactly
        // as written.
        FeedLinkRef link = new FeedLinkRef(e.getAttribute("href"), parseRel(e.getAttribute("rel")),
            MimeTypeParser.parse(e.getAttribute("type")));
        links.add(link);
        // publisher is tested on the raw attribute, so the link is found whatever parseRel made of
        // it. Only the first such link is kept, and it also stays in links.
        if ("publisher".equals(e.getAttribute("rel")) && publisherLink == null) {
          publisherLink = link;
        }
      } else if ("author".equals(name)) {
        // getElementsByTagNameNS searches every descendant of the author, and only the first name
        // found is used.
        NodeList names = e.getElementsByTagNameNS(FeedLink.ATOM_NS, "name");
        if (names.getLength() > 0 && !names.item(0).getTextContent().trim().isEmpty()) {
          authorNames.add(names.item(0).getTextContent().trim());
        }
        NodeList uris = e.getElementsByTagNameNS(FeedLink.ATOM_NS, "uri");
        // The first author that has a uri sets authorLink. If the first author has none, a later
        // author's uri is taken instead.
        if (uris.getLength() > 0 && authorLink == null) {
          authorLink = new FeedLinkRef(uris.item(0).getTextContent().trim(), RelType.UNDEFINED,
              GenericMimeType.NONE);
        }
      }
    }
  }

  /**
   * The entry's atom:id.
   */
  public FeedContent getId() {
    // A new FeedContent is made on each call, typed TEXT with no src.
    return new FeedContent(ContentType.TEXT, id, "");
  }

  public String getTitle() {
    return title;
  }

  public String getSummary() {
    return summary;
  }

  public FeedContent getContent() {
    return content;
  }

  /**
   * The entry's first link to another feed or entry (an Atom type), or null.
   */
  public FeedLinkRef getLink() {
    for (FeedLinkRef link : links) {
      MimeSource type = link.getType();
      // A link counts as navigation when its type is a FeedMimeType constant or the plain Atom
      // type; HTML, EPUB and untyped links are passed over.
      if (type instanceof FeedMimeType || type == MimeTypes.ATOM) {
        return link;
      }
    }
    return null;
  }

  public MimeSource getLinkType() {
    FeedLinkRef link = getLink();
    // With no navigation link this gives NONE rather than null, so callers can compare the result
    // without a null check.
    return (link != null) ? link.getType() : GenericMimeType.NONE;
  }

  public LinkRel getRel() {
    FeedLinkRef link = getLink();
    // Gives the relation of the same link getLink finds, or UNDEFINED when there is none.
    return (link != null) ? link.getRel() : RelType.UNDEFINED;
  }

  public FeedLinkRef getThumbnailLink() {
    // The fully qualified name selects the OPDS relation enum in the types package, not the
    // imported LinkRel interface.
    return findLink(com.calrovio.opds.types.LinkRel.ART_THUMB);
  }

  public FeedLinkRef getImageLink() {
    return findLink(com.calrovio.opds.types.LinkRel.ART_IMG);
  }

  /**
   * The atom:uri of the entry's first author.
   */
  public FeedLinkRef getAuthorLink() {
    return authorLink;
  }

  /**
   * The names of the entry's authors, in feed order, separated by ", "; "" when it names none.
   */
  public String getAuthors() {
    // Example: names A and B give "A, B"; a single name comes back alone, with no separator.
    StringBuilder sb = new StringBuilder();
    for (String author : authorNames) {
      if (sb.length() > 0) {
        sb.append(", ");
      }
      sb.append(author);
    }
    return sb.toString();
  }

  /**
   * The first acquisition link (any OPDS acquisition relation) that offers the book as type, or
   * null.
   */
  public FeedLinkRef getAcquisitionLink(MimeSource type) {
    for (FeedLinkRef link : links) {
      // type is compared with ==, which works because parsed types are shared constants. The rel
      // must be an OPDS relation whose url starts with ACQ_GENERAL's, so ACQ_GENERAL and every
      // relation extending its url match; RelType relations never do.
      if (link.getType() == type && link.getRel() instanceof com.calrovio.opds.types.LinkRel
          && ((com.calrovio.opds.types.LinkRel) link.getRel()).url
              .startsWith(com.calrovio.opds.types.LinkRel.ACQ_GENERAL.url)) {
        return link;
      }
    }
    return null;
  }

  /**
   * A link with rel "publisher"; Atom has no publisher element of its own.
   */
  public FeedLinkRef getPublisherLink() {
    return publisherLink;
  }

  /**
   * The first link with relation rel, or null.
   */
  FeedLinkRef findLink(LinkRel rel) {
    for (FeedLinkRef link : links) {
      // Identity comparison: a link whose rel parsed to UNDEFINED is found only by asking for
      // UNDEFINED.
      if (link.getRel() == rel) {
        return link;
      }
    }
    return null;
  }

  /**
   * The OPDS or Atom relation named by rel ("prev" is read as "previous"), or UNDEFINED.
   */
  private static LinkRel parseRel(String rel) {
    // OPDS relations are tried first, on the whole rel string and case-sensitively, then the short
    // alias, then the RelType names.
    for (com.calrovio.opds.types.LinkRel r : com.calrovio.opds.types.LinkRel.values()) {
      if (r.url.equals(rel)) {
        return r;
      }
    }
    if ("prev".equals(rel)) {
      return RelType.PREVIOUS;
    }
    for (RelType r : RelType.values()) {
      // UNDEFINED is excluded, so it is returned only as the fallback below.
      if (r != RelType.UNDEFINED && r.rel.equals(rel)) {
        return r;
      }
    }
    return RelType.UNDEFINED;
  }

  /**
   * An Atom text construct: type "text" (the default), "html" or "xhtml" (its markup kept as
   * text), or a MIME type with the content at src.
   */
  private static FeedContent readText(Element e) {
    String typeAttr = e.getAttribute("type");
    // A missing type means text. Any other value goes through MimeTypeParser, so "html" and
    // "xhtml" map to ContentType constants and a real MIME type maps to its own constant.
    MimeSource type = typeAttr.isEmpty() ? ContentType.TEXT : MimeTypeParser.parse(typeAttr);
    String text;
    if (type == ContentType.XHTML) {
      StringWriter out = new StringWriter();
      try {
        // XHTML is written back out as markup, node by node, so the wrapping element and its tags
        // are kept in text. A new Transformer is made on each call.
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
          t.transform(new DOMSource(n), new StreamResult(out));
        }
        text = out.toString().trim();
      } catch (Exception ex) {
        // If building the transformer or writing out any node fails, the plain text is used and
        // the markup is lost.
        text = e.getTextContent().trim();
      }
    } else {
      text = e.getTextContent().trim();
    }
    // src is read for every type, not only for content kept elsewhere.
    return new FeedContent(type, text, e.getAttribute("src"));
  }
}
