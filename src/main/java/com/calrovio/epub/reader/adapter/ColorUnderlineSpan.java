/*
 * Character span that draws its text's underline in the given color when TextPaint exposes a
 * public setUnderlineText(int, float), and a plain underline otherwise.
 */
package com.calrovio.epub.reader.adapter;

import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import java.lang.reflect.Method;

final class ColorUnderlineSpan extends CharacterStyle implements UpdateAppearance {
	final MemoListAdapter owner;	
    private final int color;
	
    public ColorUnderlineSpan(MemoListAdapter owner, int color) {
    	super();
    	this.owner = owner;
    	this.color = color;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        // Colored underline via hidden API; falls back to a plain underline
        try {
            // getMethod finds only public methods whose parameters are exactly an int and a float;
            // a failed lookup or a failed invoke of any Exception type falls through to the catch
            // below.
            Method method = TextPaint.class.getMethod("setUnderlineText", int.class, float.class);
            method.invoke(paint, color, 2f);
        } catch (Exception e) {
        	paint.setUnderlineText(true);
        }
    }

}
