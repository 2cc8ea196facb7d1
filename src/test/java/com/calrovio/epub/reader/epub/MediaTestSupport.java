/*
 * Writes and imports a two-chapter EPUB 3 book with a media overlay. It hooks Robolectric's
 * MediaPlayer so every source reports a fixed length and every created player is recorded, and
 * opens the book in the one-page reader with the page script's overlay answers given. A test then
 * waits for fragments to be marked with waitForMark, compares the playing player's source from
 * playing with audioOf or bookFile, and opens the media popup; stopOverlay ends playback after a
 * test. PLAYERS and the MediaPlayer hooks are static, so importOverlayBook must run before the
 * reader makes any player, and it clears PLAYERS each time.
 */
package com.calrovio.epub.reader.epub;

import static com.calrovio.epub.store.order.ShelfTestSupport.put;
import static org.junit.Assert.assertEquals;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.PopupWindow;

import com.calrovio.epub.reader.model.MediaFragment;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.stubs.ShadowReflowWebView;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Shared steps of the media tests: a book of our own with a media overlay (one SMIL file per
 * chapter and a WAV file of silence per chapter), the audio players the reader makes
 * (Robolectric's MediaPlayer plays each file for its length), the fragment the page marks as
 * playing, and the reader's media popup.
 */
public final class MediaTestSupport {

    public static final String TITLE = "Voices of the Quay";

    /** Clip length of each fragment, in milliseconds. */
    public static final int CLIP = 600;

    /** Every audio player the program created, in order. */
    public static final List<MediaPlayer> PLAYERS = Collections.synchronizedList(new ArrayList<MediaPlayer>());

    private MediaTestSupport() {
    }

    /**
     * The overlay book: two chapters of three paragraphs (c1p1..c1p3, c2p1..c2p3) inside a
     * section (a SMIL seq), each paragraph a SMIL par with a clip of CLIP ms of its chapter's audio;
     * the first chapter also has an audio element (the second chapter's WAV file) and a video
     * element (video/clip.mp4, a name only: Robolectric's video view plays no file).
     * Robolectric's MediaPlayer gets each audio file as CLIP * 3 ms long.
     */
    public static String importOverlayBook(BookShelfMain shelf) throws Exception {
        String name = "voices.epub";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ShelfTestSupport.sourcePath(name)))) {
            put(zip, "mimetype", "application/epub+zip");
            put(zip, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder();
            StringBuilder spine = new StringBuilder();
            StringBuilder nav = new StringBuilder();
            // Each pass writes one chapter's XHTML, SMIL and WAV entries and collects its
            // manifest, spine and NCX parts. content.opf and toc.ncx are written after the loop
            // because they need those parts complete.
            for (int c = 1; c <= 2; c++) {
                manifest.append("<item id=\"ch").append(c).append("\" href=\"ch").append(c).append(".xhtml\" media-type=\"application/xhtml+xml\" media-overlay=\"s").append(c).append("\"/>")
                        .append("<item id=\"s").append(c).append("\" href=\"smil/ch").append(c).append(".smil\" media-type=\"application/smil+xml\"/>")
                        .append("<item id=\"a").append(c).append("\" href=\"audio/ch").append(c).append(".wav\" media-type=\"audio/wav\"/>");
                spine.append("<itemref idref=\"ch").append(c).append("\"/>");
                nav.append("<navPoint id=\"n").append(c).append("\" playOrder=\"").append(c).append("\"><navLabel><text>Part ").append(c)
                        .append("</text></navLabel><content src=\"ch").append(c).append(".xhtml\"/></navPoint>");
                StringBuilder body = new StringBuilder("<h1>Part " + c + "</h1>");
                // The seq points at its chapter file and holds one par per paragraph.
                StringBuilder smil = new StringBuilder("<seq epub:textref=\"../ch" + c + ".xhtml\" epub:type=\"chapter\">");
                for (int p = 1; p <= 3; p++) {
                    String id = "c" + c + "p" + p;
                    body.append("<p id=\"").append(id).append("\">Line ").append(p).append(" of part ").append(c).append(".</p>");
                    // Clip p of a chapter runs from (p - 1) * CLIP to p * CLIP ms, written in
                    // seconds: paragraph 2 runs from 0.6s to 1.2s, and paragraph 3 ends at 1.8s,
                    // exactly the length of the WAV file.
                    smil.append("<par id=\"par").append(p).append("\"><text src=\"../ch").append(c).append(".xhtml#").append(id)
                            .append("\"/><audio src=\"../audio/ch").append(c).append(".wav\" clipBegin=\"").append((p - 1) * CLIP / 1000.0)
                            .append("s\" clipEnd=\"").append(p * CLIP / 1000.0).append("s\"/></par>");
                }
                if (c == 1) {
                    // The first chapter's audio element reuses the second chapter's WAV file;
                    // clip.mp4 is never put in the archive.
                    body.append("<audio id=\"song\" src=\"audio/ch2.wav\" controls=\"controls\"></audio>")
                            .append("<video id=\"clip\" src=\"video/clip.mp4\" controls=\"controls\"></video>");
                }
                put(zip, "OEBPS/ch" + c + ".xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Part " + c + "</title></head><body>" + body + "</body></html>");
                put(zip, "OEBPS/smil/ch" + c + ".smil", "<?xml version=\"1.0\" encoding=\"utf-8\"?><smil xmlns=\"http://www.w3.org/ns/SMIL\" xmlns:epub=\"http://www.idpf.org/2007/ops\" version=\"3.0\"><body>"
                        + smil + "</seq></body></smil>");
                zip.putNextEntry(new ZipEntry("OEBPS/audio/ch" + c + ".wav"));
                // Each chapter's file is CLIP * 3 = 1800 ms of silence, enough for its three
                // clips.
                zip.write(silence(CLIP * 3));
                zip.closeEntry();
            }
            put(zip, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"3.0\" unique-identifier=\"uid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:identifier id=\"uid\">urn:test:" + name + "</dc:identifier>"
                    + "<dc:title>" + TITLE + "</dc:title><dc:creator>Ada Quill</dc:creator><dc:language>en</dc:language></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>" + manifest + "</manifest>"
                    + "<spine toc=\"ncx\">" + spine + "</spine></package>");
            put(zip, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head/><docTitle><text>"
                    + TITLE + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
        }
        // The hooks are set after the archive is written and before import. PLAYERS is cleared so
        // that an earlier test's players are not counted.
        PLAYERS.clear();
        ShadowMediaPlayer.setMediaInfoProvider(MediaTestSupport::mediaInfo);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> PLAYERS.add(player));
        return ShelfTestSupport.importWritten(shelf, name);
    }

    /** What Robolectric's MediaPlayer knows of a source: the length of the book's WAV files. */
    private static ShadowMediaPlayer.MediaInfo mediaInfo(DataSource source) {
        // The source is ignored: any file, including the video or one missing from the archive,
        // reports CLIP * 3 = 1800 ms and a zero preparation delay.
        return new ShadowMediaPlayer.MediaInfo(CLIP * 3, 0);
    }

    /** A mono 8 kHz 8-bit WAV file of millis ms of silence. */
    static byte[] silence(int millis) {
        // At 8000 samples a second there are 8 samples per millisecond, one byte each, so 1800 ms
        // gives 14400 data bytes.
        int samples = 8 * millis;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes("RIFF".getBytes());
        // The RIFF size counts everything after its own field: the 36 header bytes that follow
        // plus the data, which is 14436 for 1800 ms.
        le(out, 36 + samples, 4);
        out.writeBytes("WAVEfmt ".getBytes());
        // The fmt chunk is 16 bytes: PCM format 1, one channel, 8000 Hz, 8000 bytes a second, one
        // byte per sample frame and 8 bits per sample.
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 8000, 4);
        le(out, 8000, 4);
        le(out, 1, 2);
        le(out, 8, 2);
        out.writeBytes("data".getBytes());
        le(out, samples, 4);
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM centres on 128, so every sample is silence.
            out.write(128);
        }
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        // Writes the lowest byte first, as WAV requires: 8000 is 0x1F40, written as 40 1F 00 00
        // with bytes 4.
        for (int i = 0; i < bytes; i++) {
            out.write((value >> (8 * i)) & 0xff);
        }
    }

    /**
     * The overlay book opened from the shelf in the one-page reader, its first chapter (two pages)
     * and the preloaded second chapter shown, with the page script's answers about the overlay:
     * the book's active-class list, and where each SMIL fragment of the chapter lies (the section
     * on both pages, paragraphs 1 and 2 on page 1, paragraph 3 on page 2).
     */
    public static ReflowBookOnePage openOverlayBook() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        importOverlayBook(shelf);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, TITLE)).get();
        // The first chapter lays out as two pages and gets its overlay answer before the page
        // counts as shown. The preloaded second chapter is answered the same way.
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, 2);
        answerOverlay(page);
        ReaderTestSupport.pageShown(page);
        answerOverlay(ReaderTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 2));
        // The active-class answer goes to all three views, whichever of them is current.
        for (ReflowWebView view : new ReflowWebView[] {reader.leftWebView, reader.centerWebView, reader.pageViewThree}) {
            ReaderTestSupport.bridge(view).ret_smil_playback_active_list(":");
        }
        return reader;
    }

    /** Stops the overlay a test leaves playing, so its thread does not reach a later test's reader. */
    public static void stopOverlay() throws Exception {
        // The controller field is private, so reflection reaches it. When no reader instance
        // exists or the field is null, there is nothing to stop.
        java.lang.reflect.Field field = ReflowBookOnePage.class.getDeclaredField("mediaController");
        field.setAccessible(true);
        Object player = ReflowBookOnePage.instance == null ? null : field.get(ReflowBookOnePage.instance);
        if (player != null) {
            ((com.calrovio.epub.reader.media.MediaOverlayPlayer) player).stop(false);
        }
    }

    /** The page script's answers once a chapter is laid out: its style applied, its fragments' places. */
    static void answerOverlay(ReflowWebView view) {
        ReaderTestSupport.bridge(view).ret_OptionCssStyle();
        ReaderTestSupport.settle(300);
        // The positions are built from htmlUnitHeight, read only after the style answer has
        // settled.
        int h = view.htmlUnitHeight;
        ReaderTestSupport.bridge(view).ret_getElementPosArray_for_smil("0;" + h + ";0;0;0;0;" + h + ";" + h + ";");
    }

    /** The fragment the page marks as playing. */
    public static String marked(ReflowWebView view) {
        // The cast requires the view's shadow to be ShadowReflowWebView, which keeps
        // markedFragment.
        return ((ShadowReflowWebView) Shadow.extract(view)).markedFragment;
    }

    /** Waits up to 3 s of playback for the reader's current page to mark this fragment. */
    public static ReflowWebView waitForMark(ReflowBookOnePage reader, String fragment) {
        // 60 rounds of 50 ms make the 3 s limit. The current view is fetched each round since the
        // reader may turn the page while playing, and the final assert reports the last mark on a
        // timeout.
        for (int i = 0; i < 60 && !fragment.equals(marked(reader.getCurrentWebView())); i++) {
            ReaderTestSupport.settle(50);
        }
        assertEquals(fragment, marked(reader.getCurrentWebView()));
        return reader.getCurrentWebView();
    }

    /** The audio player playing now, null when none plays. */
    public static MediaPlayer player() {
        // A synchronizedList has to be locked while iterated. The first player that reports
        // playing, in creation order, is returned.
        synchronized (PLAYERS) {
            for (MediaPlayer player : PLAYERS) {
                if (player.isPlaying()) {
                    return player;
                }
            }
        }
        return null;
    }

    /** The source of the audio player playing now, null when none plays. */
    public static DataSource playing() {
        MediaPlayer player = player();
        return player == null ? null : Shadows.shadowOf(player).getDataSource();
    }

    /** The audio file of the fragment with this text id in the view's overlay, as a player's source. */
    public static DataSource audioOf(ReflowWebView view, String fragment) {
        // Each pending item is taken as a MediaFragment. Its mediaSrc goes through the same
        // DataSource conversion a player's source does, so it can be compared with playing(); an
        // unknown id fails the test.
        for (Object item : view.pendingHighlights) {
            if (((MediaFragment) item).fragmentId.equals(fragment)) {
                return DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(((MediaFragment) item).mediaSrc));
            }
        }
        throw new AssertionError("no fragment " + fragment);
    }

    /** The file:// address of an entry of the overlay book as the reader's pages name it. */
    public static String bookFile(ReflowWebView view, String entry) {
        return "file://" + view.bookDir + "/" + entry;
    }

    /** The reader's media popup, opened from the top menu's media overlay button. */
    public static PopupWindow openMediaMenu(ReflowBookOnePage reader) {
        reader.findViewById(com.calrovio.epub.reader.app.R.id.top_menu_media_overlay).performClick();
        ReaderTestSupport.settle(300);
        // The latest popup is returned without checking that it is showing, so it may be an older
        // one if the button opened none.
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }
}
