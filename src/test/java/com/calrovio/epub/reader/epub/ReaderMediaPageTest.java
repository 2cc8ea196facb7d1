/*
 * Hands media element lists straight to the page's bridge, in place of the page's script, and
 * checks the controls the reader builds for each element. An audio element gets play, a seek bar
 * and stop, and these are checked against the shadow player's source and position. An audio
 * element whose file cannot be opened only produces a toast, while the script's mute, unmute and
 * resume commands still arrive. A video element gets a full-screen button that starts
 * VideoFullscreen with the clip's path, and that screen is then built from the same intent. Each
 * test waits with settle so that the reader's posted UI work runs before the views are read.
 */
package com.calrovio.epub.reader.epub;

import static com.calrovio.epub.reader.epub.MediaTestSupport.bookFile;
import static com.calrovio.epub.reader.epub.MediaTestSupport.playing;
import static com.calrovio.epub.reader.epub.ReaderTestSupport.bridge;
import static com.calrovio.epub.reader.epub.ReaderTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.SeekBar;

import android.widget.VideoView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.media.VideoFullscreen;
import com.calrovio.epub.store.order.ShelfTestSupport;

import com.calrovio.epub.stubs.ShadowSeekingMediaPlayer;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio and video elements in a page get the reader's own controls; a video goes full screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowSeekingMediaPlayer.class)
public class ReaderMediaPageTest {

    @Before
    public void setUp() {
        ShelfTestSupport.freshProcess();
    }

    @Test
    public void anAudioElementPlaysPausesSeeksAndResetsWithTheReadersControls() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView page = reader.getCurrentWebView();
        String song = bookFile(page, "audio/ch2.wav");
        // the page's media script lists its media elements: type, source, id, autostart, loop, title, box
        bridge(page).ret_getMediaInfos("audio," + song + ",song,0,0,Song,20,380,100,160;");
        settle(500);
        // The controls are looked up from the decor view because they are not part of the page's
        // web view.
        View controls = reader.getWindow().getDecorView();
        View play = controls.findViewById(R.id.audio_play);
        assertNotNull(play);

        play.performClick();
        settle(500);
        // DataSource.toDataSource builds the same key the shadow player records for a Uri, so
        // equality shows that the song's path was opened.
        assertEquals(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(song)), playing());

        // a drag of the seek bar pauses, then plays on from where it was let go
        SeekBar bar = controls.findViewById(R.id.audio_seekbar);
        // The bar's range is expected to equal three times MediaTestSupport.CLIP, the length of
        // this file.
        assertEquals(MediaTestSupport.CLIP * 3, bar.getMax());
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        settle(400);
        assertNull(playing());
        // setProgress alone is not counted as a user drag, so onProgressChanged is also called
        // with fromUser true before the drag is released.
        bar.setProgress(1200);
        drag.onProgressChanged(bar, 1200, true);
        drag.onStopTrackingTouch(bar);
        settle(500);
        // Playback resumes at or after 1200 ms, the point where the drag was released.
        assertTrue(MediaTestSupport.player().getCurrentPosition() >= 1200);

        // Tapped while playing, play acts as pause.
        play.performClick();
        settle(200);
        assertNull(playing());

        controls.findViewById(R.id.audio_stop).performClick();
        settle(200);
        // Stop puts the bar back to 0.
        assertEquals(0, bar.getProgress());
        play.performClick();
        settle(500);
        // After stop, play starts over: after 500 ms the position is under 1000, whereas resuming
        // from the old point would give at least 1200.
        assertTrue(MediaTestSupport.player().getCurrentPosition() < 1000);
    }

    @Test
    public void anAudioElementWhoseFileIsMissingLeavesTheReaderRunningOnThePagesCommands() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView page = reader.getCurrentWebView();
        String lost = bookFile(page, "audio/lost.wav");
        // the book holds no such file: the player cannot open it
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(lost)),
                new IOException("no file " + lost));
        // an audio element without an id: the page's script names it with an empty id
        bridge(page).ret_getMediaInfos("audio," + lost + ",,0,0,Lost,20,380,100,160;");
        settle(500);

        // the page's script mutes, unmutes and resumes the element
        bridge(page).ret_check_element(";mute;audio;0");
        bridge(page).ret_check_element(";unmute;audio;0");
        bridge(page).ret_check_element(";resume;audio;0");
        settle(500);
        // None of the three commands starts playback; the reader shows the not-found toast and
        // keeps running.
        assertNull(playing());
        assertEquals(reader.getString(R.string.msg_audio_file_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(reader.isFinishing());
    }

    @Test
    public void aVideoElementGoesFullScreenAndBack() throws Exception {
        ReflowBookOnePage reader = MediaTestSupport.openOverlayBook();
        ReflowWebView page = reader.getCurrentWebView();
        String clip = bookFile(page, "video/clip.mp4");
        // A video entry with the box 20,380,200,400; the reader places a full-screen button for
        // it.
        bridge(page).ret_getMediaInfos("video," + clip + ",clip,0,0,Clip,20,380,200,400;");
        settle(500);

        reader.findViewById(R.id.video_fullscreen).performClick();
        settle(300);
        // The click starts VideoFullscreen; the intent's fileRes extra carries the clip's path
        // unchanged.
        Intent full = shadowOf(reader).getNextStartedActivity();
        assertEquals(VideoFullscreen.class.getName(), full.getComponent().getClassName());
        assertEquals(clip, full.getStringExtra("fileRes"));

        // VideoFullscreen is built from the captured intent, as the system would build it, so its
        // video view gets the same path as a URI string.
        VideoFullscreen screen = Robolectric.buildActivity(VideoFullscreen.class, full).setup().get();
        settle(300);
        VideoView video = screen.findViewById(R.id.myvideoview);
        assertEquals(clip, shadowOf(video).getVideoURIString());
        // Back finishes the full-screen screen.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
