/*
 * OPDS link relation URIs. The acquisition variants append a suffix to ACQ_GENERAL's url, so
 * ACQ_BUY adds /buy, and ART_THUMB appends /thumbnail to ART_IMG; each base must stay declared
 * above the constants that read it.
 */
package com.calrovio.opds.types;

public enum LinkRel implements com.calrovio.opds.LinkRel {

  SORT_NEW("http://opds-spec.org/sort/new"),
  SORT_POP("http://opds-spec.org/sort/popular"),
  FEATURED("http://opds-spec.org/featured"),
  RECOMMENDED("http://opds-spec.org/recommended"),
  SHELF("http://opds-spec.org/shelf"),
  SUBSCRIPTIONS("http://opds-spec.org/subscriptions"),
  FACET("http://opds-spec.org/facet"),
  CRAWLABLE("http://opds-spec.org/crawlable"),
  ACQ_GENERAL("http://opds-spec.org/acquisition"),
  ACQ_OPEN(ACQ_GENERAL.url + "/open-access"),
  ACQ_BORROW(ACQ_GENERAL.url + "/borrow"),
  ACQ_BUY(ACQ_GENERAL.url + "/buy"),
  ACQ_SAMPLE(ACQ_GENERAL.url + "/sample"),
  ACQ_SUBSCRIBE(ACQ_GENERAL.url + "/subscribe"),
  ART_IMG("http://opds-spec.org/image"),
  ART_THUMB(ART_IMG.url + "/thumbnail");

  public final String url;

  LinkRel(String url) { this.url = url; }
}
