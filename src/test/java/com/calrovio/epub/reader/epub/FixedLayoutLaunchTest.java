/*
 * Checks that tapping a book with spread "none" on the shelf produces an intent for
 * FixedLayoutBookOnePage. A reader built straight from that intent must record epubFormat 4 once
 * 3000 ms have let it load.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;

import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A pre-paginated book imported from a file opens from the shelf in a fixed-layout reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutLaunchTest {

    @Test
    public void singlePageFixedBookOpensInTheFixedOnePageReader() throws Exception {
        Intent open = FixedTestSupport.tapFixedBook("none");
        assertEquals(FixedLayoutBookOnePage.class.getName(), open.getComponent().getClassName());
        FixedLayoutBookOnePage reader = Robolectric.buildActivity(FixedLayoutBookOnePage.class, open).setup().get();
        ReaderTestSupport.settle(3000);
        assertEquals(4, reader.bookInfo.epubFormat);
    }
}
