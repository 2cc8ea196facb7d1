/*
 * Shows a file browser that lets the user pick .epub and .pdf files to import into the library.
 * onCreate builds the views, opens the last saved path (or a default one) and registers a pre-draw
 * listener. Taps either descend into a folder, go up a level or toggle a file's selection. Each
 * directory load scans the disk, writes the entries to a BookListSource and reads them back into
 * the list that the adapter shares. The counters and the loading and working flags are shared with
 * the handler, threads and listener helper classes that receive this activity. When a load is in
 * progress, navigation and exit are handed to LoadDirectoryThread instead of running directly.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.FileListAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.OnItemActionListener;
import com.calrovio.epub.reader.data.BookListCache;
import com.calrovio.epub.reader.data.BookListSource;
import com.calrovio.epub.reader.data.DatabaseBookListSource;
import com.calrovio.epub.reader.data.FileSystemBookListSource;
import com.calrovio.epub.reader.data.SettingsPrefs;
import com.calrovio.epub.reader.entity.FileEntry;
import com.calrovio.epub.reader.entity.FolderState;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportBookList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
		OnItemActionListener {
	RelativeLayout importBookListLayout;
	private ActionBar actionBar;
	private LinearLayout actionBarView;
	private ImageView selectAllButton;
	private ImageView unselectAllButton;
	private ImageView importButton;
	private TextView importBadge;
	private LinearLayout summaryInfoLayout;
	TextView bookImportedCountView = null;
	TextView filePathView = null;
	ListView fileListView;
	FileListAdapter fileListAdapter;
	private final String rootPath = "/";
	int selectedCount = 0;
	int selectableCount = 0;
	int importedCount = 0;
	boolean pathSaved = false;
	/**
	 * Backing list of FileEntry rows; the adapter is built on this same instance, so every clear
	 * or refill must be followed by notifyDataSetChanged.
	 */
	ArrayList entries = new ArrayList();
	private BookListSource bookListSource = null;
	BookListCache bookListCache = null;
	/**
	 * FolderState per depth, holding the scroll offset and clicked row saved when a folder is
	 * entered, indexed by FileEntry.depth.
	 */
	ArrayList folderStates = new ArrayList();
	int folderDepth = 0;
	boolean loading = false;
	boolean working = false;
	/**
	 * True for two seconds after a back press at the top level; a second press inside that window
	 * leaves the screen.
	 */
	boolean backPressedOnce = false;
	private RelativeLayout bottomBarLayout;
	Button sortByNameButton;
	Button sortByDateButton;
	Button sortBySizeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_import_book_list);

		initViews();

		loadInitialDirectory();

		importBookListLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

	}

	/**
	 * Selection toggles coming from a row's own control follow the same path as tapping a file
	 * row.
	 */
	@Override
	public void onItemToggle(View view, int position, int index) {
		toggleSelection(position);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		if (((FileEntry) entries.get(position)).directory == 1) {
			if (((FileEntry) entries.get(position)).readable == 0) {
				ToastUtil.showToastText(context, "no permission.");
				return;
			}

			// Clearing pathSaved lets the next back press save the path of the folder being shown
			// then.
			if (pathSaved) {
				pathSaved = false;
			}

			// While loading is set, the open is handed to a LoadDirectoryThread in mode 1 with the
			// tapped position; if working is also set, the tap is dropped.
			if (loading) {
				if (!working) {
					Thread thread = new LoadDirectoryThread(this, 1, position);
					thread.setDaemon(true);
					thread.start();
				}
			} else {
				openFolder(position);
			}

		} else {
			// Files already imported cannot be selected, so tapping them does nothing.
			if (((FileEntry) entries.get(position)).imported == 0) {
				toggleSelection(position);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The displayed path is persisted so the next visit starts in the same folder.
			SettingsPrefs.saveLastPath(context, filePathView.getText().toString());
			finishWithResult();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		// Example: in "/storage" the first row is the up entry with depth 2, so back goes up; at
		// the root the rows have depth 1 or less, so back falls through to the exit handling.
		if (entries.size() > 0 && ((FileEntry) entries.get(0)).depth > 1) {
			// Only the first back press in a row of upward steps saves a path, so the deepest
			// folder is remembered until a folder is opened again.
			if (!pathSaved) {
				pathSaved = true;
				SettingsPrefs.saveLastPath(context, filePathView.getText().toString());
			}

			if (loading) {
				if (!working) {
					Thread thread = new LoadDirectoryThread(this, 1, 0);
					thread.setDaemon(true);
					thread.start();
				}
			} else {
				// Row 0 is opened as the step up.
				openFolder(0);
			}
		} else {
			if (backPressedOnce) {
				finishWithResult();
			} else {
				backPressedOnce = true;
				ToastUtil.showToast(context, R.string.msg_double_tap_to_book_shelf);

				// reset the flag after 2 sec
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						backPressedOnce = false;

					}
				}, 2000);
			}
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_select_all_btn:
			selectAll();
			break;
		case R.id.action_unselect_all_btn:
			unselectAll();
			break;
		case R.id.action_import_btn:
			importSelectedBooks();
			break;
		case R.id.summary_info_layout:
			// Tapping the path bar away from "/" behaves like tapping row 0, the same row that
			// back navigation opens.
			if (!filePathView.getText().toString().equals("/")) {
				View item = fileListView.getChildAt(0);
				long id = fileListAdapter.getItemId(0);
				onItemClick(fileListView, item, 0, id);
			}
			break;
		case R.id.sort_by_name_btn:
			sortByName();
			break;
		case R.id.sort_by_date_btn:
			sortByDate();
			break;
		case R.id.sort_by_size_btn:
			sortBySize();
			break;
		default:
			break;
		}

	}

	private void initViews() {
		importBookListLayout = (RelativeLayout) findViewById(R.id.import_book_list);

		actionBar = getActionBar();
		String title = getResources().getString(R.string.label_import);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle(title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		// A transparent logo keeps the home-as-up arrow without showing an icon.
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);

		actionBarView = (LinearLayout) this.getLayoutInflater().inflate(R.layout.action_bar_import_book_list, null);
		ActionBar.LayoutParams actionBarLayout = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		actionBar.setCustomView(actionBarView, actionBarLayout);

		selectAllButton = (ImageView) findViewById(R.id.action_select_all_btn);
		selectAllButton.setOnClickListener(this);

		unselectAllButton = (ImageView) findViewById(R.id.action_unselect_all_btn);
		unselectAllButton.setOnClickListener(this);

		importButton = (ImageView) findViewById(R.id.action_import_btn);
		importButton.setOnClickListener(this);

		importBadge = (TextView) findViewById(R.id.action_import_btn_badge);

		summaryInfoLayout = (LinearLayout) findViewById(R.id.summary_info_layout);
		summaryInfoLayout.setOnClickListener(this);
		bookImportedCountView = (TextView) findViewById(R.id.book_imported_count);
		filePathView = (TextView) findViewById(R.id.file_path);

		fileListView = (ListView) findViewById(R.id.import_file_listview);
		fileListAdapter = new FileListAdapter(context, entries);
		fileListView.setAdapter(fileListAdapter);
		fileListView.setOnItemClickListener(this);
		fileListView.setDividerHeight(0);

		bottomBarLayout = (RelativeLayout) findViewById(R.id.bottom_bar_layout);

		sortByNameButton = (Button) findViewById(R.id.sort_by_name_btn);
		sortByNameButton.setOnClickListener(this);

		sortByDateButton = (Button) findViewById(R.id.sort_by_date_btn);
		sortByDateButton.setOnClickListener(this);

		sortBySizeButton = (Button) findViewById(R.id.sort_by_size_btn);
		sortBySizeButton.setOnClickListener(this);
	}

	private void toggleSelection(int position) {
		FileEntry entry = (FileEntry) entries.get(position);

		// 0: unselected, 1: selected
		switch (entry.state) {
		case 0:
			entry.state = 1;
			selectedCount++;
			updateSelectionUi();

			break;
		case 1:
			entry.state = 0;
			selectedCount--;
			updateSelectionUi();

			break;
		default:
			break;
		}
		
		fileListAdapter.notifyDataSetChanged();
	}

	private void setPathText(String title) {
		filePathView.setText(title);
		filePathView.invalidate();
	}

	private void loadDirectory(String pathToOpen, int depth, int direction) {
		setPathText(pathToOpen);

		// The list stays hidden until it is refilled; this method never makes it visible again.
		fileListView.setVisibility(View.INVISIBLE);

		entries.clear();
		populateList(entries, pathToOpen, depth, direction);
		fileListAdapter.notifyDataSetChanged();

		// Message 100 carries the depth and direction to the handler once the entries are in
		// place.
		Message message = handler.obtainMessage(100);
		message.arg1 = depth;
		message.arg2 = direction;
		handler.sendMessage(message);
	}

	private void populateList(ArrayList v, String pathToOpen, int depth, int direction) {
		File f = new File(pathToOpen);
		File[] files = f.listFiles();

		// direction 1: going up to the parent folder
		if (direction == 1) {
			depth = depth - 1;

		} else {
			depth = depth + 1;

		}

		// Every folder except "/" gets a synthetic up row with direction 1 that points at its
		// parent.
		if (!pathToOpen.equals("/")) {
			FileEntry up = new FileEntry();
			up.state = 0;
			up.depth = depth;
			up.direction = 1;
			up.directory = 1;
			// Example: "/storage/emulated" gives "/storage", while "/storage" has its last slash
			// at index 0 and gives "/".
			up.path = pathToOpen.lastIndexOf("/") > 0 ? pathToOpen.substring(0, pathToOpen.lastIndexOf("/")) : "/";
			up.name = getString(R.string.import_book_list_up_folder);
			up.size = "0";
			up.lastModified = "0";
			up.readable = 1;
			v.add(up);
		}

		// listFiles returns null for unreadable or missing folders; the list then holds only the
		// up row.
		if (files != null) {

			int len = files.length;

			for (int i = 0; i < len; i++) {
				File file = files[i];
				int directory = file.isDirectory() ? 1 : 0;

				// skip hidden files
				if (file.getName().length() > 0 && file.getName().substring(0, 1).equals("."))
					continue;

				// Folders are always listed; files are kept only when the lowercased name ends in
				// .epub or .pdf, so "Book.EPUB" is listed and "notes.txt" is not.
				if (directory == 0) {
					String lowerCaseName = file.getName().toLowerCase();
					if (!lowerCaseName.endsWith(".epub") && !lowerCaseName.endsWith(".pdf"))
						continue;
				}

				FileEntry add = new FileEntry();
				add.state = 0;
				add.depth = depth;
				add.directory = directory;
				add.path = file.getAbsolutePath();
				add.name = file.getName();
				add.size = Long.toString(file.length());
				add.lastModified = Long.toString(file.lastModified());
				add.readable = file.canRead() ? 1 : 0;

				v.add(add);
			}
		}

		// The rows shown are the ones the source reads back, not the scanned list itself.
		bookListSource.writeEntries(v);
		v.clear();
		bookListSource.readEntries(v);

	}

	// called on view create
	private void loadInitialDirectory() {
		// the book list source type is fixed to 2
		switch (2) {
		case 1:
			bookListSource = new DatabaseBookListSource(context);
			break;
		case 2:
			bookListSource = new FileSystemBookListSource(context);
			break;
		default:
			break;
		}

		String pathToOpen = SettingsPrefs.getLastPath(context);

		// An empty saved path falls back to the default path from FileUtil.
		if (pathToOpen.isEmpty()) {
			pathToOpen = FileUtil.getDefaultPath();
		}

		// Only the root is opened with direction 1, which lowers the depth in populateList instead
		// of raising it.
		int direction = pathToOpen.equals("/") ? 1 : 0;

		Matcher match = Pattern.compile("/").matcher(pathToOpen);

		// Depth is the number of slashes in the path: "/storage/emulated/0" gives 3.
		int depth = 0;
		for (depth = 0; match.find(); depth++) {
		}

		// make room
		for (int i = 0; i < depth + 1; i++) {
			FolderState state = new FolderState();
			state.scrollPosition = 0;
			state.itemPosition = 0;
			folderStates.add(state);
		}

		loadDirectory(pathToOpen, depth, direction);
		
		updateSortButtons();
	}

	// called on item click
	final void openFolder(int position) {
		FileEntry entry = (FileEntry) entries.get(position);

		// Rows that are files are ignored here; only folders trigger a load.
		if (entry.directory == 1) {
			// the scroll state is only saved when going into a folder
			if (entry.direction == 0) {
				// Reuses the slot for this depth when one exists, otherwise appends one; appending
				// assumes depths are reached one level at a time.
				if (folderStates.size() > entry.depth) {
					((FolderState) folderStates.get(entry.depth)).scrollPosition = fileListView.getFirstVisiblePosition();
					((FolderState) folderStates.get(entry.depth)).itemPosition = position;
				} else { // first entry for this depth
					FolderState state = new FolderState();
					state.scrollPosition = fileListView.getFirstVisiblePosition();
					state.itemPosition = position;
					folderStates.add(state);
				}
			}

			loadDirectory(entry.path, entry.depth, entry.direction);
		}
	}

	private void updateSortButtons() {
		// 1: name, 2: date, 3: size
		int sortType = SettingsPrefs.getSortType(context);
		String text;
		
		boolean ascending = SettingsPrefs.isSortAscending(context);
		
		String format = getString(R.string.format_asc);
		
		// The selected sort button shows its label through the ascending or descending format,
		// while the others show the plain label.
		if (ascending == false) {
			format = getString(R.string.format_desc);
		}
		
		if (sortType == 1) {
			sortByNameButton.setSelected(true);
			// Html.fromHtml followed by toString keeps the formatted text but drops any markup.
			text = Html.fromHtml(String.format(format, getString(R.string.label_name))).toString();
			sortByNameButton.setText(" " + text + " ");
			
			sortByDateButton.setSelected(false);
			text = getString(R.string.label_date);
			sortByDateButton.setText(" " + text + " ");
			
			sortBySizeButton.setSelected(false);
			text = getString(R.string.label_size);
			sortBySizeButton.setText(" " + text + " ");
			
		} else if (sortType == 2) {
			sortByNameButton.setSelected(false);
			text = getString(R.string.label_name);
			sortByNameButton.setText(" " + text + " ");
			
			sortByDateButton.setSelected(true);
			text = Html.fromHtml(String.format(format, getString(R.string.label_date))).toString();
			sortByDateButton.setText(" " + text + " ");
			
			sortBySizeButton.setSelected(false);
			text = getString(R.string.label_size);
			sortBySizeButton.setText(" " + text + " ");
			
		} else if (sortType == 3) {
			sortByNameButton.setSelected(false);
			text = getString(R.string.label_name);
			sortByNameButton.setText(" " + text + " ");
			
			sortByDateButton.setSelected(false);
			text = getString(R.string.label_date);
			sortByDateButton.setText(" " + text + " ");
			
			sortBySizeButton.setSelected(true);
			text = Html.fromHtml(String.format(format, getString(R.string.label_size))).toString();
			sortBySizeButton.setText(" " + text + " ");

		}
	}

	final void updateSelectionUi() {
		int visibility;
		// Example: with 3 selectable files all selected, select-all is hidden, unselect-all is
		// shown and the badge reads "3"; with none selected both the badge and unselect-all are
		// hidden.
		visibility = (selectedCount > 0 && selectedCount == selectableCount) ? View.INVISIBLE : View.VISIBLE;
		selectAllButton.setVisibility(visibility);

		visibility = (selectedCount > 0 && selectedCount == selectableCount) ? View.VISIBLE : View.INVISIBLE;
		unselectAllButton.setVisibility(visibility);

		importBadge.setText(selectedCount + "");

		visibility = (selectedCount > 0) ? View.VISIBLE : View.INVISIBLE;
		importBadge.setVisibility(visibility);

	}

	private void finishWithResult() {
		Intent data = new Intent();
		// The caller receives importedCount under "intent_imported_book_count".
		data.putExtra("intent_imported_book_count", importedCount);
		setResult(RESULT_OK, data);

		// During a load, finishing is handed to LoadDirectoryThread in mode 2; when working is
		// also set, nothing happens beyond setting the result.
		if (loading) {
			if (!working) {
				Thread thread = new LoadDirectoryThread(this, 2, 0);
				thread.setDaemon(true);
				thread.start();
			}
		} else {
			finish();
			// The exit uses a slide-out-right animation with no enter animation.
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	private void importSelectedBooks() {
		// Import does not start while a directory load or another job is running.
		if (loading)
			return;

		if (working)
			return;

		// The count only decides whether there is anything to import; the thread is not given it.
		int count = 0;
		for (int i = 0; i < entries.size(); i++) {
			if (((FileEntry) entries.get(i)).state == 1) {
				count++;
			}
		}

		if (count == 0) {
			return;
		}

		Thread thread = new ImportBooksThread(this);
		thread.setDaemon(true);
		thread.start();
	}

	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ImportListPreDrawListener(this);

	private void selectAll() {
		if (loading)
			return;

		if (working)
			return;

		// Only files that are not yet imported are changed; folders and imported rows keep their
		// state.
		for (int i = 0; i < entries.size(); i++) {
			if (((FileEntry) entries.get(i)).directory == 0) {
				if (((FileEntry) entries.get(i)).imported == 0) {
					((FileEntry) entries.get(i)).state = 1;
				}
			}
		}
		// The count is taken from selectableCount rather than counted again, so the two must agree
		// for the select-all and unselect-all buttons to show correctly.
		selectedCount = selectableCount;
		updateSelectionUi();

		fileListView.invalidateViews();

	}

	private void unselectAll() {
		if (loading)
			return;

		if (working)
			return;

		for (int i = 0; i < entries.size(); i++) {
			if (((FileEntry) entries.get(i)).directory == 0) {
				if (((FileEntry) entries.get(i)).imported == 0) {
					((FileEntry) entries.get(i)).state = 0;
				}
			}
		}
		selectedCount = 0;
		updateSelectionUi();

		fileListView.invalidateViews();

	}

	private void sortByName() {
		// Tapping the already active sort flips ascending and descending; tapping another sort
		// switches to it and keeps the current direction.
		if (sortByNameButton.isSelected()) { // toggle sort order
			boolean ascending = SettingsPrefs.isSortAscending(context);
			ascending = !ascending;
			SettingsPrefs.setSortAscending(context, ascending);
		} else {
			SettingsPrefs.setSortType(context, 1);
		}
		
		updateSortButtons();
		reloadList();
	}
	
	private void sortByDate() {
		if (sortByDateButton.isSelected()) { // toggle sort order
			boolean ascending = SettingsPrefs.isSortAscending(context);
			ascending = !ascending;
			SettingsPrefs.setSortAscending(context, ascending);
		} else {
			SettingsPrefs.setSortType(context, 2);
		}
		
		updateSortButtons();
		reloadList();
	}
	
	private void sortBySize() {
		if (sortBySizeButton.isSelected()) { // toggle sort order
			boolean ascending = SettingsPrefs.isSortAscending(context);
			ascending = !ascending;
			SettingsPrefs.setSortAscending(context, ascending);
		} else {
			SettingsPrefs.setSortType(context, 3);
		}
		
		updateSortButtons();
		reloadList();
	}
	
	/**
	 * Re-sorting runs the entries through the source again without rescanning the disk, then shows
	 * the list again at once.
	 */
	private void reloadList() {
		fileListView.setVisibility(View.INVISIBLE);

		bookListSource.writeEntries(entries);
		entries.clear();
		bookListSource.readEntries(entries);
		fileListAdapter.notifyDataSetChanged();
		fileListView.invalidateViews();

		fileListView.setVisibility(View.VISIBLE);
	}

	final Handler handler = new ImportBookListHandler(this);

}
