/*
 * Underlines text in a given color by reflectively calling a two-argument setUnderlineText on
 * TextPaint, falling back to a plain underline when that call fails.
 */
package com.calrovio.epub.lib.example.adapter;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

final class UnderlineSpan extends CharacterStyle implements UpdateAppearance {
    private final int color;
    public UnderlineSpan(int color) {
        super();
        this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Passes the color with a thickness of 2.0; any exception, including the method being
        // absent, leads to the default underline.
        try {
            TextPaint.class.getMethod("setUnderlineText", int.class,
                    float.class).invoke(ds, this.color, 2.0f);
        } catch(Exception e) {
            // No such method
            ds.setUnderlineText(true);
        }
    }
}
