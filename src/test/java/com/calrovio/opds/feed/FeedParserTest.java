/*
 * Runs fixed Atom replies through FeedLink.create, together with the address they were fetched
 * from, and checks what the resulting Feed or FeedEntry reports: titles and ids, links picked by
 * relation and type, content and summary text, and the defaults of an entry that has none of
 * these. LinkUtil.resolveUrl is checked against the same address, so each resolved URL depends on
 * that address having no trailing slash. Replies that are not Atom feeds or entries must surface
 * as a FeedException naming the address, and MimeTypeParser must map type strings back to shared
 * constants.
 */
package com.calrovio.opds.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calrovio.opds.GenericMimeType;
import com.calrovio.opds.MimeTypes;
import com.calrovio.opds.types.ContentType;
import com.calrovio.opds.types.FeedMimeType;
import com.calrovio.opds.types.LinkRel;
import com.calrovio.opds.types.LinkUtil;
import com.calrovio.opds.types.MimeTypeParser;
import com.calrovio.opds.types.RelType;

import org.junit.Test;

/**
 * The Atom parsing behind FeedLink.create: a navigation feed and an acquisition feed, links by
 * relation and type, a single entry document, and replies that are not feeds.
 */
public class FeedParserTest {

    /**
     * The address each reply is taken to come from; it has no trailing slash, so a relative href
     * replaces its last segment, fables, when resolved.
     */
    private static final String URL = "http://127.0.0.1:8080/opds/c/fables";

    /**
     * Navigation feed: the Fables entry's type has spaces after the semicolons, the New entry uses
     * the OPDS sort/new relation, and there are no next or previous links.
     */
    private static final String NAVIGATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\">"
            + "<id>urn:root</id><title>Local catalogue</title>"
            + "<logo>/art/logo.png</logo>"
            + "<link rel=\"self\" href=\"/opds\" type=\"application/atom+xml;profile=opds-catalog;kind=navigation\"/>"
            + "<link rel=\"start\" href=\"/opds\" type=\"application/atom+xml;profile=opds-catalog;kind=navigation\"/>"
            + "<entry><title>Fables</title><id>urn:c:fables</id>"
            + "<content type=\"text\">Short tales</content>"
            + "<link rel=\"subsection\" href=\"c/fables\" type=\"application/atom+xml; profile=opds-catalog; kind=navigation\"/>"
            + "</entry>"
            + "<entry><title>New</title><id>urn:c:new</id>"
            + "<link rel=\"http://opds-spec.org/sort/new\" href=\"/opds/new\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\"/>"
            + "</entry>"
            + "</feed>";

    /**
     * Acquisition page 2: one entry with two authors (only the first has a uri), a summary holding
     * a nested element, xhtml content and six links of different relations, then a Bare entry with
     * nothing but a title and an id.
     */
    private static final String ACQUISITION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:dc=\"http://purl.org/dc/terms/\">"
            + "<id>urn:books:2</id><title>Fables, by title</title>"
            + "<link rel=\"start\" href=\"/opds\" type=\"application/atom+xml;profile=opds-catalog;kind=navigation\"/>"
            + "<link rel=\"prev\" href=\"books?page=1\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\"/>"
            + "<link rel=\"next\" href=\"books?page=3\" type=\"application/atom+xml;profile=opds-catalog;kind=acquisition\"/>"
            + "<entry><title>The Fox and the Grapes</title><id>urn:book:fox</id>"
            + "<author><name>Aesop</name><uri>/authors/aesop</uri></author>"
            + "<author><name>Anonymous</name></author>"
            + "<dc:language>en</dc:language>"
            + "<summary>A fox <b>cannot</b> reach</summary>"
            + "<content type=\"xhtml\"><div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Sour grapes.</p></div></content>"
            + "<link rel=\"http://opds-spec.org/image\" href=\"/covers/fox.png\" type=\"image/png\"/>"
            + "<link rel=\"http://opds-spec.org/image/thumbnail\" href=\"/covers/fox-thumb.png\" type=\"image/png\"/>"
            + "<link rel=\"http://opds-spec.org/acquisition/open-access\" href=\"/books/fox.pdf\" type=\"application/pdf\"/>"
            + "<link rel=\"http://opds-spec.org/acquisition\" href=\"/books/fox.epub\" type=\"application/epub+zip\"/>"
            + "<link rel=\"alternate\" href=\"/entries/fox\" type=\"application/atom+xml;type=entry;profile=opds-catalog\"/>"
            + "<link rel=\"publisher\" href=\"/publishers/p1\" type=\"text/html\"/>"
            + "</entry>"
            + "<entry><title>Bare</title><id>urn:book:bare</id></entry>"
            + "</feed>";

    @Test
    public void aNavigationFeedListsItsSubCataloguesWithTheirFeedTypes() throws Exception {
        // link.id is the address handed in, not the feed's own Atom id, which is read through
        // getInfo.
        FeedLink link = FeedLink.create(URL, NAVIGATION);
        assertEquals(URL, link.id);
        assertTrue(link.content instanceof Feed);
        Feed feed = (Feed) link.content;
        assertEquals("Local catalogue", feed.getInfo().getTitle());
        assertEquals("urn:root", feed.getInfo().getId().getText());
        assertEquals(2, feed.entries.size());

        FeedEntry fables = (FeedEntry) feed.entries.get(0);
        assertEquals("Fables", fables.getTitle());
        // spaces inside the type do not matter
        assertSame(FeedMimeType.NAV_FEED, fables.getLinkType());
        assertEquals("c/fables", fables.getLink().getHref());
        // a relation neither OPDS nor paging reads as undefined
        assertSame(RelType.UNDEFINED, fables.getRel());
        assertSame(ContentType.TEXT, fables.getContent().getType());
        assertEquals("Short tales", fables.getContent().getText());
        // c/fables replaces the last segment of .../opds/c/fables, giving .../opds/c/c/fables.
        assertEquals("http://127.0.0.1:8080/opds/c/c/fables", LinkUtil.resolveUrl(URL, fables.getLink()));

        FeedEntry recent = (FeedEntry) feed.entries.get(1);
        assertSame(FeedMimeType.ACQ_FEED, recent.getLinkType());
        assertSame(LinkRel.SORT_NEW, recent.getRel());

        // the feed's own links: start resolves against the address it was fetched from
        assertEquals("http://127.0.0.1:8080/opds", LinkUtil.resolveUrl(URL, feed.getStartLink()));
        // The logo href comes back exactly as written, unresolved.
        assertEquals("/art/logo.png", feed.getLogoLink().getHref());
        // Links the feed lacks come back as null rather than as empty links.
        assertNull(feed.getNextLink());
        assertNull(feed.getPreviousLink());
        assertNull(feed.getPosterLink());
        // resolveUrl turns a null link into an empty string instead of throwing.
        assertEquals("", LinkUtil.resolveUrl(URL, feed.getNextLink()));
    }

    @Test
    public void anAcquisitionFeedGivesPagesCoversAuthorsAndBookLinksByRelAndType() throws Exception {
        Feed feed = (Feed) FeedLink.create(URL + "/books?page=2", ACQUISITION).content;
        assertEquals("Fables, by title", feed.getInfo().getTitle());
        // "prev" is read as the previous page
        assertSame(RelType.PREVIOUS, feed.getPreviousLink().getRel());
        // Against the base .../fables/books?page=2, books?page=1 replaces the last segment and the
        // query, giving .../fables/books?page=1.
        assertEquals("http://127.0.0.1:8080/opds/c/fables/books?page=1", LinkUtil.resolveUrl(URL + "/books?page=2", feed.getPreviousLink()));
        assertSame(RelType.NEXT, feed.getNextLink().getRel());
        // The next link's type string is parsed to the acquisition feed constant.
        assertSame(FeedMimeType.ACQ_FEED, feed.getNextLink().getType());
        assertEquals(2, feed.entries.size());

        FeedEntry fox = (FeedEntry) feed.entries.get(0);
        assertEquals("urn:book:fox", fox.getId().getText());
        // Author names are joined with a comma and a space in document order; the author link
        // comes from Aesop's uri, the only one given.
        assertEquals("Aesop, Anonymous", fox.getAuthors());
        assertEquals("/authors/aesop", fox.getAuthorLink().getHref());
        // The summary gives text only: the nested b element's markup is dropped and its words are
        // kept.
        assertEquals("A fox cannot reach", fox.getSummary());
        assertSame(ContentType.XHTML, fox.getContent().getType());
        // xhtml content keeps its inner markup; the text is passed as the failure message, so a
        // mismatch shows what was read.
        assertTrue(fox.getContent().getText(), fox.getContent().getText().contains("<p>Sour grapes.</p>"));
        assertEquals("/covers/fox.png", fox.getImageLink().getHref());
        // The full-size image link carries the OPDS image relation, kept apart from the thumbnail.
        assertSame(LinkRel.ART_IMG, fox.getImageLink().getRel());
        assertEquals("/covers/fox-thumb.png", fox.getThumbnailLink().getHref());
        // acquisition links by type, whatever acquisition relation they carry
        assertEquals("/books/fox.epub", fox.getAcquisitionLink(MimeTypes.EPUB).getHref());
        // Each acquisition link keeps its own relation: plain acquisition for the epub,
        // open-access for the pdf.
        assertSame(LinkRel.ACQ_GENERAL, fox.getAcquisitionLink(MimeTypes.EPUB).getRel());
        assertEquals("/books/fox.pdf", fox.getAcquisitionLink(MimeTypes.PDF).getHref());
        assertSame(LinkRel.ACQ_OPEN, fox.getAcquisitionLink(MimeTypes.PDF).getRel());
        // the entry's link to a feed or entry is the alternate one, not a book or an image
        assertSame(FeedMimeType.ENTRY, fox.getLinkType());
        assertSame(RelType.ALTERNATE, fox.getRel());
        assertEquals("/entries/fox", fox.getLink().getHref());
        assertEquals("/publishers/p1", fox.getPublisherLink().getHref());

        FeedEntry bare = (FeedEntry) feed.entries.get(1);
        // An entry without summary, authors, content or links gives empty strings for text, null
        // for links and content, and NONE and UNDEFINED for type and relation.
        assertEquals("", bare.getSummary());
        assertEquals("", bare.getAuthors());
        assertNull(bare.getContent());
        assertNull(bare.getLink());
        assertSame(GenericMimeType.NONE, bare.getLinkType());
        assertSame(RelType.UNDEFINED, bare.getRel());
        assertNull(bare.getThumbnailLink());
        assertNull(bare.getAcquisitionLink(MimeTypes.EPUB));
    }

    @Test
    public void anEntryDocumentIsOneEntry() throws Exception {
        // A bare entry root instead of a feed; the html content is escaped inside the XML, so the
        // parser must unescape it.
        String xml = "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>One</title><id>urn:one</id>"
                + "<content type=\"html\">&lt;p&gt;Long text&lt;/p&gt;</content>"
                + "<link rel=\"http://opds-spec.org/acquisition/buy\" href=\"one.epub\" type=\"application/epub+zip\"/></entry>";
        FeedLink link = FeedLink.create("http://127.0.0.1/e/1", xml);
        assertTrue(link.content instanceof FeedEntry);
        FeedEntry entry = (FeedEntry) link.content;
        assertEquals("One", entry.getTitle());
        assertSame(ContentType.HTML, entry.getContent().getType());
        // The escaped paragraph tags come back as markup, since XML parsing decodes the entities.
        assertEquals("<p>Long text</p>", entry.getContent().getText());
        assertEquals("http://127.0.0.1/e/one.epub", LinkUtil.resolveUrl(link.id, entry.getAcquisitionLink(MimeTypes.EPUB)));
        // The entry's only acquisition link is the epub (found through the buy relation), so
        // asking for pdf gives null.
        assertNull(entry.getAcquisitionLink(MimeTypes.PDF));
    }

    @Test
    public void aReplyThatIsNotAFeedThrows() {
        // Each of these replies (HTML, an error document, RSS, a feed outside Atom, truncated XML,
        // empty text and null) must fail as a FeedException.
        notAFeed("<!DOCTYPE html><html><head><title>x</title></head><body><p>Not found</p></body></html>");
        // the document HttpTask makes of a failed request
        notAFeed("<?xml version=\"1.0\"?><result><code>-1</code><desc>network down</desc></result>");
        notAFeed("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>t</title></channel></rss>");
        // a feed outside the Atom namespace
        notAFeed("<feed><title>t</title></feed>");
        // Malformed XML must also come out as a FeedException; any other exception would escape
        // notAFeed and fail the test.
        notAFeed("<feed xmlns=\"http://www.w3.org/2005/Atom\"><title>unclosed");
        notAFeed("");
        notAFeed(null);
    }

    @Test
    public void mimeTypesParseBackToTheirConstants() {
        // assertSame shows that the parser hands back shared constants, not new objects; the
        // type=entry parameter alone separates ENTRY from FEED.
        assertSame(FeedMimeType.FEED, MimeTypeParser.parse("application/atom+xml;profile=opds-catalog"));
        assertSame(FeedMimeType.ENTRY, MimeTypeParser.parse("application/atom+xml;type=entry;profile=opds-catalog"));
        assertSame(MimeTypes.ATOM, MimeTypeParser.parse("application/atom+xml"));
        // A charset parameter still gives plain ATOM.
        assertSame(MimeTypes.ATOM, MimeTypeParser.parse("application/atom+xml;charset=utf-8"));
        assertSame(MimeTypes.EPUB, MimeTypeParser.parse("application/epub+zip"));
        // Bare Atom content types such as xhtml are parsed too.
        assertSame(ContentType.XHTML, MimeTypeParser.parse("xhtml"));
        // Types with no constant, and null, map to GenericMimeType.NONE rather than to null.
        assertSame(GenericMimeType.NONE, MimeTypeParser.parse("image/png"));
        assertSame(GenericMimeType.NONE, MimeTypeParser.parse(null));
        // getBase64Data gives what follows base64, in a data URI, and null for any other address.
        assertEquals("iVBOR", LinkUtil.getBase64Data("data:image/png;base64,iVBOR"));
        assertNull(LinkUtil.getBase64Data("http://127.0.0.1/a.png"));
    }

    /**
     * Passes reply to FeedLink.create and requires a FeedException whose message names URL; a
     * parse that succeeds reaches fail.
     */
    private static void notAFeed(String reply) {
        try {
            FeedLink.create(URL, reply);
            fail("parsed as a feed: " + reply);
        } catch (FeedException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains(URL));
        }
    }
}
