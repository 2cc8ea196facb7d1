/*
 * Only a meta tag with name="viewport" in double quotes and whole-number width and height counts,
 * and the scale keeps the aspect: a 600x800 viewport in a 1200x800 area fits as 600x800.
 */
package com.calrovio.epub.stubs;

import android.view.View;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page sizing the fixed readers' native call does, in Java: a fixed page's size is its
 * viewport (width=..., height=...), fitted whole into the area one page of the screen has.
 */
final class FixedPageSize {

	private static final Pattern WIDTH = Pattern.compile("width\\s*=\\s*(\\d+)");
	private static final Pattern HEIGHT = Pattern.compile("height\\s*=\\s*(\\d+)");

	private FixedPageSize() {
	}

	/** The page of this file fitted into areaWidth x areaHeight: {width, height}; the whole area when it has no viewport. */
	static int[] fit(String fileUrl, int areaWidth, int areaHeight) {
		byte[] bytes = ShadowReflowWebView.chapterBytes(fileUrl);
		String html = bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
		Matcher meta = Pattern.compile("<meta[^>]*name=\"viewport\"[^>]*>").matcher(html);
		if (!meta.find()) {
			return new int[] {areaWidth, areaHeight};
		}
		Matcher w = WIDTH.matcher(meta.group());
		Matcher h = HEIGHT.matcher(meta.group());
		if (!w.find() || !h.find()) {
			return new int[] {areaWidth, areaHeight};
		}
		float pageWidth = Integer.parseInt(w.group(1));
		float pageHeight = Integer.parseInt(h.group(1));
		float scale = Math.min(areaWidth / pageWidth, areaHeight / pageHeight);
		return new int[] {Math.round(pageWidth * scale), Math.round(pageHeight * scale)};
	}

	/** Gives the view, when it is one, this width and height. */
	static void size(Object view, int width, int height) {
		if (view instanceof View && ((View) view).getLayoutParams() != null) {
			ViewGroup.LayoutParams params = ((View) view).getLayoutParams();
			params.width = width;
			params.height = height;
			((View) view).setLayoutParams(params);
		}
	}
}
