/*
 * Checks how the one-page reader's WebViewClient handles tapped links. A spine file turns to its
 * page. A file outside the spine opens EPubViewerPopup and leaves the page where it was. Web and
 * mail links leave the reader through ACTION_VIEW. The follow helper requires every URL to be
 * taken over by the reader.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Links on a fixed page: a page of the book, a file outside the spine (EPubViewerPopup), links that leave the reader. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FixedLayoutLinkTest {

    @Test
    public void linksOpenTheirPageThePopupOrLeaveTheReader() throws Exception {
        FixedLayoutBookOnePage reader = FixedTestSupport.startOnePage(FixedTestSupport.tapFixedBook("none")).get();
        // Links into the book are absolute file URLs under opfDir.
        String dir = "file://" + reader.bookInfo.opfDir;

        follow(reader, dir + "/p3.xhtml");
        assertEquals(2, reader.bookInfo.spineIndex);
        assertEquals("p3.xhtml", FixedTestSupport.file(reader.leftWebView));

        // nav.xhtml is not a spine page; the popup gets its name relative to opfDir, and the spine
        // index stays at 2.
        follow(reader, dir + "/nav.xhtml");
        Intent popup = shadowOf(reader).getNextStartedActivity();
        assertEquals(EPubViewerPopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("nav.xhtml", popup.getStringExtra("intent_src_file"));
        assertEquals(2, reader.bookInfo.spineIndex);

        follow(reader, "https://tides.example/tables");
        Intent web = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://tides.example/tables", web.getDataString());

        follow(reader, "mailto:harbour@tides.example");
        Intent mail = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
    }

    /** The engine asks the page's client whether to follow a tapped link. */
    private static void follow(FixedLayoutBookOnePage reader, String url) {
        WebViewClient client = shadowOf(reader.leftWebView).getWebViewClient();
        // True means the reader acts on the URL itself instead of letting the web view load it;
        // 1500 ms lets any page turn finish.
        assertTrue(client.shouldOverrideUrlLoading(reader.leftWebView, url));
        ReaderTestSupport.settle(1500);
    }
}
