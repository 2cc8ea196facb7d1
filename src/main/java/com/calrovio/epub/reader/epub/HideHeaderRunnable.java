/*
 * Reads nightModeCheck and context from the reader at run time and fades the box only while it is
 * VISIBLE, using the same R.anim.disappear animation as the brightness hide.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

/**
 * Fades out the two-page reader's orientation-lock check box if it is still showing.
 */
class HideHeaderRunnable implements Runnable {
    private final ReflowBookTwoPage page;

    HideHeaderRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        if (page.nightModeCheck.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation franimation = AnimationUtils.loadAnimation(
                page.context, R.anim.disappear);
        page.nightModeCheck.startAnimation(franimation);
        // INVISIBLE, unlike GONE, keeps the box's space in the layout, so the surrounding views do
        // not shift when it hides.
        page.nightModeCheck.setVisibility(View.INVISIBLE);
    }
}
