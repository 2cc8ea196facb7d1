package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;

/**
 * Waits until every web view has loaded, dispatches at most one pending turn to the active view's
 * handler, then clears the turn flags.
 */
class PageTurnThread extends Thread {
    int targetPage = -1;
    final ReflowBookTwoPage page;

    public PageTurnThread(ReflowBookTwoPage page, int targetPage) {
        this.page = page;
        this.targetPage = targetPage;
    }

    @Override
    public void run() {
        try {
            // Polls every 100 ms and ignores interrupts; if the views never finish loading, the
            // thread never ends.
            while (!page.allWebViewsLoaded()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            page.updatePageInfo();
            page.isDualPage = false;
            // With no animation, backward sends 1301 and forward sends 1302, both with arg1 0.
            // Backward wins when both flags are set.
            if (ReaderFlags.animationDisabled || page.skipAnimation) {
                if (page.backwardTurnPending) {
                    Message msg = page.getActiveView().handler.obtainMessage(1301);
                    msg.arg1 = 0;
                    page.getActiveView().handler.sendMessage(msg);
                } else if (page.forwardTurnPending) {
                    Message msg = page.getActiveView().handler.obtainMessage(1302);
                    msg.arg1 = 0;
                    page.getActiveView().handler.sendMessage(msg);
                }
            } else if (AppConfig.pageAnimationEnabled && page.curlEnabled) {
                if (page.backwardTurnPending) {
                    if (page.isTwoPageMode()) {
                        page.getActiveView().handler.sendEmptyMessage(2003);
                    } else {
                        page.getActiveView().handler.sendEmptyMessage(2004);
                    }
                } else if (page.forwardTurnPending) {
                    if (page.isTwoPageMode()) {
                        page.getActiveView().handler.sendEmptyMessage(2004);
                    } else {
                        page.getActiveView().handler.sendEmptyMessage(2003);
                    }
                }
            } else if (page.backwardTurnPending) {
                Message msg = page.getActiveView().handler.obtainMessage(1301);
                msg.arg1 = 0;
                page.getActiveView().handler.sendMessage(msg);
            } else if (page.forwardTurnPending) {
                Message msg = page.getActiveView().handler.obtainMessage(1302);
                msg.arg1 = 0;
                page.getActiveView().handler.sendMessage(msg);
            }
            // If an exception is thrown before this point, the catch below leaves these flags set.
            page.backwardTurnPending = false;
            page.forwardTurnPending = false;
            page.skipAnimation = false;
        } catch (Exception e) {
        }
    }
}
