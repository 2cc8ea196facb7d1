/*
 * Checks media overlay reading in the fixed readers with ShadowSeekingMediaPlayer as the player
 * shadow. The tests open an overlay book and turn to p2, then call pageLoaded so that the page's
 * SMIL fragments can be marked. They start reading with the play button, the play-next button, or
 * authoring commands 190 and 191. waitForMark waits for a web view to show a given mark, and
 * playing() reports the audio that is playing, or null. Plain play stops at the page's end, while
 * play-next turns the page and reads on.
 */
package com.calrovio.epub.reader.epub;

import static com.calrovio.epub.reader.epub.FixedTestSupport.audio;
import static com.calrovio.epub.reader.epub.FixedTestSupport.waitForMark;
import static com.calrovio.epub.reader.epub.MediaTestSupport.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.ShelfTestSupport;
import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Media overlays in the fixed one-page reader: a page's SMIL fragments read with the page's marks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSeekingMediaPlayer.class)
public class FixedLayoutMediaTest {

    @Before
    public void setUp() {
        ShelfTestSupport.freshProcess();
    }

    /**
     * Volume down turns to p2 (spine index 1), and pageLoaded is required before its fragments p2a
     * and p2b can be marked.
     */
    private static FixedLayoutBookOnePage openAtSecondPage() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapOverlayBook("none")).get();
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals("p2.xhtml", FixedTestSupport.file(reader.leftWebView));
        FixedTestSupport.pageLoaded(reader.leftWebView);
        return reader;
    }

    @Test
    public void playReadsThePageFromItsFirstFragmentAndStopsAtItsEnd() throws Exception {
        FixedLayoutBookOnePage reader = openAtSecondPage();
        reader.findViewById(R.id.top_menu_smil_play).performClick();

        // The first fragment is p2a; audio() resolves audio/p2.wav against the page, giving the
        // path that playing() reports.
        waitForMark(reader.leftWebView, "p2a");
        assertEquals(audio(reader.leftWebView, "audio/p2.wav"), playing());
        waitForMark(reader.leftWebView, "p2b");
        // after the page's last fragment the reading stops on this page, its mark cleared
        waitForMark(reader.leftWebView, "");
        // After reading stops, the play button is unselected and the page has not turned.
        assertFalse(reader.smilPlayButton.isSelected());
        assertEquals(1, reader.bookInfo.spineIndex);
        assertNull(playing());
    }

    @Test
    public void playOnTurnsToTheNextPageAtAPagesEndAndReadsOnUntilStopped() throws Exception {
        FixedLayoutBookOnePage reader = openAtSecondPage();
        reader.findViewById(R.id.top_menu_smil_play_next).performClick();

        waitForMark(reader.leftWebView, "p2b");
        // The loop polls at most 40 × 50 ms = 2000 ms for the turn to spine index 2, instead of
        // waiting a fixed time.
        for (int i = 0; i < 40 && reader.bookInfo.spineIndex != 2; i++) {
            ReaderTestSupport.settle(50);
        }
        assertEquals(2, reader.bookInfo.spineIndex);
        ReaderTestSupport.settle(500);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.leftWebView));
        // The new page must report loaded before its first fragment p3a is marked.
        FixedTestSupport.pageLoaded(reader.leftWebView);
        waitForMark(reader.leftWebView, "p3a");
        assertEquals(audio(reader.leftWebView, "audio/p3.wav"), playing());

        // A second tap on play-next stops the audio and unselects the button.
        reader.findViewById(R.id.top_menu_smil_play_next).performClick();
        ReaderTestSupport.settle(300);
        assertNull(playing());
        assertFalse(reader.smilPlayNextButton.isSelected());
    }

    @Test
    public void authoringCommands190And191StartAndStopTheOverlay() throws Exception {
        FixedLayoutBookOnePage reader = openAtSecondPage();
        FixedTestSupport.authoring(reader, 190, "");
        waitForMark(reader.leftWebView, "p2a");
        assertEquals(audio(reader.leftWebView, "audio/p2.wav"), playing());

        // Command 191 stops the audio and leaves play-next unselected.
        FixedTestSupport.authoring(reader, 191, "");
        assertNull(playing());
        assertFalse(reader.smilPlayNextButton.isSelected());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void playInTheTwoPageReaderReadsTheSpreadLeftPageThenRightPage() throws Exception {
        FixedLayoutBook reader = FixedTestSupport.startTwoPage(FixedTestSupport.tapOverlayBook("auto")).get();
        // One turn reaches the spread p2/p3, and both halves must report loaded before play
        // starts.
        reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        ReaderTestSupport.settle(1500);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.webViewRight));
        FixedTestSupport.pageLoaded(reader.webViewLeft);
        FixedTestSupport.pageLoaded(reader.webViewRight);
        reader.findViewById(R.id.top_menu_smil_play).performClick();

        waitForMark(reader.webViewLeft, "p2a");
        assertEquals(audio(reader.webViewLeft, "audio/p2.wav"), playing());
        // Reading moves from the left page to the right one, and the left page's mark is cleared
        // once the right page starts.
        waitForMark(reader.webViewRight, "p3a");
        assertEquals("", FixedTestSupport.marked(reader.webViewLeft));
        assertEquals(audio(reader.webViewRight, "audio/p3.wav"), playing());
        waitForMark(reader.webViewRight, "p3b");
        waitForMark(reader.webViewRight, "");
        assertNull(playing());
    }

    @Test
    public void thePagesAudioPlaysFromItsLayerAndStops() throws Exception {
        FixedLayoutBookOnePage reader = openAtSecondPage();
        // Up to its last slash, the page's base URL is its folder; adding audio/p3.wav gives the
        // absolute src the page script would report.
        String page = org.robolectric.Shadows.shadowOf(reader.leftWebView).getLastLoadDataWithBaseURL().baseUrl;
        String song = page.substring(0, page.lastIndexOf('/') + 1) + "audio/p3.wav";
        // the page script's list of the page's media: type, src, id, autoplay, loop, alt, box
        ((FixedWebView.FixedJavaScriptInterface) org.robolectric.Shadows.shadowOf(reader.leftWebView).getJavascriptInterface("CALROVIO_Android"))
                .ret_getMediaInfos("audio," + song + ",song,0,0,,10,10,200,40;");
        // Once the list arrives, the page web view holds the audio controls; 600 ms after play
        // lets the player start.
        ReaderTestSupport.settle(500);

        reader.leftWebView.findViewById(R.id.audio_play).performClick();
        ReaderTestSupport.settle(600);
        assertEquals(audio(reader.leftWebView, "audio/p3.wav"), playing());
        reader.leftWebView.findViewById(R.id.audio_stop).performClick();
        ReaderTestSupport.settle(300);
        assertNull(playing());
    }
}
