/*
 * Builds the books and the player setup that the SDK example's media-overlay tests share. There is
 * a reflowable book and a pre-paginated one, each with SMIL clips over a silent WAV, written into
 * the folder an embedding app hands to the example. A test calls recordPlayers before any reader
 * makes a player, then opens the reflow or scroll screen, which also replays the page script's
 * answers about the overlay's paragraphs and active classes. The popup steps press play, next,
 * prev and stop and wait for fragments to be marked, and served checks that the media server hands
 * out the book's own audio bytes. stopScrollOverlay ends playback a test leaves behind.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.widget.Button;

import com.calrovio.epub.lib.example.epub.ReflowOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.MediaTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowBookScrollPage;
import com.calrovio.epub.reader.epub.ScrollTestSupport;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.reader.media.MediaOverlayPlayer;
import com.calrovio.epub.reader.media.MediaServer;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Steps of the SDK example's media tests: books with media overlays written as files an
 * embedding app hands in (the reflowable book of MediaTestSupport's kind, the fixed book of
 * FixedTestSupport's), with Robolectric's MediaPlayer set up as the media tests set it.
 */
public final class SdkMediaTestSupport {

    /** The reflowable overlay book's file name. */
    static final String BOOK = "voices.epub";

    /**
     * No instances: only the static steps are used.
     */
    private SdkMediaTestSupport() {
    }

    /** The players the program makes go to MediaTestSupport.PLAYERS; each WAV file is CLIP * 3 ms long. */
    static void recordPlayers() {
        // Cleared first, so players made in an earlier test are not counted in this one.
        MediaTestSupport.PLAYERS.clear();
        // Every source is reported as CLIP * 3 ms long, the length silence() writes, so all three
        // clips of the reflowable chapter fall inside the audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MediaTestSupport.CLIP * 3, 0));
        // Each MediaPlayer the program creates is collected, in creation order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> MediaTestSupport.PLAYERS.add(player));
    }

    /** A WAV file of silence of CLIP * 3 ms, as the media tests write it. */
    static byte[] silence() throws Exception {
        // MediaTestSupport's silence is not public, so it is reached by reflection; invoke gets no
        // target, so the method is called as a static one.
        Method method = MediaTestSupport.class.getDeclaredMethod("silence", int.class);
        method.setAccessible(true);
        return (byte[]) method.invoke(null, MediaTestSupport.CLIP * 3);
    }

    /**
     * Writes a reflowable book with one chapter of three paragraphs (c1p1..c1p3), its SMIL file
     * reading each as a clip of CLIP ms of audio/ch1.wav, as a file outside the shelf; its path.
     */
    public static String writeOverlayBook(File dir, String name) throws Exception {
        File file = new File(dir, name);
        // The chapter starts with a heading that has no clip, then one paragraph for each clip.
        StringBuilder body = new StringBuilder("<h1>Part 1</h1>");
        StringBuilder smil = new StringBuilder();
        for (int p = 1; p <= 3; p++) {
            body.append("<p id=\"c1p").append(p).append("\">Line ").append(p).append(" of part 1.</p>");
            // Paragraph p's clip runs from (p - 1) * CLIP to p * CLIP ms, written in seconds; with
            // CLIP 1000, p = 2 gives clipBegin "1.0s" and clipEnd "2.0s", so the three clips tile
            // the CLIP * 3 ms file.
            smil.append("<par id=\"par").append(p).append("\"><text src=\"../ch1.xhtml#c1p").append(p).append("\"/><audio src=\"../audio/ch1.wav\" clipBegin=\"")
                    .append((p - 1) * MediaTestSupport.CLIP / 1000.0).append("s\" clipEnd=\"").append(p * MediaTestSupport.CLIP / 1000.0).append("s\"/></par>");
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // packageHead returns the start of content.opf, left inside the metadata element,
            // which the next line closes before the manifest.
            String head = SdkTestSupport.packageHead(zip, name, "3.0", MediaTestSupport.TITLE, "Ada Quill");
            // The chapter item names s1 as its media-overlay, which is how the SMIL file is tied
            // to ch1.xhtml.
            ShelfTestSupport.put(zip, "OEBPS/content.opf", head + "</metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"ch1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s1\"/>"
                    + "<item id=\"s1\" href=\"smil/ch1.smil\" media-type=\"application/smil+xml\"/>"
                    + "<item id=\"a1\" href=\"audio/ch1.wav\" media-type=\"audio/wav\"/></manifest>"
                    + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/></spine></package>");
            ShelfTestSupport.put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + MediaTestSupport.TITLE + "</text></docTitle><navMap><navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Part 1</text></navLabel><content src=\"ch1.xhtml\"/></navPoint></navMap></ncx>");
            ShelfTestSupport.put(zip, "OEBPS/ch1.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Part 1</title></head><body>" + body + "</body></html>");
            // One seq over the chapter holds the three pars built above; their paths start with
            // ../ because the SMIL sits in OEBPS/smil.
            ShelfTestSupport.put(zip, "OEBPS/smil/ch1.smil", "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                    + "<seq epub:textref=\"../ch1.xhtml\" epub:type=\"chapter\">" + smil + "</seq></body></smil>");
            // The WAV is binary, so it is written as raw bytes in its own entry rather than
            // through put's text.
            zip.putNextEntry(new ZipEntry("OEBPS/audio/ch1.wav"));
            zip.write(silence());
            zip.closeEntry();
        }
        // The absolute path is what openOverlayExample hands to the example's start intent.
        return file.getAbsolutePath();
    }

    /**
     * The example's start on the overlay book, its reflow screen with the chapter (two pages) shown
     * and the page script's answers about the overlay (as MediaTestSupport.openOverlayBook plays them).
     */
    public static ReflowOnePageEx openOverlayExample() throws Exception {
        // recordPlayers comes before the activity is built, so the players the reader creates are
        // captured.
        recordPlayers();
        // The book is written to SdkTestSupport's books folder, and setup() runs the example's
        // activity through its full start.
        ReflowOnePageEx reader = Robolectric.buildActivity(ReflowOnePageEx.class,
                SdkTestSupport.startExample(writeOverlayBook(SdkTestSupport.booksDir(), BOOK))).setup().get();
        // The long settle lets the reader finish opening the book before its current page is
        // loaded.
        ReaderTestSupport.settle(3000);
        // The current page is loaded as the chapter's two pages, the overlay answers are played on
        // it, and only then is it reported shown.
        ReaderTestSupport.pageShown(answerOverlay(ReaderTestSupport.loadCurrentPage(reader, 2)));
        // All three page views of the one-page reader get the answer, not only the shown one.
        answerNoActiveClass(reader, ReflowBookOnePage.class, "leftWebView", "centerWebView", "pageViewThree");
        return reader;
    }

    /**
     * The overlay example switched to scroll mode in its view settings: the scroll screen it
     * opened, its chapter laid out (two screens) with the page script's answers about the overlay.
     */
    public static ReflowScrollPageEx openOverlayScrollExample() throws Exception {
        ReflowOnePageEx reader = openOverlayExample();
        // The aA button opens the view settings, and the scroll radio switches mode by starting
        // the scroll activity.
        reader.findViewById(R.id.btn_reflow_menu_aA).performClick();
        reader.findViewById(R.id.radio_viewsetting_viewmode_scroll).performClick();
        ReaderTestSupport.settle(500);
        // The intent the reflow activity started is taken from its shadow and built into the
        // scroll activity.
        ReflowScrollPageEx scroll = Robolectric.buildActivity(ReflowScrollPageEx.class, shadowOf(reader).getNextStartedActivity()).setup().get();
        ReaderTestSupport.settle(3000);
        // On the scroll screen, the page range is answered after the overlay answers, where the
        // reflow screen reports the page as shown.
        ReaderTestSupport.answerPageRange(answerOverlay(ScrollTestSupport.loadCurrentPage(scroll, 2)));
        answerNoActiveClass(scroll, ReflowBookScrollPage.class, "leftWebView", "centerWebView", "rightWebView");
        return scroll;
    }

    /** The page script's answers about the overlay on the chapter's page: its style sheet read, its three paragraphs' places (two screens); the page. */
    static ReflowWebView answerOverlay(ReflowWebView page) throws Exception {
        SdkTestSupport.answer(page, "ret_OptionCssStyle");
        // Positions scale with the page's htmlUnitHeight: with h = 800 the answer reads
        // "0;800;0;0;0;0;800;800;".
        int h = page.htmlUnitHeight;
        SdkTestSupport.answer(page, "ret_getElementPosArray_for_smil", "0;" + h + ";0;0;0;0;" + h + ";" + h + ";");
        return page;
    }

    /** Each of the reader's page views (fields of owner) answers that the book's pages name no active class of their own. */
    static void answerNoActiveClass(Activity reader, Class<?> owner, String... views) throws Exception {
        for (String view : views) {
            // The same ":" answer goes to each named field, and each must hold a ReflowWebView.
            SdkTestSupport.answer(SdkTestSupport.<ReflowWebView>field(reader, owner, view), "ret_smil_playback_active_list", ":");
        }
    }

    /** Waits up to 3 s of playback for the scroll reader's shown page to mark this fragment. */
    static void waitForMark(ReflowBookScrollPage reader, String fragment) throws Exception {
        // Polls at most 60 times at 50 ms, 3000 ms of settled time, and stops as soon as the
        // active view marks the fragment; the assert below reports the last mark if it never
        // matched.
        for (int i = 0; i < 60 && !fragment.equals(MediaTestSupport.marked(SdkTestSupport.activeView(reader))); i++) {
            ReaderTestSupport.settle(50);
        }
        assertEquals(fragment, MediaTestSupport.marked(SdkTestSupport.activeView(reader)));
    }

    /** How a screen's test waits for its reader to mark a fragment. */
    interface MarkWait {
        /**
         * Lets playNextAndPrevious serve more than one screen, each passing its own way to wait.
         */
        void until(String fragment) throws Exception;
    }

    /**
     * The reflow screen's media popup on the overlay book: the top bar's button is enabled and
     * shows it, play marks the first fragment with the book's audio from the app's file source
     * and reads "Pause", next and previous move the mark.
     */
    static void playNextAndPrevious(Activity reader, MarkWait wait) throws Exception {
        // The overlay button must be enabled before it is pressed, and the popup's play must then
        // be on screen.
        assertTrue(reader.findViewById(R.id.btn_reflow_menu_mediaoverlay).isEnabled());
        reader.findViewById(R.id.btn_reflow_menu_mediaoverlay).performClick();
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_play).isShown());
        reader.findViewById(R.id.btn_mediaoverlay_play).performClick();
        wait.until("c1p1");
        // the fragment's audio is the book's entry, served from the app's file source by the media server
        assertEquals(served(BOOK, "OEBPS/audio/ch1.wav"), MediaTestSupport.playing());
        assertEquals("Pause", ((Button) reader.findViewById(R.id.btn_mediaoverlay_play)).getText().toString());
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_next).isEnabled());
        // Next moves the mark to the second paragraph and prev moves it back to the first, each
        // waited for by the screen's own wait.
        reader.findViewById(R.id.btn_mediaoverlay_next).performClick();
        wait.until("c1p2");
        reader.findViewById(R.id.btn_mediaoverlay_prev).performClick();
        wait.until("c1p1");
    }

    /** The popup's stop: nothing plays, play reads "Play", stop and next are disabled. */
    static void stopEndsTheReading(Activity reader) {
        reader.findViewById(R.id.btn_mediaoverlay_stop).performClick();
        ReaderTestSupport.settle(300);
        // After stop, MediaTestSupport.playing() has no source.
        assertNull(MediaTestSupport.playing());
        assertEquals("Play", ((Button) reader.findViewById(R.id.btn_mediaoverlay_play)).getText().toString());
        assertFalse(reader.findViewById(R.id.btn_mediaoverlay_stop).isEnabled());
        assertFalse(reader.findViewById(R.id.btn_mediaoverlay_next).isEnabled());
    }

    /** Stops the scroll reader's overlay a test leaves playing, so its thread does not reach a later test. */
    public static void stopScrollOverlay() throws Exception {
        // The static instance is null when no scroll reader was made, and its controller field may
        // be null as well, so both are checked before stop(false).
        if (ReflowBookScrollPage.instance != null) {
            MediaOverlayPlayer player = SdkTestSupport.field(ReflowBookScrollPage.instance, ReflowBookScrollPage.class, "mediaController");
            if (player != null) {
                player.stop(false);
            }
        }
    }

    /**
     * The media server's address of a book entry (e.g. "OEBPS/audio/ch1.wav") as a player's
     * source, once checked that the server hands out the entry's bytes as the book file holds them.
     */
    public static DataSource served(String book, String entry) throws Exception {
        // The entry's zip path is appended after the running media server's host and port.
        URL url = new URL("http://" + MediaServer.getHost() + ":" + MediaServer.getPort() + "/" + entry);
        try (InputStream in = url.openStream(); ZipFile zip = new ZipFile(new File(SdkTestSupport.booksDir(), book))) {
            // The server's body must equal the entry's bytes read straight from the book file in
            // the books folder.
            assertArrayEquals(zip.getInputStream(zip.getEntry(entry)).readAllBytes(), in.readAllBytes());
        }
        // Built from the same URL, so tests can compare it with the player's current source.
        return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url.toString()));
    }

    /**
     * Writes a pre-paginated book of two one-page pages (p1.xhtml, p2.xhtml), each with a SMIL
     * file whose pars read its two lines (p{n}a, p{n}b) as clips of CLIP ms of audio/p{n}.wav, as a
     * file outside the shelf; its path.
     */
    public static String writeFixedOverlayBook(File dir, String name) throws Exception {
        File file = new File(dir, name);
        StringBuilder manifest = new StringBuilder();
        StringBuilder spine = new StringBuilder();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // The mimetype entry is written first, where the EPUB container format puts it.
            ShelfTestSupport.put(zip, "mimetype", "application/epub+zip");
            // container.xml points to OEBPS/content.opf, which is written after the loop, once the
            // manifest and spine are complete.
            ShelfTestSupport.put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            for (int n = 1; n <= 2; n++) {
                // Each page adds three manifest items: the page with media-overlay s{n}, its SMIL
                // and its WAV.
                manifest.append("<item id=\"p").append(n).append("\" href=\"p").append(n).append(".xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s").append(n).append("\"/>")
                        .append("<item id=\"s").append(n).append("\" href=\"smil/p").append(n).append(".smil\" media-type=\"application/smil+xml\"/>")
                        .append("<item id=\"a").append(n).append("\" href=\"audio/p").append(n).append(".wav\" media-type=\"audio/wav\"/>");
                spine.append("<itemref idref=\"p").append(n).append("\"/>");
                StringBuilder smil = new StringBuilder();
                for (int p = 0; p < 2; p++) {
                    // Fragment ids are p{n} plus the letter 'a' + p, so p = 0 gives p1a and p = 1
                    // gives p1b; clip p runs from p * CLIP to (p + 1) * CLIP ms, both inside the
                    // CLIP * 3 ms silence.
                    smil.append("<par id=\"par").append(p + 1).append("\"><text src=\"../p").append(n).append(".xhtml#p").append(n).append((char) ('a' + p))
                            .append("\"/><audio src=\"../audio/p").append(n).append(".wav\" clipBegin=\"").append(p * MediaTestSupport.CLIP / 1000.0)
                            .append("s\" clipEnd=\"").append((p + 1) * MediaTestSupport.CLIP / 1000.0).append("s\"/></par>");
                }
                ShelfTestSupport.put(zip, "OEBPS/smil/p" + n + ".smil", "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                        + smil + "</body></smil>");
                zip.putNextEntry(new ZipEntry("OEBPS/audio/p" + n + ".wav"));
                zip.write(silence());
                zip.closeEntry();
                // Each page has a fixed 600 by 800 viewport and holds the two paragraphs its SMIL
                // names.
                ShelfTestSupport.put(zip, "OEBPS/p" + n + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Page " + n + "</title>"
                        + "<meta name=\"viewport\" content=\"width=600, height=800\"/></head><body><p id=\"p" + n + "a\">Tide table " + n + ".</p><p id=\"p" + n + "b\">High water.</p></body></html>");
            }
            // The OPF comes last because it carries the manifest and spine built in the loop;
            // pre-paginated layout with spread none shows one page at a time.
            ShelfTestSupport.put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                    + "<dc:title>" + FixedTestSupport.TITLE + "</dc:title><dc:creator>Ona Reef</dc:creator><dc:language>en</dc:language>"
                    + "<meta property=\"rendition:layout\">pre-paginated</meta><meta property=\"rendition:spread\">none</meta></metadata>"
                    + "<manifest><item id=\"nav\" href=\"nav.xhtml\" properties=\"nav\" media-type=\"application/xhtml+xml\"/>" + manifest + "</manifest>"
                    + "<spine>" + spine + "</spine></package>");
            // The nav document is the book's ToC, with one entry per page.
            ShelfTestSupport.put(zip, "OEBPS/nav.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:epub=\"http://www.idpf.org/2007/ops\"><head><title>Contents</title></head>"
                    + "<body><nav epub:type=\"toc\"><ol><li><a href=\"p1.xhtml\">Page 1</a></li><li><a href=\"p2.xhtml\">Page 2</a></li></ol></nav></body></html>");
        }
        return file.getAbsolutePath();
    }
}
