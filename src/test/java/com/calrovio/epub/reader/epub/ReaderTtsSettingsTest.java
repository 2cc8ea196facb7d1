/*
 * Covers the read-aloud settings panel and the voice-data check that follows a failed engine
 * start. The first test starts reading, opens the panel from the top menu and takes it as the
 * application's latest popup window. It steps rate and pitch once each, then checks the panel
 * text, the engine parameters and PreferenceStore. It then closes the book and opens it again to
 * show the stored values reach a new TextToSpeech instance. The second test reports ERROR from
 * engine start-up and follows the check intent and then the install intent.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.stubs.ShadowTtsWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

/**
 * Read aloud's settings panel (speech rate and pitch, stored and used by the next reading) and the
 * check for the engine's voice data when the engine cannot start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowTtsWebView.class)
public class ReaderTtsSettingsTest {

    @Test
    public void rateAndPitchFromThePanelAreStoredAndUsedWhenTheBookIsReadAgain() throws Exception {
        BookShelfMain shelf = TtsTestSupport.shelfWithBook();
        ReflowBookOnePage reader = TtsTestSupport.openBook(shelf, 1);
        TtsTestSupport.startReading(reader);

        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_panel);
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        // The panel starts at a rate of 1.0 before any step.
        assertEquals("1.0", text(panel, R.id.tts_control_rate_text));
        panel.getContentView().findViewById(R.id.tts_control_rate_up).performClick();
        panel.getContentView().findViewById(R.id.tts_control_pitch_down).performClick();
        ReaderTestSupport.settle(300);
        // One rate-up step moves 1.0 to 1.1, and one pitch-down step moves pitch from 1.0 to 0.9.
        assertEquals("1.1", text(panel, R.id.tts_control_rate_text));
        assertEquals("0.9", text(panel, R.id.tts_control_pitch_text));
        // The engine gets the values scaled by 100: 1.1 becomes 110 and 0.9 becomes 90.
        assertEquals(110, TtsTestSupport.engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, TtsTestSupport.engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
        // Floats are compared with a small tolerance because 1.1 and 0.9 are not exact in binary.
        assertEquals(1.1f, PreferenceStore.getTtsRate(reader), 0.001f);
        assertEquals(0.9f, PreferenceStore.getTtsPitch(reader), 0.001f);

        // Reading is stopped before home is pressed, and home must finish the reader.
        panel.getContentView().findViewById(R.id.tts_control_stop).performClick();
        ReaderTestSupport.settle(300);
        reader.findViewById(R.id.top_menu_home).performClick();
        ReaderTestSupport.settle(300);
        assertTrue(reader.isFinishing());
        // The first engine instance is kept so the reopened book can be shown to use a different
        // one.
        TextToSpeech first = ShadowTextToSpeech.getLastTextToSpeechInstance();

        ReflowBookOnePage again = TtsTestSupport.openBook(shelf, 1);
        TtsTestSupport.startReading(again);
        // A new engine instance proves that 110 and 90 come from the stored preferences, not from
        // the first engine's leftover settings.
        assertTrue(first != ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals(110, TtsTestSupport.engineParam(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(90, TtsTestSupport.engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void anEngineThatCannotStartChecksItsVoiceDataAndMissingDataIsInstalled() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(1);
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        TtsTestSupport.answerText(reader, TtsTestSupport.firstChapter());
        // Engine start-up reports ERROR, which sends the reader to the voice-data check instead of
        // speaking.
        TtsTestSupport.engineReady(TextToSpeech.ERROR);

        ShadowActivity.IntentForResult check = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.intent.getAction());
        // Nothing may be spoken while the engine has not started.
        assertTrue(TtsTestSupport.spoken().isEmpty());
        // A failed voice-data check is answered by the reader starting the install action.
        shadowOf(reader).receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
        ReaderTestSupport.settle(300);
        Intent install = shadowOf(reader).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, install.getAction());
    }

    /**
     * Reads the text of a view found inside the panel's content view.
     */
    private static String text(PopupWindow panel, int id) {
        return ((TextView) panel.getContentView().findViewById(id)).getText().toString();
    }
}
