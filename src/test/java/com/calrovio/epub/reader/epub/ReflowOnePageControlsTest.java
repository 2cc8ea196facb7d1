/*
 * Checks the one-page reader's menu controls and its option panel by driving real clicks and
 * touches under Robolectric. The first test takes one reader through these steps: showing the
 * menus, locking the orientation, dragging the brightness slider, letting the auto-hide timer run,
 * and hiding the menus. It then finishes that reader and opens the book again to see the stored
 * choices applied. The second test picks scroll mode in the option popup. It checks the stored
 * page config and checks that the scroll reader is started in place of the one-page reader.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.BrightnessControl;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.store.order.BookShelfMain;
import com.calrovio.epub.store.order.ShelfTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The one-page reader's controls, opened from the shelf: a tap in the page's middle shows the
 * top and bottom menus with the brightness slider and the orientation lock, the lock holds the
 * screen in its orientation, the slider sets the window's brightness, both choices are kept for
 * the next book opened, and a second tap hides the menus again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReflowOnePageControlsTest {

    @Test
    public void menusOrientationLockAndBrightness() throws Exception {
        BookShelfMain shelf = ReaderTestSupport.startShelf();
        ReaderTestSupport.importTestBook(shelf);
        ReflowBookOnePage reader = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        ReflowWebView page = reader.getCurrentWebView();
        // The reader opens with every menu hidden, and the first middle tap must switch all of
        // them to visible together.
        assertMenus(reader, View.GONE);

        ReaderTestSupport.tapMiddle(page);
        assertMenus(reader, View.VISIBLE);

        CheckBox lock = reader.findViewById(R.id.orientation_lock);
        assertFalse(lock.isChecked());
        lock.performClick();
        // The lock takes the orientation the screen has at the click, which is portrait under the
        // w411dp-h891dp qualifier. It writes the same constant to PreferenceStore.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, PreferenceStore.getScreenOrientationLock(reader));

        // The brightness control is a container whose first child is the SeekBar, and the touches
        // have to reach that child rather than the container.
        SeekBar slider = (SeekBar) ((BrightnessControl) reader.findViewById(R.id.brightness_control)).getChildAt(0);
        dragToLeftEnd(slider);
        // The left end gives a window brightness of 0.01 and a stored value of 1. The 0.0001
        // tolerance absorbs float rounding.
        assertEquals(0.01f, reader.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals(1, PreferenceStore.getScreenBright(reader));

        // The slider and the lock fade by themselves 1.5 s after their last use; the menus stay.
        ReaderTestSupport.settle(1700);
        assertEquals(View.GONE, reader.findViewById(R.id.brightness_control_container).getVisibility());
        assertEquals(View.INVISIBLE, lock.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.top_pannel_menu).getVisibility());

        ReaderTestSupport.tapMiddle(page);
        assertMenus(reader, View.GONE);

        // The next opening of a book finds the lock and the brightness as they were left.
        reader.finish();
        // The second reader is started fresh from the shelf, so its checked lock, requested
        // orientation and window brightness can only come from what PreferenceStore kept.
        ReaderTestSupport.settle(300);
        ReflowBookOnePage again = ReaderTestSupport.startReader(ReaderTestSupport.tapBook(shelf, ReaderTestSupport.TITLE)).get();
        assertTrue(((CheckBox) again.findViewById(R.id.orientation_lock)).isChecked());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, again.getRequestedOrientation());
        assertEquals(0.01f, again.getWindow().getAttributes().screenBrightness, 0.0001f);
    }

    /** The top menu, the page slider's bar, the brightness slider and the orientation lock. */
    private static void assertMenus(ReflowBookOnePage reader, int visibility) {
        assertEquals(visibility, reader.findViewById(R.id.top_pannel_menu).getVisibility());
        assertEquals(visibility, reader.findViewById(R.id.page_move_menu).getVisibility());
        assertEquals(visibility, reader.findViewById(R.id.brightness_control_container).getVisibility());
        // The lock is compared only as shown or not shown, because hidden it can be INVISIBLE
        // rather than GONE, as the fade check above shows.
        assertEquals(visibility == View.VISIBLE, reader.findViewById(R.id.orientation_lock).getVisibility() == View.VISIBLE);
    }

    /** The finger takes the slider's thumb from the middle to the left end. */
    private static void dragToLeftEnd(SeekBar slider) {
        // All four touches share one down time so the slider reads them as one gesture. On a 400
        // px slider the thumb goes from x 200 through 100 to 0, and the finger lifts at 0.
        float y = slider.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        ShelfTestSupport.touch(slider, down, MotionEvent.ACTION_DOWN, slider.getWidth() / 2f, y);
        ShelfTestSupport.touch(slider, down, MotionEvent.ACTION_MOVE, slider.getWidth() / 4f, y);
        ShelfTestSupport.touch(slider, down, MotionEvent.ACTION_MOVE, 0, y);
        ShelfTestSupport.touch(slider, down, MotionEvent.ACTION_UP, 0, y);
        ShelfTestSupport.settle(100);
    }

    /** Scroll chosen in the option panel: the page config is stored and the book reopens in the scroll reader. */
    @Test
    public void scrollChosenInTheOptionPanelReopensTheBookInTheScrollReader() throws Exception {
        ReflowBookOnePage reader = ReaderTestSupport.openTestBook(3);
        // The option button sits in the top menu, so the middle tap must come first to make it
        // visible.
        ReaderTestSupport.tapMiddle(reader.getCurrentWebView());
        reader.findViewById(R.id.top_menu_option).performClick();
        ReaderTestSupport.settle(300);
        // The option panel is a PopupWindow outside the reader's layout, so its buttons are found
        // through the application's latest popup.
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        panel.getContentView().findViewById(R.id.btn_page_view_mode_scroll).performClick();
        ReaderTestSupport.settle(500);

        // Choosing scroll stores page config 4 and finishes this reader. The next started activity
        // is the scroll reader.
        assertEquals(4, PreferenceStore.getPageConfig(reader));
        assertTrue(reader.isFinishing());
        Intent next = shadowOf(reader).getNextStartedActivity();
        assertEquals(ReflowBookScrollPage.class.getName(), next.getComponent().getClassName());
    }
}
