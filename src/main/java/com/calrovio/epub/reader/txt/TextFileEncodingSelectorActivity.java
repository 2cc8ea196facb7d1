/*
 * Reads the full import list once and keeps the selected TXT rows in textFiles as the same
 * BookFile objects, showing one label per row. A tap opens a single-choice dialog that writes the
 * encoding into that object, so allFiles sees it at once. Nothing reaches the database until
 * confirm, which refuses while any row is UNKNOWN and then writes back the whole list. Leaving any
 * other way drops the choices.
 */
package com.calrovio.epub.reader.txt;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.AbstractFileListDao;
import com.calrovio.epub.reader.database.LocalFileListDao;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.BookFormat;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.util.Alerts;

import java.util.ArrayList;

/**
 * Lets the user choose the character encoding of each selected TXT file before it is converted
 * to EPUB (request 1111 of ExternalBookFileListActivity). The import list is read from and written
 * back to EXTERNAL_BOOK_FILE_LIST, which the caller reloads afterwards. RESULT_OK once every
 * selected TXT file has an encoding; RESULT_CANCELED on back or up.
 */
public class TextFileEncodingSelectorActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	private AbstractFileListDao fileLoader = null;
	/** The whole import list, written back as a whole. */
	private ArrayList<BookFile> allFiles = new ArrayList<BookFile>();
	/** The selected TXT rows of allFiles, in list order. */
	private ArrayList<BookFile> textFiles = new ArrayList<BookFile>();
	private ArrayList<String> rowLabels = new ArrayList<String>();
	private ArrayAdapter<String> adapter = null;

	/** The encodings offered, every constant except UNKNOWN. */
	private TextEncoding[] choices = null;
	private String[] choiceNames = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_text_encoding_selector);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(getString(R.string.label_text_encoding));
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Index 0 is skipped because UNKNOWN is the first constant; choice i-1 is constant i, so
		// choices[0] is UTF_8.
		TextEncoding[] all = TextEncoding.values();
		choices = new TextEncoding[all.length - 1];
		choiceNames = new String[all.length - 1];
		for (int i = 1; i < all.length; i++) {
			choices[i - 1] = all[i];
			choiceNames[i - 1] = all[i].charset.displayName();
		}

		// The import screen always uses the local list (its mode is fixed at 2).
		fileLoader = new LocalFileListDao(context);
		// The list is filled into allFiles in place.
		fileLoader.loadFileList(allFiles);
		for (BookFile file : allFiles) {
			// This is the same filter as TextScanTask's, so the rows shown are the ones the scan
			// looked at.
			if (file.selectState == 1 && file.fileType == BookFormat.TXT) textFiles.add(file);
		}

		ListView listView = (ListView) findViewById(R.id.encoding_file_listview);
		// The adapter wraps rowLabels itself, so refreshRows can rebuild that list and notify the
		// adapter instead of making a new one.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rowLabels);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		refreshRows();

		Button confirmButton = (Button) findViewById(R.id.encoding_confirm_btn);
		confirmButton.setOnClickListener(this);
	}

	/**
	 * Row n of rowLabels always describes entry n of textFiles; onItemClick relies on this.
	 */
	private void refreshRows() {
		rowLabels.clear();
		for (BookFile file : textFiles) {
			String encodingName = (file.fileEncoding == TextEncoding.UNKNOWN)
					? getString(R.string.text_encoding_not_chosen)
					: file.fileEncoding.charset.displayName();
			rowLabels.add(file.fileName + "\n" + encodingName);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		final BookFile file = textFiles.get(position);
		// Stays -1 for an UNKNOWN file, so the dialog opens with no item ticked.
		int checked = -1;
		for (int i = 0; i < choices.length; i++) {
			if (choices[i] == file.fileEncoding) checked = i;
		}
		new AlertDialog.Builder(this)
				.setTitle(file.fileName)
				.setSingleChoiceItems(choiceNames, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// This changes memory only; the database is written by the confirm button.
						file.fileEncoding = choices[which];
						refreshRows();
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.label_cancel, null)
				.show();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.encoding_confirm_btn) {
			// With no TXT rows the loop passes at once, and the unchanged list is written back
			// with RESULT_OK.
			for (BookFile file : textFiles) {
				if (file.fileEncoding == TextEncoding.UNKNOWN) {
					Alerts.showToast(context, R.string.msg_choose_text_encoding_for_all);
					return;
				}
			}
			fileLoader.replaceFileList(allFiles);
			close(RESULT_OK);
		}
	}

	private void close(int resultCode) {
		// The result is set before finish so the caller receives it; the slide-out animation
		// replaces the default exit transition.
		setResult(resultCode);
		finish();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	@Override
	public void onBackPressed() {
		close(RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			close(RESULT_CANCELED);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
