/*
 * Lets the user browse the device filesystem, pick EPUB, TXT and PDF files and import them. Each
 * directory load lists the folder, writes the rows through a file-list DAO and reads them back,
 * then posts a message to a list handler. Sort buttons change stored preferences and re-run the
 * same DAO round-trip. selectedCount and selectableCount drive the select-all, unselect-all and
 * badge views. Import starts a TextScanTask, and an activity result for request 1111 starts the
 * EpubConverter. Navigating or leaving while any of the three background tasks runs goes through
 * an ImportCloseThread instead of acting directly.
 */
package com.calrovio.epub.reader.file;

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

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.constant.SortField;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.database.AbstractFileListDao;
import com.calrovio.epub.reader.database.LocalFileListDao;
import com.calrovio.epub.reader.database.LoginFileListDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.txt.EpubConverter;
import com.calrovio.epub.reader.txt.TextEncoding;
import com.calrovio.epub.reader.txt.TextScanTask;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.reader.util.TextFileKeys;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own click, row-click and adapter item-change listener, so every button, row
 * tap and row toggle is routed back into the methods below.
 */
public class ExternalBookFileListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ItemChangeListener {
    RelativeLayout fileListLayout;

    private ImageView selectAllButton;
    private ImageView unselectAllButton;
    private ImageView importButton;
    private TextView importBadge;

    private TextView importedLabel = null;
    TextView importedCountView = null;
    TextView dirPathView = null;
    ListView fileListView;
    Button sortByNameButton;
    Button sortByDateButton;
    Button sortBySizeButton;

    /**
     * The same list object is handed to the adapter, TextScanTask and EpubConverter, so it is
     * always cleared and refilled in place and never reassigned.
     */
    ArrayList<BookFile> items = new ArrayList<BookFile>();
    ExternalBookFileAdapter adapter;

    /**
     * Rows with selectState 1. toggleItem, selectAll and unselectAll keep it in step with the
     * rows.
     */
    int selectedCount = 0;
    /**
     * Compared with selectedCount to choose between select-all and unselect-all; selectAll copies
     * it into selectedCount, so the two must describe the same set of rows.
     */
    int selectableCount = 0;
    /**
     * Sent back to the caller as the "intent_imported_book_count" extra when the screen closes.
     */
    int importedCount = 0;
    /**
     * Stops repeated back presses from rewriting the last import path; a row tap on a folder
     * clears it again.
     */
    boolean pathSaved = false;

    EpubConverter importTask = null;
    BookImportThread dirScanTask = null;

    TextScanTask scanTask = null;

    /**
     * Chosen in initDirectory; every list refresh writes the rows to it and reads them back from
     * it.
     */
    AbstractFileListDao fileLoader = null;
    /**
     * One entry per depth level, holding the first visible position and the tapped row, recorded
     * when descending into a folder.
     */
    ArrayList<IntPair> positions = new ArrayList<IntPair>();

    /**
     * While true, import, select-all, unselect-all and spawning a new close thread are all
     * skipped.
     */
    boolean busy = false;
    /**
     * Set by a first back press at the top level; a second press while it is still set leaves the
     * screen.
     */
    boolean exitPending = false;

    /**
     * Must run before initDirectory, because loadDirectory needs dirPathView, fileListView and the
     * adapter.
     */
    private void initViews() {
        fileListLayout = (RelativeLayout) findViewById(R.id.external_file_list);

        ActionBar actionBar = getActionBar();
        String title = getResources().getString(R.string.label_import);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        // A transparent drawable as the logo keeps the up arrow visible while showing no icon.
        actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
        actionBar.setDisplayShowCustomEnabled(true);
        LinearLayout custom = (LinearLayout) getLayoutInflater().inflate(R.layout.action_bar_external_file_list, null);
        actionBar.setCustomView(custom, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));

        // The action buttons belong to the inflated custom action-bar layout, so they can only be
        // found after setCustomView.
        selectAllButton = (ImageView) findViewById(R.id.action_select_all_btn);
        selectAllButton.setOnClickListener(this);

        unselectAllButton = (ImageView) findViewById(R.id.action_unselect_all_btn);
        unselectAllButton.setOnClickListener(this);

        importButton = (ImageView) findViewById(R.id.action_import_btn);
        importButton.setOnClickListener(this);

        importBadge = (TextView) findViewById(R.id.action_import_btn_badge);

        importedLabel = (TextView) findViewById(R.id.file_imported_label);
        importedLabel.setText(R.string.import_book_list_imported_book);
        importedCountView = (TextView) findViewById(R.id.file_imported_count);
        dirPathView = (TextView) findViewById(R.id.dir_path);
        findViewById(R.id.summary_info_layout).setOnClickListener(this);

        fileListView = (ListView) findViewById(R.id.import_file_listview);
        adapter = new ExternalBookFileAdapter(context, items);
        fileListView.setAdapter(adapter);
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
     * Toggle the selection state of a book at the specified index.
     *
     * @param position Position of the book to be toggled
     */
    private void toggleItem(int position) {
        // Only states 0 and 1 are flipped; any other value leaves the counters untouched but still
        // refreshes the adapter. For example, with selectedCount 2, tapping an unselected row sets
        // it to 1 and the badge shows "3".
        BookFile info = items.get(position);
        switch (info.selectState) {
            case 0:
                info.selectState = 1;
                ++selectedCount;
                updateSelectionUi();
                break;
            case 1:
                info.selectState = 0;
                --selectedCount;
                updateSelectionUi();
                break;
        }
        adapter.notifyDataSetChanged();
    }

    private void setDirPath(String path) {
        dirPathView.setText(path);
        dirPathView.invalidate();
    }

    final Handler loadHandler = new ListUpdateHandler(this);

    /**
     * The list stays invisible here. The what=100 message carries level and direction to
     * ListUpdateHandler, and it is queued, so it runs only after this method returns.
     */
    private void loadDirectory(String path, int level, int direction) {
        setDirPath(path);
        fileListView.setVisibility(View.INVISIBLE);
        items.clear();
        fillFileList(items, path, level, direction);
        adapter.notifyDataSetChanged();

        Message msg = loadHandler.obtainMessage(100);
        msg.arg1 = level;
        msg.arg2 = direction;
        loadHandler.sendMessage(msg);
    }

    /**
     * Get a list of filesystem files for the specified directory and put them
     * into the internal database. Directories and a parent folder entry are
     * added to the list as well.
     *
     * @param dest      The array list to put the information in
     * @param dirPath   Path of the directory to acquire a file list of
     * @param level     The level of the directory in indicating depth
     * @param direction Direction of the file (up: 1, down: 0)
     */
    private void fillFileList(ArrayList<BookFile> dest, String dirPath, int level, int direction) {
        // listFiles returns null for a path that is not a readable directory; the empty array then
        // leaves only the up-folder row.
        File path = new File(dirPath);
        File[] files = path.listFiles();
        if (files == null) {
            files = new File[0];
        }

        BookFormat format = BookFormat.INVALID;
        // Going down, the entries sit one level deeper; going up, one level shallower. For
        // example, level 3 gives depth 4 with direction 0 and depth 2 with direction 1.
        int newLevel = level + 1;
        if (direction == 1) {
            newLevel = level - 1;
        }
        // No up-folder row at the root. rootDir=1 marks the row, and openFolder passes it as the
        // up direction.
        if (!dirPath.equals("/")) {
            BookFile fileInfo = new BookFile();
            fileInfo.selectState = 0;
            fileInfo.depth = newLevel;
            fileInfo.rootDir = 1;
            fileInfo.isDirectory = 1;
            // "/sdcard/Books" gives "/sdcard". For "/sdcard" the last slash is at index 0, so the
            // parent becomes "/".
            if (dirPath.lastIndexOf("/") > 0) {
                fileInfo.filePath = dirPath.substring(0, dirPath.lastIndexOf("/"));
            } else {
                fileInfo.filePath = "/";
            }
            fileInfo.fileName = getString(R.string.import_file_list_up_folder);
            fileInfo.fileSize = "0";
            fileInfo.fileDate = "0";
            fileInfo.canRead = 1;
            dest.add(fileInfo);
        }

        int count = files.length;
        for (int i = 0; i < count; ++i) {
            File entry = files[i];
            format = BookFormat.INVALID;
            int isDir = 0;
            if (entry.isDirectory()) {
                isDir = 1;
            }
            String name = entry.getName();
            // Skips hidden names that start with "."; the length check stops substring from
            // failing on an empty name.
            if (name.length() < 1 || !name.substring(0, 1).equals(".")) {
                if (isDir == 0) {
                    // Files whose format is not EPUB, TXT or PDF are dropped with continue, while
                    // directories are always kept.
                    format = BookFormat.fromName(name);
                    switch (format) {
                        case EPUB:
                        case TXT:
                        case PDF:
                            break;
                        default:
                            continue;
                    }
                }
                BookFile fileInfo = new BookFile();
                fileInfo.selectState = 0;
                fileInfo.depth = newLevel;
                fileInfo.isDirectory = isDir;
                fileInfo.filePath = entry.getAbsolutePath();
                fileInfo.fileName = name;

                // EPUB and PDF ids come from the NFC-normalized file name alone, not its folder,
                // so composed and decomposed Unicode spellings of a name give the same input. TXT
                // ids come from the full path.
                if (format == BookFormat.EPUB || format == BookFormat.PDF) {
                    fileInfo.bookId = DrmUtil.encryptText(ReaderUtil.normalizeNFC(fileInfo.fileName));
                } else if (format == BookFormat.TXT) {
                    fileInfo.bookId = TextFileKeys.textFileKey(fileInfo.filePath);
                }
                // Size and modification time are kept as decimal strings, as the up-folder row's
                // "0" values show.
                fileInfo.fileSize = Long.toString(entry.length());
                fileInfo.fileDate = Long.toString(entry.lastModified());
                fileInfo.fileType = format;
                fileInfo.canRead = 0;
                if (entry.canRead()) {
                    fileInfo.canRead = 1;
                }
                dest.add(fileInfo);
            }
        }

        // Rows are stored, cleared and reloaded, so the order that reaches the adapter is the one
        // loadFileList returns, not the order listFiles gave.
        fileLoader.replaceFileList(dest);
        dest.clear();
        fileLoader.loadFileList(dest);

    }

    /**
     * Picks the DAO, the starting folder and its depth, then does the first load.
     */
    private void initDirectory() {
        // mode is fixed at 2, so the switch always picks LocalFileListDao.
        int mode = 2;
        switch (mode) {
            case 1:
                fileLoader = new LoginFileListDao(context);
                break;
            case 2:
                fileLoader = new LocalFileListDao(context);
                break;
        }

        String initialDirectory = PreferenceStore.getLastImportFilePath(context);
        // The stored path must be non-null here; an empty value falls back to external storage.
        if (initialDirectory.isEmpty()) {
            initialDirectory = FileUtil.getExternalStoragePath();
        }
        int direction = 0;
        if (initialDirectory.equals("/")) {
            direction = 1;
        }

        // Depth is the number of slashes. "/storage/emulated/0" gives level 3 and four zeroed
        // position pairs (indices 0 to 3). "/" gives level 1 with direction 1, so its entries get
        // depth 0.
        int level = 0;
        Matcher matcher = Pattern.compile("/").matcher(initialDirectory);
        while (matcher.find()) {
            ++level;
        }
        for (int i = 0; i < level + 1; ++i) {
            IntPair pair = new IntPair();
            pair.first = 0;
            pair.second = 0;
            positions.add(pair);
        }

        loadDirectory(initialDirectory, level, direction);
        updateSortButtons();
    }

    /**
     * Open the directory at the given list position, remembering the scroll
     * position when descending into it.
     */
    final void openFolder(int position) {
        BookFile fileInfo = items.get(position);
        if (fileInfo.isDirectory == 1) {

            int level = fileInfo.depth;
            int firstPos = fileListView.getFirstVisiblePosition();
            int nextSelPos = position;
            // Scroll state is recorded only when descending. It is stored at the tapped row's
            // depth, overwriting that slot if it exists and appending otherwise.
            if (fileInfo.rootDir == 0) {
                if (positions.size() > level) {
                    positions.get(level).first = firstPos;
                    positions.get(level).second = nextSelPos;
                } else {
                    IntPair pos = new IntPair();
                    pos.first = firstPos;
                    pos.second = nextSelPos;
                    positions.add(pos);
                }
            }

            loadDirectory(fileInfo.filePath, fileInfo.depth, fileInfo.rootDir);
        }
    }

    /**
     * Update sort buttons by selecting which to highlight.
     */
    private void updateSortButtons() {
        // The stored ordinal is mapped back through SortField.values(), so it must be a valid
        // index.
        SortField sortOpt = SortField.values()[PreferenceStore.getImportFileSortOpt(context)];
        boolean sortAsc = PreferenceStore.getImportFileSortAsc(context);
        String formatStr;
        if (sortAsc) {
            formatStr = getString(R.string.format_asc);
        } else {
            formatStr = getString(R.string.format_desc);
        }

        if (sortOpt == SortField.NAME) {
            sortByNameButton.setSelected(true);
            // The highlighted field gets the ascending or descending format. Concatenating the
            // Spanned from Html.fromHtml with strings turns it into plain text, so only its text,
            // not its styling, reaches the button.
            String text = String.format(formatStr, getString(R.string.label_name));
            sortByNameButton.setText(" " + Html.fromHtml(text) + " ");
            sortByDateButton.setSelected(false);
            sortByDateButton.setText(" " + getString(R.string.label_date) + " ");
            sortBySizeButton.setSelected(false);
            sortBySizeButton.setText(" " + getString(R.string.label_size) + " ");
        } else if (sortOpt == SortField.DATE) {
            sortByNameButton.setSelected(false);
            sortByNameButton.setText(" " + getString(R.string.label_name) + " ");
            sortByDateButton.setSelected(true);
            String text = String.format(formatStr, getString(R.string.label_date));
            sortByDateButton.setText(" " + Html.fromHtml(text) + " ");
            sortBySizeButton.setSelected(false);
            sortBySizeButton.setText(" " + getString(R.string.label_size) + " ");
        } else if (sortOpt == SortField.SIZE) {
            sortByNameButton.setSelected(false);
            sortByNameButton.setText(" " + getString(R.string.label_name) + " ");
            sortByDateButton.setSelected(false);
            sortByDateButton.setText(" " + getString(R.string.label_date) + " ");
            sortBySizeButton.setSelected(true);
            String text = String.format(formatStr, getString(R.string.label_size));
            sortBySizeButton.setText(" " + Html.fromHtml(text) + " ");
        }
    }

    /**
     * Update the selection UI
     */
    final void updateSelectionUi() {
        // Unselect-all shows only when at least one row is selected and every selectable row is.
        // For example, 5 of 5 shows unselect-all, while 0 of 0 or 4 of 5 show select-all.
        if (selectedCount <= 0 || selectedCount != selectableCount) {
            selectAllButton.setVisibility(View.VISIBLE);
            unselectAllButton.setVisibility(View.INVISIBLE);
        } else {
            selectAllButton.setVisibility(View.INVISIBLE);
            unselectAllButton.setVisibility(View.VISIBLE);
        }

        importBadge.setText(selectedCount + "");
        if (selectedCount > 0) {
            importBadge.setVisibility(View.VISIBLE);
        } else {
            importBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Complete the import process.
     */
    private void finishImport() {
        // The result is set before the task checks, so the caller gets the count whether the
        // activity finishes now or later.
        Intent returnIntent = new Intent();
        returnIntent.putExtra("intent_imported_book_count", importedCount);
        setResult(RESULT_OK, returnIntent);
        if (scanTask == null || !scanTask.isRunning()) {
            if (importTask == null || !importTask.isRunning()) {
                if (dirScanTask == null || !dirScanTask.isRunning()) {
                    finish();
                    overridePendingTransition(0, R.anim.slide_out_right);

                    return;
                }
            }
        }

        // With a task still running, closing is handed to a thread created with argument 2; back
        // and folder navigation use 1.
        if (!busy) {
            ImportCloseThread thread = new ImportCloseThread(this, 2, 0);
            // A daemon thread does not keep the VM alive on its own.
            thread.setDaemon(true);
            thread.start();
        }
    }

    private final Handler scanHandler = new ImportStateHandler(this);

    /**
     * Does nothing when nothing is selected, when any task is running or when busy is set.
     * Otherwise it scans the shared rows and reports to scanHandler.
     */
    private void startImport() {
        if (selectedCount == 0) {
            return;
        }

        if (scanTask != null && scanTask.isRunning()) {
            return;
        }
        if (importTask != null && importTask.isRunning()) {
            return;
        }
        if (dirScanTask != null && dirScanTask.isRunning()) {
            return;
        }

        if (busy) {
            return;
        }

        scanTask = new TextScanTask(scanHandler, items);
        scanTask.start();
    }

    private void selectAll() {
        if (scanTask != null && scanTask.isRunning()) {
            return;
        }
        if (importTask != null && importTask.isRunning()) {
            return;
        }
        if (dirScanTask != null && dirScanTask.isRunning()) {
            return;
        }

        if (busy) {
            return;
        }

        // Directories and already-imported rows are never selected. selectedCount is set directly
        // rather than counted, so it relies on selectableCount matching this rule.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDirectory == 0 && items.get(i).alreadyImported == 0) {
                items.get(i).selectState = 1;
            }
        }
        selectedCount = selectableCount;
        updateSelectionUi();
        // invalidateViews redraws the rows; the list contents are unchanged, only their flags.
        fileListView.invalidateViews();
    }

    private void unselectAll() {
        if (scanTask != null && scanTask.isRunning()) {
            return;
        }
        if (importTask != null && importTask.isRunning()) {
            return;
        }
        if (dirScanTask != null && dirScanTask.isRunning()) {
            return;
        }

        if (busy) {
            return;
        }

        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isDirectory == 0 && items.get(i).alreadyImported == 0) {
                items.get(i).selectState = 0;
            }
        }
        // Already-imported rows keep whatever selectState they had.
        selectedCount = 0;
        updateSelectionUi();
        fileListView.invalidateViews();
    }

    /**
     * Tapping the highlighted field flips the direction; tapping another field switches to it and
     * keeps the direction. For example, from name ascending, tapping name gives name descending,
     * and then tapping date gives date descending.
     */
    private void sortByName() {
        if (sortByNameButton.isSelected()) {
            PreferenceStore.setImportFileSortAsc(context, !PreferenceStore.getImportFileSortAsc(context));
        } else {
            PreferenceStore.setImportFileSortOpt(context, SortField.NAME.ordinal());
        }
        updateSortButtons();
        reloadList();
    }

    private void sortByDate() {
        if (sortByDateButton.isSelected()) {
            PreferenceStore.setImportFileSortAsc(context, !PreferenceStore.getImportFileSortAsc(context));
        } else {
            PreferenceStore.setImportFileSortOpt(context, SortField.DATE.ordinal());
        }
        updateSortButtons();
        reloadList();
    }

    private void sortBySize() {
        if (sortBySizeButton.isSelected()) {
            PreferenceStore.setImportFileSortAsc(context, !PreferenceStore.getImportFileSortAsc(context));
        } else {
            PreferenceStore.setImportFileSortOpt(context, SortField.SIZE.ordinal());
        }
        updateSortButtons();
        reloadList();
    }

    /**
     * The current rows, including their selectState values, are written to the store before being
     * read back, so the new order comes from the same rows.
     */
    private void reloadList() {
        fileListView.setVisibility(View.INVISIBLE);
        fileLoader.replaceFileList(items);
        items.clear();
        fileLoader.loadFileList(items);
        adapter.notifyDataSetChanged();
        fileListView.invalidateViews();
        fileListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemChanged(View view, int position, int id) {
        toggleItem(position);
    }

    final Handler importHandler = new ConversionStateHandler(this);

    final Handler listHandler = new ImportProgressHandler(this);

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1111:
                if (resultCode == RESULT_CANCELED) {
                    // Encoding selection was cancelled: mark selected text files as unknown
                    for (BookFile book : items) {
                        if (book.selectState == 1) {
                            if (book.fileType == BookFormat.TXT) {
                                book.fileEncoding = TextEncoding.UNKNOWN;
                            }
                        }
                    }
                    fileLoader.replaceFileList(items);
                }

                // Retrieve the list again to pick up any changes.
                items.clear();
                fileLoader.loadFileList(items);

                if (resultCode == RESULT_OK) {
                    // Start the conversion now that encodings have been decided.
                    importTask = new EpubConverter(importHandler, items);
                    importTask.start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Outside the root, row 0 is the up-folder row, and depth above 1 means there is a parent
        // to climb to. For example, from "/storage/emulated/0" (entries at depth 4) each press
        // climbs one level until "/" (depth 1) switches to the exit path.
        if (items.size() > 0 && items.get(0).depth > 1) {
            if (!pathSaved) {
                pathSaved = true;
                // The path is saved on the first back press of a climb, so later presses do not
                // overwrite it with higher folders.
                PreferenceStore.setLastImportFilePath(context, dirPathView.getText().toString());
            }
            // While any task runs, the climb goes through a close thread with argument 1 and row 0
            // instead of opening the folder directly.
            if (scanTask != null && scanTask.isRunning()
                    || importTask != null && importTask.isRunning()
                    || dirScanTask != null && dirScanTask.isRunning()) {
                if (!busy) {
                    ImportCloseThread thread = new ImportCloseThread(this, 1, 0);
                    thread.setDaemon(true);
                    thread.start();
                }
            } else {
                openFolder(0);
            }
        } else {
            // Leaving takes two presses: the first shows a toast and posts ImportFlagResetter on a
            // main-thread Handler 2000 ms later, and a second press before then calls
            // finishImport.
            if (exitPending) {
                finishImport();
            } else {
                exitPending = true;
                Alerts.showToast(context, R.string.msg_double_tap_to_book_shelf);
                new Handler().postDelayed(new ImportFlagResetter(this),
                        2000L);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.action_import_btn) {
            startImport();
        } else if (id == R.id.action_select_all_btn) {
            selectAll();
        } else if (id == R.id.action_unselect_all_btn) {
            unselectAll();
        } else if (id == R.id.summary_info_layout) {
            // Tapping the path summary acts like tapping row 0, which holds the up-folder row
            // whenever the path is not "/".
            if (!dirPathView.getText().toString().equals("/")) {
                View view = fileListView.getChildAt(0);
                onItemClick(fileListView, view, 0,
                        adapter.getItemId(0));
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.epub_external_file_list);

        initViews();

        initDirectory();

        // The pre-draw listener is attached last, after the views and the first directory load
        // exist.
        fileListLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ToolbarBackgroundUpdater(this);

    @Override
    public void onItemClick(AdapterView parent, View view, int position,
                            long id) {
        // Unreadable folders only show a toast. Opening a folder clears pathSaved, so the next
        // back press saves the new location.
        BookFile fileInfo = items.get(position);
        if (fileInfo.isDirectory == 1) {
            if (fileInfo.canRead == 0) {
                Alerts.showShortText(context, "no permission.");
                return;
            }
            if (pathSaved) {
                pathSaved = false;
            }
            if (scanTask != null && scanTask.isRunning()
                    || importTask != null && importTask.isRunning()
                    || dirScanTask != null && dirScanTask.isRunning()) {
                // A running task sends the navigation through a close thread that is given the
                // tapped position; while busy is set the tap is ignored.
                if (!busy) {
                    ImportCloseThread thread = new ImportCloseThread(this, 1, position);
                    thread.setDaemon(true);
                    thread.start();
                }
            } else {
                openFolder(position);
            }

        } else if (items.get(position).alreadyImported == 0) {
            toggleItem(position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button saves the current path every time, unlike the back button, and
                // then leaves through finishImport.
                PreferenceStore.setLastImportFilePath(context, dirPathView.getText().toString());
                finishImport();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
}
