/*
 * Holds the two-page reader and reads its brightnessControlContainer and context fields only when
 * run, so it must run on the thread that owns those views.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

/**
 * Fades out the two-page reader's brightness panel if it is still showing.
 */
class HideBrightnessRunnable implements Runnable {
    private final ReflowBookTwoPage page;

    HideBrightnessRunnable(ReflowBookTwoPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // A panel that is already GONE or INVISIBLE is left alone, so running this twice plays the
        // fade only once.
        if (page.brightnessControlContainer.getVisibility() == View.VISIBLE) {
            Animation franimation = AnimationUtils.loadAnimation(
                    page.context, R.anim.disappear);
            page.brightnessControlContainer.startAnimation(franimation);
            page.brightnessControlContainer.setVisibility(View.GONE);
        }
    }
}
