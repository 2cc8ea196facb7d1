/*
 * Shared helpers for read-aloud tests in the one-page reader. They import a three-chapter book and
 * open it, then play what the off-screen TTS web view and the speech engine would send back: page
 * finished, the page's text answer, and the engine's init. The usual order is startReading: the
 * menu tap, answerText, then engineReady. engineReady wraps the reader's utterance listener in
 * HeldEngine, which passes starts and errors on but queues ends, so a test decides with
 * finishUtterance when each utterance is over. spoken, engineParam and highlightAt read back what
 * the reader asked of the engine and drew.
 */
package com.calrovio.epub.reader.epub;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.View;
import android.webkit.WebView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import java.util.ArrayDeque;

import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shared steps of the read-aloud tests: a book of our own whose first chapter carries the
 * characters the speech text is cleaned of, the reader's TTS buttons, and the parts the host plays
 * under Robolectric: the off-screen TTS view's page load, its script's answer with the page's text
 * (records "type:0:lang:0:rects", a line break mark and the text, in the form TtsManager parses) and the speech
 * engine's start (Robolectric's TextToSpeech never binds a service, so its init callback is played).
 */
final class TtsTestSupport {

    /**
     * The title tapBook looks up on the shelf, so it must match the title the import gives the
     * book.
     */
    static final String TITLE = "The Tide Clock";

    private TtsTestSupport() {
    }

    /** The book's chapters: the first one's sentences hold brackets, quote marks and a middle dot. */
    static String[][] chapters() {
        return new String[][] {
            {"The Quay", "<p>The keeper (an old sailor) rang the bell.</p><p>“Don’t wait,” she said.</p><p>Salt·water rose.</p>"},
            {"The Tide", "<p>At noon the tide turned.</p>"},
            {"The Night", "<p>The lamp burned all night.</p>"},
        };
    }

    /** The shelf with this book imported. */
    static BookShelfMain shelfWithBook() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        // The book is imported as "tide.epub" with this title and author and the chapters above.
        ShelfTestSupport.importBook(shelf, "tide.epub", TITLE, "Ada Quill", "", null, chapters());
        return shelf;
    }

    /** The book tapped on the shelf, its first page loaded with pages pages and shown. */
    static ReflowBookOnePage openBook(BookShelfMain shelf, int pages) {
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, TITLE)).get();
        // The reader's current web view loads with the given page count, and the range answer
        // completes its first display.
        ReflowWebView page = ReaderTestSupport.loadCurrentPage(reader, pages);
        ReaderTestSupport.answerPageRange(page);
        return reader;
    }

    /**
     * Builds a fresh shelf with the book on it, then opens the book as above.
     */
    static ReflowBookOnePage openBook(int pages) throws Exception {
        return openBook(shelfWithBook(), pages);
    }

    /** One record of the page's text answer: type (0 text, 1 text ending a sentence), its line box in CSS px. */
    static String record(int type, String text, int left, int top, int right, int bottom) {
        // The "\\0A" in the Java literal is the characters backslash, 0 and A rather than a
        // control character, matching the text form TtsManager splits. For example, record(1, "she
        // said.", 10, 70, 90, 90) gives "1:0:en-US:0:10 70 90 90\0Ashe said.".
        return type + ":0:en-US:0:" + left + " " + top + " " + right + " " + bottom + "\\0A" + text;
    }

    /** The page's text answer: the records joined by the record mark TtsManager splits on. */
    static String answer(String... records) {
        // No mark is added after the last record, and no records give an empty string.
        return String.join("\\0E", records);
    }

    /** The first chapter's text as the page hands it over: three sentences, the second on two lines. */
    static String firstChapter() {
        // The second sentence is split into a type 0 record and a type 1 record, so only the
        // second marks where the sentence ends. The line boxes stack at tops 10, 40, 70 and 100.
        return answer(record(1, "The keeper (an old sailor) rang the bell.", 10, 10, 300, 30),
                record(0, "“Don’t wait,” ", 10, 40, 140, 60), record(1, "she said.", 10, 70, 90, 90),
                record(1, "Salt·water rose.", 10, 100, 160, 120));
    }

    /** Shows the menus with a tap in the middle of the page and taps this top-menu button. */
    static void tapMenu(ReflowBookOnePage reader, int id) {
        // The middle tap that shows the menus is made only when the button is hidden.
        if (!reader.findViewById(id).isShown()) {
            ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        }
        reader.findViewById(id).performClick();
        ReaderTestSupport.settle(300);
    }

    /**
     * Plays the end of the TTS view's load of the chapter it was given and its script's answer with
     * the page's text.
     */
    static void answerText(ReflowBookOnePage reader, String text) {
        pageFinished(reader);
        bridge(reader).ret_CalrovioTtsTextInfo(text);
        ReaderTestSupport.settle(300);
    }

    /** The engine has finished loading the chapter the TTS view was given. */
    static void pageFinished(ReflowBookOnePage reader) {
        WebView view = reader.ttsWebView;
        // Calls the client's onPageFinished directly with the base URL last handed to the TTS
        // view. If the view was never given a chapter, getLastLoadDataWithBaseURL is null and this
        // throws.
        shadowOf(view).getWebViewClient().onPageFinished(view, shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        ReaderTestSupport.settle(300);
    }

    /**
     * The speech engine the reader made reports its start with status; from then on it holds each
     * utterance's end until {@link #finishUtterance} (Robolectric's engine ends it at once).
     */
    static void engineReady(int status) {
        // The latest TextToSpeech created, taken to be the reader's, since the reader makes its
        // engine when reading starts.
        TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(engine).getOnInitListener().onInit(status);
        UtteranceProgressListener reader = shadowOf(engine).getUtteranceProgressListener();
        // The listener is wrapped only once, and not at all if the reader set none; without this
        // check a second engineReady would wrap a HeldEngine inside another.
        if (reader != null && !(reader instanceof HeldEngine)) {
            engine.setOnUtteranceProgressListener(new HeldEngine(reader));
        }
        ReaderTestSupport.settle(300);
    }

    /** The engine ends the utterance it is speaking; the reader goes on. */
    static void finishUtterance() {
        HeldEngine engine = (HeldEngine) shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getUtteranceProgressListener();
        // Ends are released in the order they arrived; remove throws if no utterance has ended
        // since the last release.
        engine.reader.onDone(engine.speaking.remove());
        ReaderTestSupport.settle(300);
    }

    /** Passes the engine's utterance starts on to the reader and keeps their ends for finishUtterance. */
    static final class HeldEngine extends UtteranceProgressListener {
        /**
         * The reader's own listener, which gets starts and errors at once and ends only when
         * finishUtterance releases them.
         */
        final UtteranceProgressListener reader;
        /**
         * Ids of utterances the engine has ended but the reader has not yet been told of, oldest
         * first.
         */
        final ArrayDeque<String> speaking = new ArrayDeque<String>();

        HeldEngine(UtteranceProgressListener reader) {
            this.reader = reader;
        }

        @Override
        public void onStart(String id) {
            reader.onStart(id);
        }

        @Override
        public void onDone(String id) {
            // The end is queued rather than forwarded, which is what keeps the reader on the
            // current utterance.
            speaking.add(id);
        }

        @Override
        public void onError(String id) {
            reader.onError(id);
        }
    }

    /** Start from the top menu, the page's text for the first chapter, the engine ready. */
    static void startReading(ReflowBookOnePage reader) {
        tapMenu(reader, R.id.top_menu_tts_start_or_stop);
        answerText(reader, firstChapter());
        engineReady(TextToSpeech.SUCCESS);
    }

    static TtsJavascriptCallback bridge(ReflowBookOnePage reader) {
        // Found by the name the reader registered the TTS view's script interface under; the cast
        // fails if another object is registered there.
        return (TtsJavascriptCallback) shadowOf(reader.ttsWebView).getJavascriptInterface("CALROVIO_Android");
    }

    /** The highlight overlay's colour at x, y (drawn as the screen shows it). */
    static int highlightAt(ReflowBookOnePage reader, int x, int y) {
        View view = reader.ttsHighlightView;
        // The bitmap is sized to the view's current layout, so the view must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The colour comes back as a packed ARGB int.
        return bitmap.getPixel(x, y);
    }

    /** The engine's speech rate or pitch (key), in percent, as the reader set it. */
    static int engineParam(String key) {
        // Reads TextToSpeech's private field mParams by reflection; getInt gives 0 for a key that
        // was never set.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        return params.getInt(key);
    }

    /** What the engine was asked to speak so far. */
    static java.util.List<String> spoken() {
        // Robolectric's record of every text the engine was asked to speak, in order.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }
}
