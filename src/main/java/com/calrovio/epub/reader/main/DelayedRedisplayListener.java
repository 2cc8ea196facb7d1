/*
 * Cancel listener for BaseActivity progress dialogs. When the dialog is not cancelable, it reopens
 * the dialog 50 ms after a cancel, so a back press cannot leave it closed.
 */
package com.calrovio.epub.reader.main;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;

class DelayedRedisplayListener implements DialogInterface.OnCancelListener {
  final BaseActivity owner;

  DelayedRedisplayListener(BaseActivity p0, boolean p1) {
    super();
    this.owner = p0;

    cancelable = p1;
    // Reads owner.context, which BaseActivity assigns in onCreate, so the listener must be created
    // after onCreate has run.
    handler = new Handler(owner.context.getMainLooper());
  }

  @Override
  public void onCancel(DialogInterface p0) {
    if (cancelable == false) {
      handler.postDelayed(new DialogShowRunnable(this, (Dialog) p0), 50);
    }
  }

  final boolean cancelable;
  private Handler handler;
}
