/*
 * Finishes a settings change in the two-page reader. When a page update is pending, drag mode is
 * switched off in both visible views. Otherwise a refresh restores the reading mode. Every
 * refresh, pending or not, ends with clearSelectionIfChanged.
 */
package com.calrovio.epub.reader.epub;

/**
 * Runs after the host changed the two-page reader's settings: a pending page move ends any drag,
 * otherwise a refresh hides the menus; a refresh also drops the return history when the book
 * position changed.
 */
class UpdateViewsRunnable implements Runnable {
    final ReflowBookTwoPage page;
    final boolean refresh;

    UpdateViewsRunnable(ReflowBookTwoPage page, boolean refresh) {
        this.page = page;
        this.refresh = refresh;
    }

    @Override
    public void run() {
        if (page.hasPendingUpdate) {
            page.getCurrentLeftView().dragMode = false;
            page.getCurrentRightView().dragMode = false;
        }
        // This is the else case of the check above: restoreReadingMode never runs while an update
        // is pending.
        if (page.hasPendingUpdate == false && refresh) {
            page.restoreReadingMode();
        }
        if (refresh) {
            page.clearSelectionIfChanged();
        }
    }
}
