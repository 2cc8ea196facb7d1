/*
 * Checks, without starting any screen, the conversions the SDK's calls rely on: the annotation
 * record string, the book record handed to a host, and how a host's page style lands in the
 * program's settings. Each test calls one static conversion and asserts the fields it yields. The
 * settings test writes program-wide static state, which is why a fresh process is set up after
 * every test.
 */
package com.calrovio.epub.lib;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.state.ReaderApi;
import com.calrovio.epub.lib.state.ReaderSession;
import com.calrovio.epub.lib.types.BookLayout;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.ReadingDirection;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.ResetState;
import com.calrovio.epub.reader.util.AnnotationCodec;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the SDK's calls rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SdkRulesTest {

    /** The page style settings are program-wide: the next test starts as a fresh program. */
    @After
    public void restore() {
        // AppConfig2's fields are static, so without this a later test in the same JVM would see
        // the settings written here.
        ShelfTestSupport.freshProcess();
    }

    /** A reading position handed to the host and back: spine;start node;offset;end node;offset. */
    @Test
    public void annotationPositionRoundTrips() {
        // The text argument "mark" is not part of the record; only the spine index, paths and
        // offsets are written, joined by semicolons.
        String record = AnnotationCodec.formatAnnotationRecord(AnnotationCodec.noteKind, 2, "/4/2/1", 7, "/4/6/1", 12, "mark");
        assertEquals("2;/4/2/1;7;/4/6/1;12", record);
        // Parsed with the same kind, the record gives back every field it was made from.
        ResetState back = AnnotationCodec.parseAnnotationRecord(AnnotationCodec.noteKind, record);
        assertEquals(2, back.spineIndex);
        assertEquals("/4/2/1", back.startPath);
        assertEquals(7, back.startOffset);
        assertEquals("/4/6/1", back.endPath);
        assertEquals(12, back.endOffset);
    }

    /** The book record a host gets: layout and direction by the book's format, the spine path below the SDK's book folder. */
    @Test
    public void bookRecordTakesLayoutAndDirectionFromTheFormat() {
        BookInfo book = new BookInfo();
        // The path's first folder is dropped: CalrovioDummy_Dir/OEBPS plus ch1.xhtml becomes
        // OEBPS/ch1.xhtml.
        book.filePath = "CalrovioDummy_Dir/OEBPS";
        book.spineFile = "ch1.xhtml";
        // Format 2 must give a reflowable right-to-left book; format 6, set below on the same
        // object, must give a fixed-layout vertical right-to-left one.
        book.epubFormat = 2;
        com.calrovio.epub.lib.settings.BookInfo reflowRtl = ReaderApi.toBookInfo(book);
        assertEquals(BookLayout.REFLOW, reflowRtl.layout);
        assertEquals(ReadingDirection.RTL, reflowRtl.direction);
        assertEquals("OEBPS/ch1.xhtml", reflowRtl.spinePath);
        book.epubFormat = 6;
        com.calrovio.epub.lib.settings.BookInfo fixedVertical = ReaderApi.toBookInfo(book);
        assertEquals(BookLayout.FIXEDLAYOUT, fixedVertical.layout);
        assertEquals(ReadingDirection.VERTICAL_RTL, fixedVertical.direction);
    }

    /** The page style a host hands in becomes the program's settings: font size index, alignment, page mode, theme. */
    @Test
    public void pageStyleBecomesTheProgramsSettings() {
        Context context = RuntimeEnvironment.getApplication();
        PageStyle style = new PageStyle();
        // The value set as marginIndex is what AppConfig2.fontSizeIndex reads back.
        style.marginIndex = 4;
        style.textAlign = TextAlign.LEFT;
        style.pageMode = PageMode.SCROLL;
        style.theme = ThemeColor.BLACK;
        ReaderSession.applySettings(context, style);
        assertEquals(4, AppConfig2.fontSizeIndex);
        // The stored forms expected are LEFT as textAlign 3, SCROLL as page config 4 and BLACK as
        // background 2.
        assertEquals(3, AppConfig2.textAlign);
        assertEquals(4, PreferenceStore.getPageConfig(context));
        assertEquals(2, PreferenceStore.getBookBackground(context));
    }
}
