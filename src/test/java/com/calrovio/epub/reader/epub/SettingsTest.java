/*
 * Tests the Settings activity against PreferenceStore. Before each test the launcher activity is
 * started and its tasks run, so the first-start defaults are written. The first test changes every
 * control, checks each stored value, then destroys the screen and builds it again. It checks that
 * the controls show what was stored and that showing them writes nothing. The second test changes
 * some options, presses the reading reset and checks both store and controls return to the
 * defaults.
 */
package com.calrovio.epub.reader.epub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.PreferenceStore;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The settings screen (opened from the shelf's drawer): each option is stored as it changes and
 * shown again when the screen reopens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * The launcher activity, used as the Context for every PreferenceStore read and for the
     * Settings intent.
     */
    private Context context;

    /** The program's first start writes the reading defaults the screen begins with. */
    @Before
    public void firstStart() {
        // Set before the launcher is built, so its first start sees mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = Robolectric.buildActivity(AppMainLauncher.class).setup().get();
        // Runs the main-looper tasks the launcher posted, including delayed ones due within five
        // seconds, so the defaults are stored before any test reads them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void everyOptionIsStoredAndShownAgainWhenTheScreenReopens() {
        // The controller is kept so the screen can be paused, stopped and destroyed before it is
        // reopened.
        ActivityController<Settings> screen = open();
        Settings settings = screen.get();
        // first start on a phone: line height "not set", page view single, sepia, all switches on
        assertEquals(0, spinner(settings, R.id.app_settings_spinner_line_height).getSelectedItemPosition());
        assertEquals(0, spinner(settings, R.id.app_settings_spinner_page_view_mode).getSelectedItemPosition());
        assertEquals(2, spinner(settings, R.id.app_settings_spinner_background_theme).getSelectedItemPosition());
        // Read from the store rather than assumed, so the next checks are relative to whatever
        // index the first start wrote.
        int fontIndex = PreferenceStore.getUserDefaultFontSizeIndex(context);

        // font size: one step up per tap, never past the largest size
        settings.findViewById(R.id.font_size_btn_up).performClick();
        assertEquals(fontIndex + 1, PreferenceStore.getUserDefaultFontSizeIndex(context));
        // FONT_SIZES.length further taps exceed any distance to the top, so the assert below shows
        // the index is clamped at the largest size.
        for (int i = 0; i < AppConfig2.FONT_SIZES.length; i++) {
            settings.findViewById(R.id.font_size_btn_up).performClick();
        }
        int largest = AppConfig2.FONT_SIZES.length - 1;
        assertEquals(largest, PreferenceStore.getUserDefaultFontSizeIndex(context));
        settings.findViewById(R.id.font_size_btn_down).performClick();
        assertEquals(largest - 1, PreferenceStore.getUserDefaultFontSizeIndex(context));

        // choices: line height wide, paragraphs left, scrolling pages, black background
        choose(settings, R.id.app_settings_spinner_line_height, 3);
        choose(settings, R.id.app_settings_spinner_paragraph_align, 2);
        choose(settings, R.id.app_settings_spinner_page_view_mode, 2);
        choose(settings, R.id.app_settings_spinner_background_theme, 1);
        // Line height, alignment and background store their spinner position plus one (3→4, 2→3,
        // 1→2), while page view position 2 stores page config 4.
        assertEquals(4, PreferenceStore.getUserDefaultLineHeight(context));
        assertEquals(3, PreferenceStore.getUserDefaultTextAlign(context));
        assertEquals(4, PreferenceStore.getPageConfig(context));
        assertEquals(2, PreferenceStore.getBookBackground(context));

        // switches: all turned off
        int[] switches = {R.id.page_turn_effect_switch, R.id.using_tap_to_turn_pages_switch,
                R.id.read_aloud_tts_switch, R.id.jp_force_to_vertical_rtl_switch};
        // Each switch is checked as on before its click, so the click is known to turn it off.
        for (int id : switches) {
            assertTrue(((Switch) settings.findViewById(id)).isChecked());
            settings.findViewById(id).performClick();
        }
        assertFalse(PreferenceStore.getUsingReflowPageCurl(context));
        assertFalse(PreferenceStore.getUsingTapToTurnPages(context));
        assertFalse(PreferenceStore.getReadAloudTts(context));
        assertFalse(PreferenceStore.getJpForceToVerticalRtl(context));

        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        // Runs the rest of the lifecycle so that the next open builds a new instance that must
        // read everything from the store.
        screen.pause().stop().destroy();

        Settings again = open().get();
        // The label shows the stored index plus one: with largest − 1 stored after the last step
        // down, it reads largest.
        assertEquals(String.valueOf(largest), ((TextView) again.findViewById(R.id.font_size_textview)).getText().toString());
        assertEquals(3, spinner(again, R.id.app_settings_spinner_line_height).getSelectedItemPosition());
        assertEquals(2, spinner(again, R.id.app_settings_spinner_paragraph_align).getSelectedItemPosition());
        assertEquals(2, spinner(again, R.id.app_settings_spinner_page_view_mode).getSelectedItemPosition());
        assertEquals(1, spinner(again, R.id.app_settings_spinner_background_theme).getSelectedItemPosition());
        for (int id : switches) {
            assertFalse(((Switch) again.findViewById(id)).isChecked());
        }
        // showing them again stored nothing new
        assertEquals(largest - 1, PreferenceStore.getUserDefaultFontSizeIndex(context));
        assertEquals(4, PreferenceStore.getUserDefaultLineHeight(context));
        assertEquals(3, PreferenceStore.getUserDefaultTextAlign(context));
        assertEquals(4, PreferenceStore.getPageConfig(context));
        assertEquals(2, PreferenceStore.getBookBackground(context));
        assertFalse(PreferenceStore.getUsingReflowPageCurl(context));
    }

    @Test
    public void resetRestoresTheFirstStartDefaults() {
        Settings settings = open().get();
        // The initial index is a separate stored value, which the reset copies back into the
        // current default.
        int initialFont = PreferenceStore.getUserInitialFontSizeIndex(context);
        settings.findViewById(R.id.font_size_btn_up).performClick();
        choose(settings, R.id.app_settings_spinner_line_height, 3);
        choose(settings, R.id.app_settings_spinner_background_theme, 1);
        settings.findViewById(R.id.read_aloud_tts_switch).performClick();

        settings.findViewById(R.id.app_settings_btn_reading_reset).performClick();
        // Lets the reset's posted updates to the controls run before they are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(initialFont, PreferenceStore.getUserDefaultFontSizeIndex(context));
        assertEquals(String.valueOf(initialFont + 1), ((TextView) settings.findViewById(R.id.font_size_textview)).getText().toString());
        // The reset writes line height 1, shown at position 0, and background 3, shown at position
        // 2, the same positions the first start shows.
        assertEquals(1, PreferenceStore.getUserDefaultLineHeight(context));
        assertEquals(0, spinner(settings, R.id.app_settings_spinner_line_height).getSelectedItemPosition());
        assertEquals(3, PreferenceStore.getBookBackground(context));
        assertEquals(2, spinner(settings, R.id.app_settings_spinner_background_theme).getSelectedItemPosition());
        assertTrue(PreferenceStore.getReadAloudTts(context));
        assertTrue(((Switch) settings.findViewById(R.id.read_aloud_tts_switch)).isChecked());
    }

    /** The screen as the shelf's drawer opens it, drawn once. */
    private ActivityController<Settings> open() {
        // setup runs create, start and resume; the idle then runs what the screen posted while
        // filling in its controls.
        ActivityController<Settings> screen = Robolectric.buildActivity(Settings.class, new Intent(context, Settings.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Picks the entry at position from the spinner's drop-down, as a tap on it does. */
    private static void choose(Settings settings, int spinnerId, int position) {
        // The idle runs the spinner's selection callback, which the spinner delivers from the main
        // looper, so the store holds the choice before it is read.
        spinner(settings, spinnerId).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Spinner spinner(Settings settings, int id) {
        return (Spinner) settings.findViewById(id);
    }
}
