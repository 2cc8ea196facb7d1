/*
 * The one checked exception FeedLink.create throws. Its message names the source address and the
 * reason.
 */
package com.calrovio.opds.feed;

/**
 * Thrown when a fetched document is not an Atom feed or entry.
 */
public class FeedException extends Exception {

  public FeedException(String message) {
    super(message);
  }
}
