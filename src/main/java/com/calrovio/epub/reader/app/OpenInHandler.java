/*
 * Turns ImportStatus messages from the EpubImportThread into progress text, error dialogs and the
 * last step of the open-in flow. The downloading and dialogShown flags are shared with
 * OpenInDialogListener. finishOpenIn runs on OPEN_IN_FINISHED when no dialog is up, or from a
 * dialog's OK button once downloading is false, so an error stays on screen until it is dismissed.
 * A successful import stores the book to continue, starts a fresh AppMainLauncher with a plain
 * intent and finishes this one.
 */
package com.calrovio.epub.reader.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.file.ImportStatus;

final class OpenInHandler extends Handler {

    AppMainLauncher launcher = null;
    boolean downloading = false;
    boolean dialogShown = false;
    private boolean importDone = false;

    public OpenInHandler(AppMainLauncher launcher) {
        this.launcher = launcher;
    }

    final void finishOpenIn() {
        launcher.dismissDialogs();
        // Without a successful import, the whole app exits instead.
        if (importDone) {
            Intent intent = new Intent(launcher, launcher.getClass());
            launcher.startActivity(intent);
            launcher.overridePendingTransition(0, 0);
            launcher.finish();
        } else {
            launcher.exitApp();
        }
    }

    private void showMessageRes(int msgId) {
        showMessage(launcher.getString(msgId));
    }

    private void showMessage(String msg) {
        // Any open progress dialog is dismissed first; the new dialog is not cancelable, so only
        // OK closes it, and dialogShown stays true until then.
        launcher.dismissDialogs();
        dialogShown = true;

        new AlertDialog.Builder(launcher).setTitle(launcher.getString(R.string.app_full_name)).setMessage(msg)
                .setCancelable(false).setPositiveButton(launcher.getString(R.string.label_ok), new OpenInDialogListener(this)).create().show();
    }

    @Override
    public void handleMessage(Message msg) {
        // msg.what must be an ImportStatus ordinal; any other value throws
        // ArrayIndexOutOfBoundsException.
        ImportStatus task = ImportStatus.values()[msg.what];
        switch (task) {
            case OPEN_IN_STARTED:
                downloading = true;
                break;
            case INVALID_FILE_EXT:
                showMessageRes(R.string.open_in_no_support_file_ext);
                break;
            case SAVE_ATTACHED_FILE_FIRST:
                showMessageRes(R.string.open_in_save_file);
                break;
            case DOWNLOAD_EPUB_STARTED:
                String downText = launcher.getString(R.string.open_in_downloading);
                launcher.showOrUpdateProgress(downText + "  ");
                break;
            case DOWNLOAD_EPUB_FAILED:
                showMessage((String) msg.obj);
                break;
            case DOWNLOADING_EPUB:
                // msg.obj carries a status string, shown in brackets on a second line.
                downText = launcher.getString(R.string.open_in_downloading) + "       \n[ " + (String) msg.obj + " ]";
                launcher.showOrUpdateProgress(downText);
                break;
            case DOWNLOAD_EPUB_FINISHED:
                launcher.dismissDialogs();
                break;
            case IMPORT_EPUB_STARTED:
                String importText = launcher.getString(R.string.open_in_importing);
                launcher.showOrUpdateProgress(importText);
                break;
            case NO_SDCARD_PERMISSION:
                showMessageRes(R.string.open_in_sdcard_no_permission);
                break;
            case MAKE_EPUB_PKG_FOLDER_FAILED:
                showMessageRes(R.string.open_in_error_create_epub_pkg_folder);
                break;
            case UNZIP_FAILED:
                showMessageRes(R.string.open_in_importing_error);
                break;
            case DRM_NOT_ALLOWED:
                showMessageRes(R.string.book_list_msg_not_support_drm);
                break;
            case OPEN_IN_FINISHED:
                String bookId = (String) msg.obj;
                // An empty book ID leaves importDone false, so finishOpenIn exits instead of
                // restarting the launcher.
                if (!bookId.isEmpty()) {
                    PreferenceStore.setContinueBookId(launcher, bookId);
                    PreferenceStore.setBookRoomKind(launcher, 2);
                    PreferenceStore.setBookShelfSortOpt(launcher, 1);
                    importDone = true;
                }
                downloading = false;
                // If an error dialog is still up, finishing waits for its OK button.
                if (!dialogShown) {
                    finishOpenIn();
                }
                break;
            default:
                break;
        }
    }
}
