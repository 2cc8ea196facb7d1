/*
 * Shows a book's table of contents, bookmarks, notes, images and tables as tabs over the calling
 * reader, and returns the chosen position to it through a result Intent. onCreate picks a layout
 * by language, reads the launch extras, builds views and adapters over the five shared item lists,
 * then registers a broadcast receiver, creates the data loaders and restores the last tab from
 * preferences. Each load method fills its list once, until a delete or a configuration change
 * clears its loaded flag. Item picks, back and close all end through finishWithResult, which first
 * ends the pagination wait started in onCreate.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.BookMarkListAdapter;
import com.calrovio.epub.reader.adapter.ImageListAdapter;
import com.calrovio.epub.reader.adapter.MemoListAdapter;
import com.calrovio.epub.reader.adapter.TableListAdapter;
import com.calrovio.epub.reader.adapter.TocListAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.DelayedHandler;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.database.BookStore2;
import com.calrovio.epub.reader.database.BookmarkDao;
import com.calrovio.epub.reader.database.ImageTableLoader;
import com.calrovio.epub.reader.database.NoteStore;
import com.calrovio.epub.reader.database.NoteStoreB;
import com.calrovio.epub.reader.database.PenDao;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SqliteBookmarkStore;
import com.calrovio.epub.reader.database.TocDao;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.BookmarkItem;
import com.calrovio.epub.reader.model.ImageTableEntry;
import com.calrovio.epub.reader.model.TocEntry;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.io.File;
import java.util.ArrayList;

public class TocList extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, ItemChangeListener
{
	/**
	 * Message codes posted to messageHandler to ask for a tab reload; selectTabFromSetting, the
	 * tab methods and deleteSelected post them.
	 */
	private static final int CONFIG_CHANGED_RELOAD_TOC = 1;
	private static final int CONFIG_CHANGED_RELOAD_BM = 2;
	private static final int CONFIG_CHANGED_RELOAD_MEMO = 4;
	private static final int CONFIG_CHANGED_RELOAD_IMG = 5;
	private static final int CONFIG_CHANGED_RELOAD_TABLE = 6;

	private ListView tocListView;
	private ListView bookMarkListView;
	private ListView memoListView;
	private GridView imgListView;
	private ListView tableListView;

	TocListAdapter tocAdapter;
	BookMarkListAdapter bookMarkAdapter;
	MemoListAdapter memoAdapter;
	ImageListAdapter imgAdapter;
	TableListAdapter tableAdapter;

	/**
	 * Book settings from the launching Intent; many methods here read it, so loadIntentExtras must
	 * run before initViews and initData.
	 */
	BookInfo settings;
	int pageNumber;
	/**
	 * Simple class name of the launching reader; compared against the three reader classes to
	 * choose which static reader instance to start or stop pagination on.
	 */
	private String caller;
	/**
	 * Matched against TocEntry.src by findCurrentTocEntry to find the entry for the page the
	 * reader is on.
	 */
	private String currentPageUrl;

	private LinearLayout leftCoverPage = null;
	private LinearLayout rightCoverPage = null;
	private LinearLayout leftGubunLine = null;
	private LinearLayout rightGubunLine = null;

	private long clickTimeStamp = 0;
	private long clickTimeStampPrev = 0;

	private LinearLayout contentsLayout = null;
	private Button tocButton = null;
	private Button bookMarkButton = null;
	private Button memoButton = null;
	private Button imgButton = null;
	private Button tableButton = null;
	private Button deleteButton = null;
	private ImageView closeButton = null;

	/**
	 * Value returned by the TOC loader, -1 until then; loadToc uses it to scroll the list, on the
	 * first load only.
	 */
	int lastPageIndex =-1;
	private boolean firstLoad = true;

	private ImageView coverImgLeft = null;
	private ImageView coverImgRight = null;
	private TextView creatorLeft = null;
	private TextView creatorRight = null;
	private TextView bookTitle = null;

	ProgressBar paginationProgress = null;

	/**
	 * Backing lists for the five tabs. The load methods clear and refill these same objects
	 * instead of assigning new lists, then call notifyDataSetChanged on the adapter built over
	 * each in initViews.
	 */
	ArrayList tocItems = new ArrayList();
	ArrayList bookMarkItems = new ArrayList();
	ArrayList memoItems = new ArrayList();
	ArrayList imageItems = new ArrayList();
	ArrayList tableItems = new ArrayList();

	TocDao tocLoader = null;
	BookStore2 bookMarkLoader = null;
	NoteStore memoLoader = null;
	ImageTableLoader imageLoader = null;

	ListLoadTask pendingHandler = null;

	/**
	 * Set once findCurrentTocEntry finds the entry whose src equals currentPageUrl; later TOC
	 * reloads skip the search and mark currentTocIndex directly.
	 */
	boolean currentTocFound = false;
	int currentTocIndex = -1;

	/**
	 * Each loaded flag makes its load method a no-op until deleteSelected or
	 * onConfigurationChanged clears it, so switching tabs does not query the store again.
	 */
	boolean tocLoaded = false;
	int tocReloadCount = 0;
	boolean bookMarkLoaded = false;
	int bookMarkReloadCount = 0;
	boolean memoLoaded = false;
	int memoReloadCount = 0;
	boolean imgLoaded = false;
	int imgReloadCount = 0;
	boolean tableLoaded = false;
	int tableReloadCount = 0;

	/**
	 * Number of items deleted in any tab during this visit; sent back under
	 * intent_deleted_pen_all_count in every result Intent built here.
	 */
	private int deletedPenCount = 0;
	/**
	 * Set true when a matching reader is told to paginate and false when that reader is told to
	 * check bookmarks; copied into tocAdapter.paginating.
	 */
	private boolean inPaginationMode = false;

	final DelayedHandler messageHandler = new TocHandler(this);

	/**
	 * Registered in initData for six page and pagination actions, and unregistered in onDestroy.
	 */
	BroadcastReceiver pageReceiver = new TocReceiver(this);

	private final int firstTabIndex;
	private final int secondTabIndex;

	public TocList()
	{
		firstTabIndex = 1;
		secondTabIndex = 2;
	}

	/**
	 * The page number defaults to 0 when absent. The launching Intent must carry intent_caller and
	 * current_page_url, because later code calls equals and length on them.
	 */
	private void loadIntentExtras()
	{
		Intent intent = getIntent();

		settings = intent.getParcelableExtra("intent_now_settings");
		pageNumber = intent.getIntExtra("intent_now_page_number", 0);
		caller = intent.getStringExtra("intent_caller");
		currentPageUrl = intent.getStringExtra("current_page_url");
	}

	/**
	 * Returns the picked TOC entry to the reader and closes. Entries with an empty src are
	 * ignored. A spineIndex of -1 means the target is known only by src, so the file is checked on
	 * disk and sent as intent_src; a missing file shows a toast and keeps the list open.
	 */
	private void openTocEntry(int index)
	{
		TocEntry entry = (TocEntry) tocItems.get(index);
		String gubunCode = entry.src;

		if(gubunCode.length()==0)
			return;

		Intent returnIntent = new Intent();
		returnIntent.putExtra("intent_toc_list_click", true);
		returnIntent.putExtra("intent_now_spine_index", entry.spineIndex);
		returnIntent.putExtra("intent_now_fragment_id", entry.fragmentId);
		if(entry.spineIndex==-1) {
			if(!fileExists(entry.src))
				return;
			returnIntent.putExtra("intent_src", entry.src);
		}

		// The page is known only when that entry's pagination is complete ("Y"): page 12 with
		// distance 3 sends 15; otherwise 0 is sent.
		if(entry.completed.equals("Y"))
		{
			int opt = entry.page;
			returnIntent.putExtra("intent_now_page", opt + entry.distance);
		}
		else
			returnIntent.putExtra("intent_now_page", 0);

		returnIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
		// setResult comes first; finishWithResult with RESULT_OK keeps this Intent instead of
		// building its own.
		setResult(Activity.RESULT_OK, returnIntent);
		finishWithResult(Activity.RESULT_OK);
	}

	private void loadCoverImage(ImageView coverImg)
	{
		String blankCoverPath = "";
		// Format 1000 uses the PDF placeholder cover; all other formats use the EPUB one.
		if (settings.epubFormat == 1000)
		{
			blankCoverPath = "img/blank_book_PDF.png";
		}
		else
		{
			blankCoverPath = "img/blank_book_EPUB.png";
		}
		// Either cover field being empty means there is no cover to extract, so the bundled blank
		// image is loaded from assets at size 200.
		if (settings.coverId.equals("") || settings.coverImg.equals(""))
		{
			coverImg.setImageBitmap(ReaderUtil.loadAssetBitmap(context, blankCoverPath, 200));
		}
		else
		{
			// Otherwise the cover is decoded at size 768 from the book's OPF directory, with the
			// EPUB file name, the DRM fields and the blank path passed to the loader.
			int coverSize = 768;
			String blankImagePath = blankCoverPath;
			String coverDir = settings.opfDir;
			String coverName = settings.coverImg;
			String epubName = settings.epubFileName;
			String drmId = settings.drmId;
			String drmVersion = settings.drmVersion;
			String origin = "default";
			Bitmap coverBitmap = ReaderUtil.loadCoverBitmap(context, coverSize, blankImagePath, coverDir, coverName, epubName, drmId, drmVersion, origin);
			coverImg.setImageBitmap(coverBitmap);
		}
	}

	/**
	 * Linear search for the first entry whose src equals currentPageUrl. The index is taken after
	 * insertSectionHeaders has run, so it counts header rows. Does nothing once found or when
	 * currentPageUrl is empty; a URL matching no entry leaves currentTocFound false, so the next
	 * load searches again.
	 */
	void findCurrentTocEntry(ArrayList tocItems)
	{
		if (tocItems == null)
			return;

		if (currentTocFound)
			return;

		String pagePath = currentPageUrl;
		if (pagePath.length() <= 0)
			return;

		int tocCount = tocItems.size();
		for (int i = 0; i < tocCount; i++)
		{
			TocEntry entry = (TocEntry) tocItems.get(i);
			if (pagePath.equals(entry.src) == false)
				continue;

			currentTocFound = true;
			currentTocIndex = i;
			break;
		}
	}

	/**
	 * Resolves path against the directory that holds the OPF file (the parent of opfDir/opfName)
	 * and asks FileUtil whether it exists; the not-found toast is shown here, so callers only
	 * return.
	 */
	private boolean fileExists(String path)
	{
		String url = settings.opfDir + "/" + settings.opfName;
		path = ReaderUtil.resolveRelativePath(path, new File(url).getParent()+"/");
		// The fragment is cut from '#' onward, so a path ending in ch2.xhtml#note1 is checked as
		// ch2.xhtml.
		int index = path.indexOf('#');
		if(index!=-1)
			path = path.substring(0,index);

		if (FileUtil.fileExists(path)==false)
		{
			Alerts.showToast(context, R.string.msg_file_not_found);
			return false;
		}
		return true;
	}

	/**
	 * Binds every view and wires the listeners. It must run after loadIntentExtras, because the
	 * TOC and image adapters read settings, and before initData, which writes into these views.
	 */
	private void initViews()
	{
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		contentsLayout = (LinearLayout)findViewById(R.id.contents_layout);
		// The saved reading background sets the panel colour; theme 2 also switches the title to
		// the white text colour.
		final int theme = PreferenceStore.getBookBackground(context);
		final int nightModeBackground = DeviceUtils.getThemeColor(context, theme);
		contentsLayout.setBackgroundColor(nightModeBackground);
		
		leftCoverPage = (LinearLayout)findViewById(R.id.left_cover_img_page);
		rightCoverPage = (LinearLayout)findViewById(R.id.right_cover_img_page);

		leftGubunLine = (LinearLayout)findViewById(R.id.left_page_gubun_line);
		rightGubunLine = (LinearLayout)findViewById(R.id.right_page_gubun_line);

		coverImgLeft = (ImageView)findViewById(R.id.cover_img_left);
		coverImgRight = (ImageView)findViewById(R.id.cover_img_right);

		creatorLeft = (TextView)findViewById(R.id.creator_left);
		creatorRight = (TextView)findViewById(R.id.creator_right);
		bookTitle = (TextView)findViewById(R.id.book_title);
		if(theme==2) {
			bookTitle.setTextColor(context.getResources().getColor(R.color.page_display_white));
		}

		// Hidden here; startPaginationWait shows it.
		paginationProgress = (ProgressBar)findViewById(R.id.pagination_progress);
		paginationProgress.setVisibility(View.GONE);

		tocButton = (Button)findViewById(R.id.toc_btn);
		tocButton.setOnClickListener(this);
		bookMarkButton = (Button)findViewById(R.id.book_mark_btn);
		bookMarkButton.setOnClickListener(this);
		memoButton = (Button)findViewById(R.id.memo_btn);
		memoButton.setOnClickListener(this);
		// The image and table tabs answer taps only when that feature is enabled.
		imgButton = (Button)findViewById(R.id.img_btn);
		tableButton = (Button)findViewById(R.id.table_btn);
		if(AppConfig.imageTableEnabled) {
			imgButton.setOnClickListener(this);
			tableButton.setOnClickListener(this);
		}
		deleteButton = (Button)findViewById(R.id.delete_btn);
		deleteButton.setOnClickListener(this);
		closeButton = (ImageView)findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);

		/////////////////////////////////////////////////////////////////////////////////
		tocListView = (ListView) findViewById(R.id.toc_listview);
		// Each list gets an adapter over its shared item list and this activity as click listener;
		// onItemClick tells the tabs apart by adapter type.
		tocAdapter = new TocListAdapter(context, tocItems, settings.epubFormat);
		tocListView.setAdapter(tocAdapter);
		tocListView.setOnItemClickListener(this);
		tocListView.setDividerHeight(0);

		bookMarkListView = (ListView) findViewById(R.id.book_mark_listview);
		bookMarkAdapter = new BookMarkListAdapter(context, bookMarkItems);
		bookMarkListView.setAdapter(bookMarkAdapter);
		bookMarkListView.setOnItemClickListener(this);
		bookMarkListView.setDividerHeight(0);

		memoListView = (ListView) findViewById(R.id.memo_listview);
		memoAdapter = new MemoListAdapter(context, memoItems);
		memoListView.setAdapter(memoAdapter);
		memoListView.setOnItemClickListener(this);
		memoListView.setDividerHeight(0);

		imgListView = (GridView) findViewById(R.id.img_listview);
		tableListView = (ListView) findViewById(R.id.table_listview);
		// With the image/table feature off, imgAdapter and tableAdapter stay null and these two
		// views get no adapter.
		if(AppConfig.imageTableEnabled) {
			imgAdapter = new ImageListAdapter(context, imageItems);
			imgListView.setAdapter(imgAdapter);
			imgListView.setOnItemClickListener(this);
			imgAdapter.setStyle(settings);
			// Screens of 7 inches or more diagonal show images in two columns; smaller ones show
			// one.
			if(DeviceUtils.getScreenDiagonalInches(context)>=7.0) {
				imgListView.setNumColumns(2);
			}
			else {
				imgListView.setNumColumns(1);
			}

			tableAdapter = new TableListAdapter(context, tableItems);
			tableListView.setAdapter(tableAdapter);
			tableListView.setOnItemClickListener(this);
			tableListView.setDividerHeight(0);
		}

		// Applies the user's saved orientation lock to this screen.
		int orientation = PreferenceStore.getScreenOrientationLock(context);
		setRequestedOrientation(orientation);
	}

	/**
	 * Returns the bookmark's spine index and date with an empty fragment id. The page is page plus
	 * distancePage when completeYn is Y, e.g. 40 + 2 = 42; otherwise it is 0.
	 */
	private void openBookMark(int index)
	{
		BookmarkItem entry = (BookmarkItem) bookMarkItems.get(index);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("intent_toc_list_click", true);
		returnIntent.putExtra("intent_now_spine_index", entry.spineIndex);
		returnIntent.putExtra("intent_now_book_mark_date",entry.bookmarkDate);
		returnIntent.putExtra("intent_now_fragment_id","");

		if (entry.completeYn.equals("Y"))
		{
			int pageNumber = entry.page + entry.distancePage;
			returnIntent.putExtra("intent_now_page", pageNumber);
		}
		else
		{
			returnIntent.putExtra("intent_now_page", 0);
		}

		returnIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
		setResult(Activity.RESULT_OK, returnIntent);
		finishWithResult(Activity.RESULT_OK);
	}

	/**
	 * Records the first index of each entry group by type ("" or "1" TOC, "2" landmark, "3" page
	 * list, "4" illustrations). When more than plain TOC entries exist, it inserts a type "88"
	 * header row before each group's first entry and tells the adapter to draw headers. Types
	 * outside these values belong to no group.
	 */
	void insertSectionHeaders(ArrayList tocItems)
	{
		int tocPos = 0;
		int landmarkPos = 0;
		int pageListPos = 0;
		int imgPos = 0;

		int pillstToc = 0;
		int pillstLandmark = 0;
		int pillstPageLint = 0;
		int pillstImg = 0;

		if (tocItems != null)
		{
			int len = tocItems.size();
			for (int i = 0; i < len; i++)
			{
				TocEntry tempEntry = (TocEntry) tocItems.get(i);
				String type = tempEntry.type;

				if(pillstToc==0 && (type.equals("") || type.equals("1")) )
				{
					pillstToc = 1;
					tocPos = i;
				}
				else if(pillstLandmark==0 && (type.equals("2")) )
				{
					pillstLandmark = 1;
					landmarkPos = i;
				}
				else if(pillstPageLint==0 && (type.equals("3")) )
				{
					pillstPageLint = 1;
					pageListPos = i;
				}
				else if(pillstImg==0 && type.equals("4"))
				{
					pillstImg = 1;
					imgPos = i;
				}
			}

			int sectionHearderCount = 0;
			sectionHearderCount = pillstToc + pillstLandmark + pillstPageLint + pillstImg;
			// Headers are skipped when only TOC entries, or none, are present; a lone landmark,
			// page-list or illustration group still gets a header.
			if(sectionHearderCount <= 1 && pillstLandmark!=1 && pillstPageLint!=1 && pillstImg!=1)
			{
				tocAdapter.sectionHeaders = false;
			}
			else
			{
				// each inserted header shifts the following positions by one
				sectionHearderCount = 0;
				// Example: types 1,1,2,3 give positions 0, 2 and 3. The TOC header goes in at 0,
				// the landmark header at 2+1=3 and the page-list header at 3+2=5, so each header
				// sits right above its group. The offsets assume the groups start in this order.
				if(pillstToc==1) {
					TocEntry newEntry = new TocEntry();
					newEntry.type = "88";
					newEntry.text = "[ TOC ]";
					newEntry.completed = "Y";
					tocItems.add(tocPos + sectionHearderCount, newEntry);
					sectionHearderCount++;
				}
				if(pillstLandmark==1) {
					TocEntry newEntry = new TocEntry();
					newEntry.type = "88";
					newEntry.text = "[ Landmark ]";
					newEntry.completed = "Y";
					tocItems.add(landmarkPos + sectionHearderCount, newEntry);
					sectionHearderCount++;
				}
				if(pillstPageLint==1) {
					TocEntry newEntry = new TocEntry();
					newEntry.type = "88";
					newEntry.text = "[ Page List ]";
					newEntry.completed = "Y";
					tocItems.add(pageListPos + sectionHearderCount, newEntry);
					sectionHearderCount++;
				}
				if(pillstImg==1) {
					TocEntry newEntry = new TocEntry();
					newEntry.type = "88";
					newEntry.text = "[ List Of Illustrations ]";
					newEntry.completed = "Y";
					tocItems.add(imgPos + sectionHearderCount, newEntry);
					sectionHearderCount++;
				}

				tocAdapter.sectionHeaders = true;
			}
		}
	}

	/**
	 * Registers the receiver, fills the title and creator text and applies the cover layout. It
	 * then creates the loaders, and restores the last tab only after the loaders that the load
	 * methods use exist.
	 */
	private void initData()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("page");
		filter.addAction("toc_finish");
		filter.addAction("spine_pagenation_completed");
		filter.addAction("pagenation_unnecessary");
		filter.addAction("pagenation_completed");
		filter.addAction("pagenation_mathml_changed");
		registerReceiver(pageReceiver, filter);

		creatorLeft.setText(settings.creator);
		creatorRight.setText(settings.creator);
		bookTitle.setText(settings.title);

		applyLayoutMode();

		// The constant 2 selects the SQLite bookmark store and PenDao for notes.
		final int boomarkStoreType = 2;
		switch(boomarkStoreType)
		{
			case 1:
				bookMarkLoader = new BookmarkDao(context);
				memoLoader = new NoteStoreB(context);
				break;
			case 2:
				bookMarkLoader = new SqliteBookmarkStore(context);
				memoLoader = new PenDao(context);
				break;
		}
		tocLoader = new TocDao(context);
		// imageLoader stays null when the image/table feature is off.
		if(AppConfig.imageTableEnabled)
			imageLoader = new ImageTableLoader(context);

		selectTabFromSetting();

	}

	/**
	 * Works like openBookMark for a note: it sends penDate instead of a bookmark date and sets no
	 * fragment id.
	 */
	private void openMemo(int index)
	{
		AnnotationRecord entry = (AnnotationRecord) memoItems.get(index);

		Intent returnIntent = new Intent();
		returnIntent.putExtra("intent_toc_list_click", true);
		returnIntent.putExtra("intent_now_spine_index", entry.spineIndex);
		returnIntent.putExtra("intent_now_pen_date", entry.penDate);

		if(entry.completeYn.equals("Y"))
		{
			int opt = entry.page;
			returnIntent.putExtra("intent_now_page", opt + entry.distancePage);
		}
		else
		{
			returnIntent.putExtra("intent_now_page", 0);
		}

		returnIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
		setResult(Activity.RESULT_OK, returnIntent);
		finishWithResult(Activity.RESULT_OK);
	}

	/**
	 * Finds the reader named by caller whose static instance is live and asks it to paginate with
	 * argument 2, setting inPaginationMode. The progress bar is shown whether or not a reader
	 * matched, and tocAdapter.paginating follows inPaginationMode.
	 */
	private void startPaginationWait()
	{
		if (caller.equals(AppConfig2.pageReaderActivity.getSimpleName()) && ReflowBookOnePage.instance != null)
		{
			inPaginationMode = true;
			ReflowBookOnePage.instance.startPagination(2);
		}
		else if (caller.equals(AppConfig2.horizontalReaderActivity.getSimpleName()) && ReflowBookTwoPage.currentInstance != null)
		{
			inPaginationMode = true;
			ReflowBookTwoPage.currentInstance.startPagination(2);
		}
		else if (caller.equals(AppConfig2.scrollReaderActivity.getSimpleName()) && ReflowBookScrollPage.instance != null)
		{
			inPaginationMode = true;
			ReflowBookScrollPage.instance.startPagination(2);
		}
		tocAdapter.paginating = inPaginationMode;
		paginationProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * Opens ImagePopup on the tapped image and passes the paths of all images so it can page
	 * through them; request code 1 routes its answer to onActivityResult. The full file path joins
	 * opfDir and imagePath with no separator.
	 */
	private void openImagePopup(int index)
	{
		ArrayList<String> imageList = new ArrayList<String>();
		for (int i = 0; i < imageItems.size(); i++)
		{
			ImageTableEntry entry = (ImageTableEntry) imageItems.get(i);
			imageList.add(entry.imagePath);
		}
		String imgPath = settings.opfDir + ((ImageTableEntry) imageItems.get(index)).imagePath;
		String imgUri = Uri.fromFile(new File(imgPath)).toString();

		Intent intent = new Intent(context, ImagePopup.class);
		intent.putExtra("intent_book_id", settings.bookId);
		intent.putExtra("intent_epub_format", settings.epubFormat);
		intent.putExtra("intent_epub_file_name", settings.epubFileName);
		intent.putExtra("intent_drm_id", settings.drmId);
		intent.putExtra("intent_drm_version", settings.drmVersion);
		intent.putExtra("intent_opf_dir", settings.opfDir);
		intent.putExtra("intent_image_file_src", "");
		intent.putStringArrayListExtra("intent_image_list", imageList);
		intent.putExtra("intent_image_position", index);
		startActivityForResult(intent, 1);
		overridePendingTransition(0, 0);
	}

	/**
	 * Counterpart of startPaginationWait: only for the matched live reader, it clears
	 * inPaginationMode and has that reader run checkBookmarkOnLoad, then hides the progress bar.
	 * It runs from finishWithResult, from cancelAndFinish and on a configuration change during
	 * pagination.
	 */
	private void stopPaginationWait()
	{
		if (caller.equals(AppConfig2.pageReaderActivity.getSimpleName()) && ReflowBookOnePage.instance != null)
		{
			inPaginationMode = false;
			ReflowBookOnePage.instance.checkBookmarkOnLoad();
		}
		else if (caller.equals(AppConfig2.horizontalReaderActivity.getSimpleName()) && ReflowBookTwoPage.currentInstance != null)
		{
			inPaginationMode = false;
			ReflowBookTwoPage.currentInstance.checkBookmarkOnLoad();
		}
		else if (caller.equals(AppConfig2.scrollReaderActivity.getSimpleName()) && ReflowBookScrollPage.instance != null)
		{
			inPaginationMode = false;
			ReflowBookScrollPage.instance.checkBookmarkOnLoad();
		}
		tocAdapter.paginating = inPaginationMode;
		paginationProgress.setVisibility(View.GONE);
	}

	/**
	 * Sends three parallel lists (source path, head HTML, table HTML) in which index i always
	 * describes table i, plus the tapped position; request code 2.
	 */
	private void openTablePopup(int index)
	{
		ArrayList<String> originList = new ArrayList<String>();
		ArrayList<String> headList = new ArrayList<String>();
		ArrayList<String> tableList = new ArrayList<String>();
		for (int i = 0; i < tableItems.size(); i++)
		{
			originList.add(((ImageTableEntry) tableItems.get(i)).imagePath);
			headList.add(((ImageTableEntry) tableItems.get(i)).headHtml);
			tableList.add(((ImageTableEntry) tableItems.get(i)).tableHtml);
		}

		Intent intent = new Intent(context, EPubViewerPopup.class);
		intent.putExtra("intent_now_settings", settings);
		intent.putExtra("intent_opf_dir", settings.opfDir);
		intent.putExtra("intent_origin_path", "");
		intent.putExtra("intent_head", "");
		intent.putExtra("intent_table", "");
		intent.putStringArrayListExtra("intent_origin_path_list", originList);
		intent.putStringArrayListExtra("intent_head_list", headList);
		intent.putStringArrayListExtra("intent_table_list", tableList);
		intent.putExtra("intent_table_position", index);
		startActivityForResult(intent, 2);
		overridePendingTransition(0, 0);
	}

	/**
	 * Maps the stored tab code (1 TOC, 3 bookmarks, 5 notes, 6 images, 7 tables) to its button and
	 * posts the matching reload message; any other stored value selects nothing. showListForTab
	 * writes these same codes, so both methods must change together.
	 */
	private void selectTabFromSetting()
	{
		final int targetTab = PreferenceStore.getTocLastButtonClick(context);
		if(targetTab==1) {
			selectTab(R.id.toc_btn);
			messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_TOC);
		}
		else if(targetTab==3) {
			selectTab(R.id.book_mark_btn);
			messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_BM);
		}
		else if(targetTab==5) {
			selectTab(R.id.memo_btn);
			messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_MEMO);
		}
		else if(targetTab==6) {
			selectTab(R.id.img_btn);
			messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_IMG);
		}
		else if(targetTab==7) {
			selectTab(R.id.table_btn);
			messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_TABLE);
		}
	}

	/**
	 * Marks exactly one tab button as selected. The TOC tab shows close and hides delete; the
	 * other tabs show an unselected delete button instead. Button states are set before
	 * applyHighlightToItems(0), which picks its list by the selected button, so the new tab's
	 * items leave delete mode. Ids other than the five tabs change nothing.
	 */
	private void selectTab(int id)
	{
		if (id == R.id.toc_btn)
		{
			tocButton.setSelected(true);
			bookMarkButton.setSelected(false);
			memoButton.setSelected(false);
			imgButton.setSelected(false);
			tableButton.setSelected(false);
			deleteButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.VISIBLE);
		}
		else if (id == R.id.book_mark_btn)
		{
			tocButton.setSelected(false);
			bookMarkButton.setSelected(true);
			memoButton.setSelected(false);
			imgButton.setSelected(false);
			tableButton.setSelected(false);

			closeButton.setVisibility(View.GONE);
			deleteButton.setSelected(false);
			deleteButton.setVisibility(View.VISIBLE);

			applyHighlightToItems(0);
		}
		else if (id == R.id.memo_btn)
		{
			tocButton.setSelected(false);
			bookMarkButton.setSelected(false);
			memoButton.setSelected(true);
			imgButton.setSelected(false);
			tableButton.setSelected(false);

			closeButton.setVisibility(View.GONE);
			deleteButton.setSelected(false);
			deleteButton.setVisibility(View.VISIBLE);

			applyHighlightToItems(0);
		}
		else if (id == R.id.img_btn)
		{
			tocButton.setSelected(false);
			bookMarkButton.setSelected(false);
			memoButton.setSelected(false);
			imgButton.setSelected(true);
			tableButton.setSelected(false);

			closeButton.setVisibility(View.GONE);
			deleteButton.setSelected(false);
			deleteButton.setVisibility(View.VISIBLE);

			applyHighlightToItems(0);
		}
		else if (id == R.id.table_btn)
		{
			tocButton.setSelected(false);
			bookMarkButton.setSelected(false);
			memoButton.setSelected(false);
			imgButton.setSelected(false);
			tableButton.setSelected(true);

			closeButton.setVisibility(View.GONE);
			deleteButton.setSelected(false);
			deleteButton.setVisibility(View.VISIBLE);

			applyHighlightToItems(0);
		}
	}

	/**
	 * A cover page is shown only with page config 3, landscape orientation and a screen of at
	 * least 7 inches; formats 3 and 2 put it on the right, others on the left. Every other case
	 * hides both covers and both divider lines.
	 */
	private void applyLayoutMode()
	{
		final int devicePageMode = PreferenceStore.getPageConfig(context);
		if (devicePageMode == 3 && DeviceUtils.getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
		{
			final double screenInches = DeviceUtils.getScreenDiagonalInches(context);
			if (screenInches >= 7.0)
			{
				if (settings.epubFormat == 3)
					showRightCover();
				else if (settings.epubFormat == 2)
					showRightCover();
				else
					showLeftCover();
			}
			else
			{
				hideCoverPages();
			}
		}
		else
		{
			hideCoverPages();
		}
	}

	/**
	 * Hides all five lists, shows the one for the code and saves the code as the last tab; an
	 * unknown code leaves every list hidden.
	 */
	private void showListForTab(int targetTab)
	{
		tocListView.setVisibility(View.GONE);
		bookMarkListView.setVisibility(View.GONE);
		memoListView.setVisibility(View.GONE);
		imgListView.setVisibility(View.GONE);
		tableListView.setVisibility(View.GONE);
		if (targetTab == 1)
		{
			tocListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 1);
		}
		else if (targetTab == 3)
		{
			bookMarkListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 3);
		}
		else if (targetTab == 5)
		{
			memoListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 5);
		}
		else if (targetTab == 6)
		{
			imgListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 6);
		}
		else if (targetTab == 7)
		{
			tableListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 7);
		}
	}

	private void hideCoverPages()
	{
		leftCoverPage.setVisibility(View.GONE);
		rightCoverPage.setVisibility(View.GONE);
		leftGubunLine.setVisibility(View.GONE);
		rightGubunLine.setVisibility(View.GONE);
	}

	/**
	 * Stops the pagination wait, then finishes. For RESULT_CANCELED it builds its own Intent with
	 * intent_toc_list_click false and still reports RESULT_OK, so the reader receives
	 * deletedPenCount on back or close as well. For RESULT_OK, the Intent the caller already set
	 * stands.
	 */
	private void finishWithResult(int resultCode)
	{
		stopPaginationWait();

		if (resultCode == Activity.RESULT_CANCELED)
		{
			Intent resultIntent = new Intent();
			resultIntent.putExtra("intent_toc_list_click", false);
			resultIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
			setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}

	private void showLeftCover()
	{
		leftCoverPage.setVisibility(View.VISIBLE);
		rightCoverPage.setVisibility(View.GONE);
		leftGubunLine.setVisibility(View.VISIBLE);
		rightGubunLine.setVisibility(View.GONE);

		// Loads the cover only when the view has none, so later layout passes reuse the decoded
		// bitmap.
		if (coverImgLeft.getDrawable() == null)
			loadCoverImage(coverImgLeft);
	}

	/**
	 * Sets selectMode (1 for delete mode, 0 for normal) on every item of the visible tab, clears
	 * all checks and redraws that tab. The TOC tab has no selection mode and returns at once.
	 */
	private void applyHighlightToItems(int isSelectedMode)
	{
		if (tocButton.isSelected() == true)
		{
			return;
		}
		else if (bookMarkButton.isSelected() == true)
		{
			for (int i = 0; i < bookMarkItems.size(); i++)
			{
				((BookmarkItem) bookMarkItems.get(i)).selectMode = isSelectedMode;
				((BookmarkItem) bookMarkItems.get(i)).checkState = 0;
			}
			bookMarkAdapter.notifyDataSetChanged();
		}
		else if (memoButton.isSelected() == true)
		{
			for (int i = 0; i < memoItems.size(); i++)
			{
				((AnnotationRecord) memoItems.get(i)).selectMode = isSelectedMode;
				((AnnotationRecord) memoItems.get(i)).checkState = 0;
			}
			memoAdapter.notifyDataSetChanged();
		}
		else if (imgButton.isSelected() == true)
		{
			for (int i = 0; i < imageItems.size(); i++)
			{
				((ImageTableEntry) imageItems.get(i)).selectMode = isSelectedMode;
				((ImageTableEntry) imageItems.get(i)).checkState = 0;
			}
			imgAdapter.notifyDataSetChanged();
		}
		else if (tableButton.isSelected() == true)
		{
			for (int i = 0; i < tableItems.size(); i++)
			{
				((ImageTableEntry) tableItems.get(i)).selectMode = isSelectedMode;
				((ImageTableEntry) tableItems.get(i)).checkState = 0;
			}
			tableAdapter.notifyDataSetChanged();
		}
	}

	private void showRightCover()
	{
		leftCoverPage.setVisibility(View.GONE);
		rightCoverPage.setVisibility(View.VISIBLE);
		leftGubunLine.setVisibility(View.GONE);
		rightGubunLine.setVisibility(View.VISIBLE);

		if (coverImgRight.getDrawable() == null)
			loadCoverImage(coverImgRight);
	}

	final void loadToc()
	{
		showListForTab(1);
		// The list is cleared before tocLoader fills it, so a reload does not append to old rows;
		// headers are then inserted into the same list.
		if (tocLoaded == false)
		{
			tocItems.clear();
			lastPageIndex = tocLoader.findCurrentTocIndex(tocItems, settings, pageNumber, lastPageIndex, "99");
			insertSectionHeaders(tocItems);
			tocLoaded = true;
			if (tocItems.size() != 0)
			{
				// The first time, the current entry is searched by URL; on later reloads the
				// stored index is reused and its currentYn flag is set.
				if(currentTocFound==false) {
					findCurrentTocEntry(tocItems);
				}
				else {
					TocEntry tempEntry = (TocEntry)tocItems.get(currentTocIndex);
					tempEntry.currentYn = true;
				}
				tocAdapter.notifyDataSetChanged();
				if (firstLoad)
				{
					firstLoad = false;
					int lastPagePos = tocItems.size() - 1;
					// Example: 20 rows and lastPageIndex 5 put row 19 - 5 - 2 = 12 at the top; a
					// negative lastPageIndex skips the scroll. This happens only on the first
					// load, so a reload keeps the user's scroll position.
					int index = lastPagePos - lastPageIndex -2;

					if (lastPageIndex >= 0)
					{
						tocListView.setSelectionFromTop(index, 0);
					}
				}
			}

		}
	}

	/**
	 * Fills the bookmarks from the bookmark store once per loaded flag; the adapter is redrawn
	 * only when the result is not empty.
	 */
	final void loadBookMarks()
	{
		showListForTab(3);
		if (bookMarkLoaded == false)
		{
			bookMarkItems.clear();
			bookMarkLoader.addBook(bookMarkItems, settings);
			bookMarkLoaded = true;

			if (bookMarkItems.size() != 0)
			{
				bookMarkAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Same pattern as loadBookMarks, for notes, through memoLoader.insertBooks.
	 */
	final void loadMemos()
	{
		showListForTab(5);
		if (memoLoaded == false)
		{
			memoItems.clear();
			memoLoader.insertBooks(memoItems, settings);
			memoLoaded = true;

			if (memoItems.size() != 0)
			{
				memoAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Images and tables share imageLoader; the third argument picks the kind: 1 here and 2 in
	 * loadTables.
	 */
	final void loadImages()
	{
		showListForTab(6);
		if (imgLoaded == false)
		{
			imageItems.clear();
			imageLoader.loadEntries(imageItems, settings, 1);
			imgLoaded = true;

			if (imageItems.size() != 0)
			{
				imgAdapter.notifyDataSetChanged();
			}
		}
	}

	final void loadTables()
	{
		showListForTab(7);
		if (tableLoaded == false)
		{
			tableItems.clear();
			imageLoader.loadEntries(tableItems, settings, 2);
			tableLoaded = true;

			if (tableItems.size() != 0)
			{
				tableAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The tab handlers post a reload message instead of loading directly.
	 */
	private void showTocTab(){
		messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_TOC);
	}

	private void showBookMarkTab(){
		messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_BM);
	}

	private void showMemoTab(){
		messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_MEMO);
	}

	private void showImageTab(){
		messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_IMG);
	}

	private void showTableTab(){
		messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_TABLE);
	}

	private void closeList(){
		finishWithResult(Activity.RESULT_CANCELED);
	}

	/**
	 * The first press enters delete mode, switching items to selectMode 1; the second press leaves
	 * it and deletes whatever is checked.
	 */
	private void toggleDeleteMode(){
		if (deleteButton.isSelected() == false)
		{
			deleteButton.setSelected(true);
			int mode = 1; // 1 = delmode
			applyHighlightToItems(mode);
		}
		else
		{
			deleteButton.setSelected(false);
			deleteSelected();
		}
	}

	/**
	 * Deletes every checked item of the visible tab through its loader and adds one to
	 * deletedPenCount per item. With nothing checked it only leaves selection mode. Otherwise it
	 * clears that tab's loaded flag before posting the reload, since the load method skips the
	 * refill while the flag is set. Example: two checked bookmarks raise deletedPenCount by 2 and
	 * cause one reload.
	 */
	private void deleteSelected() {
		int cnt = 0;
		if (bookMarkButton.isSelected() == true)
		{
			for (int i = 0; i < bookMarkItems.size(); i++)
			{
				if (((BookmarkItem) bookMarkItems.get(i)).checkState == 1)
				{
					deletedPenCount = deletedPenCount + 1;
					cnt = cnt + 1;
					// Each checked bookmark is removed by passing a one-element list to
					// refreshBooks.
					ArrayList currentItem = new ArrayList();
					currentItem.add(bookMarkItems.get(i));
					bookMarkLoader.refreshBooks(currentItem);
				}
			}

			if (cnt == 0)
			{
				applyHighlightToItems(0);
			}
			else
			{
				bookMarkLoaded = false;
				messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_BM);
			}
		}
		else if (memoButton.isSelected() == true)
		{
			for (int i = 0; i < memoItems.size(); i++)
			{
				if (((AnnotationRecord) memoItems.get(i)).checkState == 1)
				{
					deletedPenCount = deletedPenCount + 1;
					cnt = cnt + 1;
					memoLoader.delete((AnnotationRecord) memoItems.get(i));
				}
			}

			if (cnt == 0)
			{
				applyHighlightToItems(0);
			}
			else
			{
				memoLoaded = false;
				messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_MEMO);
			}
		}
		else if (imgButton.isSelected() == true)
		{
			for (int i = 0; i < imageItems.size(); i++)
			{
				if (((ImageTableEntry) imageItems.get(i)).checkState == 1)
				{
					deletedPenCount = deletedPenCount + 1;
					cnt = cnt + 1;
					imageLoader.deleteEntry((ImageTableEntry) imageItems.get(i));
				}
			}

			if (cnt == 0)
			{
				applyHighlightToItems(0);
			}
			else
			{
				imgLoaded = false;
				messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_IMG);
			}
		}
		else if (tableButton.isSelected() == true)
		{
			for (int i = 0; i < tableItems.size(); i++)
			{
				if (((ImageTableEntry) tableItems.get(i)).checkState == 1)
				{
					deletedPenCount = deletedPenCount + 1;
					cnt = cnt + 1;
					imageLoader.deleteEntry((ImageTableEntry) tableItems.get(i));
				}
			}

			if (cnt == 0)
			{
				applyHighlightToItems(0);

			}
			else
			{
				tableLoaded = false;
				messageHandler.sendEmptyMessage(CONFIG_CHANGED_RELOAD_TABLE);
			}
		}
	}

	/**
	 * Ends the pagination wait and finishes with RESULT_CANCELED and no data Intent, so unlike
	 * finishWithResult it reports no deletedPenCount.
	 */
	final void cancelAndFinish()
	{
		stopPaginationWait();
		setResult(RESULT_CANCELED);
		finish();
	}

	//ItemChangeListener
	@Override
	public void onItemChanged(View v, int pos, int check)
	{
		// Called by an adapter when an item's check changes. It stores check on the item at pos in
		// the visible tab and redraws; deleteSelected later acts on items whose checkState is 1.
		// An empty list skips the write but still redraws.
		if (bookMarkButton.isSelected() == true)
		{
			if (bookMarkItems.size() > 0)
			{
				((BookmarkItem) bookMarkItems.get(pos)).checkState = check;
			}
			bookMarkAdapter.notifyDataSetChanged();
		}
		else if (memoButton.isSelected() == true)
		{
			if (memoItems.size() > 0)
			{
				((AnnotationRecord) memoItems.get(pos)).checkState = check;
			}
			memoAdapter.notifyDataSetChanged();
		}
		else if (imgButton.isSelected() == true)
		{
			if (imageItems.size() > 0)
			{
				((ImageTableEntry) imageItems.get(pos)).checkState = check;
			}
			imgAdapter.notifyDataSetChanged();
		}
		else if (tableButton.isSelected() == true)
		{
			if (tableItems.size() > 0)
			{
				((ImageTableEntry) tableItems.get(pos)).checkState = check;
			}
			tableAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Handles the popups: request 1 comes from ImagePopup and request 2 from EPubViewerPopup. On
	 * RESULT_OK the popup's intent_index picks the entry, and its spine index and raw page go back
	 * to the reader before closing; no distance is added, unlike TOC and bookmark picks. Other
	 * results leave the list open.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode)
		{
			case 1:
				if (resultCode == Activity.RESULT_OK)
				{
					int index = intent.getIntExtra("intent_index", -1);
					ImageTableEntry entry = (ImageTableEntry)imageItems.get(index);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("intent_toc_list_click", true);
					returnIntent.putExtra("intent_now_spine_index", entry.spineIndex);
					returnIntent.putExtra("intent_now_fragment_id", "");
					returnIntent.putExtra("intent_now_page", entry.page);
					returnIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
					setResult(Activity.RESULT_OK, returnIntent);
					finishWithResult(Activity.RESULT_OK);
				}
				break;
			case 2:
				if (resultCode == Activity.RESULT_OK)
				{
					int index = intent.getIntExtra("intent_index", -1);
					ImageTableEntry entry = (ImageTableEntry)tableItems.get(index);

					Intent returnIntent = new Intent();
					returnIntent.putExtra("intent_toc_list_click", true);
					returnIntent.putExtra("intent_now_spine_index", entry.spineIndex);
					returnIntent.putExtra("intent_now_fragment_id", "");
					returnIntent.putExtra("intent_now_page", entry.page);
					returnIntent.putExtra("intent_deleted_pen_all_count", deletedPenCount);
					setResult(Activity.RESULT_OK, returnIntent);
					finishWithResult(Activity.RESULT_OK);
				}
				break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back ends like the close button: a cancel that still reports deletedPenCount.
		finishWithResult(Activity.RESULT_CANCELED);
	}

	@Override
	public void onClick(View v)
	{
		// selectTab runs first for every click. It changes nothing for the delete and close ids,
		// so the current tab stays selected.
		selectTab(v.getId());
		int id = v.getId();
		if(id==R.id.toc_btn){
			showTocTab();
		}
		else if(id==R.id.book_mark_btn){
			showBookMarkTab();
		}
		else if(id==R.id.memo_btn){
			showMemoTab();
		}
		else if(id==R.id.img_btn){
			showImageTab();
		}
		else if(id==R.id.table_btn){
			showTableTab();
		}
		else if(id==R.id.delete_btn){
			toggleDeleteMode();
		}
		else if(id==R.id.close_btn){
			closeList();
		}
	}

	/**
	 * Rebuilds state after rotation: it stops any pagination wait, forces every tab to reload,
	 * recomputes the settings' orientation and spread from the page config, and restores the tab
	 * and cover layout. It restarts the wait only when the reader already matches the new
	 * orientation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(inPaginationMode)
		{
			stopPaginationWait();

			boolean resetList = false;
			int count = tocAdapter.getCount();
			for(int i=0; i < count; i++)
			{
				TocEntry tempEntry = (TocEntry)tocAdapter.getItem(i);
				// Entries marked MathML are set back to N, so after pagination stops they show as
				// not yet paginated.
				if(tempEntry.completed.equals("MathML"))
				{
					tempEntry.completed = "N";
					resetList = true;
				}
			}
			if(resetList)
				tocAdapter.notifyDataSetChanged();
		}

		tocLoaded = false;
		tocReloadCount = 0;

		bookMarkLoaded = false;
		bookMarkReloadCount = 0;

		memoLoaded = false;
		memoReloadCount = 0;

		// The image and table flags are left alone when that feature is off, since no loader
		// exists for them.
		if(AppConfig.imageTableEnabled) {
			imgLoaded = false;
			imgReloadCount = 0;

			tableLoaded = false;
			tableReloadCount = 0;
		}

		int currentDisplayCount = -1;
		final int orientation = DeviceUtils.getOrientation(context);
		// Portrait: config 2 gives orientation 1 with spread 1, config 4 gives orientation 1 with
		// spread 3, and other configs leave the settings unchanged. Landscape: 2 gives 2/1, 4
		// gives 2/3, and anything else 2/2.
		if(orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if(PreferenceStore.getPageConfig(context) == 2)
			{
				settings.screenOrientation = 1;
				settings.pageSpread = 1;
			}
			else if(PreferenceStore.getPageConfig(context) == 4)
			{
				settings.screenOrientation = 1;
				settings.pageSpread = 3;
			}
		}
		else
		{
			if(PreferenceStore.getPageConfig(context) == 2)
			{
				settings.screenOrientation = 2;
				settings.pageSpread = 1;
			}
			else if(PreferenceStore.getPageConfig(context) == 4)
			{
				settings.screenOrientation = 2;
				settings.pageSpread = 3;
			}
			else
			{
				settings.screenOrientation = 2;
				settings.pageSpread = 2;
			}
		}
		// The saved tab is selected and its reload posted again, and the covers are re-evaluated
		// for the new orientation.
		selectTabFromSetting();
		applyLayoutMode();

		if (caller.equals(AppConfig2.pageReaderActivity.getSimpleName()) && ReflowBookOnePage.instance != null)
		{
			currentDisplayCount = ReflowBookOnePage.instance.bookInfo.screenOrientation;
		}
		else if (caller.equals(AppConfig2.horizontalReaderActivity.getSimpleName()) && ReflowBookTwoPage.currentInstance != null)
		{
			currentDisplayCount = ReflowBookTwoPage.currentInstance.bookInfo.screenOrientation;
		}
		else if (caller.equals(AppConfig2.scrollReaderActivity.getSimpleName()) && ReflowBookScrollPage.instance != null)
		{
			currentDisplayCount = ReflowBookScrollPage.instance.bookInfo.screenOrientation;
		}

		// Configuration.ORIENTATION_PORTRAIT is 1 and ORIENTATION_LANDSCAPE is 2, matching the
		// screenOrientation values set above. If no reader matched, currentDisplayCount stays -1,
		// which never equals either, so pagination is marked off; a reader still at 1 after
		// turning to landscape (2) also leaves it off.
		if (DeviceUtils.getOrientation(context) != currentDisplayCount)
		{
			tocAdapter.setPaginating(false);
		}
		else
		{
			tocAdapter.setPaginating(true);
			startPaginationWait();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Korean and Chinese share one layout, Japanese has its own, and all other languages use
		// the default.
		final String lanuage = DeviceUtils.getLanguageCode(context);
		if(lanuage.equals("ko") || lanuage.equals("zh")) {
			setContentView(R.layout.epub_toc_list_ko);
		}
		else if(lanuage.equals("ja")) {
			setContentView(R.layout.epub_toc_list_ja);
		}
		else {
			setContentView(R.layout.epub_toc_list);
		}

		// These calls must keep this order: settings before views, views before data, and the
		// pagination wait last, since it uses tocAdapter and the progress bar.
		loadIntentExtras();
		initViews();
		initData();
		startPaginationWait();
	}

	@Override
	protected void onDestroy()
	{
		// Cover bitmaps are released before the base onDestroy runs.
		DeviceUtils.recycleImageView(coverImgLeft);
		DeviceUtils.recycleImageView(coverImgRight);
		super.onDestroy();
		// The try/catch is there because unregisterReceiver throws IllegalArgumentException for a
		// receiver that is not registered.
		try {
			unregisterReceiver(pageReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onItemClick(AdapterView<?> a, View v, int p, long arg3)
	{
		//Delete모드일땐 delete button을 클릭하기 전까지 진입하지 않음.
		if ( (deleteButton.getVisibility() == View.VISIBLE && deleteButton.isSelected()) == false)
		{
			// Positions index the tab's backing list directly. For the TOC this includes header
			// rows, and the positions still match because the headers were inserted into that same
			// list.
			if (a.getAdapter() instanceof TocListAdapter) {
				openTocEntry(p);
			}
			else if (a.getAdapter() instanceof BookMarkListAdapter)
			{
				openBookMark(p);
			}
			else if (a.getAdapter() instanceof MemoListAdapter)
			{
				openMemo(p);
			}
			else if (a.getAdapter() instanceof ImageListAdapter)
			{
				openImagePopup(p);
			}
			else if (a.getAdapter() instanceof TableListAdapter)
			{
				openTablePopup(p);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		// Volume keys are reported as handled, so they do nothing here instead of changing the
		// volume.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP)
		{
			handled = true;
		}
		else
		{
			// The menu key closes the list like back, and the event still goes on to the base
			// handler.
			if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				closeList();
			}
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
