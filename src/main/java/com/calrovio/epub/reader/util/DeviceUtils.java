/*
 * Stateless static helpers that read system services or resources at call time. The one exception
 * is the device id, which may be stored once in the device_info preferences. The navigation-bar
 * helpers compare the display's usable size with its real size, and the wake-lock helpers work as
 * a pair around a lock made by createWakeLock.
 */
package com.calrovio.epub.reader.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.PowerManager;
import android.view.KeyCharacterMap;
import android.view.Surface;
import android.view.View;
import android.widget.ImageView;
import java.io.File;
import com.calrovio.epub.reader.app.R;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers for the device: screen size and density, orientation, language, brightness,
 * application version and a stable device id.
 */
public class DeviceUtils {

	/** Preference file that keeps the generated device id when the system gives none. */
	private static final String DEVICE_PREFERENCE_FILE = "device_info";
	private static final String DEVICE_UUID_KEY = "device_uuid";
	/** The ANDROID_ID that many devices of one old release share, so it identifies nothing. */
	private static final String SHARED_ANDROID_ID = "9774d56d682e549c";

	/**
	 * Size of the default display in pixels, without the system bars the application cannot
	 * draw under.
	 */
	public static Point getScreenSize(Context context) {
		Point size = new Point();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			// getSize leaves out the system decorations; without a window manager, the resource
			// metrics stand in.
			wm.getDefaultDisplay().getSize(size);
		} else {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			size.set(dm.widthPixels, dm.heightPixels);
		}
		return size;
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT when the screen is at least as high as it is wide,
	 * otherwise Configuration.ORIENTATION_LANDSCAPE.
	 */
	public static int getOrientationBySize(Context context) {
		Point size = getScreenSize(context);
		// A square screen counts as portrait; for example, 1080x1920 gives portrait and 1920x1080
		// gives landscape.
		return (size.y >= size.x) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Diagonal of the whole physical display in inches, from its real pixel size and dpi.
	 */
	public static double getScreenDiagonalInches(Context context) {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (wm != null) {
			Display display = wm.getDefaultDisplay();
			// getRealMetrics measures the full panel with the bars included, while the fallback
			// metrics may leave the bars out.
			display.getRealMetrics(dm);
		} else {
			dm = context.getResources().getDisplayMetrics();
		}
		double width = dm.widthPixels / (double) dm.xdpi;
		double height = dm.heightPixels / (double) dm.ydpi;
		// Example: 1080x1920 px at 480 dpi in both axes is 2.25 by 4 inches, a diagonal of about
		// 4.59.
		return Math.sqrt(width * width + height * height);
	}

	/**
	 * True for large and extra-large screens.
	 */
	public static boolean isTablet(Context context) {
		// The mask keeps only the size bits of screenLayout; SIZE_LARGE and SIZE_XLARGE are the
		// values at or above the large one.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The screen's logical density: pixels per density-independent pixel (1.0 at 160 dpi).
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts pixels to density-independent pixels.
	 */
	public static float pxToDp(float px, Context context) {
		// Example: 300 px at density 2.0 is 150 dp.
		return px / context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Converts a dp value given as text (for example "12" or "12.5") to pixels.
	 */
	public static float dpToPx(String dp, Context context) {
		// Example: "12.5" at density 2.0 gives 25.0; text that is not a number throws
		// NumberFormatException.
		return Float.parseFloat(dp.trim()) * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * The locale of the current configuration.
	 */
	public static Locale getLocale(Context context) {
		Configuration config = context.getResources().getConfiguration();
		// From API 24 the configuration holds a locale list whose first entry is the primary one;
		// older releases have only the single locale field.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return config.getLocales().get(0);
		}
		return config.locale;
	}

	/**
	 * ISO 639 language code of the current locale, for example "ko" or "en".
	 */
	public static String getLanguageCode(Context context) {
		return getLocale(context).getLanguage();
	}

	/**
	 * The language sent to the store: the device language when the application has it ("ko",
	 * "ja" or "zh"), otherwise "en".
	 */
	public static String getSupportedLanguage(Context context) {
		String language = getLanguageCode(context);
		// Only the language part is compared, so any Chinese region gives "zh" and every other
		// language falls back to "en".
		if (language.equals("ko") || language.equals("ja") || language.equals("zh")) {
			return language;
		}
		return "en";
	}

	/**
	 * The system screen brightness as a percent from 1 to 100.
	 */
	public static int getScreenBrightnessPercent(Context context) {
		// The setting runs from 0 to 255; 255 is used when it cannot be read.
		int value = Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255);
		// Example: 128 gives round(50.2) = 50, while 0 gives 0, which is raised to the minimum of
		// 1.
		int percent = Math.round(value * 100f / 255f);
		return Math.max(1, Math.min(100, percent));
	}

	/**
	 * Applies a brightness to the activity's window: a percent from 1 to 100, or null to follow the
	 * system brightness again. A context that is not an Activity has no window and is left alone.
	 */
	public static void setBrightness(Context context, Integer percent) {
		if (!(context instanceof Activity)) {
			return;
		}
		Window window = ((Activity) context).getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		if (percent == null) {
			params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
		} else {
			// The value is clamped to 1..100 and scaled to the window's 0..1 range: 150 becomes
			// 1.0 and 0 becomes 0.01.
			params.screenBrightness = Math.max(1, Math.min(100, percent.intValue())) / 100f;
		}
		// The changed attributes take effect only once they are set back on the window.
		window.setAttributes(params);
	}

	/**
	 * The platform's API level (Build.VERSION.SDK_INT).
	 */
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * versionCode of the installed package, or 0 when it cannot be read.
	 */
	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/**
	 * versionName of the installed package, or "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return (name != null) ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * A UUID that stays the same for this device and application: derived from ANDROID_ID, or,
	 * when the system gives no usable ANDROID_ID, generated once and kept in the preferences.
	 */
	public static String getDeviceUuid(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// A missing, empty or shared ANDROID_ID falls through to the stored random id.
		if (androidId != null && !androidId.isEmpty() && !androidId.equals(SHARED_ANDROID_ID)) {
			// nameUUIDFromBytes is deterministic (an MD5-based version 3 UUID), so the same
			// ANDROID_ID always yields the same text.
			return UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8"))).toString();
		}
		SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFERENCE_FILE, Context.MODE_PRIVATE);
		String uuid = prefs.getString(DEVICE_UUID_KEY, null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			// commit writes synchronously, so the id is on disk before it is handed out and later
			// calls read the same value.
			prefs.edit().putString(DEVICE_UUID_KEY, uuid).commit();
		}
		return uuid;
	}

	/**
	 * Address of the first network interface that is up and not the loopback: an IPv4 address
	 * for type 1, otherwise an IPv6 address; "" when there is none.
	 */
	public static String getIpAddress(int type) {
		try {
			// Interfaces and addresses are taken in the order the system lists them; any exception
			// while listing gives the empty result.
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// Both sides are booleans: type 1 wants an Inet4Address, and any other type
					// wants the first address that is not one.
					if ((type == 1) == (address instanceof Inet4Address)) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * The orientation of the current configuration (Configuration.ORIENTATION_PORTRAIT or
	 * ORIENTATION_LANDSCAPE), as the system has laid the screen out.
	 */
	public static int getOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	/**
	 * The requested-orientation value that keeps the activity the way it is turned now, for locking
	 * the orientation: portrait, landscape or one of their reverse forms.
	 */
	public static int getTargetRotation(Activity activity) {
		// Rotation is measured from the display's natural orientation; 180 and 270 map to the
		// reverse forms.
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		boolean portrait = getOrientation(activity) == Configuration.ORIENTATION_PORTRAIT;
		if (portrait) {
			// Example: portrait with ROTATION_180 gives SCREEN_ORIENTATION_REVERSE_PORTRAIT, and
			// landscape with ROTATION_90 gives SCREEN_ORIENTATION_LANDSCAPE.
			return (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
					? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		}
		return (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
				? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	/**
	 * Whether the device has a hardware key for the key code (e.g. 4, KEYCODE_BACK): without one
	 * the system shows a navigation bar.
	 */
	public static boolean hasDeviceKey(int keyCode) {
		return KeyCharacterMap.deviceHasKey(keyCode);
	}

	/**
	 * Where the navigation bar takes room from the activity's window: 1 at the bottom, 2 at the side,
	 * 0 when it takes none.
	 */
	public static int getDisplaySizeMode(Activity activity, Context context) {
		Point usable = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(usable);
		Point real = new Point();
		activity.getWindowManager().getDefaultDisplay().getRealSize(real);
		// Height is tested first, so a bar is reported at the bottom whenever the real height
		// exceeds the usable one; for example, real 1080x2340 and usable 1080x2214 give 1.
		if (real.y > usable.y) {
			return 1;
		}
		if (real.x > usable.x) {
			return 2;
		}
		return 0;
	}

	/**
	 * The room the navigation bar takes: x its width when it stands at the side, y its height when it
	 * lies at the bottom (0 where it takes none).
	 */
	public static Point getNavigationBarSize(Context context) {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point usable = new Point();
		display.getSize(usable);
		Point real = new Point();
		display.getRealSize(real);
		// Example: real 1080x2340 and usable 1080x2214 give (0, 126); Math.max stops a usable size
		// larger than the real one from giving a negative value.
		return new Point(Math.max(0, real.x - usable.x), Math.max(0, real.y - usable.y));
	}

	/**
	 * Width of a navigation bar standing at the side of the activity's window, 0 when it lies at the
	 * bottom or there is none.
	 */
	public static int getNavigationBarWidth(Activity activity, Context context) {
		if (getDisplaySizeMode(activity, context) == 2) {
			return getNavigationBarSize(context).x;
		}
		return 0;
	}

	/**
	 * Page background colour of a reader theme: 2 black, 3 sepia, any other value white.
	 */
	public static int getThemeColor(Context context, int theme) {
		int colorId = R.color.white;
		if (theme == 2) {
			colorId = R.color.black;
		} else if (theme == 3) {
			colorId = R.color.sepia;
		}
		// The colours come from the application resources, so the theme numbers map to whatever
		// white, black and sepia hold there.
		return context.getResources().getColor(colorId);
	}

	/**
	 * An empty page in the background colour of a reader theme (as getThemeColor), shown while a
	 * web view loads or after a failed load.
	 */
	public static String getHtmlTemplate(int theme) {
		// These hex colours are written out here rather than read from resources, so they must be
		// kept in step with getThemeColor by hand.
		String color = "#FFFFFF";
		if (theme == 2) {
			color = "#000000";
		} else if (theme == 3) {
			color = "#F4ECD8";
		}
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"/></head><body style=\"margin:0;background-color:"
				+ color + ";\"></body></html>";
	}

	/**
	 * Parses a length the page reports in CSS pixels (e.g. "12.5") and scales it by the web view's
	 * scale into screen pixels.
	 */
	public static int dpStringToPx(String dp, Context context, float scale) {
		// Example: "12.5" with scale 2.625 is 32.8125, which rounds to 33.
		return Math.round(Float.parseFloat(dp.trim()) * scale);
	}

	/**
	 * Recycles the bitmap an image view shows and clears the view, so the memory goes at once.
	 */
	public static void recycleImageView(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable drawable = view.getDrawable();
		// The view is cleared first so it never draws the bitmap after it is recycled.
		view.setImageDrawable(null);
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
			// A bitmap that is already recycled is left alone; recycling one that another view
			// still shows would break that view.
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}

	/**
	 * Deletes everything under dir, the directory kept; a null dir means the application's cache
	 * directory (where the web views and the reader leave their files).
	 */
	public static void deleteFilesRecursively(Context context, File dir) {
		File root = (dir == null) ? context.getCacheDir() : dir;
		File[] children = root.listFiles();
		// listFiles gives null when root is not a directory or cannot be read, and then nothing
		// happens.
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				// Children go first because delete fails on a directory that still has entries;
				// failed deletes are ignored.
				deleteFilesRecursively(context, child);
			}
			child.delete();
		}
	}

	/**
	 * Whether the screen is on (the device is interactive).
	 */
	public static boolean isScreenOn(Context context) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.isInteractive();
	}

	/**
	 * A wake lock that keeps the screen bright while a reader is open; not yet acquired.
	 */
	public static PowerManager.WakeLock createWakeLock(Activity activity) {
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// The activity's simple class name tags the lock; ON_AFTER_RELEASE keeps the screen on for
		// a short time after release.
		return pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE,
				activity.getClass().getSimpleName());
	}

	/**
	 * Takes the wake lock unless it is already held.
	 */
	public static void acquireWakeLock(PowerManager.WakeLock wakeLock) {
		// Wake locks count acquires by default, so acquiring only when the lock is not held means
		// one release is enough to free it.
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
	}

	/**
	 * Lets the wake lock go if it is held.
	 */
	public static void releaseWakeLock(PowerManager.WakeLock wakeLock) {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/**
	 * Shows or hides the status bar for the window.
	 */
	public static void setFullScreen(Window window, boolean fullScreen) {
		if (fullScreen) {
			// FLAG_FULLSCREEN hides only the status bar; the navigation bar is handled by
			// setImmersiveMode.
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	/**
	 * Enters or leaves sticky immersive mode: system bars hidden until the user swipes them in.
	 */
	public static void setImmersiveMode(Window window, boolean immersive) {
		View decor = window.getDecorView();
		if (immersive) {
			// The LAYOUT flags keep the content laid out as if the bars were hidden, so the page
			// does not shift when they appear.
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		} else {
			// Leaving keeps only LAYOUT_STABLE, which clears the hide flags and brings the bars
			// back.
			decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		}
	}
}
