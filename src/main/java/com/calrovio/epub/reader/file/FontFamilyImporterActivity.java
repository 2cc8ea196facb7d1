/*
 * Walks the file entries that the file list marked DONE, one font family at a time, and lets the
 * user set a display name and language and view the valid font files before confirming.
 * advanceToNextFont moves currentIndex to the next DONE file, asks FontManager.fillSelection to
 * fill a FontDownloadRequest, and marks entries without a selection UNABLE. onClick moves the
 * screen from the language step to the file step, then collects the request into confirmedFonts.
 * finishImport either saves every confirmed request, dropping those saveSelection rejects and
 * returning their count, or cancels; both return the entry list with its changed states and clear
 * the font cache.
 */
package com.calrovio.epub.reader.file;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.font.FontDownloadRequest;
import com.calrovio.epub.reader.font.FontLangType;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.main.BaseActivity;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Activity for handling font importing.
 */
public class FontFamilyImporterActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	// Views for navigation bar
	private ImageView nextButton;
	private ImageView confirmButton;
	private TextView badgeView;

	// Views for display name
	private TextView fontFileNameView;
	private EditText displayNameEdit;

	// Views for language selection
	private RelativeLayout languageSelectorLayout;
	private ListView languageList;
	private FontLanguageAdapter languageAdapter = null;

	// Views for font files selection
	private RelativeLayout fontFileSelectorLayout;
	private TextView validFilesLabel;
	private ListView fontFileList;
	private FontFileAdapter fontFileAdapter = null;

	private ArrayList fileItems = null;
	/**
	 * Selected files not yet reached. It starts at the count sent by the file list and drops by
	 * one for each DONE file examined, whether or not that file yields a selection; at zero or
	 * below the badge hides and the file step shows confirm instead of next.
	 */
	private int remainingCount = 0;
	/**
	 * Position in fileItems of the current entry; starts at -1 so the first advance begins at
	 * index 0.
	 */
	private int currentIndex = -1;
	/**
	 * Requests the user confirmed, saved only when finishImport runs without cancelling.
	 */
	private ArrayList confirmedFonts = new ArrayList();

	/**
	 * Request being edited; null when none is loaded or after it has been collected.
	 */
	FontDownloadRequest currentFont = null;

	private FontManager fontLoader = null;

	/**
	 * Initialize views.
	 */
	private void initViews() {
		ActionBar actionBar = getActionBar();

		// Make actionbar items visible.
		String title = getResources().getString(R.string.label_import_fonts);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(
				R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);

		LinearLayout doneLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.action_bar_next_or_confirm, null);

		actionBar.setCustomView(doneLayout, new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT));

		nextButton = (ImageView) findViewById(R.id.action_next_btn);
		nextButton.setOnClickListener(this);

		confirmButton = (ImageView) findViewById(R.id.action_confirm_btn);
		confirmButton.setOnClickListener(this);

		badgeView = (TextView) findViewById(R.id.action_btn_badge);

		fontFileNameView = (TextView) findViewById(R.id.font_file_name);
		TextView label2 = (TextView) findViewById(R.id.label_font_display_name);
		label2.setText(getResources().getString(R.string.label_display_name)
				+ ":");
		displayNameEdit = (EditText) findViewById(R.id.edittext_font_display_name);
		displayNameEdit.setOnEditorActionListener(new NameEditorActionListener(
				this));

		languageSelectorLayout = (RelativeLayout) findViewById(R.id.layout_font_language_selector);
		languageSelectorLayout.setVisibility(View.VISIBLE);
		languageList = (ListView) findViewById(R.id.listview_font_language);
		languageList.setOnItemClickListener(this);

		fontFileSelectorLayout = (RelativeLayout) findViewById(R.id.layout_font_file_selector);
		fontFileSelectorLayout.setVisibility(View.INVISIBLE);
		validFilesLabel = (TextView) findViewById(R.id.label_valid_font_files);
		fontFileList = (ListView) findViewById(R.id.listview_font_file);
	}

	/**
	 * Saves all the font families, and returns to file selector.
	 * 
	 * @param cancelled
	 *            If true, all the selection will not be saved.
	 */
	private void finishImport(boolean cancelled) {
		Intent intent = new Intent();

		// A cancel returns the list without a count, so the file list sees zero imported.
		if (cancelled) {
			intent.putParcelableArrayListExtra(
					"intent_extra_external_font_file_list", fileItems);
			setResult(Activity.RESULT_CANCELED, intent);
		} else {
			// Each confirmed font is saved. A saved entry becomes UNABLE so it cannot be picked
			// again, and a failed one is dropped through the iterator, so the count below is the
			// number actually saved: three confirmed with one failure returns 2.
			Iterator iterator = confirmedFonts.iterator();
			while (iterator.hasNext()) {
				FontDownloadRequest font = (FontDownloadRequest) iterator
						.next();

				if (fontLoader.saveSelection(font)) {
					font.fileEntry.state = FileState.UNABLE;
				} else {
					iterator.remove();
				}
			}

			intent.putParcelableArrayListExtra(
					"intent_extra_external_font_file_list", fileItems);
			intent.putExtra("intent_extra_imported_font_file_count",
					confirmedFonts.size());
			setResult(Activity.RESULT_OK, intent);
		}

		// Clear font file cache.
		fontLoader.clearFontCache();

		super.finish();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	/**
	 * Initialize the list of font names and font files of selected families.
	 */
	private void initData() {
		fontLoader = new FontManager(this);

		fileItems = getIntent().getParcelableArrayListExtra(
				"intent_extra_external_font_file_list");
		remainingCount = getIntent().getIntExtra(
				"intent_extra_target_font_file_count", 0);

		// A zero or missing count ends at once as a cancel.
		if (remainingCount <= 0) {
			finishImport(true);
			return;
		}

		languageAdapter = new FontLanguageAdapter(this);
		languageList.setAdapter(languageAdapter);
		fontFileAdapter = new FontFileAdapter(this);
		fontFileList.setAdapter(fontFileAdapter);

		// The adapters must exist first, since advancing fills them; if no DONE file yields a
		// selection the import also ends as a cancel, carrying back any entries already marked
		// UNABLE.
		if (!advanceToNextFont()) {
			finishImport(true);
		}
	}

	/**
	 * Hide present keyboard on screen.
	 */
	final void hideKeyboard() {
		// The window token comes from the focused view, so nothing is done when no view has focus.
		if (getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * Advance to head of next font family.
	 * 
	 * @return true if a next font family was found.
	 */
	private boolean advanceToNextFont() {
		FontDownloadRequest nextFont = null;
		currentFont = null;

		// Resumes just after the last entry handled; entries that are not DONE files are skipped
		// without changing remainingCount.
		for (currentIndex++; currentIndex < fileItems.size(); currentIndex++) {
			BookInfo fileEntry = (BookInfo) fileItems.get(currentIndex);

			if (fileEntry.kind != FileEntryType.FILE
					|| fileEntry.state != FileState.DONE) {
				continue;
			}

			remainingCount--;
			FontDownloadRequest font = new FontDownloadRequest();
			font.fileEntry = fileEntry;

			// If font family has any possibly selectable fonts,
			// break the loop.
			if (fontLoader.fillSelection(font)) {
				nextFont = font;
				break;
			}
			fileEntry.state = FileState.UNABLE;
		}

		// If any next available font family exists, set up the screen.
		if (nextFont != null) {
			currentFont = nextFont;

			String path = currentFont.fileEntry.path;
			fontFileNameView.setText(path);
			// The name field starts from the request's path value; onClick stores the edited text
			// back into path when the font is collected.
			displayNameEdit.setText(currentFont.path);

			// Each new family starts on the language step.
			languageSelectorLayout.setVisibility(View.VISIBLE);
			fontFileSelectorLayout.setVisibility(View.INVISIBLE);

			validFilesLabel.setText(getResources().getString(
					R.string.label_valid_font_files)
					+ ": " + currentFont.entries.size());

			// The default language is the adapter's current choice; it is read again when Next is
			// pressed.
			currentFont.lang = ((FontLangType) languageAdapter
					.getSelectedItem());
			fontFileAdapter.setFamily(currentFont);
			fontFileList.setSelection(0);

			nextButton.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.INVISIBLE);
			// The badge shows how many selected files are still to come and hides at zero instead
			// of showing 0.
			if (remainingCount <= 0) {
				badgeView.setVisibility(View.INVISIBLE);
			} else {
				badgeView.setText("" + remainingCount);
			}
		}

		return nextFont != null;
	}

	// EVENT **************************************************

	/**
	 * Abort import and return to previous activity.
	 */
	@Override
	public void onBackPressed() {
		finishImport(true);
	}

	/**
	 * Handle click of UI buttons.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		// The language step accepts only Next. It stores the chosen language, switches to the file
		// step, and shows confirm instead of next when no selected files remain.
		if (languageSelectorLayout.getVisibility() == View.VISIBLE) {
			if (id == R.id.action_next_btn) {
				currentFont.lang = ((FontLangType) languageAdapter
						.getSelectedItem());
				languageSelectorLayout.setVisibility(View.INVISIBLE);
				fontFileSelectorLayout.setVisibility(View.VISIBLE);

				fontFileAdapter.notifyDataSetChanged();

				if (remainingCount <= 0) {
					nextButton.setVisibility(View.INVISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
				} else {
					nextButton.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			// The file step reacts only to next and confirm.
			if (id != R.id.action_next_btn && id != R.id.action_confirm_btn) {
				return;
			}

			// Only a request whose entry is still DONE is collected, with the edited text as its
			// display name; clearing currentFont keeps it from being added twice.
			if (currentFont != null
					&& currentFont.fileEntry.state == FileState.DONE) {
				currentFont.path = displayNameEdit.getText().toString();
				confirmedFonts.add(currentFont);
				currentFont = null;
			}

			// Confirm saves what has been collected now; Next moves to the following family and
			// saves when none is left.
			if (id == R.id.action_confirm_btn) {
				finishImport(false);
			} else {
				// When no further font is found, the fonts gathered so far are saved.
				if (!advanceToNextFont()) {
					finishImport(false);
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_font_family_importer);

		// initViews must come first, since initData sets adapters and labels on the views it
		// finds.
		initViews();
		initData();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap in the language list changes the adapter's selected language.
		languageAdapter.setSelectedPosition((int) position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button cancels the import like the back key.
			finishImport(true);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
}
