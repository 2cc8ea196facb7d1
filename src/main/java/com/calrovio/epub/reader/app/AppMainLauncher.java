/*
 * Launcher activity that either imports a book opened from another app or shows a splash screen
 * before handing off to the bookshelf. onCreate writes first-run defaults, runs the
 * SettingsUpgrader when the stored version code changed, and picks a layout. onResume then starts
 * an EpubImportThread reporting to an OpenInHandler, or opens BookShelfMain either at once or
 * after a delay. The needSplash flag links resumes: once the bookshelf is launched it is false, so
 * the next resume exits the app.
 */
package com.calrovio.epub.reader.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;

import com.calrovio.epub.net.UrlScheme;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.database.DbHelper;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.file.EpubImportThread;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.store.order.BookShelfMain;

public class AppMainLauncher extends BaseActivity {

    /**
     * Starts true; onNewIntent replaces it with the APP_NEED_SPLASH extra, which defaults to
     * false.
     */
    private boolean needSplash = true;
    private boolean initialized = false;

    private boolean openInMode = false;
    private SettingsUpgrader upgrader;
    /**
     * Created on the first open-in resume and then kept, so later resumes never start a second
     * import.
     */
    private EpubImportThread openInTask = null;

    final void openBookShelf() {
        Intent intent = new Intent(context, BookShelfMain.class);
        startActivity(intent);
        overridePendingTransition(0, 0);
    }

    /**
     * Closes the shared database, moves the task to the back and finishes; from SDK 8 on it also
     * starts a ReaderState runnable on a thread named Process Killer.
     */
    final void exitApp() {
        SQLiteDatabase db = DbHelper.getInstance(context);
        if (db != null) {
            db.close();
        }
        moveTaskToBack(true);
        finish();
        if (DeviceUtils.getSdkVersion() >= 8) {
            ReaderState manager = new ReaderState(this);
            new Thread(manager, "Process Killer").start();
        }
    }

    @Override
    public void onBackPressed() {
        // Once the import thread exists, back in open-in mode only cancels a running import and
        // otherwise does nothing.
        if (openInMode && openInTask != null) {
            if (openInTask.isRunning()) {
                openInTask.cancel();
            }
        } else {
            exitApp();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!initialized) {
            initialized = true;

            upgrader = new DisplayDefaultsUpgrader();

            // opened from another app with a supported scheme
            openInMode = (UrlScheme.fromString(getIntent().getScheme()) != UrlScheme.INVALID);

            // Runs only while the stored first-exec flag is false, and sets it true. It also saves
            // the current version code, so on a fresh install the check below finds equal codes
            // and skips the upgrader.
            if (!PreferenceStore.isFirstExec(context)) {
                initDefaults(context);
            }

            // checks upgrade
            int oldVersionCode = PreferenceStore.getVersionCode(context);
            int currentVersionCode = DeviceUtils.getVersionCode(context);
            // The new code is saved before upgrading, and any mismatch, even a lower stored code,
            // passes the old code on; for example, going from 50 to 70 runs only the
            // display-defaults step.
            if (oldVersionCode != currentVersionCode) {
                PreferenceStore.setVersionCode(context, currentVersionCode);

                // upgrades when update only
                upgrader.upgrade(context, oldVersionCode);
            }

            if (openInMode) {
                setContentView(R.layout.util_open_in);
            } else {
                boolean isEInkMode = PreferenceStore.isEinkMode(context);
                if (DeviceUtils.getOrientationBySize(context) == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    setContentView(isEInkMode ? R.layout.app_main_launcher_port_grey : R.layout.app_main_launcher_port);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    setContentView(isEInkMode ? R.layout.app_main_launcher_land_grey : R.layout.app_main_launcher_land);
                }

                // update companyId, loginId & loginForBookOpen value set
                PreferenceStore.setCompanyId(context, "Calrovio");
                PreferenceStore.setLoginForBookOpen(context, "Y");
                String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
                if ("Calrovio".equals("Calrovio")) {
                    // An empty login ID, or one equal to the lowercase literal, becomes the
                    // default login ID that onResume checks before setting the book-room kind.
                    if (loginId.equals("") || loginId.equals("calrovio")) {
                        PreferenceStore.setLoginId(context, "calrovio user");
                    }
                } else {
                    if (loginId.equals("")) {
                        PreferenceStore.setLoginId(context, "calrovio user");
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        PreferenceStore.setContinueBookId(context, "");
        if (!PreferenceStore.isFirstExec(context)) {
            initDefaults(context);
        }

        // check close command
        if (intent.getBooleanExtra("APP_FINISH_ALL", false)) {
            exitApp();
        }
        needSplash = intent.getBooleanExtra("APP_NEED_SPLASH", false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // In open-in mode needSplash is never cleared here, so later resumes never reach the exit
        // branch.
        if (needSplash) {
            if (openInMode) {
                if (openInTask == null) {
                    Handler openInHandler = new OpenInHandler(this);
                    openInTask = new EpubImportThread(context, openInHandler, getIntent());
                    openInTask.start();
                }
            } else {
                // companyId holds the decrypted login ID.
                String savedBookId = PreferenceStore.getContinueBookId(context);
                String companyId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));

                // With no book to continue, the bookshelf opens after 1250 ms and the splash
                // layout stays up until then; a saved book ID, such as one stored by a finished
                // import, opens it at once.
                if (savedBookId.equals("")) {
                    if (companyId.equals("calrovio user")) {
                        PreferenceStore.setBookRoomKind(context, 1);
                    }

                    new Handler().postDelayed(new BookShelfLauncher(this), 1250);
                } else {
                    if (companyId.equals("calrovio user")) {
                        PreferenceStore.setBookRoomKind(context, 1);
                    }

                    openBookShelf();
                }
                // Cleared here, so the resume after returning from the bookshelf takes the exit
                // branch below.
                needSplash = false;
            }
        } else if (!needSplash) {
            // exit app after force update
            PreferenceStore.setContinueBookId(context, "");
            exitApp();
        }
    }

    /**
     * Derives defaults from two display checks: a refresh rate under 5 frames per second counts as
     * e-ink, and a diagonal under 7 inches counts as small. A 60 fps, 10-inch screen gets page
     * config 3, line height 1, page-turn effect on and background 3; a 60 fps, 5-inch screen
     * differs only in getting page config 2.
     */
    protected void initDefaults(Context context) {
        // saves initial settings
        PreferenceStore.setFirstExec(context, true);
        PreferenceStore.setVersionCode(context, DeviceUtils.getVersionCode(context));
        boolean einkMode = getWindowManager().getDefaultDisplay().getRefreshRate() < 5.0f;
        PreferenceStore.setEinkMode(context, einkMode);
        PreferenceStore.setUserInitialFontSizeIndex(context, einkMode ? AppConfig2.EINK_FONT_SIZE_INDEX : AppConfig2.DEFAULT_FONT_SIZE_INDEX);
        PreferenceStore.setUserInitialLineHeight(context, einkMode ? 3 : 1);
        PreferenceStore.setInitialUsingPageTurnEffect(context, einkMode ? false : true);
        double d = DeviceUtils.getScreenDiagonalInches(context);
        if (einkMode || d < 7) {
            PreferenceStore.setInitialPageConfig(context, 2);
        } else {
            PreferenceStore.setInitialPageConfig(context, 3);
        }
        PreferenceStore.setInitialBookBackground(context, einkMode ? 1 : 3);
    }

}
