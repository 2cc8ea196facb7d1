package com.calrovio.epub.reader.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.calrovio.epub.reader.app.AppMainLauncher;
import com.calrovio.epub.reader.custom.ProgressDialog2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.FixedZoomView;
import com.calrovio.epub.reader.util.DeviceUtils;

/**
 * Owns two progress dialogs: dialog (custom) and progressDialog (platform). dismissDialogs closes
 * both, and onDestroy calls it.
 */
public abstract class BaseActivity extends Activity {

  // Dialogs
  protected ProgressDialog2 dialog = null;
  protected ProgressDialog progressDialog = null;
  public Context context = null;

  /**
   * @param title the message to show
   * @param listener the cancel listener, or null for the default one
   */
  public void showDialog(String title, DialogInterface.OnCancelListener listener) {
    // Only one custom dialog exists at a time. While one is held, this call does nothing and the
    // new title is dropped.
    if (dialog == null) {
      // The default cancel listener dismisses both dialogs, not only this one.
      if (listener == null) listener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface di) {
          dismissDialogs();
        }
      };

      // context must be an Activity; onCreate sets it to this, so call this only after onCreate.
      dialog = ProgressDialog2.showProgress(context, ((Activity) context).getWindow(), title, true,
          listener);

      if (dialog != null) {
        dialog.setCanceledOnTouchOutside(false);
      }
    }
  }

  /**
   * 다이얼로그와 줌 컨트롤이 나타나는 다이얼로그를 보여줄 때 사용한다.
   * 
   * @param title 다이얼로그에 나타낼 문자열 지정
   * @param view 줌 관련 처리를 해야 하는 View 를 지정
   */
  protected void showZoomDialog(String title, FixedZoomView view) {
    // Same single-dialog guard as showDialog.
    if (dialog == null) {
      dialog =
          ProgressDialog2.showProgressWithZoom(context, ((Activity) context).getWindow(), title,
              true, view, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                  dismissDialogs();
                }
              });

      if (dialog != null) {
        dialog.setCanceledOnTouchOutside(false);
      }
    }
  }

  /**
   * Show the progress dialog.
   * 
   * @param cancelable true if you can cancel with back key.
   */
  protected void showCancelableDialog(String message, final boolean cancelable) {
    // When cancelable is false, DelayedRedisplayListener shows the dialog again 50 ms after the
    // back key cancels it.
    if (dialog == null) {
      dialog = ProgressDialog2.showProgress(context, ((Activity) context).getWindow(), message,
          true, new DelayedRedisplayListener(this, cancelable));

      if (dialog != null) {
        dialog.setCanceledOnTouchOutside(false);
      }
    }
  }

  /**
   * Dismiss all dialogs.
   */
  public void dismissDialogs() {
    // A dialog that exists but is no longer showing also has its reference cleared, so the show
    // methods can open a new one.
    if (dialog != null) {
      if (dialog.isShowing()) dialog.dismiss();
      dialog = null;
    }

    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  protected void exitToLauncher() {
    Intent intent = new Intent(BaseActivity.this, AppMainLauncher.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Finishes all activities without a splash; restartWithSplash sends the opposite pair. With
    // CLEAR_TOP and SINGLE_TOP, an existing launcher instance receives these extras through
    // onNewIntent.
    intent.putExtra("APP_FINISH_ALL", true);
    intent.putExtra("APP_NEED_SPLASH", false);
    startActivity(intent);
    // 0, 0 turns off the transition animation.
    overridePendingTransition(0, 0);
  }

  protected void restartWithSplash() {
    Intent intent = new Intent(BaseActivity.this, AppMainLauncher.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    intent.putExtra("APP_FINISH_ALL", false);
    intent.putExtra("APP_NEED_SPLASH", true);
    startActivity(intent);
    overridePendingTransition(0, 0);
  }

  /**
   * @param message the message to show
   * @param listener the cancel listener, or null for one that does nothing
   */
  public void showProgress(String message, DialogInterface.OnCancelListener listener) {
    if (listener == null) {
      listener = new NoOpCancelListener(this);
    }
    // The back key can cancel this dialog; touching outside cannot.
    progressDialog = ProgressDialog.show(context, "", message, true, true, listener);
    if (progressDialog != null) {
      progressDialog.setCanceledOnTouchOutside(false);
    }
  }

  /**
   * 메시지를 띄우며 취소 가능한 다이얼로그를 형성시킬 때 사용합니다.
   * 
   * @param message the message to show
   */
  public void showDefaultDialog(String message) {
    showCancelableDialog(message, true);
  }

  public void showProgressDialog(String msg) {
    progressDialog =
        ProgressDialog.show(context, "", msg, true, true, new DialogInterface.OnCancelListener() {
          public void onCancel(DialogInterface dialog) {

          }
        });

    if (progressDialog != null) {
      progressDialog.setCanceledOnTouchOutside(false);
    }
  }

  public void updateProgressMessage(String msg) {
    if (progressDialog != null) {
      if (progressDialog.isShowing()) {
        progressDialog.setMessage(msg);
      }
    }
  }

  /**
   * 진행 다이얼로그가 보이지 않으면 새로 띄우고, 보이면 메시지만 갱신합니다.
   * 
   * @param msg the message to show
   */
  public void showOrUpdateProgress(String msg) {
    if (progressDialog == null) {
      // A closed dialog's reference is dropped and a new dialog is shown. A visible dialog only
      // has its message changed.
      showProgressDialog(msg);
    } else if (!progressDialog.isShowing()) {
      progressDialog = null;
      showProgressDialog(msg);
    } else {
      updateProgressMessage(msg);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The dialog helpers cast this context to Activity, so they must not run before this line.
    context = this;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    dismissDialogs();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResume() {
    super.onResume();
    // Screen brightness is reapplied from preferences on every resume.
    int progressLevel = PreferenceStore.getScreenBright(context);
    DeviceUtils.setBrightness(context, progressLevel);
  }

}
