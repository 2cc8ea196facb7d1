/*
 * Acts only after each edit, toggling the viewer's clear button by the text's length; the other
 * two callbacks do nothing.
 */
package com.calrovio.epub.opds.view;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Shows the search box's clear button only while the box holds text.
 */
class SearchTextWatcher implements TextWatcher {
	final OpdsCatalogViewer viewer;

	SearchTextWatcher(OpdsCatalogViewer viewer) {
		this.viewer = viewer;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// INVISIBLE keeps the button's space, so the box does not shift as it toggles.
		viewer.searchClearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
	}
}
