/*
 * Robolectric tests that drive the media overlay popup of the example reader screens. Each test
 * opens a book with a media overlay in one screen and clicks the popup's play. It waits until the
 * page shows the mark for a fragment, then checks the audio source the player reports and which of
 * play and stop are enabled, and ends with stop. The reflow screens share their steps through
 * SdkMediaTestSupport, and each screen hands in its own way of waiting for a mark. The player is
 * shadowed by ShadowSeekingMediaPlayer, and tearDown stops every overlay so playback from one test
 * never reaches the next.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.SeekBar;

import com.calrovio.epub.lib.example.epub.FixedLayoutOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowOnePageEx;
import com.calrovio.epub.lib.example.epub.ReflowScrollPageEx;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.epub.FixedLayoutBookOnePage;
import com.calrovio.epub.reader.epub.FixedTestSupport;
import com.calrovio.epub.reader.epub.FixedWebView;
import com.calrovio.epub.reader.epub.MediaTestSupport;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;
import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The example's media overlay popups: their buttons reach the reader's overlay through MenuControl, and the reader's state comes back to them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class, ShadowSeekingMediaPlayer.class})
public class SdkExampleMediaTest {

    // JUnit runs this after a failing test too, so an overlay still playing when an assert fails
    // is stopped. The order is the one-page and fixed overlay, then the scroll overlay, then
    // SdkTestSupport's shared state.
    @After
    public void tearDown() throws Exception {
        MediaTestSupport.stopOverlay();
        SdkMediaTestSupport.stopScrollOverlay();
        SdkTestSupport.restore();
    }

    /**
     * ReflowOnePageEx on a book with a media overlay: the top bar's media button is enabled, its
     * popup's play reads the page from its first fragment with the audio from the app's file
     * source, the buttons follow, next and previous move between the fragments, and stop ends the
     * reading.
     */
    @Test
    public void reflowPopupPlaysAndStopsTheOverlay() throws Exception {
        ReflowOnePageEx reader = SdkMediaTestSupport.openOverlayExample();
        // The wait is passed as a lambda because the one-page screen's mark is checked with
        // MediaTestSupport.waitForMark, while the scroll screen below uses
        // SdkMediaTestSupport.waitForMark.
        SdkMediaTestSupport.playNextAndPrevious(reader, fragment -> MediaTestSupport.waitForMark(reader, fragment));
        // Stop must still be enabled after the next and previous steps, so the reading is still
        // running when stopEndsTheReading takes over.
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_stop).isEnabled());
        SdkMediaTestSupport.stopEndsTheReading(reader);
    }

    /**
     * ReflowScrollPageEx on the overlay book (the example switched to scroll mode): its popup's
     * play reads the chapter from its first fragment with the audio from the app's file source,
     * next and previous move the mark, the volume bar sets the music volume, stop ends the reading, and the buttons follow.
     */
    @Test
    public void scrollPopupPlaysAndStopsTheOverlay() throws Exception {
        ReflowScrollPageEx reader = SdkMediaTestSupport.openOverlayScrollExample();
        SdkMediaTestSupport.playNextAndPrevious(reader, fragment -> SdkMediaTestSupport.waitForMark(reader, fragment));
        // the volume bar moved by the user sets the music volume
        SeekBar volume = reader.findViewById(R.id.seekbar_mediaoverlay_volume);
        // The progress is read before the key press, so the assert below needs the bar's progress
        // to match the music stream volume. For example, progress 5 before one DPAD_RIGHT step
        // must leave the stream volume at 6.
        int before = volume.getProgress();
        volume.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(before + 1, ((AudioManager) reader.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        SdkMediaTestSupport.stopEndsTheReading(reader);
    }

    /**
     * FixedLayoutOnePageEx on a fixed book with a media overlay per page: the top bar's media
     * button is enabled, its popup's play reads the page from its first fragment with the audio
     * from the app's file source, and stop ends the reading; play and stop follow.
     */
    @Test
    public void fixedPopupPlaysAndStopsThePagesOverlay() throws Exception {
        // Called before the activity is built, so it is already in place when the fixed reader
        // sets up its overlay.
        SdkMediaTestSupport.recordPlayers();
        // The overlay book is written into the books folder first. The example's start then
        // returns the intent for the screen it chose, and that intent builds the activity on the
        // next line.
        Intent next = SdkTestSupport.startExample(SdkMediaTestSupport.writeFixedOverlayBook(SdkTestSupport.booksDir(), "tides-read.epub"));
        FixedLayoutOnePageEx reader = Robolectric.buildActivity(FixedLayoutOnePageEx.class, next).setup().get();
        // Two seconds of settling lets the book open before the page view is looked up.
        ReaderTestSupport.settle(2000);
        // Reads the leftWebView field declared on FixedLayoutBookOnePage, because the example
        // activity exposes no getter for its page view.
        FixedWebView page = SdkTestSupport.field(reader, FixedLayoutBookOnePage.class, "leftWebView");
        // The media button is checked only after the page reports loaded.
        FixedTestSupport.pageLoaded(page);
        assertTrue(reader.findViewById(R.id.btn_fixedlayout_menu_mediaoverlay).isEnabled());
        reader.findViewById(R.id.btn_fixedlayout_menu_mediaoverlay).performClick();
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_play).isShown());

        reader.findViewById(R.id.btn_mediaoverlay_play).performClick();
        // p1a is the first fragment of the first page. Once its mark shows, the player must hold
        // that page's audio as served from the written book.
        FixedTestSupport.waitForMark(page, "p1a");
        assertEquals(SdkMediaTestSupport.served("tides-read.epub", "OEBPS/audio/p1.wav"), MediaTestSupport.playing());
        // During the reading play is disabled and stop enabled, the reverse of the state after
        // stop below.
        assertFalse(reader.findViewById(R.id.btn_mediaoverlay_play).isEnabled());
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_stop).isEnabled());

        reader.findViewById(R.id.btn_mediaoverlay_stop).performClick();
        // Stopping is not immediate, so the player is checked as empty only after 300 ms of
        // settling.
        ReaderTestSupport.settle(300);
        assertNull(MediaTestSupport.playing());
        assertTrue(reader.findViewById(R.id.btn_mediaoverlay_play).isEnabled());
        assertFalse(reader.findViewById(R.id.btn_mediaoverlay_stop).isEnabled());
    }
}
