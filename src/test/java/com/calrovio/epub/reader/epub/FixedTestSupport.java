/*
 * Builds the fixed-layout test book and drives the fixed readers for the tests. importFixedBook
 * writes a pre-paginated EPUB 3 zip to the shelf's source path and imports it. tapFixedBook and
 * tapOverlayBook put the book on a fresh shelf and return the intent the tap started, and the
 * start methods build a reader from that intent and wait for it to load. The other methods stand
 * in for the web engine and the page script: they read which file a view loaded, replay swipes and
 * page-finished callbacks through the JavaScript bridge, send authoring broadcasts, and wait for
 * media overlay marks. The steps that act end in ReaderTestSupport.settle, so callers read state
 * after the reader has handled them.
 */
package com.calrovio.epub.reader.epub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.calrovio.epub.store.order.BookShelfMain;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Steps of the fixed-layout reader tests: a pre-paginated book of its own on the shelf, the tap on it. */
public final class FixedTestSupport {

    /**
     * Serves as both the OPF dc:title and the name the tap looks for on the shelf, so the two
     * always match.
     */
    public static final String TITLE = "The Tide Tables";

    /** Page files of the book, in spine order: the cover page, then three pages. */
    public static final String[] PAGES = {"p1.xhtml", "p2.xhtml", "p3.xhtml", "p4.xhtml"};

    private FixedTestSupport() {
    }

    /**
     * Writes a pre-paginated EPUB 3 book (a cover image and its page, three more pages, a nav
     * document) with this rendition:spread ("none" for one page, "auto" for spreads) and imports
     * it as the import does; returns the book id.
     */
    public static String importFixedBook(BookShelfMain shelf, String spread) throws Exception {
        return importFixedBook(shelf, spread, false);
    }

    /**
     * As {@link #importFixedBook(BookShelfMain, String)}; with overlay, each text page (p2..p4) has
     * a media overlay: a SMIL file whose pars read its two lines (p{n}a, p{n}b) as clips of
     * MediaTestSupport.CLIP ms of the page's own WAV file of silence, the pars right in the body.
     */
    public static String importFixedBook(BookShelfMain shelf, String spread, boolean overlay) throws Exception {
        // The name carries the spread and the overlay flag, for example tides-auto-read.epub. Each
        // variant therefore gets its own source file and its own dc:identifier urn:test:<name>.
        String name = "tides-" + spread + (overlay ? "-read" : "") + ".epub";
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        StringBuilder nav = new StringBuilder();
        // One pass builds three fragments per page: manifest item p1..p4, a spine itemref and a
        // nav entry. With overlay, pages from index 1 on (p2..p4) also get media-overlay s{n} and
        // manifest items for smil/p{n}.smil and audio/p{n}.wav; the cover page p1 never does.
        for (int i = 0; i < PAGES.length; i++) {
            manifest.append("<item id=\"p").append(i + 1).append("\" href=\"").append(PAGES[i]).append("\" media-type=\"application/xhtml+xml\"")
                    .append(overlay && i > 0 ? " media-overlay=\"s" + (i + 1) + "\"/>" : "/>");
            if (overlay && i > 0) {
                manifest.append("<item id=\"s").append(i + 1).append("\" href=\"smil/p").append(i + 1).append(".smil\" media-type=\"application/smil+xml\"/>")
                        .append("<item id=\"a").append(i + 1).append("\" href=\"audio/p").append(i + 1).append(".wav\" media-type=\"audio/wav\"/>");
            }
            spine.append("<itemref idref=\"p").append(i + 1).append("\"/>");
            nav.append("<li><a href=\"").append(PAGES[i]).append("\">Page ").append(i + 1).append("</a></li>");
        }
        // mimetype is written as the first entry, as the EPUB container format expects.
        // container.xml points to OEBPS/content.opf, where all the other entries live.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ShelfTestSupport.sourcePath(name)))) {
            ShelfTestSupport.put(zip, "mimetype", "application/epub+zip");
            ShelfTestSupport.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            // The OPF sets rendition:layout to pre-paginated and passes the spread through. Its
            // cover meta names the manifest item "cover", which also carries the cover-image
            // property.
            ShelfTestSupport.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                    + "<dc:title>" + TITLE + "</dc:title><dc:creator>Ona Reef</dc:creator><dc:language>en</dc:language>"
                    + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">" + spread + "</meta>"
                    + "<meta name=\"cover\" content=\"cover\"/></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>"
                    + "<item id=\"cover\" href=\"cover.png\" properties=\"cover-image\" media-type=\"image/png\"/>" + manifest + "</manifest>"
                    + "<spine>" + spine + "</spine></package>");
            ShelfTestSupport.put(zip, "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head>"
                    + "<body><nav epub:type=\"toc\"><ol>" + nav + "</ol></nav></body></html>");
            // The PNG is binary, so its bytes from cover() are written straight into their own
            // entry.
            zip.putNextEntry(new ZipEntry("OEBPS/cover.png"));
            zip.write(cover());
            zip.closeEntry();
            for (int i = 0; i < PAGES.length; i++) {
                // Page 1 holds only the cover image. With overlay, each text page has two
                // paragraphs, p{n}a and p{n}b, for its SMIL pars to point at; for example, i = 1
                // gives p2a "Tide table 1." and p2b "High water.". Without overlay, each text page
                // has one plain paragraph.
                String body = i == 0 ? "<img src=\"cover.png\" alt=\"cover\"/>" : overlay
                        ? "<p id=\"p" + (i + 1) + "a\">Tide table " + i + ".</p><p id=\"p" + (i + 1) + "b\">High water.</p>" : "<p>Tide table " + i + "</p>";
                if (overlay && i > 0) {
                    StringBuilder smil = new StringBuilder();
                    // There are two pars per page. Par p+1 points at ../p{n}.xhtml#p{n}a or #p{n}b
                    // and plays p × CLIP to (p + 1) × CLIP ms, written in seconds, so par1 runs
                    // from 0 to CLIP/1000 s and par2 from CLIP/1000 to 2·CLIP/1000 s.
                    for (int p = 0; p < 2; p++) {
                        smil.append("<par id=\"par").append(p + 1).append("\"><text src=\"../").append(PAGES[i]).append("#p").append(i + 1).append((char) ('a' + p))
                                .append("\"/><audio src=\"../audio/p").append(i + 1).append(".wav\" clipBegin=\"").append(p * MediaTestSupport.CLIP / 1000.0)
                                .append("s\" clipEnd=\"").append((p + 1) * MediaTestSupport.CLIP / 1000.0).append("s\"/></par>");
                    }
                    ShelfTestSupport.put(zip, "OEBPS/smil/p" + (i + 1) + ".smil", "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                            + smil + "</body></smil>");
                    zip.putNextEntry(new ZipEntry("OEBPS/audio/p" + (i + 1) + ".wav"));
                    // The silence is CLIP * 3 long, which covers both clips and matches the
                    // duration tapOverlayBook has the shadow player report.
                    zip.write(MediaTestSupport.silence(MediaTestSupport.CLIP * 3));
                    zip.closeEntry();
                }
                // Every page declares a 600×800 viewport, the fixed size its content is laid out
                // at.
                ShelfTestSupport.put(zip, "OEBPS/" + PAGES[i], "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Page " + (i + 1) + "</title>"
                        + "<meta name=\"viewport\" content=\"width=600, height=800\"/></head><body>" + body + "</body></html>");
            }
        }
        // The written file is imported by name, as the app's import would do, and the book id is
        // returned.
        return ShelfTestSupport.importWritten(shelf, name);
    }

    private static byte[] cover() {
        // The cover is a 60×80 bitmap filled with blue. PNG is lossless, so the quality argument
        // of 100 has no effect.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The shelf, the fixed book with this spread imported, and the tap on it: the intent it started. */
    public static Intent tapFixedBook(String spread) throws Exception {
        // A fresh shelf is started for every call, so the tap finds the book just imported.
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        importFixedBook(shelf, spread);
        return ReaderTestSupport.tapBook(shelf, TITLE);
    }

    /** Builds the one-page reader from the intent the shelf started and lets it load its page. */
    public static ActivityController<FixedLayoutBookOnePage> startOnePage(Intent intent) {
        ActivityController<FixedLayoutBookOnePage> reader = Robolectric.buildActivity(FixedLayoutBookOnePage.class, intent).setup();
        ReaderTestSupport.settle(2000);
        return reader;
    }

    /** Builds the two-page reader from the intent the shelf started and lets it load its spread. */
    public static ActivityController<FixedLayoutBook> startTwoPage(Intent intent) {
        ActivityController<FixedLayoutBook> reader = Robolectric.buildActivity(FixedLayoutBook.class, intent).setup();
        ReaderTestSupport.settle(2000);
        return reader;
    }

    /**
     * Builds the one-page reader from the intent the shelf started, with the web engine played for
     * its off-screen page-image run (each page it loads finishes loading), and lets the run capture
     * every page.
     */
    public static ActivityController<FixedLayoutBookOnePage> startOnePageWithImages(Intent intent) {
        return startWithImages(FixedLayoutBookOnePage.class, intent);
    }

    /** The two-page reader as {@link #startOnePageWithImages}. */
    public static ActivityController<FixedLayoutBook> startTwoPageWithImages(Intent intent) {
        return startWithImages(FixedLayoutBook.class, intent);
    }

    private static <T extends android.app.Activity> ActivityController<T> startWithImages(Class<T> readerClass, Intent intent) {
        // Only create() runs first. That way fixed_page_webview exists and is set to report a
        // successful page load for every load before start and resume run. The wait grows with the
        // page count: 2000 + 2000 × 4 = 10000 ms.
        ActivityController<T> reader = Robolectric.buildActivity(readerClass, intent).create();
        org.robolectric.Shadows.shadowOf((FixedPageWebView) reader.get().findViewById(com.calrovio.epub.reader.app.R.id.fixed_page_webview))
                .performSuccessfulPageLoadClientCallbacks();
        reader.start().postCreate(null).resume().visible();
        ReaderTestSupport.settle(2000 + 2000 * PAGES.length);
        return reader;
    }

    /** The page file (e.g. "p1.xhtml") view last loaded, or null. */
    public static String file(android.webkit.WebView view) {
        // Returns null when nothing has been loaded through loadDataWithBaseURL.
        if (org.robolectric.Shadows.shadowOf(view).getLastLoadDataWithBaseURL() == null) {
            return null;
        }
        String url = org.robolectric.Shadows.shadowOf(view).getLastLoadDataWithBaseURL().baseUrl;
        // Keeps the text after the last '/', so .../OEBPS/p3.xhtml gives p3.xhtml; a URL with no
        // '/' comes back whole, because lastIndexOf gives -1.
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The page script's reports of a finger drawn across the page from fromX to toX: down, moves, up. */
    public static void swipe(FixedWebView page, int fromX, int toX) {
        // The page registers its bridge under CALROVIO_Android, and calling it directly stands in
        // for the page script.
        FixedWebView.FixedJavaScriptInterface bridge =
                (FixedWebView.FixedJavaScriptInterface) org.robolectric.Shadows.shadowOf(page).getJavascriptInterface("CALROVIO_Android");
        bridge.ret_mouseeventDownCapture("0", String.valueOf(fromX), "200");
        // There are five moves at quarter steps, both ends included. For example, fromX 400 and
        // toX 0 give 400, 300, 200, 100, 0, using integer division, with the first argument "0"
        // and y 200 fixed throughout.
        for (int step = 0; step <= 4; step++) {
            bridge.ret_mouseeventMove("0", String.valueOf(fromX + (toX - fromX) * step / 4), "200");
        }
        bridge.ret_mouseeventUp("0", String.valueOf(toX), "200");
        ReaderTestSupport.settle(1500);
    }

    /** The authoring tool's broadcast to the open reader: this command with this value. */
    public static void authoring(android.content.Context reader, int command, String value) {
        // The action and extra names are the ones the reader's authoring receiver reads, and the
        // 800 ms wait lets it act.
        Intent intent = new Intent("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", command);
        intent.putExtra("refresh_authoring_value", value);
        reader.sendBroadcast(intent);
        ReaderTestSupport.settle(800);
    }

    /**
     * The shelf, the fixed book with this spread and its media overlay imported (Robolectric's
     * MediaPlayer gets each WAV file as CLIP * 3 ms long and every player made goes to
     * MediaTestSupport.PLAYERS), the tap on it: the intent it started.
     */
    public static Intent tapOverlayBook(String spread) throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        importFixedBook(shelf, spread, true);
        // PLAYERS is cleared before the create listener is set, so it holds only players made for
        // this book.
        MediaTestSupport.PLAYERS.clear();
        // Every data source is reported as CLIP * 3 ms long with no preparation delay, the length
        // of the WAV files written.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(MediaTestSupport.CLIP * 3, 0));
        org.robolectric.shadows.ShadowMediaPlayer.setCreateListener((player, shadow) -> MediaTestSupport.PLAYERS.add(player));
        return ReaderTestSupport.tapBook(shelf, TITLE);
    }

    /** The media overlay fragment the page marks as playing, "" for none. */
    public static String marked(FixedWebView page) {
        // The marked fragment is read from the field that the ShadowFixedWebView stub keeps for
        // the page.
        return ((com.calrovio.epub.stubs.ShadowFixedWebView) org.robolectric.shadow.api.Shadow.extract(page)).markedFragment;
    }

    /** Waits up to 4 s of playback for the page to mark this fragment. */
    public static void waitForMark(FixedWebView page, String fragment) {
        // 80 tries of 50 ms give the 4 s bound. The assert after the loop reports the last mark if
        // the expected one never came.
        for (int i = 0; i < 80 && !fragment.equals(marked(page)); i++) {
            ReaderTestSupport.settle(50);
        }
        org.junit.Assert.assertEquals(fragment, marked(page));
    }

    /** The book file (e.g. "audio/p2.wav", beside the page files) of the overlay book as a player's source. */
    public static org.robolectric.shadows.util.DataSource audio(FixedWebView page, String entry) {
        // Joins the directory of the page's base URL with the entry. For example, a page at
        // .../OEBPS/p2.xhtml with audio/p2.wav gives .../OEBPS/audio/p2.wav.
        String url = org.robolectric.Shadows.shadowOf(page).getLastLoadDataWithBaseURL().baseUrl;
        return org.robolectric.shadows.util.DataSource.toDataSource(org.robolectric.RuntimeEnvironment.getApplication(),
                android.net.Uri.parse(url.substring(0, url.lastIndexOf('/') + 1) + entry));
    }

    /** The web engine's report that the page finished loading; the reader then sets the page up (its overlay among the rest). */
    public static void pageLoaded(FixedWebView page) {
        // Calls the page's WebViewClient with the last loaded base URL, so a page must have been
        // loaded through loadDataWithBaseURL first.
        org.robolectric.Shadows.shadowOf(page).getWebViewClient().onPageFinished(page, org.robolectric.Shadows.shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        ReaderTestSupport.settle(500);
    }
}
