package com.calrovio.epub.store.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;

import java.lang.reflect.Field;
import java.util.Map;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the program as the user does (launcher, splash, shelf) for the shelf's tests, and lets
 * the main thread and the shelf's background threads run.
 */
final class ShelfTestSupport {

    private ShelfTestSupport() {
    }

    /** Runs the main looper and gives background threads real time, for about millis. */
    static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The database helper and the preference files are cached in static fields, which outlive a
     * test's application: each test starts as a freshly installed program.
     */
    static void freshProcess() {
        try {
            Field helper = DbHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            helper.set(null, null);
            Field cache = PreferenceStore.class.getDeclaredField("preferencesCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shelf as the launcher opens it, after the first run's sample import has finished. */
    static ActivityController<BookShelfMain> startShelf() {
        freshProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity launcher = Robolectric.buildActivity(AppMainLauncher.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent next = shadowOf(launcher).getNextStartedActivity();
        ActivityController<BookShelfMain> shelf = Robolectric.buildActivity(BookShelfMain.class, next).setup();
        settle(3000);
        return shelf;
    }

    /** Texts of the visible text views with this id below view, in screen order. */
    static List<String> shown(View view, int id) {
        List<String> texts = new ArrayList<String>();
        collect(view, id, texts);
        return texts;
    }

    static void collect(View view, int id, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getId() == id && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), id, texts);
            }
        }
    }

    /** Drags row from onto row to with the finger, as the user does in edit mode. */
    static void drag(ListView view, int from, int to) {
        View source = view.getChildAt(from - view.getFirstVisiblePosition());
        View target = view.getChildAt(to - view.getFirstVisiblePosition());
        float x = source.getWidth() / 2f;
        float y = source.getTop() + source.getHeight() / 2f;
        float targetY = target.getTop() + target.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(view, down, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 10; step++) {
            touch(view, down, MotionEvent.ACTION_MOVE, x, y + (targetY - y) * step / 10f);
            ShelfTestSupport.settle(20);
        }
        touch(view, down, MotionEvent.ACTION_UP, x, targetY);
        ShelfTestSupport.settle(100);
    }

    static void touch(View view, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Whether the throwable passed through className.method. */
    static boolean launchedFrom(Throwable thrown, String className, String method) {
        for (StackTraceElement frame : thrown.getStackTrace()) {
            if (frame.getClassName().equals(className) && frame.getMethodName().equals(method)) {
                return true;
            }
        }
        return false;
    }
}
