/*
 * Shows a notice about app permissions that cannot be cancelled, with the screen dimmed behind it,
 * until the user agrees; a static field holds at most one instance. showNotice does nothing for a
 * finishing activity or for a user who has already agreed. Otherwise it dismisses any earlier
 * dialog and shows a new one. The OK button stores the agreement, reports true and dismisses the
 * dialog; back only reports false and leaves it open. The callback is held through a
 * WeakReference, so a callback that has been collected simply gets no result.
 */
package com.calrovio.epub.reader.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

import java.lang.ref.WeakReference;

/**
 * Dialog showing the app permission notice
 */
public final class PermissionNoticeDialog extends Dialog implements
        View.OnClickListener {
    /**
     * Weak reference to a callback
     */
    private WeakReference callbackRef = null;

    /**
     * Dialog instance
     */
    private static PermissionNoticeDialog instance = null;

    /**
     * Private constructor
     *
     * @param context  context to be used
     * @param callback callback to receive the result
     */
    private PermissionNoticeDialog(final Context context,
                                   final PermissionNoticeCallback callback) {
        super(context);
        final Window window = getWindow();
        // requestWindowFeature must come before setContentView, because the window features are
        // fixed once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        final WindowManager.LayoutParams windowParams = window.getAttributes();
        // The window dims what is behind it to 0.6, and its background is made transparent so only
        // the layout's own drawing shows.
        windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        windowParams.dimAmount = 0.6f;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.dialog_app_permission_notice);

        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        Resources res = context.getResources();

        final String fullName = res.getString(R.string.app_full_name);

        TextView dialogMessage = (TextView) findViewById(R.id.dialog_msg_begin);

        // From Android M on, the opening message uses the app name twice and the closing message
        // is shown. Older versions use a single-name variant and hide the closing message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogMessage.setText(String.format(res.getString(R.string.dialog_app_permission_notice_msg_begin), fullName, fullName));
        } else {
            dialogMessage.setText(String.format(res.getString(R.string.dialog_app_permission_notice_msg_under_marshmallow), fullName));
        }

        dialogMessage = (TextView) findViewById(R.id.dialog_msg_end);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            dialogMessage.setText(String.format(res.getString(R.string.dialog_app_permission_notice_msg_end), fullName));
            dialogMessage.setVisibility(View.VISIBLE);
        } else {
            dialogMessage.setVisibility(View.GONE);
        }

        final TextView dialogButtonOk = (TextView) findViewById(R.id.dialog_button_ok);
        dialogButtonOk.setVisibility(View.VISIBLE);
        dialogButtonOk.setOnClickListener(this);

        // Not cancelable, so neither back nor a touch outside dismisses the dialog; the back key
        // still reaches onBackPressed below.
        setCancelable(false);
        callbackRef = new WeakReference(callback);
    }

    /**
     * Check and show the notice if necessary
     *
     * @param context  context to be used
     * @param callback callback from a dialog
     * @return if the dialog is shown
     */
    public static synchronized boolean showNotice(final Context context,
                                                  final PermissionNoticeCallback callback) {
        // A finishing activity cannot host a new window, so nothing is shown and the method
        // returns false.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing()) {
                return false;
            }
        }

        if (PreferenceStore.getAgreeUsingUserInfo(context)) {
            return false;
        }

        // Any earlier dialog is dismissed first so that only one notice is ever on screen.
        if (instance != null) {
            instance.dismiss();
            instance = null;
        }

        instance = new PermissionNoticeDialog(context, callback);
        instance.show();
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back reports false but leaves the dialog open, so the user can still agree.
        PermissionNoticeCallback callback = (PermissionNoticeCallback) callbackRef
                .get();
        if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the static slot once this dialog's window is gone, including when its activity is destroyed.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onClick(final View v) {
        // OK stores the agreement and reports true. Cancel reports false and dismisses. Any other
        // id reports false and keeps the dialog open.
        boolean dismiss = true;
        boolean agree = false;
        final int id = v.getId();
        switch (id) {
            case R.id.dialog_button_ok:
                agree = true;
                PreferenceStore.setAgreeUsingUserInfo(v.getContext(), true);
                break;
            case R.id.dialog_button_cancel:
                break;
            default:
                dismiss = false;
                break;
        }

        final PermissionNoticeCallback callback = (PermissionNoticeCallback) callbackRef
                .get();
        if (callback != null) {
            callback.onResult(agree);
        }

        if (dismiss) {
            // The static slot is cleared before dismiss, so onDetachedFromWindow finds another
            // value there and leaves it alone.
            final PermissionNoticeDialog dialog = instance;
            instance = null;
            dialog.dismiss();
        }
    }
}
