/*
 * Runnable that re-shows one Dialog when it runs. DelayedRedisplayListener posts it after a
 * cancel.
 */
package com.calrovio.epub.reader.main;

import android.app.Dialog;

final class DialogShowRunnable implements Runnable {
  final DelayedRedisplayListener owner;

  DialogShowRunnable(DelayedRedisplayListener p0, Dialog p1) {
    super();
    this.owner = p0;

    dialog = null;
    dialog = p1;
  }

  @Override
  public void run() {

    // A null dialog makes the run a no-op instead of an exception.
    if (dialog != null) {
      dialog.show();
    }
  }

  private Dialog dialog;
}
