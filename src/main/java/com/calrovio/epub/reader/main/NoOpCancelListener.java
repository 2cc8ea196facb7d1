/*
 * Cancel listener whose onCancel does nothing. BaseActivity.showProgress uses it when no listener
 * is given.
 */
package com.calrovio.epub.reader.main;

import android.content.DialogInterface;

class NoOpCancelListener implements DialogInterface.OnCancelListener {
  final BaseActivity owner;

  NoOpCancelListener(BaseActivity activity) {
    super();
    this.owner = activity;
  }

  @Override
  public void onCancel(DialogInterface dialog) {

  }
}
