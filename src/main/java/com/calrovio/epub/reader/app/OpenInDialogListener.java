/*
 * OK handler for OpenInHandler's dialogs: it clears dialogShown, then either shows a stopping
 * message while still downloading, leaving OPEN_IN_FINISHED to finish, or finishes the open-in
 * flow now.
 */
package com.calrovio.epub.reader.app;

import android.content.DialogInterface;

class OpenInDialogListener implements DialogInterface.OnClickListener {
    final OpenInHandler owner;

    OpenInDialogListener(OpenInHandler owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int id) {
        owner.dialogShown = false;
        if (owner.downloading) {
            owner.launcher.showOrUpdateProgress(owner.launcher.getString(R.string.msg_job_stopping));
        } else {
            owner.finishOpenIn();
        }
    }

}
