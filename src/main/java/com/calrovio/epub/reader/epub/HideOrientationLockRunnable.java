/*
 * Runnable that fades out the page's orientation-lock checkbox with the disappear animation and
 * then makes it invisible. It does nothing if the checkbox is not currently visible.
 */
package com.calrovio.epub.reader.epub;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.calrovio.epub.reader.app.R;

class HideOrientationLockRunnable implements Runnable {
    private final ReflowBookScrollPage page;

    HideOrientationLockRunnable(ReflowBookScrollPage page) {
        this.page = page;
    }
    
    @Override
    public void run() {
        // The early return keeps the animation from replaying on a checkbox that is already hidden
        // or gone.
        if (page.orientationLockCheckBox.getVisibility() != View.VISIBLE) {
            return;
        }

        Animation franimation = AnimationUtils.loadAnimation(
                page.context, R.anim.disappear);
        page.orientationLockCheckBox.startAnimation(franimation);
        page.orientationLockCheckBox.setVisibility(View.INVISIBLE);
    }
}
