/*
 * Fades out the auto-turn check box with the disappear animation and makes it INVISIBLE, so it
 * keeps its layout space, unlike the GONE used by HideControlsTask.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

class HideSearchBarTask implements Runnable {
    final ReflowBookOnePage page;

    HideSearchBarTask(ReflowBookOnePage page) {
        this.page = page;
    }

    @Override
    public void run() {
        // The task does nothing unless the box is currently VISIBLE, so a repeat post plays no
        // second fade.
        if (page.autoTurnCheckBox.getVisibility() != View.VISIBLE) {
            return;
        }

        final Animation hideAnimation = AnimationUtils.loadAnimation(page.context, R.anim.disappear);
        page.autoTurnCheckBox.startAnimation(hideAnimation);
        page.autoTurnCheckBox.setVisibility(View.INVISIBLE);
    }
}
