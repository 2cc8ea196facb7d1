/*
 * Opens the test book in the one-page reader and plays the page script's link taps and double taps
 * to check the popups they start: the file and table viewer, and the image zoom view. Each test
 * reads the intent the reader started and builds that popup activity from it. It then checks what
 * was loaded, the bottom bar's buttons, and how the popup finishes: by broadcast, close button,
 * exit with a result, or a pinch. The list tests build the popup's intent themselves, either
 * through the viewer intent helper or with plain extras.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.lib.state.ReaderBridge;
import com.calrovio.epub.reader.custom.ImageZoomView;
import com.calrovio.epub.reader.model.ImageTableEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The popups of the one-page reader opened from the shelf: linked file, table, image. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReaderPopupTest {

    @Test
    public void aLinkToAFileOutsideTheSpineOpensItInThePopupThatClosesOnItsBroadcast() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        String url = "file://" + PopupTestSupport.oebps(reader) + "/notes.xhtml";
        // The link points at a file that is not one of the book's chapters, so the reader hands it
        // to the popup instead of turning to it.
        PopupTestSupport.tapLink(reader.getCurrentWebView(), url);

        Intent started = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(EPubViewerPopup.class.getName(), started.getComponent().getClassName());
        EPubViewerPopup popup = Robolectric.buildActivity(EPubViewerPopup.class, started).setup().get();
        ReaderTestSupport.settle(300);
        // The popup loads the linked file's text with the link itself as base URL, so the file's
        // relative references resolve beside it.
        assertEquals(url, shadowOf(popup.webView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(popup.webView).getLastLoadDataWithBaseURL().data.contains("Tides follow the moon."));
        // A single file has no list to step through, and the bottom bar stays hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.bottom_bar).getVisibility());

        popup.sendBroadcast(new Intent("webview_popup_finish"));
        // The finish broadcast reaches the popup only when the looper runs, which settle does.
        ReaderTestSupport.settle(100);
        assertTrue(popup.isFinishing());
    }

    @Test
    public void aDoubleTapOnATableShowsItAloneInThePopup() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        String table = "<table id=\"t1\"><tr><th>Hour</th><th>Height</th></tr><tr><td>06:00</td><td>1.2 m</td></tr></table>";
        // Plays the script's double-tap answer for a table element: the element's kind, a title
        // fragment and the table's markup.
        ReaderTestSupport.bridge(reader.getCurrentWebView()).ret_actionOnDoubleClick("table", "<title>Low Water</title>", table);
        ReaderTestSupport.settle(300);

        Intent started = shadowOf(reader).getNextStartedActivity();
        assertEquals(EPubViewerPopup.class.getName(), started.getComponent().getClassName());
        EPubViewerPopup popup = Robolectric.buildActivity(EPubViewerPopup.class, started).setup().get();
        ReaderTestSupport.settle(800);
        // The table is shown on its own under a base URL in the book's OEBPS folder, not under the
        // chapter's URL.
        assertTrue(shadowOf(popup.webView).getLastLoadDataWithBaseURL().baseUrl.endsWith("/OEBPS/table.html"));
        assertTrue(shadowOf(popup.webView).getLastLoadDataWithBaseURL().data.contains("<td>1.2 m</td>"));
        assertEquals(View.GONE, popup.findViewById(R.id.bottom_bar).getVisibility());

        popup.findViewById(R.id.close_popup).performClick();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void theTableListStepsThroughTablesAndExitsWithTheShownOne() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        String dir = PopupTestSupport.oebps(reader);
        java.util.ArrayList<ImageTableEntry> tables = new java.util.ArrayList<ImageTableEntry>();
        // Builds two tables, each tied to a chapter file through imagePath, with one cell word
        // that tells them apart in the loaded markup.
        for (String[] table : new String[][] {{"ch1.xhtml", "first"}, {"ch2.xhtml", "second"}}) {
            ImageTableEntry entry = new ImageTableEntry();
            entry.imagePath = dir + "/" + table[0];
            entry.tableHtml = "<table><tr><td>" + table[1] + "</td></tr></table>";
            tables.add(entry);
        }
        // Index 0 makes the popup open on the first table, as the check for "first" below
        // confirms.
        Intent intent = ReaderBridge.createViewerIntent(reader, 0, tables, reader.getCurrentWebView().getSpineSettings());
        ActivityController<EPubViewerPopup> controller = Robolectric.buildActivity(EPubViewerPopup.class, intent).setup();
        EPubViewerPopup popup = controller.get();
        ReaderTestSupport.settle(800);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.bottom_bar).getVisibility());
        assertTrue(shadowOf(popup.webView).getLastLoadDataWithBaseURL().data.contains("first"));

        // Stepping back from the first table, or forward from the last, keeps the shown table and
        // only raises a toast.
        popup.findViewById(R.id.prev_img).performClick();
        assertEquals(popup.getString(R.string.msg_table_first), ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.next_img).performClick();
        assertTrue(shadowOf(popup.webView).getLastLoadDataWithBaseURL().data.contains("second"));
        popup.findViewById(R.id.next_img).performClick();
        assertEquals(popup.getString(R.string.msg_table_last), ShadowToast.getTextOfLatestToast());

        popup.findViewById(R.id.exit_and_move).performClick();
        assertTrue(popup.isFinishing());
        // The result carries the index of the table shown when the user left: here 1, after one
        // step forward from 0.
        assertEquals(1, shadowOf(popup).getResultIntent().getIntExtra("intent_index", -1));
    }

    @Test
    public void aDoubleTapOnAnImageOpensItInTheZoomViewThatClosesOnItsBroadcast() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        String chapter = "file://" + PopupTestSupport.oebps(reader) + "/ch1.xhtml";
        // The same image is given twice: once as a file name relative to the chapter's URL, and
        // once inline as a data URI with no base.
        String[] sources = {"lamp.png", "data:image/png;base64," + PopupTestSupport.PNG};
        String[] bases = {chapter, ""};
        for (int i = 0; i < 2; i++) {
            ReaderTestSupport.bridge(reader.getCurrentWebView()).ret_actionOnDoubleClick("img", sources[i], bases[i]);
            ReaderTestSupport.settle(300);

            Intent started = shadowOf(reader).getNextStartedActivity();
            assertEquals(ImagePopup.class.getName(), started.getComponent().getClassName());
            ImagePopup popup = Robolectric.buildActivity(ImagePopup.class, started).setup().get();
            ImageZoomView zoom = popup.findViewById(R.id.image_zoom);
            assertNotNull(zoom.getDrawable());
            // Both sources must decode to a bitmap one pixel wide.
            assertEquals(1, ((BitmapDrawable) zoom.getDrawable()).getBitmap().getWidth());
            // With a single image there is no next one, so that button is invisible.
            assertEquals(View.INVISIBLE, popup.findViewById(R.id.next_img).getVisibility());

            popup.sendBroadcast(new Intent("image_popup_finish"));
            ReaderTestSupport.settle(100);
            assertTrue(popup.isFinishing());
        }
    }

    @Test
    public void theImageListStepsThroughImagesAndAPinchDownToTheSmallestSizeCloses() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        Intent intent = new Intent(reader, ImagePopup.class);
        intent.putExtra("intent_opf_dir", PopupTestSupport.oebps(reader) + "/");
        // The list mode takes the OPF folder with its trailing slash, an empty single-image source
        // and the start position.
        intent.putExtra("intent_image_file_src", "");
        // The list holds the same file twice, so only the drawable object, not its picture, tells
        // the two images apart.
        intent.putStringArrayListExtra("intent_image_list", list("lamp.png", "lamp.png"));
        intent.putExtra("intent_image_position", 0);
        ImagePopup popup = Robolectric.buildActivity(ImagePopup.class, intent).setup().get();
        ImageZoomView zoom = popup.findViewById(R.id.image_zoom);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.next_img).getVisibility());
        Object first = zoom.getDrawable();
        assertNotNull(first);

        popup.findViewById(R.id.prev_img).performClick();
        assertEquals(popup.getString(R.string.msg_image_first), ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.next_img).performClick();
        // This is a reference comparison: the next click must set a fresh drawable even though the
        // file is the same.
        assertTrue(zoom.getDrawable() != first);
        popup.findViewById(R.id.next_img).performClick();
        assertEquals(popup.getString(R.string.msg_image_last), ShadowToast.getTextOfLatestToast());

        // A tap on the image hides the buttons' bar and a second one shows it again.
        PopupTestSupport.pinch(zoom, 0, 0);
        assertEquals(View.GONE, popup.findViewById(R.id.close_menu).getVisibility());
        PopupTestSupport.pinch(zoom, 0, 0);
        assertEquals(View.VISIBLE, popup.findViewById(R.id.close_menu).getVisibility());

        // A pinch that ends at the smallest size closes the popup without a result.
        PopupTestSupport.pinch(zoom, 1000, 300);
        assertTrue(popup.isFinishing());
        // No result intent was set, so the caller gets no index back.
        assertEquals(null, shadowOf(popup).getResultIntent());
    }

    @Test
    public void theImageListExitsWithTheShownImage() throws Exception {
        ReflowBookOnePage reader = PopupTestSupport.openBook(3);
        Intent intent = new Intent(reader, ImagePopup.class);
        intent.putExtra("intent_opf_dir", PopupTestSupport.oebps(reader) + "/");
        // Unlike the test above, no single-image source extra is given; the list and the position
        // alone drive the popup.
        intent.putStringArrayListExtra("intent_image_list", list("lamp.png", "lamp.png"));
        intent.putExtra("intent_image_position", 0);
        ImagePopup popup = Robolectric.buildActivity(ImagePopup.class, intent).setup().get();
        popup.findViewById(R.id.next_img).performClick();
        popup.findViewById(R.id.exit_and_move).performClick();
        assertTrue(popup.isFinishing());
        // Exiting after one step forward returns index 1.
        assertEquals(1, shadowOf(popup).getResultIntent().getIntExtra("intent_index", -1));
    }

    /**
     * putStringArrayListExtra needs an ArrayList, so the fixed-size list from Arrays.asList is
     * copied into one.
     */
    private static java.util.ArrayList<String> list(String... items) {
        return new java.util.ArrayList<String>(java.util.Arrays.asList(items));
    }
}
