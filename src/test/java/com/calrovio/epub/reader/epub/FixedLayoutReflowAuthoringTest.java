/*
 * Sends authoring-tool broadcasts to each kind of reflow reader (one-page, two-page and scroll)
 * and checks what the reader does for each command number. The command numbers cover a jump to a
 * chapter, font size steps, line height and background settings, a screen capture answered by
 * broadcast, the contents list, and closing. Every command goes through
 * FixedTestSupport.authoring, which broadcasts and then lets the looper run, so each assertion
 * reads the reader's state after it handled the command. The one-page test covers the widest set
 * of commands, and the other two repeat the jump, font and close commands on their own readers.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.calrovio.epub.reader.database.PreferenceStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The authoring tool's commands drive the open reflow readers too (each its own set). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutReflowAuthoringTest {

    @Test
    public void theReflowReaderTakesItsCommands() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        // The value is a path relative to the current chapter, and the asserts expect the reader
        // to land on spine index 1 and load ch2.xhtml into its current web view.
        FixedTestSupport.authoring(reader, 12, "../ch2.xhtml");
        assertEquals(1, reader.bookInfo.spineIndex);
        assertTrue(shadowOf(reader.getCurrentWebView()).getLastLoadDataWithBaseURL().baseUrl.endsWith("/ch2.xhtml"));

        // The size is read first because only relative steps are checked: 142 must give size + 1,
        // and 143 must bring it back to the starting value.
        int size = reader.bookInfo.fontSize;
        FixedTestSupport.authoring(reader, 142, "");
        assertEquals(size + 1, reader.bookInfo.fontSize);
        FixedTestSupport.authoring(reader, 143, "");
        assertEquals(size, reader.bookInfo.fontSize);
        // The asserts expect 151 to set line height 3 and 181 to store background 2 in
        // PreferenceStore; 50 must then bring both back to 1.
        FixedTestSupport.authoring(reader, 151, "");
        assertEquals(3, reader.bookInfo.lineHeight);
        FixedTestSupport.authoring(reader, 181, "");
        assertEquals(2, PreferenceStore.getBookBackground(reader));
        FixedTestSupport.authoring(reader, 50, "");
        assertEquals(1, reader.bookInfo.lineHeight);
        assertEquals(1, PreferenceStore.getBookBackground(reader));

        // The receiver is registered before command 14 so that the reader's answer on action
        // authoring_tool is caught. The answer must come exactly once, echo the value as
        // br_screen_id, and name a non-empty file in br_screen_path.
        List<Intent> answers = new ArrayList<Intent>();
        reader.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("authoring_tool"));
        FixedTestSupport.authoring(reader, 14, "screen-3");
        assertEquals(1, answers.size());
        assertEquals("screen-3", answers.get(0).getStringExtra("br_screen_id"));
        assertTrue(new File(answers.get(0).getStringExtra("br_screen_path")).length() > 0);

        // Command 130 is expected to start TocList, which is read from the shadow's queue of
        // started intents.
        FixedTestSupport.authoring(reader, 130, "");
        assertEquals(TocList.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

        // Command 10 must finish the reader, so it always comes last in each test.
        FixedTestSupport.authoring(reader, 10, "");
        assertTrue(reader.isFinishing());
    }

    @Test
    @Config(qualifiers = "w891dp-h411dp-land")
    public void theTwoPageReaderTakesItsCommands() throws Exception {
        ReflowBookTwoPage reader = TwoPageTestSupport.openTestBook();
        FixedTestSupport.authoring(reader, 12, "../ch2.xhtml");
        // loadWaiting runs before the check so that the left view holds the chapter the jump asked
        // for.
        TwoPageTestSupport.loadWaiting(reader);
        assertEquals("ch2.xhtml", TwoPageTestSupport.file(reader.getCurrentLeftView()));
        int size = reader.bookInfo.fontSize;
        FixedTestSupport.authoring(reader, 142, "");
        assertEquals(size + 1, reader.bookInfo.fontSize);
        FixedTestSupport.authoring(reader, 10, "");
        assertTrue(reader.isFinishing());
    }

    @Test
    public void theScrollReaderTakesItsCommands() throws Exception {
        // The scroll reader keeps its position in bookInfo.spineIndex as the one-page reader does,
        // so the same index check applies.
        ReflowBookScrollPage reader = ScrollTestSupport.openTestBook(3);
        FixedTestSupport.authoring(reader, 12, "../ch2.xhtml");
        assertEquals(1, reader.bookInfo.spineIndex);
        int size = reader.bookInfo.fontSize;
        FixedTestSupport.authoring(reader, 142, "");
        assertEquals(size + 1, reader.bookInfo.fontSize);
        FixedTestSupport.authoring(reader, 10, "");
        assertTrue(reader.isFinishing());
    }
}
