/*
 * Tests read aloud in the one-page reader. Starting loads the current chapter into the separate
 * ttsWebView, and once that page has finished loading the reader asks its script for sentence
 * records. It speaks them one at a time once the engine reports SUCCESS. Each finishUtterance
 * advances to the next sentence, moves the highlight, and turns the page or goes to the next
 * chapter when the next sentence lies there. The tests feed script answers as records, each with
 * text and a box in page coordinates. They check the spoken strings, highlight pixels at chosen
 * points, the page state and the menu buttons.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.stubs.ShadowTtsWebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Read aloud in the one-page reader opened from the shelf: the start button reads the page from
 * its first sentence, one cleaned sentence after another, each highlighted while it is spoken;
 * pause, resume and stop from the top menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = ShadowTtsWebView.class)
public class ReaderTtsTest {

    /**
     * Expected value from highlightAt at a point inside the spoken sentence's box; 0 there means
     * no highlight.
     */
    private static final int HIGHLIGHT = 0x4D4C8BFF;

    @Test
    public void startReadsThePageSentenceBySentenceAndHighlightsTheSpokenOne() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(1);
        // The pause button stays hidden until reading starts.
        assertEquals(View.GONE, reader.findViewById(R.id.top_menu_tts_pause_or_resume).getVisibility());
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        assertTrue(shadowOf(reader.ttsWebView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch1.xhtml"));
        TtsTestSupport.pageFinished(reader);
        // The text records are requested only after the TTS page has finished loading, through
        // this script call.
        assertEquals("javascript:CalrovioTtsModule.getTtsTextInfosInBody()", shadowOf(reader.ttsWebView).getLastLoadedUrl());

        TtsTestSupport.bridge(reader).ret_CalrovioTtsTextInfo(TtsTestSupport.firstChapter());
        ReaderTestSupport.settle(300);
        // Nothing is spoken until the engine reports SUCCESS; then the first sentence goes out.
        TtsTestSupport.engineReady(TextToSpeech.SUCCESS);
        // Spoken strings are compared exactly, double space included, as the cleaned text the
        // engine receives.
        assertEquals(Arrays.asList("The keeper  rang the bell"), TtsTestSupport.spoken());
        // The point (50, 20) lies in the first sentence's box.
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 20));
        assertTrue(reader.findViewById(R.id.top_menu_tts_start_or_stop).isSelected());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_menu_tts_pause_or_resume).getVisibility());

        TtsTestSupport.finishUtterance();
        // After the first sentence ends its highlight is removed, and the second sentence's
        // highlight covers both y 50 and y 80.
        assertEquals(0, TtsTestSupport.highlightAt(reader, 50, 20));
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 50));
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 80));
        TtsTestSupport.finishUtterance();
        // Each finished utterance queues exactly one more sentence, so two finishes give three
        // spoken sentences.
        assertEquals(Arrays.asList("The keeper  rang the bell", "“Dont wait,” she said", "Salt water rose"),
                TtsTestSupport.spoken());
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 110));
    }

    @Test
    public void pauseHoldsTheSentenceResumeSpeaksItAgainAndStopEndsReading() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(1);
        TtsTestSupport.startReading(reader);

        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_pause_or_resume);
        assertTrue(reader.findViewById(R.id.top_menu_tts_pause_or_resume).isSelected());
        // While paused, a finished utterance does not move on, so only one sentence is spoken.
        TtsTestSupport.finishUtterance();
        assertEquals(Arrays.asList("The keeper  rang the bell"), TtsTestSupport.spoken());

        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_pause_or_resume);
        assertFalse(reader.findViewById(R.id.top_menu_tts_pause_or_resume).isSelected());
        // Resume speaks the held sentence again from its start; it then moves on, so the first
        // sentence appears twice.
        TtsTestSupport.finishUtterance();
        assertEquals(Arrays.asList("The keeper  rang the bell", "The keeper  rang the bell", "“Dont wait,” she said"),
                TtsTestSupport.spoken());

        // Stop deselects the start button, hides pause, shows the list button again, clears the
        // highlight and speaks nothing more.
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        assertFalse(reader.findViewById(R.id.top_menu_tts_start_or_stop).isSelected());
        assertEquals(View.GONE, reader.findViewById(R.id.top_menu_tts_pause_or_resume).getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_menu_list).getVisibility());
        assertEquals(0, TtsTestSupport.highlightAt(reader, 50, 50));
        assertEquals(3, TtsTestSupport.spoken().size());
    }

    @Test
    public void aSentenceOnTheNextPageTurnsThePageAndTheChapterEndGoesOnInTheNextChapter() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(2);
        ReaderTestSupport.loadPreloadedPage(reader, "ch2.xhtml", 1);
        ReflowWebView page = reader.getCurrentWebView();
        // An x of the page width plus 10 puts the second record 10 units into the next page.
        int nextPage = page.htmlUnitWidth + 10;
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        TtsTestSupport.answerText(reader, TtsTestSupport.answer(
                TtsTestSupport.record(1, "The keeper rang the bell.", 10, 10, 300, 30),
                TtsTestSupport.record(1, "The boats came home.", nextPage, 10, nextPage + 200, 30)));
        TtsTestSupport.engineReady(TextToSpeech.SUCCESS);
        // The first sentence lies on page 1, so no turn happens yet.
        assertEquals(1, page.pageState2.page);

        TtsTestSupport.finishUtterance();
        // Finishing the first sentence turns to page 2 because the next box starts past one page
        // width, and the view scrolls by exactly its own width.
        assertEquals(2, page.pageState2.page);
        assertEquals(page.getWidth(), page.getScrollX());
        ReaderTestSupport.answerPageRange(page);
        // After the turn the highlight is drawn at the sentence's place on the visible page, at
        // (50, 20).
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 20));

        TtsTestSupport.finishUtterance();
        // The chapter's last sentence done, the TTS view loads ch2.xhtml for the next records.
        assertTrue(shadowOf(reader.ttsWebView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/ch2.xhtml"));
        TtsTestSupport.answerText(reader, TtsTestSupport.record(1, "At noon the tide turned.", 10, 10, 200, 30));
        assertEquals(Arrays.asList("The keeper rang the bell", "The boats came home", "At noon the tide turned"),
                TtsTestSupport.spoken());
        // The reader ends on spine index 1, page 1, where the next chapter's reading goes on.
        assertEquals(1, reader.getCurrentWebView().pageState2.spineIndex);
        assertEquals(1, reader.getCurrentWebView().pageState2.page);
    }

    @Test
    public void startOnALaterPageReadsFromThatPagesFirstSentence() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(3);
        ReflowWebView page = reader.getCurrentWebView();
        ReaderTestSupport.tap(page, page.getWidth() * 0.9f);
        ReaderTestSupport.tap(page, page.getWidth() * 0.9f);
        // Two taps near the right edge turn forward twice, from page 1 to page 3.
        assertEquals(3, page.pageState2.page);
        int width = page.htmlUnitWidth;
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        // The three boxes start at x 10, width + 10 and 2 × width + 10, so one sentence falls on
        // each of pages 1, 2 and 3.
        TtsTestSupport.answerText(reader, TtsTestSupport.answer(
                TtsTestSupport.record(1, "The keeper rang the bell.", 10, 10, 300, 30),
                TtsTestSupport.record(1, "The boats came home.", width + 10, 10, width + 200, 30),
                TtsTestSupport.record(1, "The lamp was lit.", 2 * width + 10, 10, 2 * width + 200, 30)));
        TtsTestSupport.engineReady(TextToSpeech.SUCCESS);

        // Only the page-3 sentence is spoken: records before the current page are skipped and the
        // page does not change.
        assertEquals(Arrays.asList("The lamp was lit"), TtsTestSupport.spoken());
        assertEquals(3, page.pageState2.page);
    }

    @Test
    public void aSentenceWithoutALineBoxIsStillSpokenAndReadingGoesOn() throws Exception {
        ReflowBookOnePage reader = TtsTestSupport.openBook(1);
        TtsTestSupport.tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        TtsTestSupport.answerText(reader, TtsTestSupport.answer(
                TtsTestSupport.record(1, "The keeper rang the bell.", 0, 0, 0, 0),
                TtsTestSupport.record(1, "The boats came home.", 10, 40, 200, 60)));
        TtsTestSupport.engineReady(TextToSpeech.SUCCESS);

        TtsTestSupport.finishUtterance();
        // The boxless sentence is still spoken, and finishing it moves on to the next.
        assertEquals(Arrays.asList("The keeper rang the bell", "The boats came home"), TtsTestSupport.spoken());
        // (50, 50) lies in the second box, x 10 to 200 and y 40 to 60.
        assertEquals(HIGHLIGHT, TtsTestSupport.highlightAt(reader, 50, 50));
    }
}
