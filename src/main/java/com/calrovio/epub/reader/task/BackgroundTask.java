/*
 * Base thread for long-running work with an explicit TaskState. start runs only from IDLE, run
 * marks RUNNING before calling doWork, and cancel only moves RUNNING to CANCELING, while interrupt
 * is disabled. doWork must therefore poll state to notice cancellation, and it must set IDLE or
 * TERMINATED itself, otherwise isRunning stays true.
 */
package com.calrovio.epub.reader.task;

import android.os.Handler;

public abstract class BackgroundTask extends Thread {
  protected Handler handler = null;
  protected TaskState state = null;

  protected BackgroundTask(Handler handler) {
    this.handler = handler;
    state = TaskState.IDLE;
  }

  protected boolean canCancel() {
    return true;
  }

  public final boolean isRunning() {
    // Returns true for RUNNING, CANCELING and FAULT, including after a failure.
    return (state != TaskState.IDLE && state != TaskState.TERMINATED);
  }

  protected abstract void doWork();

  public final synchronized void cancel() {
    synchronized (state) {
      if (state == TaskState.RUNNING && canCancel()) {
        state = TaskState.CANCELING;
      }
    }
  }

  @Override
  public final void interrupt() {
  }

  @Override
  public final void run() {
    state = TaskState.RUNNING;
    doWork();
  }

  @Override
  public final synchronized void start() {
    // A second start call, or a start after the state has changed, is ignored instead of throwing.
    if (state == TaskState.IDLE) super.start();
  }
}
