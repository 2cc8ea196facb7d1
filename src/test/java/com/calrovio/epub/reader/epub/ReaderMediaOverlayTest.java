/*
 * Checks media-overlay playback in the one-page reader. Each test opens the overlay book, taps the
 * middle of the page, and presses play in the media menu. MediaTestSupport.waitForMark blocks
 * until a SMIL fragment id is marked and returns the web view that shows it, and playing() reports
 * the data source the player has loaded. ShadowSeekingMediaPlayer stands in for the platform
 * player, and stopOverlay after each test stops any playback that is still running.
 */
package com.calrovio.epub.reader.epub;

import static com.calrovio.epub.reader.epub.MediaTestSupport.audioOf;
import static com.calrovio.epub.reader.epub.MediaTestSupport.playing;
import static com.calrovio.epub.reader.epub.MediaTestSupport.waitForMark;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.ShelfTestSupport;

import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Media overlays in the one-page reader: the SMIL fragments read aloud with the page's marks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSeekingMediaPlayer.class)
public class ReaderMediaOverlayTest {

    /**
     * Each test starts from a fresh process state, so reader and shelf state left by an earlier
     * test cannot change the book that opens.
     */
    @Before
    public void setUp() {
        ShelfTestSupport.freshProcess();
    }

    /**
     * Playback runs on its own thread, so it is stopped here; otherwise it could keep going into
     * the next test.
     */
    @After
    public void tearDown() throws Exception {
        MediaTestSupport.stopOverlay();
    }

    @Test
    public void playReadsThePageFromItsFirstFragmentAndTurnsPagesAndChapters() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView first = reader.getCurrentWebView();
        ReaderTestSupport.tapMiddle(first);

        MediaTestSupport.openMediaMenu(reader).getContentView().findViewById(R.id.btn_play).performClick();

        waitForMark(reader, "c1p1");
        assertEquals(audioOf(first, "c1p1"), playing());
        waitForMark(reader, "c1p2");
        // Page numbers count from 1: the first two fragments are read without turning away from
        // page 1.
        assertEquals(1, first.pageState2.page);
        // c1p3 lies on the chapter's second page: the page turns and the reading goes on there
        waitForMark(reader, "c1p3");
        // A page turn inside the chapter keeps the same web view and only moves its page to 2.
        assertEquals(first, reader.getCurrentWebView());
        assertEquals(2, first.pageState2.page);
        // after the chapter's last fragment the next chapter opens and is read from its first one
        ReflowWebView second = waitForMark(reader, "c2p1");
        // Moving to the next chapter swaps in a new web view, whose spineIndex is 1, and its first
        // fragment's audio is what plays.
        assertNotSame(first, second);
        assertEquals(1, second.pageState2.spineIndex);
        assertEquals(audioOf(second, "c2p1"), playing());
    }

    @Test
    public void aFragmentWhoseAudioIsMissingPlaysNothingAndPlayCanBeTappedAgain() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView page = reader.getCurrentWebView();
        // The audio file is removed from the book folder, and the Robolectric player is also set
        // to throw FileNotFoundException for that fragment's source, so the missing file fails
        // inside the player too.
        assertTrue(new File(page.bookDir, "audio/ch1.wav").delete());
        ShadowMediaPlayer.addException(audioOf(page, "c1p1"), new FileNotFoundException());
        ReaderTestSupport.tapMiddle(page);

        MediaTestSupport.openMediaMenu(reader).getContentView().findViewById(R.id.btn_play).performClick();
        ReaderTestSupport.settle(300);
        // A second tap checks that the failure left play usable and did not leave it stuck.
        MediaTestSupport.openMediaMenu(reader).getContentView().findViewById(R.id.btn_play).performClick();
        ReaderTestSupport.settle(300);

        // Nothing is loaded, and the activity has not finished because of the error.
        assertNull(playing());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void playTappedRightAfterStopLeavesOneThreadReading() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        View menu = MediaTestSupport.openMediaMenu(reader).getContentView();
        menu.findViewById(R.id.btn_play).performClick();
        waitForMark(reader, "c1p1");

        // Stop and play are clicked straight after one another without settling, which is where a
        // second playback thread could be started beside the first.
        menu.findViewById(R.id.btn_stop).performClick();
        menu.findViewById(R.id.btn_play).performClick();
        ReaderTestSupport.settle(300);

        // The reader's private mediaController is read through reflection, so the threads can be
        // matched against this reader's own controller.
        Field player = ReflowBookOnePage.class.getDeclaredField("mediaController");
        player.setAccessible(true);
        int readers = 0;
        // This counts live PlaybackThread threads whose controller field is the same instance as
        // the reader's, so threads tied to other controllers are not counted. Exactly one may
        // remain, and it must be reading from the first fragment again.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && thread.getClass().getSimpleName().equals("PlaybackThread")) {
                Field controller = thread.getClass().getDeclaredField("controller");
                controller.setAccessible(true);
                readers += controller.get(thread) == player.get(reader) ? 1 : 0;
            }
        }
        assertEquals(1, readers);
        assertEquals(audioOf(reader.getCurrentWebView(), "c1p1"), playing());
    }
}
