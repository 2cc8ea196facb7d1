/*
 * Imports two small generated books onto a fresh shelf and opens each from the shelf, to check
 * that the one-page reader takes its layout from the book's format. The open helper passes a spine
 * attribute and style sheet text to ShelfTestSupport.importBook, along with a shared two-chapter
 * table. It then taps the title and starts the reader from the intent the shelf returns. A third
 * test uses the standard test book to check the top menu's fit in portrait.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A right-to-left book and a vertical-writing book, imported onto the shelf and opened from it,
 * open the one-page reader in their own layouts: the import reads the spine's page progression
 * and the style sheet's writing mode into the book's format, the shelf hands the format to the
 * reader, and the reader lays itself out by it. On a phone in portrait the menus fit the window.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageLayoutTest {

    /**
     * Each row holds a chapter title and its body markup. Both books share these rows, so only the
     * spine attribute and the CSS differ between them.
     */
    private static final String[][] CHAPTERS = {
        {"North Road", "<h1>North Road</h1><p>The cart left the village before the bells and reached the river by noon.</p>"},
        {"The Ferry", "<h1>The Ferry</h1><p>The ferryman counted the sacks twice and asked for one coin more.</p>"},
    };

    @Test
    public void rightToLeftBookOpensInTheRightToLeftLayout() throws Exception {
        ReflowBookOnePage reader = open("ferry_rtl.epub", "The Ferry Road", "page-progression-direction=\"rtl\"", "p { margin: 0; }");
        // The rtl page progression with a plain style sheet gives format 2.
        assertEquals(2, reader.bookInfo.epubFormat);
        assertRightToLeftLayout(reader);
    }

    @Test
    public void verticalBookOpensInTheVerticalLayout() throws Exception {
        ReflowBookOnePage reader = open("ferry_vertical.epub", "The Ferry Column", "page-progression-direction=\"rtl\"",
                "html { writing-mode: vertical-rl; -epub-writing-mode: vertical-rl; }");
        // With the same rtl spine, a vertical-rl writing mode in the style sheet raises the format
        // to 3, and that format still takes the right-to-left layout.
        assertEquals(3, reader.bookInfo.epubFormat);
        assertRightToLeftLayout(reader);
    }

    /** On a phone in portrait the tap that shows the menus brings no action bar over the top menu, and each shown top-menu button fits the window. */
    @Test
    public void theMenusATapShowsFitThePortraitWindowUnderNoActionBar() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        // getActionBar returns null when the window has no action bar, so nothing can cover the
        // top menu.
        assertNull(reader.getActionBar());
        ReaderTestSupport.assertButtonsFit(reader, (ViewGroup) reader.findViewById(R.id.top_pannel_menu));
    }

    /** The right-to-left layouts put the next-page label at the left and run the page slider right to left. */
    private static void assertRightToLeftLayout(ReflowBookOnePage reader) {
        RelativeLayout.LayoutParams next = (RelativeLayout.LayoutParams) reader.findViewById(R.id.return_next_page).getLayoutParams();
        // getRawLayoutDirection reads the direction set on the bar itself rather than one
        // inherited from its parents.
        assertEquals(RelativeLayout.TRUE, next.getRule(RelativeLayout.ALIGN_PARENT_LEFT));
        assertEquals(View.LAYOUT_DIRECTION_RTL, reader.findViewById(R.id.bottom_pannel_seekbar_menu).getRawLayoutDirection());
    }

    private static ReflowBookOnePage open(String file, String title, String spine, String css) throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ShelfTestSupport.importBook(shelf, file, title, "Mira Holt", spine, css, CHAPTERS);
        Intent intent = ReaderTestSupport.tapBook(shelf, title);
        return ReaderTestSupport.startReader(intent).get();
    }
}
