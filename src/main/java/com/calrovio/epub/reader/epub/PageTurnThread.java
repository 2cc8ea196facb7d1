/*
 * Waits until every web view of the page has loaded, then turns the page by posting one message to
 * the UI handler, chosen by the backwardTurnPending and flagE direction flags and by whether
 * animation applies. Afterwards it clears those flags and flagC. Any exception ends the thread
 * silently.
 */
package com.calrovio.epub.reader.epub;

import android.os.Message;

import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.ReaderFlags;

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
            // Polls every 100 ms; an interrupt is swallowed, so the wait ends only when
            // allWebViewsLoaded returns true.
            while (!page.allWebViewsLoaded()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
            }
            page.dismissDialogs();
            page.isDualPage = false;
            // With animation off, globally or through flagC, a backward turn posts 1301 and a
            // forward turn 1302, both with arg1 0; backward wins when both flags are set.
            if (ReaderFlags.animationDisabled || page.flagC) {
                if (page.backwardTurnPending) {
                    Message msg = page.uiHandler.obtainMessage(1301);
                    msg.arg1 = 0;
                    page.uiHandler.sendMessage(msg);
                } else if (page.flagE) {
                    Message msg = page.uiHandler.obtainMessage(1302);
                    msg.arg1 = 0;
                    page.uiHandler.sendMessage(msg);
                }
            } else if (AppConfig.pageAnimationEnabled && page.flagD) {
                if (page.backwardTurnPending) {
                    if (page.isTwoPageMode()) {
                        page.uiHandler.sendEmptyMessage(2003);
                    } else {
                        page.uiHandler.sendEmptyMessage(2004);
                    }
                } else if (page.flagE) {
                    if (page.isTwoPageMode()) {
                        page.uiHandler.sendEmptyMessage(2004);
                    } else {
                        page.uiHandler.sendEmptyMessage(2003);
                    }
                }
            } else if (page.backwardTurnPending) {
                Message msg = page.uiHandler.obtainMessage(1301);
                msg.arg1 = 0;
                page.uiHandler.sendMessage(msg);
            } else if (page.flagE) {
                Message msg = page.uiHandler.obtainMessage(1302);
                msg.arg1 = 0;
                page.uiHandler.sendMessage(msg);
            }
            // Flags are cleared even when neither was set and no message went out.
            page.backwardTurnPending = false;
            page.flagE = false;
            page.flagC = false;
        } catch (Exception e) {
        }
    }
}
