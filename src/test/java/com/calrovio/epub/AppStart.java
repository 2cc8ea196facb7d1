/*
 * Drives one start-up under Robolectric and reports what a user would see. The launcher is created
 * and its main looper run for five seconds. The activity it starts, if any, is built from that
 * intent and given time for background work. Then the visible texts are printed, and the decor
 * view is drawn into a bitmap and written as a PNG.
 */
package com.calrovio.epub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as a user would, under Robolectric: the launcher, its splash, then the
 * screen it opens. Prints that screen's visible texts and saves a picture of it as
 * target/app-start.png. Run on request only: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // the device's shared storage is there, as on a phone (Robolectric starts without it)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the launcher is on screen before the looper is advanced.
        Activity launcher = Robolectric.buildActivity(AppMainLauncher.class).setup().get();
        // The main looper does not run on its own under Robolectric; idling it for five seconds
        // runs posts due in that time, including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Returns the intent the launcher passed to startActivity without starting it; null means
        // the launcher itself is the screen to capture.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = launcher;
        if (next != null) {
            // The class is loaded by name from the intent's component, so an intent with no
            // component, or naming a class that is not an Activity, ends the test with an
            // exception.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
            // background work (the first run's book import) posts back to the main thread
            for (int i = 0; i < 50; i++) {
                // Each round moves the looper clock on 100 ms and also sleeps 100 ms of real time,
                // about five seconds of each in all. This lets worker threads finish and their
                // posts to the main thread run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
            }
        }
        System.out.println("Screen: " + screen.getClass().getName());
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A view not yet laid out has width or height 0, which createBitmap rejects, so both sizes
        // are at least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect. The path is relative to the
            // working directory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
    }

    /** Prints the visible texts below view, in screen order (SdkStart prints its screen the same way). */
    public static void printTexts(View view) {
        // A view that is INVISIBLE or GONE hides its whole subtree, so its children are not
        // visited.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        // Children are visited depth first in index order, so a text prints before the texts of
        // any sibling that comes after it.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
