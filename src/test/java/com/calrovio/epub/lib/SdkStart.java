/*
 * Runs the SDK's example app by hand so its screen can be looked at; nothing is asserted. It
 * settles on a book path and starts ExampleStart on that file's URI. If a dialog is showing, it
 * clicks the dialog's OK and starts again, then builds whichever activity the start launched. For
 * a one-page reflow screen it plays the web engine's replies so that a chapter counts as loaded,
 * then prints the screen, draws its window into a bitmap and restores the program-wide settings.
 */
package com.calrovio.epub.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.calrovio.epub.AppStart;
import com.calrovio.epub.lib.example.epub.ExampleStart;
import com.calrovio.epub.reader.epub.ReaderTestSupport;
import com.calrovio.epub.reader.epub.ReflowBookOnePage;
import com.calrovio.epub.reader.epub.ReflowWebView;
import com.calrovio.epub.stubs.ShadowInternalEPubDataProvider;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the SDK's example app under Robolectric on a book file (-Dbook=/path/to/book.epub; without
 * it, the readers' test book written to a temporary folder): the example's start, the first-run
 * notice agreed to, then the reader screen it opens, with its page's load played for a reflow
 * screen. Prints that screen's name, the address of the chapter its current view loaded and its
 * visible texts and saves a picture of it as target/sdk-example.png. Run on request only:
 * mvn test -Dtest=SdkStart -Dbook=/path/to/book.epub
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = {ShadowInternalEPubDataProvider.class})
public class SdkStart {

    @Test
    public void start() throws Exception {
        // External storage is reported as mounted before any activity starts, as
        // SdkTestSupport.booksDir also does.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The book system property wins over the BOOK environment variable; when neither is set,
        // the path is empty and the test book is written instead.
        String path = System.getProperty("book", System.getenv("BOOK") == null ? "" : System.getenv("BOOK"));
        if (path.isEmpty()) {
            File dir = new File(System.getProperty("java.io.tmpdir"), "sdk-books");
            dir.mkdirs();
            path = SdkTestSupport.writeBook(dir, "lantern.epub");
        }
        Intent intent = new Intent().setData(Uri.fromFile(new File(path)));
        Activity start = Robolectric.buildActivity(ExampleStart.class, intent).setup().get();
        ReaderTestSupport.settle(300);
        // The check requires a dialog that is still showing. After OK is clicked, a fresh
        // ExampleStart is built on the same intent, and its started activity is the one read
        // below.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            ShadowDialog.getLatestDialog().findViewById(com.calrovio.epub.reader.app.R.id.dialog_button_ok).performClick();
            start = Robolectric.buildActivity(ExampleStart.class, intent).setup().get();
            ReaderTestSupport.settle(300);
        }
        Intent next = shadowOf(start).getNextStartedActivity();
        Activity screen = start;
        // If the start launched nothing, the start screen itself is printed and drawn.
        if (next != null) {
            // The launched class is loaded by name, so whichever screen the example chose is built
            // with the example's own intent.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // The longer wait leaves time for the reader to open the book.
            ReaderTestSupport.settle(3000);
        }
        System.out.println("Screen: " + screen.getClass().getName());
        if (screen instanceof ReflowBookOnePage) {
            // the engine draws and lays out nothing here: its page-finished callback and the page
            // script's answers (a chapter one page long, the page's position range) are played
            ReflowWebView page = ReaderTestSupport.loadCurrentPage((ReflowBookOnePage) screen, 1);
            ReaderTestSupport.answerPageRange(page);
            System.out.println("Chapter: " + shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        }
        View root = screen.getWindow().getDecorView();
        AppStart.printTexts(root);
        // Math.max keeps the bitmap at least 1x1, because createBitmap rejects a zero width or
        // height when the window was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/sdk-example.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        // This class has no @After method, so the settings the run changed are put back here.
        SdkTestSupport.restore();
    }
}
