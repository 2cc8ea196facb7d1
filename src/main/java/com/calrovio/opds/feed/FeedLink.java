/*
 * Entry point for parsing. create turns the fetched text into a DOM, checks that the root is an
 * Atom feed or entry, and wraps the resulting Feed or FeedEntry with its source address. Every
 * failure, from a null document to a wrong root element, becomes a FeedException, so callers
 * handle a single checked type.
 */
package com.calrovio.opds.feed;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * One fetched OPDS document: an Atom feed or a single Atom entry, and the address it came from.
 */
public class FeedLink {

  /**
   * Every element test in Feed and FeedEntry compares against this; elements in another namespace,
   * or in none, are ignored.
   */
  public static final String ATOM_NS = "http://www.w3.org/2005/Atom";

  /**
   * The address the document was fetched from.
   */
  public String id;

  /**
   * What the document holds: a Feed for an Atom feed, a FeedEntry for a single entry.
   */
  public Object content;

  /**
   * Parses xml, the document fetched from url. Anything but a well-formed Atom feed or entry (an
   * error page, the <result> document HttpTask makes of a failed request) throws FeedException.
   */
  public static FeedLink create(String url, String xml) throws FeedException {
    if (xml == null) {
      throw new FeedException("No document from " + url);
    }
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Without namespace awareness, getLocalName and getNamespaceURI give null and no element
      // would pass the Atom checks.
      factory.setNamespaceAware(true);
      try {
        // Turns off external general and parameter entities, so the parser neither fetches nor
        // expands them while reading a feed.
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      } catch (Exception ignored) {
        // the parser may not support these features
      }
      DocumentBuilder builder = factory.newDocumentBuilder();
      // report a malformed document through the exception only
      builder.setErrorHandler(new DefaultHandler());
      // Any parse error ends up in the catch below, carrying the parser's message.
      root = builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
    } catch (Exception e) {
      throw new FeedException("Not an XML document from " + url + ": " + e.getMessage());
    }
    String name = root.getLocalName();
    // The namespace must match as well as the name, so a feed element outside the Atom namespace
    // is refused.
    if (!ATOM_NS.equals(root.getNamespaceURI()) || !("feed".equals(name) || "entry".equals(name))) {
      throw new FeedException("Not an Atom feed or entry from " + url + ": <" + root.getNodeName() + ">");
    }
    FeedLink link = new FeedLink();
    link.id = url;
    // Callers tell a feed from a single entry by testing content with instanceof.
    link.content = "feed".equals(name) ? new Feed(root) : new FeedEntry(root);
    return link;
  }
}
