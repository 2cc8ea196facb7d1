/*
 * A Runnable that clears every shape from the highlight view when it runs; scheduleRedraw posts it
 * after 30 ms.
 */
package com.calrovio.epub.reader.epub.view;

class HighlightRefresher implements Runnable {
  final EPubTtsHighlightView outer;
  final EPubTtsHighlightView view;

  HighlightRefresher(EPubTtsHighlightView outer, EPubTtsHighlightView view) {
    this.outer = outer;
    this.view = view;
  }

  @Override
  public void run() {
    view.clearShapes();
  }
}
