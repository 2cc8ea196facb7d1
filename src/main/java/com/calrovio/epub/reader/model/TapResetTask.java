/*
 * A Runnable that sets a SwipeDetector's tapCount back to 1, ending a tap sequence after
 * scheduleTapReset's delay.
 */
package com.calrovio.epub.reader.model;

class TapResetTask implements Runnable {
  final SwipeDetector detector;

  TapResetTask(SwipeDetector detector) {
    this.detector = detector;
  }

  @Override
  public void run() {
    detector.tapCount = 1;
  }
}
