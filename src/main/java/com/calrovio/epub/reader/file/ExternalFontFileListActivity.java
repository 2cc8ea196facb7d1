/*
 * Lets the user browse external storage and pick font files to import. A FileListLoader posted
 * through the handler fills the shared fileList and the selection counters for one directory. Taps
 * toggle file entries between ABLE and DONE or open directories, and the rows the list stood on
 * are kept per depth in pagePositions. The import button hands the whole list and the selected
 * count to FontFamilyImporterActivity under request 1111. Its result updates the imported total,
 * and a confirmed import, the home button or a double back press stores the shown directory as the
 * last import path and returns the total to the caller.
 */
package com.calrovio.epub.reader.file;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.FileState;
import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.constant.SortOrder;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.font.FontManager;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.FileUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalFontFileListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, ItemChangeListener {

	RelativeLayout fileListLayout;
	private ImageView selectAllImage;
	private ImageView unselectAllImage;
	private ImageView importImage;
	private TextView importBadge;

	ListView fileListView;
	private FileListAdapter fileAdapter;

	Button sortByNameButton;
	Button sortByDateButton;
	Button sortBySizeButton;

	private TextView importedLabel = null;
	private TextView importedCountView = null;
	TextView dirPathView = null;

	/**
	 * Number of file entries now in DONE state; FileListLoader resets it to zero on every load,
	 * and onActivityResult lowers it by the imported count.
	 */
	int selectedCount = 0;
	/**
	 * Number of file entries that can be selected, counted by FileListLoader as FILE entries in
	 * ABLE state right after a load and lowered by onActivityResult when files are imported.
	 */
	int selectableCount = 0;

	/**
	 * Running total of fonts imported while this screen is open, returned by finishWithResult.
	 */
	private int importedFontCount = 0;
	/**
	 * Set by the first back step up the tree, so the directory shown at that moment stays the
	 * stored last path while further back presses move up; tapping a directory clears it, letting
	 * FileListLoader save each newly loaded path again.
	 */
	boolean pathSaved = false; 
	

	/**
	 * BookInfo entries of the shown directory, given to the adapter in initViews and cleared and
	 * refilled in place by FileListLoader and onActivityResult.
	 */
	ArrayList fileList = new ArrayList(); 
	/**
	 * One IntPair per depth, indexed by the entries' order value: first is the list's first
	 * visible row and second the tapped row when a directory at that depth was entered;
	 * FileListLoader reads it back when moving up.
	 */
	ArrayList pagePositions = new ArrayList();
	boolean exitPending = false; // If "true", ready to exit current activity. 
	
	/**
	 * Used by FileListLoader to check each listed file with checkFontZip.
	 */
	FontManager fontLoader = null;
	
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ButtonBarLayoutListener(
			this);

	/**
	 * Handle UI operations. - post - message
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_external_file_list);

		// initViews must come first, because initCurrentPath starts the first load, which uses the
		// path view, list view, adapter and sort buttons.
		initViews();
		initCurrentPath(); 

		fileListLayout.getViewTreeObserver()
				.addOnPreDrawListener(preDrawListener);
	}

	
	/**
	 * Initialize bar components.
	 */
	private void initViews() {

		fileListLayout = (RelativeLayout) findViewById(R.id.external_file_list);
		ActionBar actionBar = getActionBar();

		// Make actionbar items visible.
		String importTitle = getResources().getString(R.string.label_import);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(importTitle);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(
				R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);

		LinearLayout doneLayout = (LinearLayout) getLayoutInflater().inflate(
				R.layout.action_bar_external_file_list, null);

		actionBar.setCustomView(doneLayout, new ActionBar.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT));

		selectAllImage = (ImageView) findViewById(R.id.action_select_all_btn);
		selectAllImage.setOnClickListener(this);

		unselectAllImage = (ImageView) findViewById(R.id.action_unselect_all_btn);
		unselectAllImage.setOnClickListener(this);

		importImage = (ImageView) findViewById(R.id.action_import_btn);
		importImage.setOnClickListener(this);

		importBadge = (TextView) findViewById(R.id.action_import_btn_badge);

		importedLabel = (TextView) findViewById(R.id.file_imported_label);
		importedLabel.setText(R.string.import_font_list_imported_font);
		importedCountView = (TextView) findViewById(R.id.file_imported_count);

		dirPathView = (TextView) findViewById(R.id.dir_path);

		fileListView = (ListView) findViewById(R.id.import_file_listview);
		
		fileAdapter = new FileListAdapter(context, fileList);
		fileListView.setAdapter(fileAdapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setDividerHeight(0);

		sortByNameButton = (Button) findViewById(R.id.sort_by_name_btn);
		sortByNameButton.setOnClickListener(this);
		sortByDateButton = (Button) findViewById(R.id.sort_by_date_btn);
		sortByDateButton.setOnClickListener(this);
		sortBySizeButton = (Button) findViewById(R.id.sort_by_size_btn);
		sortBySizeButton.setOnClickListener(this);
	}
	
	
	
	/**
	 * Change an item from selected to not-selected or otherwise.
	 * @param position index of the item in the file list
	 */
	private void toggleItem(int position) {
		BookInfo item = (BookInfo) fileList.get(position);
		
		// ABLE and DONE swap and move selectedCount by one; UNABLE entries, which include
		// directories and the up-folder entry, are left as they are.
		switch (item.state) {
			case ABLE:
				item.state = FileState.DONE;
				selectedCount++;
				updateSelectionUi();
				break;
			case DONE:
				item.state = FileState.ABLE;
				selectedCount--;
				updateSelectionUi();
				break;
			case UNABLE:
				break;
		}
	
		fileAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Puts the target path in dirPathView first because FileListLoader saves that text as the last
	 * import path. It hides the list and shows a dialog, then runs the loader 100 ms later; the
	 * loader dismisses the dialogs and shows the list again.
	 */
	private void loadDirectory(BookInfo item) {
		setCurrentPath(item.name);
		fileListView.setVisibility(View.INVISIBLE);
		showDefaultDialog(""); 
		handler.postDelayed(new FileListLoader(this, item), 100);
	}
	
	private void setCurrentPath(String path) {
		dirPathView.setText(path);
		dirPathView.invalidate();
	}
	
	private void initCurrentPath() {
		// Load FontManager
		fontLoader = new FontManager(this);

		// Set current directory.
		String name = PreferenceStore.getLastImportFilePath(context);
		// An empty stored path falls back to the external storage root.
		if (name.isEmpty()) {
			name = FileUtil.getExternalStoragePath();
		}

		FileEntryType kind = null;
		// Starting at "/" as PARENT_DIR makes the loader give its entries order count - 1 = 0 and
		// read pagePositions[0], which is prefilled below. Any other path loads as a child whose
		// entries get order count + 1.
		if (name.equals("/")) {
			kind = FileEntryType.PARENT_DIR;
		} else {
			kind = FileEntryType.CHILD_DIR;
		}

		// The depth is the number of slashes: "/storage/emulated/0" gives count 3.
		int count = 0;
		Pattern pattern = Pattern.compile("/");
		Matcher matcher = pattern.matcher(name);
		while (matcher.find()) {
			count++;
		}

		// Prefills zero positions for indices 0 to count, so moving up from the starting directory
		// always finds a slot to read; for count 3 that is indices 0 to 3.
		for (int i = 0; i < count + 1; i++) {
			IntPair pair = new IntPair();
			pair.first = 0;
			pair.second = 0;
			pagePositions.add(pair);
		}

		BookInfo item = new BookInfo();
		item.name = name;
		// With order 3 the loaded entries get order 4, and the up-folder entry of order 4 later
		// reads pagePositions[3].
		item.order = count;
		item.kind = kind;
		loadDirectory(item);
		updateSortLabels();
	}
	
	
	private void enterEntry(final int position) {
		BookInfo item = (BookInfo) fileList.get(position);
		
		// CHILD_DIR records where the list stood under the entry's own order, replacing that slot
		// or appending when the list is shorter, then falls through to PARENT_DIR so both
		// directory kinds reach loadDirectory; files return without loading. For example, tapping
		// row 7 among entries of order 4 stores (first visible row, 7) at index 4, and the child
		// listing's up entry, of order 5, later reads index 4.
		switch (item.kind) {
			case CHILD_DIR:
				if (pagePositions.size() > item.order) {
					IntPair pos = (IntPair) pagePositions.get(item.order);
					pos.first = fileListView.getFirstVisiblePosition();
					pos.second = position;
				} else {
					IntPair pos = new IntPair();
					pos.first = fileListView.getFirstVisiblePosition();
					pos.second = position;
					pagePositions.add(pos);
				}
			case PARENT_DIR:
				break;
			case FILE:
			default:
				return;
		}

		loadDirectory(item);
	}
	
	/**
	 * The stored sort option is a SortField ordinal. Only the active field's button is marked
	 * selected and shows its label passed through the asc or desc format and rendered by
	 * Html.fromHtml; the other two show plain labels. Each label is padded with a space on both
	 * sides, and the sort methods read the selected state set here.
	 */
	private void updateSortLabels() {
		SortField sortField = SortField.values()[PreferenceStore
				.getImportFileSortOpt(context)];
		String format;
		if (PreferenceStore.getImportFileSortAsc(context)) {
			format = getString(R.string.format_asc);
		} else {
			format = getString(R.string.format_desc);
		}

		if (sortField == SortField.NAME) {
			sortByNameButton.setSelected(true);
			sortByNameButton.setText(" "
					+ Html.fromHtml(String.format(format,
							getString(R.string.label_name))) + " ");
			sortByDateButton.setSelected(false);
			sortByDateButton.setText(" " + getString(R.string.label_date) + " ");
			sortBySizeButton.setSelected(false);
			sortBySizeButton.setText(" " + getString(R.string.label_size) + " ");
		} else if (sortField == SortField.DATE) {
			sortByNameButton.setSelected(false);
			sortByNameButton.setText(" " + getString(R.string.label_name) + " ");
			sortByDateButton.setSelected(true);
			sortByDateButton.setText(" "
					+ Html.fromHtml(String.format(format,
							getString(R.string.label_date))) + " ");
			sortBySizeButton.setSelected(false);
			sortBySizeButton.setText(" " + getString(R.string.label_size) + " ");
		} else if (sortField == SortField.SIZE) {
			sortByNameButton.setSelected(false);
			sortByNameButton.setText(" " + getString(R.string.label_name) + " ");
			sortByDateButton.setSelected(false);
			sortByDateButton.setText(" " + getString(R.string.label_date) + " ");
			sortBySizeButton.setSelected(true);
			sortBySizeButton.setText(" "
					+ Html.fromHtml(String.format(format,
							getString(R.string.label_size))) + " ");
		}
	}
	
	/**
	 * Update UI for selection of files.
	 */
	final void updateSelectionUi() {
		// Select-all turns into unselect-all only when at least one file is selected and every
		// selectable file is; with nothing selectable both counts are 0 and select-all stays
		// shown.
		if (selectedCount > 0 && selectedCount == selectableCount) {
			selectAllImage.setVisibility(View.INVISIBLE);
			unselectAllImage.setVisibility(View.VISIBLE);
		} else {
			selectAllImage.setVisibility(View.VISIBLE);
			unselectAllImage.setVisibility(View.INVISIBLE);
		}

		importBadge.setText("" + selectedCount);
		
		// The badge shows the selected count and hides at zero.
		if (selectedCount > 0) {
			importBadge.setVisibility(View.VISIBLE);
		} else {
			importBadge.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Returns the running imported total with RESULT_OK; each way out of this screen goes through
	 * here and slides out to the right.
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		intent.putExtra("intent_imported_font_count", importedFontCount);
		setResult(Activity.RESULT_OK, intent);
		finish();
		overridePendingTransition(0, R.anim.slide_out_right);
	}
	
	/**
	 * Open FontImporter to import files. Called after user selected to open FontImporter.
	 */
	private void openFontImporter() {
		// Nothing opens without a selection. The whole list, directories included, is passed; the
		// importer works on FILE entries in DONE state and uses selectedCount as the number of
		// files to process.
		if (selectedCount != 0) {
			Intent intent = new Intent(this, FontFamilyImporterActivity.class);
			intent.putParcelableArrayListExtra(
					"intent_extra_external_font_file_list", fileList);
			intent.putExtra("intent_extra_target_font_file_count",
					selectedCount);
			// 1111 is the request code checked in onActivityResult.
			startActivityForResult(intent, 1111);
			overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
		}
	}
	
	/**
	 * Select all the files.
	 */
	private void selectAll() {
		for (int i = 0; i < fileList.size(); i++) {
			BookInfo info = (BookInfo) fileList.get(i);
			if (info.state == FileState.ABLE) {
				info.state = FileState.DONE;
			}
		}

		// Relies on selectableCount matching the number of file entries that are ABLE or DONE, all
		// of which the loop has just made DONE.
		selectedCount = selectableCount;
		updateSelectionUi();
		fileListView.invalidateViews();
	}
	
	private void deselectAll() {
		for (int i = 0; i < fileList.size(); i++) {
			BookInfo info = (BookInfo) fileList.get(i);
			// Only selected entries go back to ABLE, so UNABLE entries stay unselectable.
			if (info.state == FileState.DONE) {
				info.state = FileState.ABLE;
			}
		}

		selectedCount = 0;
		updateSelectionUi();
		fileListView.invalidateViews();
	}
	
	/**
	 * Tapping the active field flips the direction; tapping another field switches to it and keeps
	 * the current direction.
	 */
	private void sortByName() {
		if (sortByNameButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getImportFileSortAsc(context);
			PreferenceStore.setImportFileSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setImportFileSortOpt(context,
					SortField.NAME.ordinal());
		}

		updateSortLabels();
		sortFileList();
	}
	
	/**
	 * Same as sortByName, for the date field.
	 */
	private void sortByDate() {
		if (sortByDateButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getImportFileSortAsc(context);
			PreferenceStore.setImportFileSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setImportFileSortOpt(context,
					SortField.DATE.ordinal());
		}

		updateSortLabels();
		sortFileList();
	}
	
	/**
	 * Same as sortByName, for the size field.
	 */
	private void sortBySize() {
		if (sortBySizeButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getImportFileSortAsc(context);
			PreferenceStore.setImportFileSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setImportFileSortOpt(context,
					SortField.SIZE.ordinal());
		}

		updateSortLabels();
		sortFileList();
	}
	
	/**
	 * Reopen current directory.
	 */
	private void reopenCurrentDir() {
		// Rebuilds the item for the shown directory. Entries carry an order one higher than the
		// item they were loaded from, so order minus one as CHILD_DIR makes the loader assign the
		// same order again: entries of order 4 reload from order 3 and come back as 4. Reads entry
		// 0, so the list needs at least one entry.
		String dirPath = dirPathView.getText().toString();
		BookInfo item = (BookInfo) fileList.get(0);
		BookInfo reloadInfo = new BookInfo();
		reloadInfo.name = dirPath;
		reloadInfo.order = item.order - 1;
		reloadInfo.kind = FileEntryType.CHILD_DIR;
		loadDirectory(reloadInfo);
	}
	
	

	/**
	 * Sorts fileList in place by the stored field and direction; called by the sort buttons and by
	 * FileListLoader after each load.
	 */
	final void sortFileList() {
		fileListView.setVisibility(View.INVISIBLE);

		SortField sortField = SortField.values()[PreferenceStore
				.getImportFileSortOpt(context)];
		SortOrder sortOrder = PreferenceStore.getImportFileSortAsc(context) ? SortOrder.ASC
				: SortOrder.DESC;
		Collections.sort(fileList, BookInfo.createComparator(sortField,
				sortOrder));
		fileAdapter.notifyDataSetChanged();

		fileListView.setVisibility(View.VISIBLE);
	}
	
	// EVENT ***************************************************

	/**
	 * Handles button clicks by user.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();

		if (id == R.id.action_import_btn) {
			openFontImporter();
		} else if (id == R.id.action_select_all_btn) {
			selectAll();
		} else if (id == R.id.action_unselect_all_btn) {
			deselectAll();
		} else if (id == R.id.summary_info_layout) {
			// At "/" there is no up-folder entry, so only elsewhere is a tap on the summary area
			// passed to onItemClick as a tap on row 0.
			if (!dirPathView.getText().toString().equals("/")) {
				View childView = fileListView.getChildAt(0);
				long id2 = fileAdapter.getItemId(0);
				onItemClick(fileListView, childView, 0, id2);
			}
		} else if (id == R.id.sort_by_name_btn) {
			sortByName();
		} else if (id == R.id.sort_by_date_btn) {
			sortByDate();
		} else if (id == R.id.sort_by_size_btn) {
			sortBySize();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// on registration of font file.
		if (requestCode == 1111) {
			// The importer adds this count only on a confirmed finish; a cancel leaves it at the
			// default 0.
			int importedCnt = data.getIntExtra(
					"intent_extra_imported_font_file_count", 0);
			if (importedCnt > 0) {
				importedFontCount += importedCnt;
				importedCountView.setText("(" + importedFontCount + ")");
				// Imported entries come back as UNABLE, so they leave both the selectable and the
				// selected counts.
				selectableCount -= importedCnt;
				selectedCount -= importedCnt;
				updateSelectionUi();
			}

			// A confirmed import saves the shown directory and closes this screen as well.
			if (resultCode == Activity.RESULT_OK) { // Done

				// Save last used directory.
				PreferenceStore.setLastImportFilePath(context, dirPathView
						.getText().toString());
				finishWithResult();
			} else { // Cancelled

				// Restore file list with registration status.
				ArrayList parcels = data
						.getParcelableArrayListExtra("intent_extra_external_font_file_list");
				if (parcels != null && parcels.size() > 0) {
					fileList.clear();
					fileList.addAll(parcels);
					fileAdapter.notifyDataSetChanged();
				} else { // Reopen current directory.
					reopenCurrentDir();
				}
			}
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BookInfo item = (BookInfo) fileList.get(position);

		if (item.kind != FileEntryType.FILE) {
			// Directories for which File.canRead was false are not opened.
			if (!item.visible) {
				Alerts.showShortText(context, "no permission.");
			} else {
				// Clearing pathSaved lets the loader store the newly opened directory as the last
				// path again.
				if (pathSaved) {
					pathSaved = false;
				}
				enterEntry(position); 
			}
		} else {
			// File rows toggle their selection instead of opening.
			toggleItem((int) position);
		}
	}

	@Override
	public void onItemChanged(View parent, int position, int resId) {
		// Changes reported through ItemChangeListener toggle the entry the same way a tap on a
		// file does.
		toggleItem((int) position);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button saves the shown directory and leaves with the imported total.
			PreferenceStore.setLastImportFilePath(context, dirPathView
					.getText().toString());
			finishWithResult();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// All entries of one listing share an order, normally the listed directory's depth plus
		// one, so order above 1 means the list is below the root: "/storage" lists entries of
		// order 2 while "/" lists order 1.
		if (fileList.size() > 0
				&& (((BookInfo) fileList.get(0)).order > 1)) {
			// Only the first back step saves the path, so backing up through the parents keeps the
			// deepest directory as the stored last import path.
			if (!pathSaved) { // Path not saved yet.
				pathSaved = true;
				PreferenceStore.setLastImportFilePath(context, dirPathView
						.getText().toString());
			}

			int pos = 0;
			// Row 0 is entered as the up-folder entry.
			enterEntry(pos); // "parent"
		} else if (exitPending) { // on second back button press, exit.
			finishWithResult();
		} else { // on first back button press, show "double tap to exit" message. 
			// Leaving needs a second press while exitPending is still true.
			exitPending = true;
			Alerts.showToast(context, R.string.msg_double_tap_to_book_shelf);
			Handler h = new Handler();
			h.postDelayed(new ResetFlagRunnable(this), 2000);
		}
	}
}
