/*
 * Drives the one-page reader's media overlay popup through its play, next, previous, stop and
 * volume controls on the book MediaTestSupport opens, and checks the marked fragment, the player's
 * current source and the stream volume after each step. The player is ShadowSeekingMediaPlayer,
 * installed by @Config. Every press reopens the media menu and then waits, so each assertion sees
 * the effect of one click. setUp gives each test a fresh process, and tearDown stops the overlay
 * so that no playback carries into the next test.
 */
package com.calrovio.epub.reader.epub;

import static com.calrovio.epub.reader.epub.MediaTestSupport.marked;
import static com.calrovio.epub.reader.epub.MediaTestSupport.playing;
import static com.calrovio.epub.reader.epub.MediaTestSupport.waitForMark;
import static com.calrovio.epub.reader.epub.ReaderTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.ShelfTestSupport;

import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The media overlay popup's controls in the one-page reader: next, previous, pause, stop, volume. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSeekingMediaPlayer.class)
public class ReaderMediaControlsTest {

    @Before
    public void setUp() {
        ShelfTestSupport.freshProcess();
    }

    @After
    public void tearDown() throws Exception {
        // Runs even when an assertion fails, so a playing overlay never outlives its test.
        MediaTestSupport.stopOverlay();
    }

    /**
     * Opens the media menu again before every click, clicks the given button, and waits 150 ms for
     * the work the click posts to run.
     */
    private static void press(ReflowBookOnePage reader, int button) {
        MediaTestSupport.openMediaMenu(reader).getContentView().findViewById(button).performClick();
        // 150 ms is shorter than the 600 ms clip, so after next or previous the mark still shows
        // the fragment that was jumped to and not one reached by ongoing playback.
        settle(150);
    }

    @Test
    public void theMenuStepsThroughFragmentsPausesStopsAndSetsTheVolume() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView page = reader.getCurrentWebView();
        // The page is tapped in the middle before the menu is first used; play then starts from
        // c1p1, the first fragment.
        ReaderTestSupport.tapMiddle(page);
        press(reader, R.id.btn_play);
        waitForMark(reader, "c1p1");

        // each clip lasts 600 ms: next and previous move at once
        press(reader, R.id.btn_next);
        assertEquals("c1p2", marked(page));
        press(reader, R.id.btn_prev);
        assertEquals("c1p1", marked(page));

        // Play toggles: the first press pauses, so nothing is playing, and the second press
        // resumes, so a source is loaded again.
        press(reader, R.id.btn_play);
        assertNull(playing());
        press(reader, R.id.btn_play);
        assertNotNull(playing());

        // Stop clears the page's mark to an empty string and leaves no source playing; the reader
        // stays on page 1.
        press(reader, R.id.btn_stop);
        assertEquals("", marked(page));
        assertNull(playing());
        assertEquals(1, page.pageState2.page);

        // The menu is opened again here only to reach its volume seek bar.
        View menu = MediaTestSupport.openMediaMenu(reader).getContentView();
        SeekBar volume = menu.findViewById(R.id.seekbar_volume);
        // The listener is called directly with fromUser true, as a drag would call it; progress 3
        // must become exactly volume 3 on STREAM_MUSIC.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
        AudioManager audio = (AudioManager) reader.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
