/*
 * Activity for browsing an OPDS catalog. Each visited feed gets its own EntryListFragment, tagged
 * with the catalog id and put on the back stack. Navigation asks enqueueDownload for a SessionData
 * whose userName is the URL or id. onResult then either pushes or refreshes a feed fragment
 * (tracked in currentCatalog and catalogStack) or opens the entry detail activity. Grid and list
 * metrics come from hidden guide views in refreshContent, which CatalogRefreshTask calls on
 * resume, and are passed to the visible fragment's adapter.
 */
package com.calrovio.epub.opds.view;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calrovio.opds.LinkRel;
import com.calrovio.opds.MimeSource;
import com.calrovio.opds.feed.Feed;
import com.calrovio.opds.feed.FeedEntry;
import com.calrovio.opds.feed.FeedLink;
import com.calrovio.epub.reader.adapter.CatalogHost;
import com.calrovio.epub.reader.adapter.OpdsCatalogAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.CatalogItem;
import com.calrovio.epub.reader.model.ContentItem;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.service.session.SessionData;
import com.calrovio.opds.types.FeedMimeType;
import com.calrovio.opds.types.LinkUtil;
import com.calrovio.opds.types.RelType;

import java.util.ArrayList;

public class OpdsCatalogViewer extends ReaderMainActivity implements
		View.OnClickListener,
		Callback,
		CatalogHost {

	private ActionBar actionBar;
	private ImageView startButton;

	private String title;

	/**
	 * The feed whose fragment is on top. It is null until the first feed result, and its id is
	 * also that fragment's tag.
	 */
	FeedLink currentCatalog;
	CatalogItem rootCatalog;
	/**
	 * Set together with startPending when a START result clears the back stack.
	 */
	FeedLink pendingCatalog;
	/**
	 * Feeds in the order they were shown. When a feed is reloaded under the same id, its last
	 * element is replaced instead of a new one being added.
	 */
	ArrayList catalogStack;
	FragmentManager fragmentManager;

	private ImageView listCellHeightGuide = null;
	private ImageView listCoverGuide = null;

	private ImageView thumbCellHeightGuide = null;
	private ImageView thumbShadowGuide = null;
	private ImageView thumbCoverGuide = null;
	private ImageView thumbBottomSpaceGuide = null;
	/**
	 * The metrics from the last refreshContent run; null before the first run.
	 */
	private DatabaseHelper layoutMetrics;

	RelativeLayout viewerLayout;

	private ViewTreeObserver.OnPreDrawListener layoutListener = new LayoutWidthListener(this);

	/**
	 * The start link resolved against the current feed; an empty value hides the start button.
	 */
	private String startCatalogId = "";
	private String logoPath = "";
	private String posterPath = "";
	private String backgroundPath = "";
	private String bannerPath = "";

	private ImageView searchButton = null;
	private LinearLayout searchLayout = null;
	RelativeLayout searchBoxLayout = null;
	private EditText searchText = null;
	ImageButton searchClearButton = null;

	/**
	 * Set when the detail activity returns while catalogs are loaded, so the next onResume skips
	 * the delayed refresh once.
	 */
	private boolean reloadOnResume = false;

	/**
	 * Only call this when the fragment tagged catalog.id exists, that is, when catalog has the
	 * same id as currentCatalog.
	 */
	private void updateListAdapter(FeedLink catalog) {
		EntryListFragment entryList = (EntryListFragment) fragmentManager
				.findFragmentByTag(catalog.id);
		OpdsCatalogAdapter adapter = (OpdsCatalogAdapter) entryList
				.getListAdapter();
		adapter.setCallback(layoutMetrics);
		adapter.setFeed(catalog, true);
	}

	/**
	 * The current fragment is hidden, not replaced, so it keeps its state. The back stack entry is
	 * named by the catalog id, so Back shows the previous feed again.
	 */
	void showCatalogFragment(FeedLink catalog, LinkRel rel) {

		EntryListFragment fragment = new EntryListFragment();
		FragmentTransaction transaction = null;

		Fragment activeFragment = null;
		if (currentCatalog != null) {
			activeFragment = fragmentManager
					.findFragmentByTag(currentCatalog.id);
		}

		transaction = fragmentManager.beginTransaction();
		if (activeFragment != null) {
			transaction.hide(activeFragment);
		}
		transaction
				.add(R.id.opds_catalog_view_container, fragment, catalog.id);
		transaction.addToBackStack(catalog.id);
		transaction.commit();
	}

	private void applyLayoutMetrics(DatabaseHelper callback) {
		// Nothing is applied until a catalog is current and its fragment has been found by tag.
		if (currentCatalog != null) {
			Fragment fragment = fragmentManager
					.findFragmentByTag(currentCatalog.id);
			if (fragment != null && fragment instanceof EntryListFragment) {
				EntryListFragment entryList = (EntryListFragment) fragment;
				OpdsCatalogAdapter adapter = (OpdsCatalogAdapter) entryList
						.getListAdapter();
				adapter.setCallback(callback);
			}
		}
	}

	private void openEntryDetail(ContentItem item) {
		Intent intent = new Intent(this, OpdsCatalogDetailedEntryView.class);
		intent.putExtra("entity_opds_catalog_entry_info", item);
		// Request code 1111 is checked in onActivityResult.
		startActivityForResult(intent, 1111);
		overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
	}

	/**
	 * Reads the measured sizes of the hidden guide views, so they must be laid out first or the
	 * widths read as zero.
	 */
	final void refreshContent() {
		DatabaseHelper callback = new DatabaseHelper();
		Point dim = DeviceUtils.getScreenSize(context);

		callback.screenWidth = dim.x;
		callback.listCoverWidth = this.listCoverGuide.getWidth();
		callback.listCoverHeight = this.listCoverGuide.getHeight();

		callback.thumbShadowWidth = this.thumbShadowGuide.getWidth();
		callback.thumbShadowHeight = this.thumbShadowGuide.getHeight();
		callback.thumbCoverHeight = this.thumbCoverGuide.getHeight();
		callback.thumbCoverWidth = this.thumbCoverGuide.getWidth();
		callback.thumbBottomSpace = this.thumbBottomSpaceGuide.getHeight();

		int shadowWidth = callback.thumbShadowWidth;
		int availableWidth = callback.screenWidth;

		int requiredWidth = 0;
		int itemInRow = 1;

		boolean canDoLayout = false;

		// With a zero screen or shadow width the loop is skipped, which gives one column and a
		// padding of half the width.
		if ((availableWidth != 0) && (shadowWidth != 0)) {
			canDoLayout = true;
		}

		// Fit as many thumbnails in a row as the width allows, at most 6
		while (canDoLayout) {
			requiredWidth = shadowWidth * itemInRow;
			if (requiredWidth < availableWidth) {
				if (itemInRow != 6) {
					++itemInRow;
				} else {
					// Reach the max number of cells in a row
					requiredWidth = shadowWidth * itemInRow;
					break;
				}
			} else {
				if (itemInRow > 1) {
					--itemInRow;
					requiredWidth = shadowWidth * itemInRow;
				}
				break;
			}
		}

		// The spare width is split into equal gaps around and between the columns: 80 px over 6
		// gaps gives 13 each, with 2 px left over.
		int padding = (availableWidth - requiredWidth) / (itemInRow + 1);
		int extraPadding = (availableWidth - requiredWidth)
				- padding * (itemInRow + 1);

		int leftPadding = padding;
		int rightPadding = padding;

		// Leftover pixels go to the outer margins, and any odd pixel goes to the right: 2 extra
		// gives 14 left and 14 right, so 14 + 14 + 4 × 13 = 80.
		if (extraPadding > 0) {
			leftPadding += extraPadding / 2;
			rightPadding += extraPadding / 2;
			if (extraPadding % 2 != 0) {
				rightPadding += 1;
			}
		}

		callback.columnCount = itemInRow;
		callback.gap = padding;
		callback.leftGap = leftPadding;
		callback.rightGap = rightPadding;

		int listCellHeight = this.listCellHeightGuide.getHeight();
		int thumbCellHeight = this.thumbCellHeightGuide.getHeight();
		// The variable now holds the viewport height below the action bar, not a width.
		availableWidth = dim.y - this.actionBar.getHeight();

		// Rounds up so that a partly visible row counts: 1800 / 250 = 7 with 50 left over gives 8.
		// The guide cell heights must be non-zero here.
		int viewportItemCount = availableWidth / listCellHeight;
		if (availableWidth % listCellHeight > 0) {
			viewportItemCount += 1;
		}

		int viewportRowCount = availableWidth / thumbCellHeight;
		if (availableWidth % thumbCellHeight > 0) {
			viewportRowCount += 1;
		}

		callback.listRowCount = viewportItemCount;
		callback.thumbRowCount = viewportRowCount;
		layoutMetrics = callback;

		applyLayoutMetrics(callback);
	}

	final void updateTitle() {
		Resources res = getResources();
		String string = res.getString(R.string.label_buy_list);
		// A null current catalog shows the root catalog name. Content that is neither a Feed nor a
		// FeedEntry keeps the previous title.
		if (currentCatalog == null) {
			title = string + " : " + rootCatalog.name;
		} else if (currentCatalog.content instanceof Feed) {
			title = string + " : "
					+ ((Feed) currentCatalog.content).getInfo().getTitle();
		} else if (currentCatalog.content instanceof FeedEntry) {
			FeedEntry entry = (FeedEntry) currentCatalog.content;
			title = string + " : " + entry.getTitle();
		}
		this.actionBar.setTitle(title);
	}

	final void updateStartButton() {
		if ((currentCatalog != null) &&
			(currentCatalog.content instanceof Feed)) {
			Feed feed = (Feed) currentCatalog.content;

			// The catalog id serves as the base URL for resolving the feed's relative links.
			String url = currentCatalog.id;

			startCatalogId = LinkUtil.resolveUrl(url,
					feed.getStartLink());
			if (startCatalogId.isEmpty()) {
				this.startButton.setVisibility(View.INVISIBLE);
			} else {
				this.startButton.setVisibility(View.VISIBLE);
			}

			logoPath = LinkUtil.resolveUrl(url, feed.getLogoLink());
			posterPath = LinkUtil.resolveUrl(url, feed.getPosterLink());
			backgroundPath = LinkUtil.resolveUrl(url,
					feed.getBackgroundLink());
			bannerPath = LinkUtil.resolveUrl(url, feed.getBannerLink());
			// The search button is hidden in both branches.
			searchButton.setVisibility(View.INVISIBLE);
		} else {
			startCatalogId = "";
			startButton.setVisibility(View.INVISIBLE);
			logoPath = "";
			posterPath = "";
			backgroundPath = "";
			bannerPath = "";
			this.searchButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Looks up the views and wires their listeners. It must run after setContentView, and it sets
	 * up fragmentManager before anything calls showCatalogFragment.
	 */
	private void initViews() {

		this.viewerLayout = (RelativeLayout) findViewById(R.id.opds_catalog_viewer_layout);

		this.actionBar = getActionBar();

		this.actionBar.setDisplayShowTitleEnabled(true);

		this.actionBar.setHomeButtonEnabled(true);
		this.actionBar.setDisplayHomeAsUpEnabled(true);
		this.actionBar.setDisplayUseLogoEnabled(true);
		this.actionBar.setLogo(new ColorDrawable(getResources().getColor(
				R.color.transparent)));

		this.actionBar.setDisplayShowCustomEnabled(true);

		LayoutInflater inflator = getLayoutInflater();
		LinearLayout customNav = (LinearLayout) inflator.inflate(
				R.layout.action_bar_opds_catalog_viewer, null);
		ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
				ActionBar.LayoutParams.WRAP_CONTENT,
				ActionBar.LayoutParams.WRAP_CONTENT,
				Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		this.actionBar.setCustomView(customNav, layoutParams);

		this.startButton = (ImageView) findViewById(R.id.action_go_start_btn);
		this.startButton.setOnClickListener(this);

		// These views exist only to be measured by refreshContent.
		this.listCellHeightGuide = (ImageView) findViewById(R.id.guide_list_cell_height);
		this.listCoverGuide = (ImageView) findViewById(R.id.guide_list_book_cover);
		this.thumbCellHeightGuide = (ImageView) findViewById(R.id.guide_thumb_cell_height);
		this.thumbShadowGuide = (ImageView) findViewById(R.id.guide_thumb_book_shadow);
		this.thumbCoverGuide = (ImageView) findViewById(R.id.guide_thumb_book_cover);
		this.thumbBottomSpaceGuide = (ImageView) findViewById(R.id.guide_thumb_book_bottom_space);

		this.fragmentManager = getFragmentManager();
		this.fragmentManager
				.addOnBackStackChangedListener(new BackStackListener(this));

		this.searchButton = (ImageView) findViewById(R.id.search_btn);
		this.searchButton.setOnClickListener(this);

		this.searchLayout = (LinearLayout) findViewById(R.id.catalog_search_layout);
		this.searchLayout.setVisibility(View.GONE);
		this.searchLayout.setOnClickListener(this);

		this.searchBoxLayout = (RelativeLayout) findViewById(R.id.catalog_search_box_layout);
		this.searchText = (EditText) findViewById(R.id.catalog_search_text);
		this.searchText
				.setOnEditorActionListener(new SearchEditorActionListener(this));
		this.searchText.addTextChangedListener(new SearchTextWatcher(this));

		this.searchClearButton = (ImageButton) findViewById(R.id.catalog_search_clear_btn);
		this.searchClearButton.setOnClickListener(this);

	}

	private void loadData() {

		// Get book catalog id
		String id = PreferenceStore.getCatalogId(this.context);
		// The root catalog is looked up by the id stored in preferences. CatalogRefreshTask falls
		// back to its url when no catalog is current.
		this.rootCatalog = this.bookRepository.getRootCatalog(id);
		this.catalogStack = new ArrayList();
	}

	boolean startPending = false;

	/**
	 * Returns RESULT_OK with an empty intent and slides the activity out to the right.
	 */
	final void finishWithResult() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		finish();
		overridePendingTransition(0, R.anim.slide_out_right);
	}

	private void toggleSearchBox() {
		// The text is cleared both when opening and when closing the box.
		searchText.setText("");
		if (searchLayout.getVisibility() == View.VISIBLE) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			searchText.requestFocus();
		}
	}

	final void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(this.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(
				this.searchText.getWindowToken(), 0);
	}

	@Override
	public void scrollTo(int position) {
		EntryListFragment fragment = null;
		if (currentCatalog != null) {
			fragment = (EntryListFragment) fragmentManager
					.findFragmentByTag(currentCatalog.id);
		}
		fragment.getListView().setSelection(position);
	}

	@Override
	public void onResult(FeedLink catalog, SessionData session) {
		// A result with no content only closes the progress dialogs and leaves the navigation
		// state unchanged.
		if (catalog.content == null) {
			dismissDialogs();
			return;
		}
		if (catalog.content instanceof Feed) {
			// A START result sets the catalog aside and pops every fragment, including the first,
			// and does not show it here.
			if (session.state == RelType.START) {
				// Remember the start catalog and return to the first fragment
				this.pendingCatalog = catalog;
				this.startPending = true;

				fragmentManager.popBackStackImmediate(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				dismissDialogs();
				return;
			}

			// The same id means the current feed was reloaded, so its adapter is refreshed in
			// place rather than another fragment being pushed.
			if ((currentCatalog != null) && (currentCatalog.id.equals(catalog.id))) {
				updateListAdapter(catalog);
				this.catalogStack.remove(this.catalogStack.size() - 1);
				this.catalogStack.add(catalog);
			} else {
				showCatalogFragment(catalog, session.state);
				this.catalogStack.add(catalog);
			}
			this.currentCatalog = catalog;
			updateTitle();
			updateStartButton();

		} else if (catalog.content instanceof FeedEntry) {
			ContentItem entryItem = new ContentItem(catalog.id,
					(FeedEntry) catalog.content);
			openEntryDetail(entryItem);

		}
		dismissDialogs();
	}

	@Override
	public void onItemChosen(ContentItem item) {
		MimeSource mime = item.mimeSource;
		SessionData session = new SessionData();
		// An item with an empty body opens the detail screen directly. Otherwise its body is
		// downloaded and the item travels with the request as settings.
		if (item.body.isEmpty()) {
			openEntryDetail(item);
		} else if (mime == FeedMimeType.ENTRY) {
			session.userName = item.body;
			session.settings = item;
			enqueueDownload(session);
		} else {
			session.userName = item.body;
			session.settings = item;
			enqueueDownload(session);
		}
	}

	@Override
	public FeedLink getCatalog() {
		this.applyLayoutMetrics(this.layoutMetrics);
		return this.currentCatalog;
	}

	@Override
	protected void onErrorDismissed() {
		if ((this.catalogStack.size() == 0) && (currentCatalog == null)) {
			onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1111) {
			// If the detail screen was opened before any feed loaded, returning from it ends this
			// activity. Otherwise the next onResume refresh is skipped.
			if ((currentCatalog == null) && (this.catalogStack.size() == 0)) {
				finishWithResult();
			} else {
				reloadOnResume = true;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Pops one feed; when the back stack is empty the activity finishes with a result.
		if (!fragmentManager.popBackStackImmediate()) {
			finishWithResult();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.catalog_search_layout:
			// Do nothing
			break;
		case R.id.search_btn:
			toggleSearchBox();
			break;
		case R.id.catalog_search_clear_btn:
			searchText.setText("");
			break;
		case R.id.action_go_start_btn:
			SessionData session = new SessionData();
			session.userName = this.startCatalogId;
			// The START state makes onResult clear the back stack instead of pushing a fragment.
			session.state = RelType.START;
			enqueueDownload(session);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Registers the pre-draw listener again so that layout work runs for the new
		// configuration.
		this.viewerLayout.getViewTreeObserver().addOnPreDrawListener(
				this.layoutListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.epub_opds_catalog_viewer);

		// Views are set up before data, and the pre-draw listener is registered last, after both.
		initViews();
		loadData();

		this.viewerLayout.getViewTreeObserver().addOnPreDrawListener(
				this.layoutListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			// Home pops the whole back stack at once and finishes only when there was nothing to
			// pop.
			if (!fragmentManager.popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
				finishWithResult();
			}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag suppresses only one refresh and is then cleared.
		if (reloadOnResume) {
			reloadOnResume = false;
		} else {
			// Refresh the catalog after a short delay
			new Handler().postDelayed(new CatalogRefreshTask(this), 120L);
		}

	}

}
