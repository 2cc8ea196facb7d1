/*
 * Shows the books of one shelf as either a plain list or a thumbnail grid, and lets the user sort,
 * search and pick books to add or remove in a selection mode. onCreate binds the views through
 * refreshContent, with both adapters built over the same books list, then loadShelf reads the
 * shelf id from PreferenceStore and sets the view and sort buttons. Sort and mode changes queue
 * message 150 in add mode and 100 otherwise on the shared handler, and reloadBooks or
 * reloadBooksFlagged refill books in place. Selection lives in each BookItem.selected, mirrored by
 * selectedCount, and batch moves or deletes run on daemon threads gated by the loading and working
 * flags.
 */
package com.calrovio.epub.reader.epub;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.BookBuyListAdapter;
import com.calrovio.epub.reader.adapter.BookThumbAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ActionHost;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.model.ResourceInfo;
import com.calrovio.epub.reader.database.PreferenceStore;

import java.util.ArrayList;

/**
 * 서재 -> 책
 */
public class BookCollectionShelfList extends ReaderMainActivity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionHost {

	LinearLayout shelfLayout;
	/**
	 * Measured template views: computeGridLayout reads their widths and heights to size list rows
	 * and thumbnail cells, so they report 0 until the layout has been measured.
	 */
	private ImageView guideListCellHeight = null;
	private ImageView guideListBookCover = null;
	private ImageView guideThumbCellHeight = null;
	private ImageView guideThumbBookShadow = null;
	private ImageView guideThumbBookCover = null;
	private ImageView guideThumbBookBottomSpace = null;

	ActionBar actionBar;
	private LinearLayout actionBarView, actionBarMainLayout;
	String defaultTitle;
	private String addTitle, removeTitle;
	private ImageView addButton, removeButton, selectAllButton, unselectAllButton, addDoneButton, removeDoneButton;
	private LinearLayout editLayout;
	private TextView doneBadge;

	private LinearLayout bottomBarLayout;
	private Button thumbButton;
	Button sortRecentButton, sortTitleButton, sortAuthorButton;
	private ImageView searchButton;

	private LinearLayout searchLayout;
	private EditText searchText;
	private ImageButton searchClearButton;
	RelativeLayout searchBoxLayout;

	/**
	 * Two views over the one books list; the stored list kind (1 for list, anything else for
	 * thumbnails) decides which one refresh and selection code target.
	 */
	ListView listView, thumbnailView;
	private BookBuyListAdapter listAdapter;
	BookThumbAdapter thumbnailAdapter;
	ResourceInfo shelf;

	/**
	 * Filled in place by bookRepository.loadShelfBooks and shared by both adapters; when a reload
	 * leaves it empty, resetBookList swaps in a single placeholder item whose catalogEntry is "Y".
	 */
	ArrayList <BookItem> books = new ArrayList<BookItem>();

	final Handler handler = new ShelfMessageHandler(this);
	/**
	 * Must equal the number of books with selected == 1; toggleSelection, selectAll and
	 * unselectAll are the places that keep the two in step.
	 */
	int selectedCount = 0;
	int batchIndex = 0;
	/**
	 * While either flag is set, confirmAddBooks and confirmRemoveBooks do nothing, and exitShelf
	 * defers or skips finishing.
	 */
	boolean loading = false;
	boolean working = false;
	// 0 = normal, 1 = add books, 2 = remove books
	int mode = 0;

	/**
	 * One listener instance, registered on the shelf layout in onCreate and again on every
	 * configuration change.
	 */
	private ViewTreeObserver.OnPreDrawListener preDrawListener = new ShelfLayoutListener(this);

	/**
	 * Tapping the already active author button flips ascending and descending; otherwise the sort
	 * option switches to 3 and the stored direction is kept. The reload message is 150 in add mode
	 * and 100 otherwise, the same split setMode uses.
	 */
	private void sortByAuthor() {
		if (sortAuthorButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getBookShelfSortAsc(context);
			PreferenceStore.setBookShelfSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setBookShelfSortOpt(context, 3);
		}
		updateSortButtons();
		if (mode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);
		}
	}

	final void reloadBooks() {
		String queryText = "";
		// The query only applies while the search box is shown, so a hidden box with leftover text
		// still lists every book.
		if (searchLayout.getVisibility() == View.VISIBLE) {
			queryText = searchText.getText().toString().trim();
		}
		// Selection is cleared first so selectedCount is zero before loadShelfBooks replaces the
		// items it counted.
		if (mode != 0) {
			unselectAll();
		}
		bookRepository.loadShelfBooks(shelf.id, false, books, queryText);
		thumbnailAdapter.rebuildRows();
		// An empty result is replaced by the placeholder item, so the adapters always have at
		// least one entry to show.
		if (books.size() == 0) {
			resetBookList();
		}
		// Scrolls the active view back to the top; dismissDialogs closes the dialog that onResume
		// shows before its delayed refresh.
		refreshList(1);
		dismissDialogs();
	}

	/**
	 * Same steps as reloadBooks, except that true is passed as the second argument to
	 * loadShelfBooks.
	 */
	final void reloadBooksFlagged() {
		String queryText = "";
		if (searchLayout.getVisibility() == View.VISIBLE) {
			queryText = searchText.getText().toString().trim();
		}
		if (mode != 0) {
			unselectAll();
		}
		bookRepository.loadShelfBooks(shelf.id, true, books, queryText);
		thumbnailAdapter.rebuildRows();
		if (books.size() == 0) {
			resetBookList();
		}
		refreshList(1);
		dismissDialogs();
	}

	private void selectAll() {
		for(int i = 0; i < books.size(); i++) {
			BookItem info = books.get(i);
			info.selected = 1; // select
		}
		// The lone placeholder counts as zero selected, so the badge stays hidden and the done
		// button just leaves selection mode.
		if (books.size() == 1 && books.get(0).catalogEntry.equals("Y")) {
			selectedCount = 0;
		} else {
			selectedCount = books.size();
		}
		updateSelectionCount();
		// Thumbnail rows are rebuilt before notifying, as in every selection change here, so a
		// cell's look follows the new selected flags.
		if (PreferenceStore.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.rebuildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	private void unselectAll() {
		// The loop runs only when something is selected, but the adapters are notified either way
		// because setMode relies on this for a redraw.
		if (selectedCount > 0) {
			for(int i = 0; i < books.size(); i++) {
				BookItem info = books.get(i);
				if (info.selected == 1) {
					info.selected = 0; // unselect
				}
			}
			selectedCount = 0;
			updateSelectionCount();
		}
		if (PreferenceStore.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.rebuildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	private void confirmAddBooks() {
		// batchIndex is reset even when a running task makes the method return early.
		batchIndex = 0;
		if (loading || working) return;
		// With nothing selected, confirming simply returns to normal mode instead of starting an
		// empty batch.
		if (selectedCount > 0) {
			MoveBooksThread thread = new MoveBooksThread(this);
			thread.setDaemon(true);
			thread.start();
		} else {
			setMode(0);
		}
	}

	private void confirmRemoveBooks() {
		batchIndex = 0;
		if (loading || working) return;
		if (selectedCount > 0) {
			DeleteBooksThread thread = new DeleteBooksThread(this);
			thread.setDaemon(true);
			thread.start();
		} else {
			setMode(0);
		}
	}

	/**
	 * target 1 refreshes and scrolls only the view matching the stored list kind; any other value
	 * refreshes both views and scrolls both to the top.
	 */
	void refreshList(int target) {
		if (target == 1) {
			if (PreferenceStore.getBookListKind(context) == 1) {
				listAdapter.notifyDataSetChanged();
				listView.setSelectionFromTop(0, 0);
			} else {
				thumbnailAdapter.notifyDataSetChanged();
				thumbnailView.setSelectionFromTop(0, 0);
			}
		} else {
			listAdapter.notifyDataSetChanged();
			thumbnailAdapter.notifyDataSetChanged();
			listView.setSelectionFromTop(0, 0);
			thumbnailView.setSelectionFromTop(0, 0);
		}
	}

	private void handleSelectEvent(int position, int code) {
		switch (code) {
			// Code 30 is the only select event handled; its position is used directly as the index
			// into books.
			case 30: {
				toggleSelection(position);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Thumbnail events give a row position plus the item's order inside that row, and
	 * findItemIndex maps that pair to an index into books. Code 300 toggles selection in selection
	 * mode or opens the book, 400 switches between normal and remove mode, and 500 always toggles.
	 */
	private void handleCellEvent(int position, int code, BookItem item, int order) {
		switch (code) {
			case 300: {
				if (mode != 0) {
					toggleSelection(thumbnailAdapter.findItemIndex(position, order));
				} else {
					super.openBook(item.bookId);
				}
				break;
			}
			case 400: {
				if (mode == 0) {
					setMode(2);
				} else {
					setMode(0);
				}
				thumbnailAdapter.rebuildRows();
				thumbnailAdapter.notifyDataSetChanged();
				break;
			}
			case 500: {
				toggleSelection(thumbnailAdapter.findItemIndex(position, order));
				break;
			}
			default:
				break;
		}
	}

	/**
	 * List rows map one to one onto books, so the position indexes books directly.
	 */
	private void openBookAt(int position) {
		if (mode != 0) {
			toggleSelection(position);
		} else {
			super.openBook(books.get(position).bookId);
		}
	}

	void setMode(int mode) {
		// The field is set before updateActionBar, because that method reads mode to pick titles
		// and buttons.
		this.mode = mode;
		updateActionBar();
		if (mode == 0) {
			listAdapter.selectionMode = false;
			thumbnailAdapter.selectionMode = false;
			// The 70 ms delay lets the action bar update before the reload message runs; add mode
			// (1) sends 150 and the other modes send 100.
			handler.sendEmptyMessageDelayed(100, 70);
		} else {
			listAdapter.selectionMode = true;
			thumbnailAdapter.selectionMode = true;
			if (mode == 1) {
				handler.sendEmptyMessageDelayed(150, 70);
			} else {
				handler.sendEmptyMessageDelayed(100, 70);
			}
		}
	}

	/**
	 * For example, with 3 books and 2 selected, toggling a selected one clears its flag and leaves
	 * selectedCount at 1, after which the badge and the select-all buttons are updated.
	 */
	private void toggleSelection(int position) {
		BookItem info = books.get(position);
		if (info.selected == 1) {
			info.selected = 0; // unselect
			selectedCount--;
		} else {
			info.selected = 1; // select
			selectedCount++;
		}
		updateSelectionCount();
		if (PreferenceStore.getBookListKind(context) == 1) {
			listAdapter.notifyDataSetChanged();
		} else {
			thumbnailAdapter.rebuildRows();
			thumbnailAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Must run after setContentView, since every lookup here goes through findViewById on the
	 * inflated layout.
	 */
	private void refreshContent() {
		shelfLayout = (LinearLayout)findViewById(R.id.book_collection_shelf);
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		addTitle = getResources().getString(R.string.book_collection_list_add_books_title);
		removeTitle = getResources().getString(R.string.book_collection_list_remove_books_title);

		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setLogo(new ColorDrawable(getResources().getColor(R.color.transparent)));
		actionBar.setDisplayShowCustomEnabled(true);
		// The custom action bar view is inflated without a parent and then attached on the right,
		// vertically centered, through the layout params below.
		actionBarView = (LinearLayout)getLayoutInflater().inflate(R.layout.action_bar_book_collection_shelf, null);
		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
			ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL | Gravity.RIGHT);
		actionBar.setCustomView(actionBarView, layoutParams);
		actionBarMainLayout = (LinearLayout)findViewById(R.id.book_collection_shelf_action_bar_main_layout);
		addButton = (ImageView) findViewById(R.id.action_add_btn);
		addButton.setOnClickListener(this);
		removeButton = (ImageView) findViewById(R.id.action_remove_btn);
		removeButton.setOnClickListener(this);

		editLayout = (LinearLayout) findViewById(R.id.book_collection_shelf_action_bar_edit_layout);
		selectAllButton = (ImageView) findViewById(R.id.action_select_all_btn);
		selectAllButton.setOnClickListener(this);
		unselectAllButton = (ImageView) findViewById(R.id.action_unselect_all_btn);
		unselectAllButton.setOnClickListener(this);
		addDoneButton = (ImageView) findViewById(R.id.action_add_done_btn);
		addDoneButton.setOnClickListener(this);
		removeDoneButton = (ImageView) findViewById(R.id.action_remove_done_btn);
		removeDoneButton.setOnClickListener(this);
		doneBadge = (TextView) findViewById(R.id.action_done_btn_badge);
		// Placed after editLayout, the done buttons and doneBadge are bound, because
		// updateActionBar and updateSelectionCount touch all of them.
		updateActionBar();

		bottomBarLayout = (LinearLayout)findViewById(R.id.bottom_bar_layout);
		thumbButton = (Button)findViewById(R.id.list_thumb_btn);
		thumbButton.setOnClickListener(this);
		sortRecentButton = (Button)findViewById(R.id.sort_recent_btn);
		sortRecentButton.setOnClickListener(this);
		sortTitleButton = (Button)findViewById(R.id.sort_title_btn);
		sortTitleButton.setOnClickListener(this);
		sortAuthorButton = (Button)findViewById(R.id.sort_author_btn);
		sortAuthorButton.setOnClickListener(this);
		searchButton = (ImageView)findViewById(R.id.search_btn);
		searchButton.setOnClickListener(this);

		searchLayout = (LinearLayout)findViewById(R.id.book_search_layout);
		// The search box starts hidden, so the first reloads run with an empty query.
		searchLayout.setVisibility(View.GONE);
		searchLayout.setOnClickListener(this);
		searchBoxLayout = (RelativeLayout)findViewById(R.id.book_search_box_layout);
		searchText = (EditText)findViewById(R.id.book_search_text);
		searchText.setOnEditorActionListener(new SearchActionListener(this));
		searchText.addTextChangedListener(new SearchTextWatcher(this));
		searchClearButton = (ImageButton)findViewById(R.id.book_search_clear_btn);
		searchClearButton.setOnClickListener(this);

		guideListCellHeight = (ImageView)findViewById(R.id.guide_list_cell_height);
		guideListBookCover = (ImageView)findViewById(R.id.guide_list_book_cover);
		guideThumbCellHeight = (ImageView)findViewById(R.id.guide_thumb_cell_height);
		guideThumbBookShadow = (ImageView)findViewById(R.id.guide_thumb_book_shadow);
		guideThumbBookCover = (ImageView)findViewById(R.id.guide_thumb_book_cover);
		guideThumbBookBottomSpace = (ImageView)findViewById(R.id.guide_thumb_book_bottom_space);

		listView = (ListView)findViewById(R.id.book_collection_shelf_listview);
		// Both adapters receive the same books list, so a reload or reset shows up in whichever
		// view is active after a notify.
		listAdapter = new BookBuyListAdapter(context, books);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setDividerHeight(0);

		thumbnailView = (ListView)findViewById(R.id.book_collection_shelf_thumbnailview);
		thumbnailAdapter = new BookThumbAdapter(context, books);
		thumbnailView.setAdapter(thumbnailAdapter);
		thumbnailView.setOnItemClickListener(this);
		thumbnailView.setOnItemLongClickListener(this);
		thumbnailView.setDividerHeight(0);
	}

	/**
	 * The shelf id comes from preferences rather than the Intent, so the caller must store it
	 * before starting this activity.
	 */
	private void loadShelf() {
		String shelfId = PreferenceStore.getCollectionId(context);
		shelf = bookRepository.findShelf(shelfId);
		updateThumbState();
		updateSortButtons();
	}

	private void exitShelf() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		// While loading, a WaitForTaskThread is started only if working is false; when both flags
		// are set the press does nothing. Otherwise the activity finishes at once with a slide-out
		// animation.
		if (loading) {
			if (!working) {
				WaitForTaskThread thread = new WaitForTaskThread(this);
				thread.setDaemon(true);
				thread.start();
			}
		} else {
			finish();
			overridePendingTransition(0, R.anim.slide_out_right);
		}
	}

	private void updateActionBar() {
		// Normal mode shows the main buttons and the default title; selection modes hide them and
		// show the edit buttons with the add or remove title and done button.
		if (mode == 0) {
			editLayout.setVisibility(View.INVISIBLE);
			actionBar.setTitle(defaultTitle);
			actionBarMainLayout.setVisibility(View.VISIBLE);
		} else {
			actionBarMainLayout.setVisibility(View.INVISIBLE);
			updateSelectionCount();
			if (mode == 1) {
				actionBar.setTitle(addTitle);
				addDoneButton.setVisibility(View.VISIBLE);
				removeDoneButton.setVisibility(View.INVISIBLE);
			} else {
				actionBar.setTitle(removeTitle);
				addDoneButton.setVisibility(View.INVISIBLE);
				removeDoneButton.setVisibility(View.VISIBLE);
			}
			editLayout.setVisibility(View.VISIBLE);
		}
	}

	final void updateSelectionCount() {
		// Select-all is swapped for unselect-all only when every book is selected, for example 4
		// of 4; 0 of 0 still shows select-all.
		if (selectedCount > 0 && books.size() == selectedCount) {
			selectAllButton.setVisibility(View.INVISIBLE);
			unselectAllButton.setVisibility(View.VISIBLE);
		} else {
			selectAllButton.setVisibility(View.VISIBLE);
			unselectAllButton.setVisibility(View.INVISIBLE);
		}
		doneBadge.setText(""+selectedCount);
		if (selectedCount > 0) {
			doneBadge.setVisibility(View.VISIBLE);
		} else {
			doneBadge.setVisibility(View.INVISIBLE);
		}
	}

	private void updateThumbState() {
		// List kind 1 marks the toggle button as selected; the show and hide runnables are posted
		// 20 ms later rather than run at once.
		if (PreferenceStore.getBookListKind(context) == 1) {
			thumbButton.setSelected(true);
			new Handler().postDelayed(new ShelfVisibilityRunnable(this), 20);
		} else {
			thumbButton.setSelected(false);
			new Handler().postDelayed(new ShowShelfRunnable(this), 20);
		}
	}

	/**
	 * The active sort button gets its label wrapped in the ascending or descending format string
	 * and passed through Html.fromHtml; the other two show plain labels. Option values other than
	 * 1, 2 and 3 leave all buttons unchanged.
	 */
	private void updateSortButtons() {
		int option = PreferenceStore.getBookShelfSortOpt(context);
		String keyFormat;
		boolean sortAsc = PreferenceStore.getBookShelfSortAsc(context);
		if (sortAsc) {
			keyFormat = getString(R.string.format_asc);
		} else {
			keyFormat = getString(R.string.format_desc);
		}
		if (option == 1) {
			sortRecentButton.setSelected(true);
			sortRecentButton.setText(" " + Html.fromHtml(String.format(keyFormat, getString(R.string.label_latest))) + " ");
			sortTitleButton.setSelected(false);
			sortTitleButton.setText(" " + getString(R.string.label_title) + " ");
			sortAuthorButton.setSelected(false);
			sortAuthorButton.setText(" " + getString(R.string.label_author) + " ");
		} else if (option == 2) {
			sortRecentButton.setSelected(false);
			sortRecentButton.setText(" " + getString(R.string.label_latest) + " ");
			sortTitleButton.setSelected(true);
			sortTitleButton.setText(" " + Html.fromHtml(String.format(keyFormat, getString(R.string.label_title))) + " ");
			sortAuthorButton.setSelected(false);
			sortAuthorButton.setText(" " + getString(R.string.label_author) + " ");
		} else if (option == 3) {
			sortRecentButton.setSelected(false);
			sortRecentButton.setText(" " + getString(R.string.label_latest) + " ");
			sortTitleButton.setSelected(false);
			sortTitleButton.setText(" " + getString(R.string.label_title) + " ");
			sortAuthorButton.setSelected(true);
			sortAuthorButton.setText(" " + Html.fromHtml(String.format(keyFormat, getString(R.string.label_author))) + " ");
		}
	}

	final void computeGridLayout() {
		DatabaseHelper listInfo = new DatabaseHelper();
		Point size = com.calrovio.epub.reader.util.DeviceUtils.getScreenSize(context);
		listInfo.screenWidth = size.x;
		listInfo.listCoverWidth = guideListBookCover.getWidth();
		listInfo.listCoverHeight = guideListBookCover.getHeight();
		listInfo.thumbShadowWidth = guideThumbBookShadow.getWidth();
		listInfo.thumbShadowHeight = guideThumbBookShadow.getHeight();
		listInfo.thumbCoverHeight = guideThumbBookCover.getHeight();
		listInfo.thumbCoverWidth = guideThumbBookCover.getWidth();
		listInfo.thumbBottomSpace = guideThumbBookBottomSpace.getHeight();

		int screenWidth = listInfo.screenWidth;
		int shadowWidth = listInfo.thumbShadowWidth;
		int columnCount = 1;
		int bookWidth = 0;
		// If the screen or shadow width is still 0 the loop is skipped, leaving one column with
		// bookWidth 0 and each gap about half the screen width.
		boolean done = screenWidth != 0 && shadowWidth != 0;
		// Adds columns until the total shadow width reaches the screen width, then backs off one,
		// with a cap of 6. With screen 1080 and shadow 200, 5 columns give 1000 and 6 give 1200,
		// so 5 columns remain.
		while (done) {
			bookWidth = shadowWidth * columnCount;
			if (bookWidth >= screenWidth) { // exceeding
				if (columnCount > 1) {
					columnCount--;
					bookWidth = shadowWidth * columnCount;
				}
				break;
			} else { // not exceeding enough
				if (columnCount == 6) {
					break;
				}
				columnCount++;
			}
		}
		// The free width is split evenly into columnCount + 1 gaps. For 1080 wide with 5 columns:
		// 80 / 6 = 13, leftover 80 - 78 = 2, so both edge gaps become 14; with 1085, 85 / 6 = 14
		// and leftover 1 gives 14 on the left and 15 on the right.
		int spacing = (screenWidth - bookWidth) / (columnCount + 1);
		int leftover = screenWidth - bookWidth - (columnCount + 1) * spacing;
		int spacingSmall = spacing;
		int spacingLarge = spacing;
		if (leftover > 0) {
			spacingSmall = spacing + leftover / 2;
			spacingLarge = spacing + leftover / 2 + (leftover % 2);
		}
		listInfo.columnCount = columnCount;
		listInfo.gap = spacing;
		listInfo.leftGap = spacingSmall;
		listInfo.rightGap = spacingLarge;

		int listCellHeight = guideListCellHeight.getHeight();
		int thumbCellHeight = guideThumbCellHeight.getHeight();
		int viewHeight = size.y - actionBar.getHeight() - bottomBarLayout.getHeight();

		// Rounds up so a partly visible row still counts. A 1000 px view with 300 px cells gives 3
		// remainder 100, so 4 rows.
		int rowCount = viewHeight / listCellHeight;
		if (viewHeight % listCellHeight > 0) {
			rowCount++;
		}
		listInfo.listRowCount = rowCount;

		rowCount = viewHeight / thumbCellHeight;
		if (viewHeight % thumbCellHeight > 0) {
			rowCount++;
		}
		listInfo.thumbRowCount = rowCount;

		// The same DatabaseHelper object carries the measured sizes and the computed grid values
		// to both adapters.
		listAdapter.setListener(listInfo);
		thumbnailAdapter.setLayoutInfo(listInfo);
	}

	final void resetBookList() {
		try {
			// Cover bitmaps are recycled and nulled before the list is cleared, so the dropped
			// items no longer hold their pixel memory.
			for (int i = 0; i < books.size(); i++) {
				if (books.get(i).cover != null) {
					books.get(i).cover.recycle();
					books.get(i).cover = null;
				}
			}
			books.clear();
			// The placeholder is a type-0 item flagged "Y"; selectAll treats a list holding only
			// this item as having nothing to select.
			BookItem book = new BookItem();
			book.itemType = 0;
			book.bookIndex = 0;
			book.catalogEntry = "Y";
			books.add(book);
			thumbnailAdapter.rebuildRows();
		} catch (Exception e) {
			// ignore
		}
	}

	final void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
	}

	private void toggleThumbView() {
		// A selected toggle means list mode (kind 1), so tapping it stores kind 2, and vice versa.
		if (thumbButton.isSelected()) {
			PreferenceStore.setBookListKind(context, 2);
		} else {
			PreferenceStore.setBookListKind(context, 1);
		}
		updateThumbState();
		refreshList(1);
	}

	private void toggleSearchBox() {
		// The text is cleared on both opening and closing, so each search starts empty.
		searchText.setText("");
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			searchText.requestFocus();
		}
	}
	
	private void clearSearchText() {
		searchText.setText("");
	}

	private void sortByRecent() {
		// Same rule as sortByAuthor, with option 1.
		if (sortRecentButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getBookShelfSortAsc(context);
			PreferenceStore.setBookShelfSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setBookShelfSortOpt(context, 1);
		}
		updateSortButtons();
		if (mode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);
		}
	}

	private void sortByTitle() {
		// Same rule as sortByAuthor, with option 2.
		if (sortTitleButton.isSelected()) {
			boolean sortAsc = PreferenceStore.getBookShelfSortAsc(context);
			PreferenceStore.setBookShelfSortAsc(context, !sortAsc);
		} else {
			PreferenceStore.setBookShelfSortOpt(context, 2);
		}
		updateSortButtons();
		if (mode == 1) {
			handler.sendEmptyMessage(150);
		} else {
			handler.sendEmptyMessage(100);
		}
	}

	/***************************************************************************
	 * public
	 **************************************************************************/
	@Override
	public void onItemAction(View view, int offset, int target, int code, BookItem book, int order) {
		// Target 1 carries select events with a book index; target 2 carries thumbnail cell events
		// that also need the book and its order in the row.
		switch (target) {
			case 1: {
				handleSelectEvent(offset, code);
				break;
			}
			case 2: {
				handleCellEvent(offset, code, book, order);
				break;
			}
			default:
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves add or remove mode and only exits the shelf from normal mode.
		if (mode == 0) {
			exitShelf();
		} else {
			setMode(0);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Clicks on the two footer views are ignored.
		if (id != R.id.listview_footer && id != R.id.shelf_footer) {
			if (id == R.id.action_add_btn) {
				setMode(1);
			} else if (id == R.id.action_remove_btn) {
				setMode(2);
			} else if (id == R.id.action_select_all_btn) {
				selectAll();
			} else if (id == R.id.action_unselect_all_btn) {
				unselectAll();
			} else if (id == R.id.action_add_done_btn) {
				confirmAddBooks();
			} else if (id == R.id.action_remove_done_btn) {
				confirmRemoveBooks();
			} else if (id == R.id.list_thumb_btn) {
				toggleThumbView();
			} else if (id == R.id.book_search_layout) {
				hideKeyboard();
			} else if (id == R.id.search_btn) {
				toggleSearchBox();
			} else if (id == R.id.book_search_clear_btn) {
				clearSearchText();
			} else if (id == R.id.sort_recent_btn) {
				sortByRecent();
			} else if (id == R.id.sort_title_btn) {
				sortByTitle();
			} else if (id == R.id.sort_author_btn) {
				sortByAuthor();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Registering the listener again makes it run on the next pre-draw pass after the new
		// configuration's layout.
		shelfLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_book_collection_shelf);
		refreshContent();
		loadShelf();
		// Registered after refreshContent so that the views the listener works with are already
		// bound.
		shelfLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Only the list adapter's rows map one to one onto books. Thumbnail taps arrive through
		// onItemAction instead.
		if (parent.getAdapter() instanceof BookBuyListAdapter) {
			openBookAt(position);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		// A long press switches between normal and remove mode; returning true consumes it so no
		// item click follows.
		if (mode == 0) {
			setMode(2);
		} else {
			setMode(0);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean done = false;
		switch (item.getItemId()) {
			case android.R.id.home: {
				// The home button follows the same rule as back: leave selection mode first, exit
				// only from normal mode.
				if (mode == 0) {
					exitShelf();
				} else {
					setMode(0);
				}
				done = true;
				break;
			}
			default:
				done = super.onOptionsItemSelected(item);
				break;
		}
		return done;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A dialog is shown first, and the refresh runs 120 ms later on a new main-thread Handler.
		showDefaultDialog("");
		new Handler().postDelayed(new ShelfRefreshRunnable(this), 120);
	}
}
