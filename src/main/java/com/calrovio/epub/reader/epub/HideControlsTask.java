/*
 * Fades out the brightness control container with the disappear animation and then sets it GONE; a
 * container that is already not VISIBLE is left alone.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

class HideControlsTask implements Runnable {
    final ReflowBookOnePage page;

    HideControlsTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // This check keeps a repeated post from replaying the fade on a container that is already
        // hidden.
        if (page.brightnessControlContainer.getVisibility() != View.VISIBLE) {
            return;
        }

        final Animation hideAnimation = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
        page.brightnessControlContainer.startAnimation(hideAnimation);
        page.brightnessControlContainer.setVisibility(View.GONE);
    }
}
