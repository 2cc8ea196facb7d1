/*
 * Runnable that hides the page's brightness container. If the container is visible, the disappear
 * animation starts and the container is set to GONE, so it no longer takes layout space; otherwise
 * nothing happens.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

class HideViewRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    HideViewRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        if (page.brightnessContainer.getVisibility() == View.VISIBLE) {
            Animation franimation = AnimationUtils.loadAnimation(
                    page.context, R.anim.disappear);
            page.brightnessContainer.startAnimation(franimation);
            page.brightnessContainer.setVisibility(View.GONE);
        }
    }
}
