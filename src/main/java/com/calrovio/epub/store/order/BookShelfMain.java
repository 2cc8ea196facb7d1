/*
 * Runs the bookshelf home screen, where books appear either as a list or as a thumbnail grid, both
 * backed by the one shared books list. The stored book room kind picks the tab: 1 is the server
 * (buy) tab and 2 is the local tab. A side drawer menu, sort buttons, a search box and an edit
 * mode for multi-select delete all change state and then request a reload by sending message 100
 * to refreshHandler. Cell metrics are measured from guide views when the view tree is about to
 * draw, then handed to both adapters. Downloads run through BookDownloader, and the adapters'
 * downloading flag gates most taps while one runs. A DRM/authoring link in drm is driven by
 * "authoring_tool" broadcasts and answered with numbered "refresh_authoring_book" broadcasts.
 */
package com.calrovio.epub.store.order;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrovio.epub.service.store.StoreRequestParams;
import com.calrovio.epub.drm.EpubDRM;
import com.calrovio.epub.lib.stream.BookStreamer;
import com.calrovio.epub.lib.example.storage.RandomAccessFileSource;
import com.calrovio.epub.lib.settings.PageStyle;
import com.calrovio.epub.lib.settings.SavedState;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.lib.types.TextAlign;
import com.calrovio.epub.lib.types.ThemeColor;
import com.calrovio.epub.opds.view.OpdsCatalogList;
import com.calrovio.epub.reader.adapter.BookBuyListAdapter;
import com.calrovio.epub.reader.adapter.BookThumbAdapter;
import com.calrovio.epub.reader.adapter.HomeMenuAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.custom.ActionHost;
import com.calrovio.epub.reader.database.BookImporter;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.epub.AboutPopup;
import com.calrovio.epub.reader.epub.BookCollectionList;
import com.calrovio.epub.reader.epub.Settings;
import com.calrovio.epub.reader.file.BookFile;
import com.calrovio.epub.reader.file.ExternalBookFileListActivity;
import com.calrovio.epub.reader.file.ExternalFontFileListActivity;
import com.calrovio.epub.reader.file.FontFileInfo;
import com.calrovio.epub.reader.main.ReaderMainActivity;
import com.calrovio.epub.reader.model.BaseSettings;
import com.calrovio.epub.reader.model.BookItem;
import com.calrovio.epub.reader.model.ChapterRef;
import com.calrovio.epub.reader.model.DatabaseHelper;
import com.calrovio.epub.reader.model.ListItem;
import com.calrovio.epub.reader.model.ReaderSettings;
import com.calrovio.epub.reader.model.TextStyle;
import com.calrovio.epub.reader.notes.NoteExporter;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DeviceUtils;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.FileUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.store.cover.BookDownloader;
import com.calrovio.epub.store.cover.DownloadParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Receives clicks from the toolbar, bottom bar, search box and drawer, plus row clicks and long
 * clicks from both book views. As an ActionHost it also receives per-item actions through
 * onItemAction, which carry a view type and an action code.
 */
public class BookShelfMain extends ReaderMainActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ActionHost {
	
	DrawerLayout drawerLayout;
	private android.support.v4.app.ActionBarDrawerToggle drawerToggle;
	
	ListView homeMenuList;
	HomeMenuAdapter homeMenuAdapter;
	
	private FrameLayout contentFrame;
	
	private ActionBar actionBar;
	private String titleText;
	
	private LinearLayout actionBarView;
	private LinearLayout actionBarLayout;
	Button buyListBtn;
	Button localListBtn;
	LinearLayout actionBarMidMargin;
	private ImageView editBtn;
    private ImageView storeBtn;
    LinearLayout actionBarRightMargin;
    
    private LinearLayout editLayout;
    private ImageView selectAllBtn;
    private ImageView unselectAllBtn;
    private ImageView deleteBtn;
    private TextView deleteBadge;

    private LinearLayout bottomBar;
    private Button listThumbBtn;
    Button sortRecentBtn;
    Button sortTitleBtn;
    Button sortAuthorBtn;
    
    private ImageView searchBtn;
	private LinearLayout searchLayout;
	RelativeLayout searchBoxLayout;
	private EditText searchText;
	private ImageButton searchClearBtn;
	
	ListView listView;
	ListView thumbView;
	BookBuyListAdapter listAdapter;
	BookThumbAdapter   thumbAdapter;
	
	/**
	 * These guide views are laid out only to be measured; computeLayout reads their widths and
	 * heights, so they report 0 until the first layout pass has run.
	 */
	private ImageView guideListCellHeight = null;
	private ImageView guideListBookCover = null;
    private ImageView guideThumbCellHeight = null;
	private ImageView guideThumbBookShadow = null;
	private ImageView guideThumbBookCover = null;
    private ImageView guideThumbBottomSpace = null;
    
    /**
     * Rebuilt from scratch by refreshContent and shared with homeMenuAdapter; onMenuEntry indexes
     * into it, so it must be rebuilt before the drawer is shown.
     */
    private ArrayList<ListItem> menuItems = new ArrayList<ListItem>();
    /**
     * Stays null until initDrm runs; every drm call in this class is guarded by a null check.
     */
    EpubDRM drm = null;
    /**
     * False makes the next onResume reload the shelf; it is set true right after that reload is
     * scheduled.
     */
    private boolean refreshed = false;
    /**
     * Marks that back was pressed once; a second press within the 2000 ms window exits.
     */
    boolean backPending = false;
    /**
     * Shared by listAdapter and thumbAdapter. After reloadBooks or clearBooks, index 0 always
     * holds the default catalog/collections tile from createDefaultEntry.
     */
    ArrayList<BookItem> books = new ArrayList<BookItem>();
    /**
     * Message 100 is the shelf reload request used throughout this class.
     */
    final Handler refreshHandler = new BookShelfHandler(BookShelfMain.this);
    boolean syncing = false;
    BookDownloader downloadTask = null;
    /**
     * Set to 0 when a download starts and to 1 by cancelDownloads.
     */
    int downloadState = 0;
    /**
     * Set to 1 by cancelDownloads and back to 0 by onError before a single-book import starts.
     */
    int loadState = 0;
    /**
     * Counts rows with selectable == 1. reloadBooks recounts it on the local tab, and
     * updateSelectionUi compares it with selectedCount to decide which select button to show.
     */
    private int selectableCount = 0;
    /**
     * Kept in step with the rows whose selected flag is 1 by selectAll, unselectAll and
     * toggleSelection.
     */
    int selectedCount = 0;
    int deleteCount = 0;
    /**
     * When exiting is set, back presses start a BookShelfStopThread unless closing is already set;
     * either flag also blocks confirmDeleteBooks.
     */
    boolean exiting = false;
    boolean closing = false;
    private boolean editMode = false;
    /**
     * onError refills this list with the single file it is about to import.
     */
    ArrayList<BookFile> selectedFiles = new ArrayList<BookFile>();
    NoteExporter exporter = null;
    /**
     * Added in onCreate and again in onConfigurationChanged, so cell metrics are recomputed after
     * rotation.
     */
    private ViewTreeObserver.OnPreDrawListener layoutListener = new ShelfLayoutListener(this);

    Handler downloadHandler = new ShelfHandler(BookShelfMain.this);
	BroadcastReceiver authoringReceiver = new AuthoringReceiver(BookShelfMain.this);
	
	private final Handler drmCallback = new ShelfMessageHandler(BookShelfMain.this);
	/**
	 * Parent folder of the last file opened through request code 1.
	 */
	private String lastDirectory = "";
	/**
	 * Reports a book id, name and position to the DRM link; it is a no-op until initDrm has
	 * created drm.
	 */
	final void drmAddBook(String id, String name, String position) {
    	if (drm != null) {
    		drm.reportPosition(id, name, position);
    	}
    }
	/**
	 * Rebuilds the same external-storage cache and key paths that initDrm and registerDrm use,
	 * then pushes them with the current device alias.
	 */
	final void drmSync() {
   		if (drm != null) {
   			String userAlias = PreferenceStore.getDeviceAliasName(context);
			String drmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmCacheDir;
			String drmKeyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmKeyDir;
			drm.updateDevice(userAlias, drmPath, drmKeyPath);
   		}
   	}
	/**
	 * Creates a new EpubDRM on every call, replacing any earlier instance. DRM events come back
	 * through drmCallback, and the local address comes from DeviceUtils.getIpAddress(1).
	 */
	private void initDrm() {
    	Environment.getExternalStorageDirectory().getAbsolutePath();
    	String apkPath = context.getApplicationInfo().sourceDir;
    	String userAlias = PreferenceStore.getDeviceAliasName(context);
		String drmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmCacheDir;
		String drmKeyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmKeyDir;
		drm = new EpubDRM(context);
		String address = DeviceUtils.getIpAddress(1);
		drm.initialize(address, userAlias, drmPath, drmKeyPath, drmCallback);
    }
	/**
	 * After a DRM connect, moves to the local tab (kind 2) if it is not already shown, then always
	 * requests a reload.
	 */
	final void refreshAfterSync() {
		if (!localListBtn.isSelected()) {
			PreferenceStore.setBookRoomKind(context, 2);
			updateTabSelection();
		}
		refreshHandler.sendEmptyMessage(100);
	}
	/**
	 * Reuses drm if initDrm already made it. The cache and key directories are created before
	 * connect, so the paths passed to it exist.
	 */
	private void registerDrm() {
        Environment.getExternalStorageDirectory().getAbsolutePath();
        String apkPath = context.getApplicationInfo().sourceDir;
        
        if (drm == null) {
        	drm = new EpubDRM(context);
        }
        
        // The server address is read from preferences on every call, so a changed setting takes
        // effect on the next connect.
        String serverIp = PreferenceStore.getEpubAuthoringIp(context);
        String userAlias = PreferenceStore.getDeviceAliasName(context);
		String drmPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmCacheDir;
		String drmKeyPath = Environment.getExternalStorageDirectory().getAbsolutePath() + AppConfig2.drmKeyDir;
		FileUtil.createStorageDirectory(AppConfig2.drmCacheDir);
		FileUtil.createStorageDirectory(AppConfig2.drmKeyDir);
        
		drm.connect(serverIp, userAlias, drmPath, drmKeyPath, drmCallback);
		refreshAfterSync();
    }
	/**
	 * Broadcasts authoring command 10 without a value extra; sendAuthoringRefreshCommand sends the
	 * same payload.
	 */
	final void sendAuthoringRefresh() {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 10);
        sendBroadcast(intent);
    }
	/**
	 * Flag 1 refreshes only the view picked by the list kind preference (1 is list, anything else
	 * is thumbnails); any other flag refreshes both. Either way the refreshed views scroll back to
	 * the top.
	 */
	final void refreshAdapters(int flag) {
        if (flag == 1) {
            if (PreferenceStore.getBookListKind(context) == 1) {
                listAdapter.notifyDataSetChanged();
                listView.setSelectionFromTop(0, 0);
            }
            else {
                thumbAdapter.notifyDataSetChanged();
                thumbView.setSelectionFromTop(0, 0);
            }
        }
        else {
            listAdapter.notifyDataSetChanged();
            thumbAdapter.notifyDataSetChanged();
            listView.setSelectionFromTop(0, 0);
            thumbView.setSelectionFromTop(0, 0);
        }
    }
	/**
	 * Handles one authoring request. When argumentFlag is 1, it only stores the new book id with
	 * quotes removed. Otherwise, a noArgFlag of 1 with a fontSize other than 200 forwards fontSize
	 * as a raw command. Any other request first checks whether a reader screen is in front, then
	 * either refreshes it or opens the file.
	 */
	final void handleAuthoringBook(TextStyle textStyle) {
    	int foreground = 0;
    	// Slashes are removed so the name can be joined onto the DRM cache directory in
    	// openBookFile.
    	String fileName = textStyle.name.replace("/", "");
		if (textStyle.argumentFlag == 1) {
	    	PreferenceStore.setEpubAuthoringBookIdChanged(context, fileName.replace("'", ""));
	    }
		else
		{
			if (textStyle.noArgFlag == 1 && textStyle.fontSize != 200) {
				sendAuthoringCommand(textStyle.fontSize);
				return;
			}
			String epub_id = PreferenceStore.getEpubAuthoringBookId(context);
			// Only the top activity of at most ten running tasks is checked.
			ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> l = mActivityManager.getRunningTasks(10);
			// foreground becomes 1 when one of the reader screens is on top of a running task
			for (int i=0; i < l.size(); ++i) {
				String aName = l.get(i).topActivity.getClassName();
				if (aName.equals("com.calrovio.epub.reader.epub.ReflowBookOnePage")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.ReflowBookTwoPage")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.FixedLayoutBook")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.TocList")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.TextSearchList")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.WebviewPopup")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.ImagePopup")) {
					foreground = 1;
					break;
				}
				if (aName.equals("com.calrovio.epub.reader.epub.FixedTocList")) {
					foreground = 1;
					break;
				}
			}
			// A fontSize of 200 refreshes an open reader and then, 1000 ms later, runs
			// DelayedRefreshRunnable with the stored book id, whether or not a reader was in
			// front.
			if (textStyle.fontSize == 200) {
				if (foreground == 1)
					sendAuthoringRefreshCommand(epub_id);
				Handler mWait = new Handler();
        		mWait.postDelayed(new DelayedRefreshRunnable(this, epub_id), 1000);
				return;
			}
			// With no reader in front, the book is imported if needed and opened directly.
			if (foreground == 0) {
				openBookFile(fileName);
			}
			else if (foreground == 1) {
				// With a reader in front, it is told to refresh at once; after 1000 ms the same
				// book gets NameRefreshRunnable and a different book gets NameUpdateRunnable.
				if (fileName.equals(epub_id)) {
					sendAuthoringRefreshCommand(fileName);
					Handler mWait = new Handler();
	        		mWait.postDelayed(new NameRefreshRunnable(this, fileName), 1000);
				}
				else if (!fileName.equals(epub_id)) {
					sendAuthoringRefreshCommand(fileName);
					Handler mWait = new Handler();
	        		mWait.postDelayed(new NameUpdateRunnable(this, fileName), 1000);
				}
				else {
					sendAuthoringRemoveCommand(fileName);
				}
			}
		}
    }
	/**
	 * Passes the book id and name to the DRM link's screenshot path update; a no-op while drm is
	 * null.
	 */
	final void drmActivate(String id, String name) {
    	if (drm != null) {
    		drm.updateScreenShotPath(id, name);
    	}
    }
	/**
	 * Lock status 1 opens the socket at once, using the request's fontFamily and fontStyle fields
	 * as the two socket arguments, then shows the local tab. Status 2 asks the user first, and
	 * ConfirmActionListener gets the same request. Any other status is ignored.
	 */
	final void handleConnectRequest(TextStyle textStyle) {
		int connectMode = PreferenceStore.getEpubAuthoringServerLockStatus(context);
		if (connectMode == 1) {
			if (drm != null) {
				drm.openSocket(textStyle.fontFamily, textStyle.fontStyle);
				refreshAfterSync();
			}
		}
		else if (connectMode == 2) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.label_connect_to_gitdenair));
			builder.setPositiveButton(R.string.label_yes, new ConfirmActionListener(this, textStyle));
			builder.setNegativeButton(R.string.label_no, null);
			builder.setMessage(getString(R.string.epub_authoring_device_status_connect_msg));
			builder.show();
		}
	}
	/**
	 * Receives the ReaderSettings packed by handleBookEvent, so the cast fails for any other
	 * params type. Type 1 is a list row and type 2 a thumbnail item.
	 */
	@Override
	public void onBuyOneBook(String purchaseId,
			String productId, StoreRequestParams params) {
        ReaderSettings readerParams = (ReaderSettings) params;
        int readerType = readerParams.type;
        // A purchaseId of "N" shows productId as an info message and forces the cancel path: code
        // 20 for list rows, 200 for thumbnails. Any other result replays the original subCode.
        if (purchaseId.equals("N")) {
            Alerts.showInfoText(context, productId);
            if (readerType == 1) {
                handleDownloadEvent(readerParams.index, 20);
            }
            else if (readerType == 2) {
                handleBookAction(readerParams.index, 200, readerParams.item, readerParams.position);
            }
        }
        else {		
            if (readerType == 1) {
                handleDownloadEvent(readerParams.index, readerParams.subCode);
            }
            else if (readerType == 2) {
                handleBookAction(readerParams.index, readerParams.subCode, readerParams.item, readerParams.position);
            }
        }
        super.onBuyOneBook(purchaseId, productId, params);
    }

    @Override
    public void onLogin(String loginId, String loginKey, StoreRequestParams params) {
        // A "Y" login with no book id switches to the buy tab (1); with a book id it switches to
        // the local tab (2).
        if (loginId.equals("Y")) {
            if (params.bookId.equals("")) {
                PreferenceStore.setBookRoomKind(context, 1);
            }
            else {
                PreferenceStore.setBookRoomKind(context, 2);
            }
            updateTabSelection();
        }
        super.onLogin(loginId, loginKey, params);
    }
	/**
	 * Ignored while a download runs. In edit mode a tap toggles the row's selection. Otherwise a
	 * downloaded book opens, and the default tile opens collections on the local tab or OPDS
	 * catalogs on the buy tab. Any other row does nothing here.
	 */
	private void onBookItemClick(int position) {
	    if (!listAdapter.downloading) {
	        if (editMode) {
	            toggleSelection(position);
	        }
	        else {
	            BookItem bookItem = (BookItem) books.get(position);
	            if (bookItem.downloaded.equals("Y")) {
	                openBook(((BookItem)books.get(position)).bookId);
	            }
	            else if (bookItem.catalogEntry.equals("Y")) {
	                if (PreferenceStore.getBookRoomKind(context) == 2) {
						openBookCollections();
					}
					else {
						openOpdsCatalogs();
					}
	            }
	        }
	    }
	}
	
	/**
	 * Starts one download for books[position]. The row's bookId and the stored login id are
	 * decrypted into the request, and BookDownloader reports progress through downloadHandler.
	 */
	private void startDownload(int position) {
	    String title = ((BookItem) books.get(position)).bookId;
	    if ("/store/web/store/downloadlist.php".isEmpty()) {
	        String fileName = ReaderUtil.splitPathAndName(DrmUtil.decryptText(((BookItem) books.get(position)).bookPath))[1];
	        title = ReaderUtil.normalizeNFC(fileName);
	    }
	    String userId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
	    String encryptedName = DrmUtil.decryptText(((BookItem) books.get(position)).bookId);
	    DownloadParams params = new DownloadParams();
	    params.urlGubun = "300";
	    params.osType = "android";
	    params.lang = DeviceUtils.getSupportedLanguage(context);
	    params.id = userId;
	    params.deviceId = DeviceUtils.getDeviceUuid(context);
	    params.bookId = encryptedName;
	    downloadTask = new BookDownloader(context, title, AppConfig2.storeServerUrl + "/store/web/store/downloadlist.php", downloadHandler, params);
	    downloadTask.directoryType = AppConfig2.bookDirectory;
	    downloadTask.title = ((BookItem) books.get(position)).bookId;
	    // The row index travels with the task as its status, so download callbacks can find the
	    // row again.
	    downloadTask.status = position;
	    downloadState = 0;
	    // Both adapters are flagged before the download starts, so taps are blocked in both views
	    // from the start.
	    listAdapter.downloading = true;
	    thumbAdapter.downloading = true;
	    downloadTask.startDownload();
	}
	
	/**
	 * Views must exist before registerAuthoringReceiver, because it updates the tab, view mode and
	 * sort buttons. The pre-draw listener delays the metric computation until the guide views have
	 * sizes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.order_book_shelf_main);
		
		initViews();
		registerAuthoringReceiver();
		initDrm();

		drawerLayout.getViewTreeObserver().addOnPreDrawListener(layoutListener);
	}

	/**
	 * Finds and wires every view. The scrim alpha of 76 out of 255 dims the content to about 30
	 * percent black while the drawer is open.
	 */
	private void initViews() {
		drawerLayout = (DrawerLayout) findViewById(R.id.book_shelf_main);
		drawerLayout.setScrimColor(Color.argb(76, 0, 0, 0));
		contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		
		actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		titleText = getResources().getString(R.string.book_list_edit_book_shelf_title);
		actionBar.setTitle(titleText);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setLogo(getResources().getDrawable(R.drawable.logo_blank));
        actionBar.setDisplayShowCustomEnabled(true);
        
        LayoutInflater inflater = getLayoutInflater();
        actionBarView = (LinearLayout) inflater.inflate(R.layout.action_bar_book_shelf_main, null);
        // The custom view wraps its content and is pinned right and vertically centred inside the
        // action bar.
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL|Gravity.RIGHT);
        actionBar.setCustomView(actionBarView, layoutParams);
        
        actionBarLayout = (LinearLayout) findViewById(R.id.book_shelf_action_bar_main_layout);
        
        buyListBtn = (Button) findViewById(R.id.buy_list_btn);
        buyListBtn.setOnClickListener(this);
        
        localListBtn = (Button) findViewById(R.id.local_list_btn);
        localListBtn.setOnClickListener(this);
        
        actionBarMidMargin = (LinearLayout) findViewById(R.id.action_bar_mid_margin);
        
        editBtn = (ImageView) findViewById(R.id.action_edit_btn);
        editBtn.setOnClickListener(this);
        
        storeBtn = (ImageView) findViewById(R.id.action_store_btn);
        storeBtn.setOnClickListener(this);
        
        actionBarRightMargin = (LinearLayout) findViewById(R.id.action_bar_right_margin);
        editLayout = (LinearLayout) findViewById(R.id.book_shelf_action_bar_edit_layout);
        
        selectAllBtn = (ImageView) findViewById(R.id.action_select_all_btn);
        selectAllBtn.setOnClickListener(this);
        
        unselectAllBtn = (ImageView) findViewById(R.id.action_unselect_all_btn);
        unselectAllBtn.setOnClickListener(this);
        
        deleteBtn = (ImageView) findViewById(R.id.action_delete_btn);
        deleteBtn.setOnClickListener(this);
        
        deleteBadge = (TextView) findViewById(R.id.action_delete_btn_badge);
        
        //DrawerToggle
        drawerToggle = new ShelfDrawerToggle(this, this, drawerLayout, R.drawable.icon_home_menu, 0, 0);
		// The toggle keeps the home indicator in step with the drawer's open and closed state.
		drawerLayout.setDrawerListener(drawerToggle);
		
		//HomeMenuView
		homeMenuList = (ListView) findViewById(R.id.home_menu_listview);
		homeMenuAdapter = new HomeMenuAdapter(this, menuItems);
		homeMenuList.setAdapter(homeMenuAdapter);
		homeMenuList.setOnItemClickListener(this);

        // Needs drawerToggle, the tab buttons, actionBarLayout and editLayout, all of which are
        // assigned above. editMode is still false at this point, so the selection views it would
        // also touch are not read yet.
        updateEditModeUi();

        bottomBar = (LinearLayout) findViewById(R.id.bottom_bar_layout);
        
        listThumbBtn = (Button) findViewById(R.id.list_thumb_btn);
        listThumbBtn.setOnClickListener(this);
        
        sortRecentBtn = (Button) findViewById(R.id.sort_recent_btn);
        sortRecentBtn.setOnClickListener(this);
        
        sortTitleBtn = (Button) findViewById(R.id.sort_title_btn);
        sortTitleBtn.setOnClickListener(this);
        
        sortAuthorBtn = (Button) findViewById(R.id.sort_author_btn);
        sortAuthorBtn.setOnClickListener(this);
        
        searchBtn = (ImageView) findViewById(R.id.search_btn);
        searchBtn.setOnClickListener(this);
        
        searchLayout = (LinearLayout) findViewById(R.id.book_search_layout);
        searchLayout.setVisibility(View.GONE);
        // Taps on the dim area around the search box are routed to dispatchClick, which hides the
        // keyboard.
        searchLayout.setOnClickListener(this);

        searchBoxLayout = (RelativeLayout) findViewById(R.id.book_search_box_layout);
        searchText = (EditText) findViewById(R.id.book_search_text);
        searchText.setOnEditorActionListener(new SearchEditorActionListener(this));
        searchText.addTextChangedListener(new SearchTextWatcher(this));
        
        searchClearBtn = (ImageButton) findViewById(R.id.book_search_clear_btn);
        searchClearBtn.setOnClickListener(this);
        
        guideListCellHeight = (ImageView) findViewById(R.id.guide_list_cell_height);
        guideListBookCover = (ImageView) findViewById(R.id.guide_list_book_cover);
		guideThumbCellHeight = (ImageView) findViewById(R.id.guide_thumb_cell_height);
		guideThumbBookShadow = (ImageView) findViewById(R.id.guide_thumb_book_shadow);
		guideThumbBookCover = (ImageView) findViewById(R.id.guide_thumb_book_cover);
		guideThumbBottomSpace = (ImageView) findViewById(R.id.guide_thumb_book_bottom_space);
        
        listView = (ListView) findViewById(R.id.book_shelf_listview);
        // Both adapters wrap the same books list. Any change to it must be followed by notifying
        // the visible adapter, and for thumbnails by rebuildRows.
        listAdapter = new BookBuyListAdapter(context, books);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setDividerHeight(0);
        
        thumbView = (ListView) findViewById(R.id.book_shelf_thumbnailview);
        thumbAdapter = new BookThumbAdapter(context, books);
        thumbView.setAdapter(thumbAdapter);
        thumbView.setOnItemClickListener(this);
        thumbView.setOnItemLongClickListener(this);
        thumbView.setDividerHeight(0);
	}

    /**
     * Besides listening for authoring broadcasts, it forces the local tab at startup and applies
     * the saved list mode and sort buttons. The receiver is released again in onDestroy.
     */
    private void registerAuthoringReceiver() {
		IntentFilter authoringAction = new IntentFilter();
		authoringAction.addAction("authoring_tool");
        registerReceiver(authoringReceiver, authoringAction);

        PreferenceStore.setBookRoomKind(context, 2);
        updateTabSelection();
        updateThumbMode();
        updateSortUi();
    }

	/**
	 * Unregistering is wrapped so that a receiver that was never registered cannot stop the DRM
	 * socket from closing.
	 */
	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(authoringReceiver);
		}
		catch (Exception e) {
		}
		stopDrm(0);
		super.onDestroy();
	}
	
	/**
	 * Syncs the toggle after state restore, so the indicator matches whether the drawer is open.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		drawerToggle.syncState();
	}

	/**
	 * In edit mode, home leaves edit mode instead of opening the drawer. If the toggle does not
	 * consume the tap, control falls through to the default case.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	    	case android.R.id.home:
	    		if (editMode) {
                    exitEditMode();
	    			return false;
	    		}
	    		if (drawerToggle.onOptionsItemSelected(item))
	    			return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
    	}
	}
	
	/**
	 * Re-adding the pre-draw listener recomputes the grid metrics for the new screen width and
	 * height.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	    // Pass any configuration change to the drawer toggle
		drawerToggle.onConfigurationChanged(newConfig);
		drawerLayout.getViewTreeObserver().addOnPreDrawListener(layoutListener);
	}
	
	/**
	 * The menu key closes an open drawer. During a download it offers to cancel instead. It opens
	 * the drawer only when the drawer is unlocked (mode 0), which edit mode prevents; the menu
	 * entries are rebuilt first so counts and the login label are current. Super always sees the
	 * key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(homeMenuList)) {
				drawerLayout.closeDrawer(homeMenuList);
            } else if (listAdapter.downloading) {
				AlertDialog.Builder builder = new AlertDialog.Builder(BookShelfMain.this);
				builder.setTitle(R.string.label_inform);
				builder.setPositiveButton(R.string.label_yes, new RefreshOnClickListener(BookShelfMain.this));
				builder.setNegativeButton(R.string.label_no, null);
				builder.setMessage(getString(R.string.open_in_download_cancel_info_msg));
				builder.show();
            } else if (drawerLayout.getDrawerLockMode(homeMenuList) == 0) {
                refreshContent();
                homeMenuAdapter.notifyDataSetChanged();
				drawerLayout.openDrawer(homeMenuList);

			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Returns 0 on success and 1 on any exception. Column example: screen 1080, book 200 wide.
	 * Widths 200 through 1000 fit, 1200 does not, so it drops back to 5 columns and rowSum 1000.
	 * Then gap = 80 / 6 = 13, and the leftover 80 - 78 = 2 gives half = 1 to each side, so leftGap
	 * and rightGap are both 14.
	 */
	private int computeLayout() {
		int unloaded;
		try {
			unloaded = 0;
			DatabaseHelper layout = new DatabaseHelper();
			Point screenSize = DeviceUtils.getScreenSize(context);
	        layout.screenWidth = screenSize.x;
	        layout.listCoverWidth = guideListBookCover.getWidth();
	        layout.listCoverHeight = guideListBookCover.getHeight();
	        layout.thumbShadowWidth = guideThumbBookShadow.getWidth();
	        layout.thumbShadowHeight = guideThumbBookShadow.getHeight();
	        layout.thumbCoverHeight = guideThumbBookCover.getHeight();
	        layout.thumbCoverWidth = guideThumbBookCover.getWidth();
	        layout.thumbBottomSpace = guideThumbBottomSpace.getHeight();
	        int screenWidth = layout.screenWidth;
	        int bookWidth = layout.thumbShadowWidth;
	        // A zero screen or shadow width skips the loop, leaving one column with rowSum 0, so
	        // gap becomes screenWidth / 2.
	        boolean hasGuide = screenWidth != 0 && bookWidth != 0;
	        int rowSum = 0;
	        int thumbBookColumnCount = 1;
	        // Fit as many book columns as the screen width allows, at most 6
	        while (hasGuide) {
	        	rowSum = bookWidth * thumbBookColumnCount;
	        	if (rowSum >= screenWidth) {
	        		if (thumbBookColumnCount > 1) {
	        			thumbBookColumnCount--;
	        			rowSum = bookWidth * thumbBookColumnCount;
	        		}
	        		break;
	        	}
	        	if (thumbBookColumnCount == 6) {
	        		break;
	        	}
	        	thumbBookColumnCount++;
	        }
	        int gap = (screenWidth - rowSum) / (thumbBookColumnCount + 1);
	        int sum = screenWidth - rowSum - (thumbBookColumnCount + 1) * gap;
	        int rightGap;
	        int leftGap;
	        // Leftover pixels go to the outer margins only; an odd pixel goes to the right, for
	        // example sum 3 gives left gap + 1 and right gap + 2.
	        if (sum > 0) {
	        	int half = sum / 2;
	        	rightGap = gap + (sum % 2 + half);
	        	leftGap  = gap + half;
	        } else {
	        	leftGap = gap;
	        	rightGap = gap;
	        }
	        layout.columnCount = thumbBookColumnCount;
	        layout.gap = gap;
	        layout.leftGap = leftGap;
	        layout.rightGap = rightGap;
	        int bookListCellHeight = guideListCellHeight.getHeight();
	        int thumbBookCellHeight = guideThumbCellHeight.getHeight();
	        int listHeight = screenSize.y - actionBar.getHeight() - bottomBar.getHeight();
	        // Rounds up so a partial row still counts, e.g. 1600 / 240 gives 6 remainder 160, so 7
	        // rows. A guide cell height of 0 makes this division throw, and the catch turns that
	        // into a result of 1.
	        int listRowCount = listHeight / bookListCellHeight;
	        if (listHeight % bookListCellHeight > 0) {
	        	listRowCount ++;
	        }
	        int thumbRowCount = listHeight / thumbBookCellHeight;
	        if (listHeight % thumbBookCellHeight > 0) {
	        	thumbRowCount ++;
	        }
	        layout.listRowCount = listRowCount;
	        layout.thumbRowCount = thumbRowCount;
	        // Both adapters get the same layout object, so list and grid share one set of metrics.
	        listAdapter.setListener(layout);
	        thumbAdapter.setLayoutInfo(layout);
	        return unloaded;
		} catch (Exception e) {
			unloaded = 1;
		}
		return unloaded;
	}
	
	/**
	 * When metrics cannot be measured, the app restarts through the splash and this activity
	 * finishes. Callers must treat a positive result as "stop now".
	 */
	final int ensureLayout() {
		int ok = computeLayout();
		if (ok > 0) {
			restartWithSplash();
			finish();
		}
		return ok;
	}
	
	/**
	 * Recycles each cover bitmap before the list is dropped, to free bitmap memory right away. It
	 * also cancels any download and leaves only the default tile. Any exception is swallowed, and
	 * the list may be left partly cleared.
	 */
	final void clearBooks() {
		try
		{
			for (int i = 0; i < books.size(); i++)
			{
				if (books.get(i).cover != null)
				{
					books.get(i).cover.recycle();
					books.get(i).cover = null;
				}
			}
			books.clear();
			cancelDownloads();

			BookItem bookItem = createDefaultEntry();
			books.add(bookItem);
			thumbAdapter.rebuildRows();
		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Does nothing when metrics fail. Otherwise it cancels downloads and loads books into the
	 * shared list for the selected tab, filtered by the search text only while the search bar is
	 * visible. The default tile is then put at index 0, and the visible view is refreshed from the
	 * top.
	 */
	final void reloadBooks() {
		if (ensureLayout() <= 0) {
			cancelDownloads();
			String keyword = "";
			if (searchLayout.getVisibility() == View.VISIBLE) {
				keyword = searchText.getText().toString().trim();
			}
			if (buyListBtn.isSelected()) {
				bookRepository.loadServerBooks(books, keyword);
				books.add(0, createDefaultEntry());
			} else if (localListBtn.isSelected()) {
				// Selections are cleared before the rows are replaced, so selectedCount never
				// refers to rows that are gone.
				if (editMode) {
					unselectAll();
				}
				bookRepository.loadShelfBooks("", false, books, keyword);
				books.add(0, createDefaultEntry());
				// The recount skips the tile at index 0 (selectable 0), so select-all compares
				// only against real books.
				selectableCount = 0;
				for (BookItem bookItem : books) {
					if (bookItem.selectable == 1) {
						selectableCount++;
					}
				}
			}
			thumbAdapter.rebuildRows();
			if (books.size() == 0) {
				clearBooks();
			}
			refreshAdapters(1);
			dismissDialogs();
		}
	}

	/**
	 * Marks a sync as running. The thread is a daemon, so it cannot keep the process alive on
	 * exit.
	 */
	final void startSyncThread() {
		syncing = true;
		SyncThread thread = new SyncThread(this);
		thread.setDaemon(true);
		thread.start();
	}

	final void switchToLocalList() {
		PreferenceStore.setBookRoomKind(context, 2);
		updateTabSelection();
		refreshHandler.sendEmptyMessage(100);
	}

	/**
	 * Copies the bundled assets/books files into the app's epub_src2 folder on external storage,
	 * only when the user book count is 0 or less, skipping files that already exist. It returns
	 * the number of asset names regardless of per-file failures, or 0 when nothing is attempted.
	 */
	final int copySampleBooks() {
		int count = 0;
		AssetManager assets = getAssets();
		String[] names = null;
		try {
			names = assets.list("books");
		} catch (IOException e) {
		}
		if (names.length != 0 && PreferenceStore.getUserBooks(context) <= 0) {
			FileUtil.createStorageDirectory(AppConfig2.appDirectory + "/epub_src2");
			String targetDir = FileUtil.getExternalStoragePath() + AppConfig2.appDirectory + "/epub_src2";
			for (; count < names.length; count++) {
				try {
					InputStream in = assets.open("books/" + names[count]);
					OutputStream out;
					if (!FileUtil.fileExists(targetDir + "/" + names[count])) {
						out = new FileOutputStream(targetDir + "/" + names[count]);
						copyStream(in, out);
					} else {
						out = null;
					}
					in.close();
					// out stays null for books already copied; the exception is swallowed below
					out.flush();
					out.close();
				} catch (Exception e) {
				}
			}
			count = names.length;
		}
		return count;
	}

	/**
	 * Copies in 5120-byte chunks until read returns -1; closing both streams is left to the
	 * caller.
	 */
	private void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[5120];
		while (true) {
			int read = in.read(buffer);
			if (read == -1) {
				return;
			}
			out.write(buffer, 0, read);
		}
	}

	/**
	 * While a download runs, footer taps are ignored and the list/thumbnail toggle still works.
	 * Any other tap asks whether to cancel the download, through BookShelfClickListener.
	 */
	@Override
	public void onClick(View v) {
		if (listAdapter.downloading) {
			if (v.getId() == R.id.listview_footer || v.getId() == R.id.shelf_footer)
                return;

            if (v.getId() == R.id.list_thumb_btn) {
                dispatchClick(v);
                return;
            }

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.label_inform);
			builder.setPositiveButton(R.string.label_yes, new BookShelfClickListener(this));
			builder.setNegativeButton(R.string.label_no, null);
			builder.setMessage(getString(R.string.open_in_download_cancel_info_msg));
            builder.show();
        } else {
            dispatchClick(v);
        }

	}

	/**
	 * Drawer taps close the drawer first and run the menu action 250 ms later through
	 * ShelfIndexRunnable. Clicks from any other adapter fall through without effect.
	 */
	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long id) {
		if (adapterView.getAdapter() instanceof BookBuyListAdapter) {
			onBookItemClick(position);
		} else if (adapterView.getAdapter() instanceof HomeMenuAdapter) {
			drawerLayout.closeDrawer(adapterView);

			Handler handler = new Handler();
			handler.postDelayed(new ShelfIndexRunnable(BookShelfMain.this, position), 250);
		}
	}
	
	/**
	 * A long press on a downloaded book toggles edit mode; it is ignored during downloads and for
	 * drawer rows. Returning true always consumes the press.
	 */
	@Override
	public boolean onItemLongClick(
	        AdapterView<?> parent, View view, int position, long id) {
	    if (!(parent.getAdapter() instanceof HomeMenuAdapter)) {
	        if (!listAdapter.downloading) {
	            BookItem bookItem = (BookItem) books.get(position);
	            if (bookItem.downloaded.equals("Y")) {
	                if (editMode) {
                        exitEditMode();
	                } else {
                        enterEditMode();
	                }
	            }
	        }
	    }
	    return true;
	}

	/**
	 * A stored continue-book id forces a fresh reload; otherwise only the first resume reloads.
	 * The status update runs 120 ms after the default dialog is shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!PreferenceStore.getContinueBookId(context).equals(""))
            refreshed = false;

        if (!refreshed) {
            refreshed = true;
            showDefaultDialog("");
            Handler handler = new Handler();
            handler.postDelayed(new ShelfStatusUpdater(BookShelfMain.this), 120);
		}
	}

	/**
	 * Priority order: close the drawer, then leave edit mode, then the exit logic. The exit logic
	 * always cancels downloads first. A second press within 2000 ms calls exitToLauncher, and
	 * ResetFlagRunnable clears backPending when the window ends.
	 */
	@Override
	public void onBackPressed() {
		if (drawerLayout.isDrawerOpen(homeMenuList)) {
			drawerLayout.closeDrawer(homeMenuList);
         
		} else if (editMode) {
            exitEditMode();
		} else {
			cancelDownloads();

			if (exiting) {
				if (!closing) {
					BookShelfStopThread thread = new BookShelfStopThread(BookShelfMain.this);
					thread.setDaemon(true);
					thread.start();
				}
			} else if (backPending) {
                syncing = false;
                exitToLauncher();
            } else {
                backPending = true;
                Alerts.showToast(context, R.string.msg_double_tap_to_exit);
                Handler handler = new Handler();
                handler.postDelayed(new ResetFlagRunnable(BookShelfMain.this), 2000);
            }
        }
    }

	/**
	 * Delays the reload by 500 ms rather than reloading at once.
	 */
	@Override
	protected void onBookshelfRefresh() {
		Message msg = refreshHandler.obtainMessage(100);
		refreshHandler.sendMessageDelayed(msg, 500);
	}
	
	/**
	 * A book that became ready is shown by switching to the local tab and reloading.
	 */
	@Override
	protected void onBookReady(BaseSettings params) {
		super.onBookReady(params);
		PreferenceStore.setBookRoomKind(context, 2);
		updateTabSelection();
		refreshHandler.sendEmptyMessage(100);
	}

	@Override
	protected void onPurchaseResult(String purchaseId,
			String productId, StoreRequestParams params) {
		super.onPurchaseResult(purchaseId, productId, params);
		refreshHandler.sendEmptyMessage(100);
	}

	/**
	 * With a book id it only switches to the local tab and sends no reload; without one it reloads
	 * the current tab.
	 */
	@Override
	public void onBuyList(String purchaseId, String productId,
			StoreRequestParams params) {
		if (!params.bookId.equals("")) {
			PreferenceStore.setBookRoomKind(context, 2);
			updateTabSelection();
		} 
		else {
			refreshHandler.sendEmptyMessage(100);
		}
		super.onBuyList(purchaseId, productId, params);
	}

	/**
	 * After logout the DRM socket closes, the shelf shrinks to the default tile, both views
	 * refresh, and the local tab reloads.
	 */
	@Override
	protected void clearLoginState() {
		super.clearLoginState();
		stopDrm(1);
		clearBooks();
		refreshAdapters(2);
		PreferenceStore.setBookRoomKind(context, 2);
		updateTabSelection();
		refreshHandler.sendEmptyMessage(100);
	}

	/**
	 * View type 1 comes from list rows and 2 from thumbnails. Action 10 (list) or 100 (thumbnail)
	 * goes through handleBookEvent and comes back via onBuyOneBook. Every other action is handled
	 * directly. For list rows, position is the books index and action is the event code.
	 */
	@Override
	public void onItemAction(View view, int position, int viewType, int action, BookItem item, int itemPosition) {
		if (viewType == 1) {
			if (action == 10) {
				handleBookEvent(position, viewType, action, item, itemPosition);
			} else {
				handleDownloadEvent(position, action);
			}
		} else if (viewType == 2) {
			if (action == 100) {
				handleBookEvent(position, viewType, action, item, itemPosition);
			} else {
				handleBookAction(position, action, item, itemPosition);
			}
		}
	}
	
	/**
	 * Edit mode locks the drawer closed. It also hides the tab buttons and logo, shows the title,
	 * and shows the select and delete buttons; leaving edit mode reverses all of this. onKeyDown
	 * opens the drawer only when the lock mode is 0, the unlocked value set here.
	 */
	private void updateEditModeUi() {
	    if (editMode) {
	        // locked closed means the drawer is immovable
            drawerLayout.setDrawerLockMode(1);
	        // Remove drawer toggle (hamburger icon) and replace with ActionBar’s up button
            drawerToggle.setDrawerIndicatorEnabled(false);

            actionBarLayout.setVisibility(View.INVISIBLE);
            
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setLogo(getResources().getDrawable(R.color.transparent));
            buyListBtn.setVisibility(View.GONE);
            localListBtn.setVisibility(View.GONE);

            updateSelectionUi();
		    editLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			// unlock the drawer and show the drawer toggle (hamburger icon) in the ActionBar
            drawerLayout.setDrawerLockMode(0);
            drawerToggle.setDrawerIndicatorEnabled(true);

            editLayout.setVisibility(View.INVISIBLE);
            
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setLogo(getResources().getDrawable(R.drawable.logo_blank));
            buyListBtn.setVisibility(View.VISIBLE);
            localListBtn.setVisibility(View.VISIBLE);
            
            actionBarLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Unselect-all shows only when every selectable book is selected, e.g. 5 of 5. Otherwise
	 * select-all shows, including 0 of 0. The badge carries the count and is hidden at 0.
	 */
	final void updateSelectionUi() {
	    if ((selectedCount > 0) && (selectableCount == selectedCount)) {
	        selectAllBtn.setVisibility(View.INVISIBLE);
	        unselectAllBtn.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	        selectAllBtn.setVisibility(View.VISIBLE);
	        unselectAllBtn.setVisibility(View.INVISIBLE);
	    }
	    
	    deleteBadge.setText(String.valueOf(selectedCount));
	    if (selectedCount > 0) {
	    	deleteBadge.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	deleteBadge.setVisibility(View.INVISIBLE);
	    }
	}

	/**
	 * Only the string "1" keeps the screen on; any other value turns it off.
	 */
	final void setKeepScreenOn(String setRetina) {
		if (setRetina.equals("1")) {
			drawerLayout.setKeepScreenOn(true);
		} else {
			drawerLayout.setKeepScreenOn(false);
		}
	}
	
	/**
	 * Kind 1 selects the buy tab and hides the edit button, since editing applies only to local
	 * books. Any other kind selects the local tab.
	 */
	private void updateTabSelection() {
		if (PreferenceStore.getBookRoomKind(context) == 1) {
			buyListBtn.setSelected(true);
			localListBtn.setSelected(false);
			
			editBtn.setVisibility(View.INVISIBLE);
		}
		else {
			localListBtn.setSelected(true);
			buyListBtn.setSelected(false);
			
			editBtn.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Closes the drawer and, unless the buy tab is already shown, leaves edit mode, stores kind 1
	 * and reloads.
	 */
	private void showBuyList() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) {
            drawerLayout.closeDrawer(homeMenuList);
        }
		if (buyListBtn.isSelected() == false) {
            if (editMode) {
                exitEditMode();
            }
			PreferenceStore.setBookRoomKind(context, 1);
			updateTabSelection();
			refreshHandler.sendEmptyMessage(100);
		}
	}
	
	/**
	 * Switches to the local tab and reloads only when it is not already shown; edit mode is kept.
	 */
	private void showLocalList() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) {
            drawerLayout.closeDrawer(homeMenuList);
        }
		if (localListBtn.isSelected() == false) {
			PreferenceStore.setBookRoomKind(context, 2);
			updateTabSelection();
			refreshHandler.sendEmptyMessage(100);
		}
	}
	
    /**
     * Drops any cover on the default tile. The view switch is posted 20 ms later: list kind 1
     * shows the list, any other value shows the grid.
     */
    private void updateThumbMode() {
    	if (books.size() > 0) {
    		BookItem bookItem = (BookItem) books.get(0);
    		if (bookItem.catalogEntry.equals("Y")) {
    			bookItem.cover = null;
    		}
    	}
		if (PreferenceStore.getBookListKind(context) == 1) {
			listThumbBtn.setSelected(true);
			
			Handler handler = new Handler();
			handler.postDelayed(new ShowPrimaryListRunnable(BookShelfMain.this), 20);
		}
		else {
			listThumbBtn.setSelected(false);
			
			Handler handler = new Handler();
			handler.postDelayed(new ShowSecondaryListRunnable(BookShelfMain.this), 20);
		}
    }
    
    /**
     * A selected button means list mode (1) is active, so a tap stores 2; otherwise it stores 1.
     */
    private void toggleListThumb() {
		if (listThumbBtn.isSelected()) {
			PreferenceStore.setBookListKind(context, 2);
		}
		else {
			PreferenceStore.setBookListKind(context, 1);
		}
		updateThumbMode();
		refreshAdapters(1);
	}
    
    /**
     * Sort option 1 is recent, 2 is title and 3 is author. Only the selected button's label passes
     * through the asc or desc format and Html.fromHtml; the others show plain labels padded with
     * spaces. Any other option leaves the buttons unchanged.
     */
    private void updateSortUi() {
        int bookShelfKind = PreferenceStore.getBookShelfSortOpt(context);
        String format;
        if (PreferenceStore.getBookShelfSortAsc(context)) {
            format = getString(R.string.format_asc);
        } else {
            format = getString(R.string.format_desc);
        }
        if (bookShelfKind == 1) {
            sortRecentBtn.setSelected(true);
            sortRecentBtn.setText(" " + Html.fromHtml(String.format(format, getString(R.string.label_latest))) + " ");
            sortTitleBtn.setSelected(false);
            sortTitleBtn.setText(" " + getString(R.string.label_title) + " ");
            sortAuthorBtn.setSelected(false);
            sortAuthorBtn.setText(" " + getString(R.string.label_author) + " ");
        }
        else if (bookShelfKind == 2) {
            sortRecentBtn.setSelected(false);
            sortRecentBtn.setText(" " + getString(R.string.label_latest) + " ");
            sortTitleBtn.setSelected(true);
            sortTitleBtn.setText(" " + Html.fromHtml(String.format(format, getString(R.string.label_title))) + " ");
            sortAuthorBtn.setSelected(false);
            sortAuthorBtn.setText(" " + getString(R.string.label_author) + " ");
        }
        else if (bookShelfKind == 3) {
            sortRecentBtn.setSelected(false);
            sortRecentBtn.setText(" " + getString(R.string.label_latest) + " ");
            sortTitleBtn.setSelected(false);
            sortTitleBtn.setText(" " + getString(R.string.label_title) + " ");
            sortAuthorBtn.setSelected(true);
            sortAuthorBtn.setText(" " + Html.fromHtml(String.format(format, getString(R.string.label_author))) + " ");
        }
    }
    
    /**
     * Clears the text whether opening or closing. GONE gives the space back to the list, and
     * reloadBooks ignores the keyword once the bar is hidden.
     */
    private void toggleSearch() {
    	searchText.setText("");
    	if (searchLayout.getVisibility() == LinearLayout.VISIBLE)
    	{
    		searchLayout.setVisibility(View.GONE);
    	}
    	else
    	{
        	searchLayout.setVisibility(LinearLayout.VISIBLE);
    		searchText.requestFocus();
    	}
    }
    
    private void clearSearch() {
    	searchText.setText("");
    }

    /**
     * Builds the tile kept at index 0. selectable 0 keeps it out of selection counts, and
     * catalogEntry "Y" routes taps to catalogs or collections. On the buy tab (kind 1) it shows
     * the catalog count; otherwise it shows the collection count.
     */
    private BookItem createDefaultEntry() {
    	BookItem bookItem = new BookItem();
		bookItem.selectable = 0;
		bookItem.catalogEntry = "Y";
        if (PreferenceStore.getBookRoomKind(context) == 1) {
			bookItem.itemType = 1;
			bookItem.title = getString(R.string.label_catalogs);
			bookItem.count = bookRepository.countCatalogs();
		} else {
			bookItem.itemType = 2;
			bookItem.title = getString(R.string.label_book_collections);
			bookItem.count = bookRepository.countCollections();
		}
		return bookItem;
    }

	final void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(INPUT_METHOD_SERVICE); 
		inputMethodManager.hideSoftInputFromWindow(searchText.getWindowToken(), 0); 
	}
	
	/**
	 * Removes the download directory under external storage and clears both adapters' downloading
	 * flags, so taps work again. A running task is flagged as cancelled rather than stopped
	 * directly.
	 */
	final void cancelDownloads() {
		loadState = 1;

        FileUtil.deletePath(FileUtil.getExternalStoragePath() + "/" + AppConfig2.bookDirectory, true);
		downloadState = 1;
		listAdapter.downloading = false;
		thumbAdapter.downloading = false;

		if (downloadTask != null) {
			downloadTask.cancelled = true;
		}
	}

    /**
     * Closes the drawer first, since edit mode locks it.
     */
    private void enterEditMode() {
        if (drawerLayout.isDrawerOpen(homeMenuList)) {
            drawerLayout.closeDrawer(homeMenuList);
        }
        editMode = true;
        updateEditModeUi();

        // Entering edit mode only switches the adapters into selection mode; it selects no rows.
        listAdapter.selectionMode = true;
        listAdapter.selectAllMode = true;
        listAdapter.notifyDataSetChanged();

        thumbAdapter.selectionMode = true;
        thumbAdapter.selectAllMode = true;
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * The UI is switched back before the selections are cleared, and the adapters leave selection
     * mode last.
     */
    final void exitEditMode() {
        editMode = false;
        updateEditModeUi();
        unselectAll();
        listAdapter.selectionMode = false;
        listAdapter.selectAllMode = false;
        listAdapter.notifyDataSetChanged();

        thumbAdapter.selectionMode = false;
        thumbAdapter.selectAllMode = false;
        thumbAdapter.notifyDataSetChanged();
    }

    /**
     * Marks every selectable row and clears the rest. Example: a tile plus 4 books gives
     * selectedCount 4.
     */
    private void selectAll() {
        selectedCount = 0;
        for (int i = 0; i < books.size(); i++) {
            BookItem bookItem = books.get(i);
            if (bookItem.selectable == 1) {
                selectedCount++;
                bookItem.selected = 1;
            } else {
                bookItem.selected = 0;
            }
        }
        if (selectedCount == 1) {
            // Row 0 is always the tile: only a selected tile is left out of the count, not a lone book.
            if (books.get(0).catalogEntry.equals("Y") && books.get(0).selected == 1) {
                selectedCount = 0;
            }
        }
        updateSelectionUi();

        // List mode only needs a redraw; the grid rebuilds its rows first, because they are built
        // from the books list and its selection flags.
        if (PreferenceStore.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            thumbAdapter.rebuildRows();
            thumbAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The per-row reset and UI update run only when the count is positive, but the visible view is
     * always redrawn.
     */
    private void unselectAll() {
        if (selectedCount > 0) {
            for (int i = 0; i < books.size(); i++) {
                BookItem bookItem = books.get(i);
                if (bookItem.selected == 1) {
                    bookItem.selected = 0;
                }
            }

            selectedCount = 0;
            updateSelectionUi();
        }

        if (PreferenceStore.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            thumbAdapter.rebuildRows();
            thumbAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A selected row is deselected. An unselected row is selected only if selectable, so taps on
     * the tile change nothing.
     */
    private void toggleSelection(int position) {
        BookItem bookItem = books.get(position);
        if (bookItem.selected == 1) {
            bookItem.selected = 0;
            selectedCount--;
        } else if (bookItem.selectable == 1) {
            bookItem.selected = 1;
            selectedCount++;
        }
        updateSelectionUi();

        if (PreferenceStore.getBookListKind(context) == 1) {
            listAdapter.notifyDataSetChanged();
        } else {
            thumbAdapter.rebuildRows();
            thumbAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Does nothing while exiting or closing, or when nothing is selected. Confirming starts
     * deletion through StartThreadClickListener.
     */
    private void confirmDeleteBooks() {
        deleteCount = 0;
        if (exiting || closing || selectedCount <= 0)
            return;

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.book_list_delete_book_title))
                .setMessage(getString(R.string.book_list_delete_book_msg))
                .setPositiveButton(getString(R.string.label_yes), new StartThreadClickListener(this))
                .setNegativeButton(getString(R.string.label_no), null)
                .create().show();
    }

    /**
     * The buy tab opens only when AppConfig2.localOnly is false; the store button only shows a
     * not-supported message.
     */
    private void dispatchClick(View v) {
        int id = v.getId();
        if (id == R.id.buy_list_btn) {
            if (!AppConfig2.localOnly)
                showBuyList();
        } else if (id == R.id.local_list_btn) {
            showLocalList();
        } else if (id == R.id.action_edit_btn) {
            enterEditMode();
        } else if (id == R.id.action_store_btn) {
            Alerts.showToast(context, R.string.msg_login_not_support);
        } else if (id == R.id.action_select_all_btn) {
            selectAll();
        } else if (id == R.id.action_unselect_all_btn) {
            unselectAll();
        } else if (id == R.id.action_delete_btn) {
            confirmDeleteBooks();
        } else if (id == R.id.list_thumb_btn) {
            toggleListThumb();
        } else if (id == R.id.book_search_layout) {
            hideKeyboard();
        } else if (id == R.id.search_btn) {
            toggleSearch();
        } else if (id == R.id.book_search_clear_btn) {
            clearSearch();
        } else if (id == R.id.sort_recent_btn) {
            sortByRecent();
        } else if (id == R.id.sort_title_btn) {
            sortByTitle();
        } else if (id == R.id.sort_author_btn) {
            sortByAuthor();
        }
    }

    /**
     * Tapping the active sort button flips ascending and descending; tapping another switches the
     * sort field and keeps the direction. Each tap then reloads.
     */
    private void sortByRecent() {
        if (sortRecentBtn.isSelected()) {
            PreferenceStore.setBookShelfSortAsc(context, !PreferenceStore.getBookShelfSortAsc(context));
        } else {
            PreferenceStore.setBookShelfSortOpt(context, 1);
        }
        updateSortUi();
        refreshHandler.sendEmptyMessage(100);
    }

    private void sortByTitle() {
        if (sortTitleBtn.isSelected()) {
            PreferenceStore.setBookShelfSortAsc(context, !PreferenceStore.getBookShelfSortAsc(context));
        } else {
            PreferenceStore.setBookShelfSortOpt(context, 2);
        }
        updateSortUi();
        refreshHandler.sendEmptyMessage(100);
    }

    private void sortByAuthor() {
        if (sortAuthorBtn.isSelected()) {
            PreferenceStore.setBookShelfSortAsc(context, !PreferenceStore.getBookShelfSortAsc(context));
        } else {
            PreferenceStore.setBookShelfSortOpt(context, 3);
        }
        updateSortUi();
        refreshHandler.sendEmptyMessage(100);
    }

	/**
	 * Rebuilds the drawer in display order. The first entry reads logout when the decrypted login
	 * id is non-empty and not the guest name, and login otherwise. Counts are added only when
	 * positive, e.g. " (3)". Type 2 marks the lower group, which starts at settings with a
	 * separator.
	 */
	final void refreshContent() {
		menuItems.clear();
		ListItem loginItem = new ListItem();
		String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		if (!loginId.isEmpty() && !loginId.equals("calrovio user")) {
			loginItem.titleResId = R.string.label_logout;
			loginItem.title = getString(R.string.label_logout);
		} else {
			loginItem.titleResId = R.string.label_login;
			loginItem.title = getString(R.string.label_login);
		}
		menuItems.add(loginItem);

		ListItem refreshItem = new ListItem();
		refreshItem.titleResId = R.string.label_refresh;
		refreshItem.title = getString(R.string.label_refresh);
		refreshItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_refresh_selector);
		menuItems.add(refreshItem);

		ListItem catalogItem = new ListItem();
		catalogItem.titleResId = R.string.label_opds_catalogs;
		int catalogCount = bookRepository.countCatalogs();
		if (catalogCount > 0) {
			catalogItem.title = getString(R.string.label_opds_catalogs) + " (" + catalogCount + ")";
		} else {
			catalogItem.title = getString(R.string.label_opds_catalogs);
		}
		catalogItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_catalog_selector);
		menuItems.add(catalogItem);

		ListItem importBooksItem = new ListItem();
		importBooksItem.titleResId = R.string.label_import_books;
		importBooksItem.title = getString(R.string.label_import_books);
		importBooksItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_import_selector);
		menuItems.add(importBooksItem);

		ListItem importFontsItem = new ListItem();
		importFontsItem.titleResId = R.string.label_import_fonts;
		int fontCount = bookRepository.countFonts();
		if (fontCount > 0) {
			importFontsItem.title = getString(R.string.label_import_fonts) + " (" + fontCount + ")";
		} else {
			importFontsItem.title = getString(R.string.label_import_fonts);
		}
		importFontsItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_font_selector);
		menuItems.add(importFontsItem);

		ListItem exportItem = new ListItem();
		exportItem.titleResId = R.string.label_export_notes;
		exportItem.title = getString(R.string.label_export_notes);
		exportItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_export_selector);
		menuItems.add(exportItem);

		ListItem collectionItem = new ListItem();
		collectionItem.titleResId = R.string.label_book_collections;
		int collectionCount = bookRepository.countCollections();
		if (collectionCount > 0) {
			collectionItem.title = getString(R.string.label_book_collections) + " (" + collectionCount + ")";
		} else {
			collectionItem.title = getString(R.string.label_book_collections);
		}
		collectionItem.icon = getResources().getDrawable(R.drawable.icon_home_menu_item_collection_selector);
		menuItems.add(collectionItem);

		ListItem settingsItem = new ListItem();
		settingsItem.titleResId = R.string.label_settings;
		settingsItem.type = 2;
		settingsItem.title = getString(R.string.label_settings);
		settingsItem.icon = getResources()
				.getDrawable(R.drawable.icon_home_side_menu_item_settings_selector);
		settingsItem.separated = true;
		menuItems.add(settingsItem);

		ListItem helpItem = new ListItem();
		helpItem.titleResId = R.string.label_help;
		helpItem.type = 2;
		helpItem.title = getString(R.string.label_help);
		menuItems.add(helpItem);

		ListItem mailItem = new ListItem();
		mailItem.titleResId = R.string.label_send_inquiry_mail;
		mailItem.type = 2;
		mailItem.title = getString(R.string.label_send_inquiry_mail);
		menuItems.add(mailItem);

		ListItem unregisterItem = new ListItem();
		unregisterItem.titleResId = R.string.label_unregister_from_server;
		unregisterItem.type = 2;
		unregisterItem.title = getString(R.string.label_unregister_from_server);
		menuItems.add(unregisterItem);

		ListItem connectItem = new ListItem();
		connectItem.titleResId = R.string.label_connect_to_gitdenair;
		connectItem.type = 2;
		connectItem.title = getString(R.string.label_connect_to_gitdenair);
		menuItems.add(connectItem);
	}

	/**
	 * Dispatches on the entry's title resource rather than its index, so reordering refreshContent
	 * keeps actions matched. index must be within menuItems.
	 */
	public void onMenuEntry(int index) {
		ListItem item = menuItems.get(index);
		if (item.titleResId == R.string.label_login) {
			showLoginNotSupported();
		} else if (item.titleResId == R.string.label_logout) {
			showLogoutDialog();
		} else if (item.titleResId == R.string.label_refresh) {
			refreshShelf();
		} else if (item.titleResId == R.string.label_import_books) {
			openBookImport();
		} else if (item.titleResId == R.string.label_import_fonts) {
			openFontImport();
		} else if (item.titleResId == R.string.label_export_notes) {
			exportNotes();
		} else if (item.titleResId == R.string.label_book_collections) {
			openBookCollections();
		} else if (item.titleResId == R.string.label_opds_catalogs) {
			openOpdsCatalogs();
		} else if (item.titleResId == R.string.label_settings) {
			openSettings();
		} else if (item.titleResId == R.string.label_send_inquiry_mail) {
			sendInquiryMail();
		} else if (item.titleResId == R.string.label_help) {
			openAbout();
		} else if (item.titleResId == R.string.label_unregister_from_server) {
			showNotSupported();
		} else if (item.titleResId == R.string.label_connect_to_gitdenair) {
			showLoginNotSupported2();
		}
	}

    /**
     * The guest login gets the not-supported message. Other accounts switch to the buy tab, clear
     * the shelf, and post message 131212 with status 1 to messageHandler.
     */
    private void refreshShelf() {
        if (DrmUtil.decryptText(PreferenceStore.getLoginId(context)).equals("calrovio user")) {
            showLoginNotSupported();
        } else {
            PreferenceStore.setBookRoomKind(context, 1);
            updateTabSelection();
            clearBooks();
            refreshAdapters(1);

            Message msg = messageHandler.obtainMessage(131212);
            BaseSettings iParams = new BaseSettings();
            iParams.status = 1;
            msg.obj = iParams;
            messageHandler.sendMessage(msg);
        }
	}

    /**
     * Request code 300 is matched in onActivityResult, which reloads when books were imported.
     */
    private void openBookImport() {
        Intent iImport = new Intent(context, ExternalBookFileListActivity.class);
        startActivityForResult(iImport, 300);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    private void openFontImport() {
        Intent iImport = new Intent(context, ExternalFontFileListActivity.class);
        startActivityForResult(iImport, 350);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    /**
     * Creates the exporter once and reuses it, reloading its books on every call. With notes to
     * export, a progress dialog shows and the export runs 1000 ms later.
     */
    private void exportNotes() {
        if (exporter == null)
            exporter = new NoteExporter(context);
        exporter.loadBooks();
        if (!exporter.hasContent()) {
            Alerts.showLongToast(context, R.string.msg_no_exportable_notes);
        } else {
            int resource = R.string.msg_exporting_notes;
            showProgress(getString(resource), new ReshowDialogListener(BookShelfMain.this));
            Handler handler = new Handler();
            handler.postDelayed(new ExportNotesRunnable(BookShelfMain.this), 1000);
        }
    }

    private void openBookCollections() {
        Intent iResult = new Intent(context, BookCollectionList.class);
        startActivityForResult(iResult, 400);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    private void openOpdsCatalogs() {
        Intent iResult = new Intent(context, OpdsCatalogList.class);
        startActivityForResult(iResult, 500);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

    private void openSettings() {
        Intent settingsIntent = new Intent(context, Settings.class);
        startActivity(settingsIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }

	private void openAbout() {
        Intent aboutIntent = new Intent(context, AboutPopup.class);
        startActivity(aboutIntent);
        overridePendingTransition(R.anim.slide_in_right, R.anim.hold);
    }
	
	private void showLoginNotSupported2() {
		Alerts.showToast(context, R.string.msg_login_not_support);
	}

    /**
     * Builds a mail URI from the app name and developer address, with device model, Android
     * release, brand and app version in the body. If no app can handle the URI, the URI text is
     * shown instead.
     */
    private void sendInquiryMail() {
        String appNameText = getString(R.string.app_short_name);
        String appDevEmailText = getString(R.string.app_dev_email);
        String uriText = String.format(getString(R.string.inquiry_mail_format_uri), appNameText, appDevEmailText);
        Uri uri = Uri.parse(uriText);
        Intent it = new Intent(Intent.ACTION_VIEW, uri);
        it.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.inquiry_mail_format_subject), appNameText));
        String text = String.format(getString(R.string.inquiry_mail_format_text), appNameText);
        text += "\n\n";
        text += getString(R.string.inquiry_mail_device) + " : " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + ", " + Build.BRAND + "\n";
        text += String.format(getString(R.string.inquiry_mail_format_app_name), appNameText);
        text += " " + String.format(getString(R.string.inquiry_mail_format_version_name), getString(R.string.app_version_name)) + "\n\n";
        text += getString(R.string.inquiry_mail_problem);
        text += "\n";

        it.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(it);
        }
        catch (ActivityNotFoundException e) {
            Alerts.showInfoText(context, uriText);
        }
    }

    /**
     * Command 12 with the id in "refresh_authoring_value"; commands 13 to 15 below use the same
     * extras.
     */
    final void sendAuthoringValue(String uniqueId) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 12);
        intent.putExtra("refresh_authoring_value", uniqueId);
        sendBroadcast(intent);
    }

    final void sendAuthoringRenameCommand(String uniqueId) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 13);
        intent.putExtra("refresh_authoring_value", uniqueId);
        sendBroadcast(intent);
    }

    final void sendAuthoringMoveCommand(String uniqueId) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 14);
        intent.putExtra("refresh_authoring_value", uniqueId);
        sendBroadcast(intent);
    }

    final void sendAuthoringDeleteCommand(String uniqueId) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 15);
        intent.putExtra("refresh_authoring_value", uniqueId);
        sendBroadcast(intent);
    }

    /**
     * Packs the event into ReaderSettings and posts it as message 131111. The fields match what
     * onBuyOneBook reads back, so the reply can replay the event. For list rows the book id comes
     * from books[downloadStatus]; for thumbnails it comes from the item.
     */
    private void handleBookEvent(
            int downloadStatus, int readerType, int readerSubCode, BookItem bookItem, int bookPosition) {
        String filePath = "";
        if (readerType == 1) {
            filePath = ((BookItem) books.get(downloadStatus)).bookId;
        } else if (readerType == 2) {
            filePath = bookItem.bookId;
        }
        ReaderSettings iParams = new ReaderSettings();
        iParams.index = downloadStatus;
        iParams.type = readerType;
        iParams.subCode = readerSubCode;
        iParams.item = bookItem;
        iParams.position = bookPosition;
        iParams.bookId = filePath;
        Message msg = messageHandler.obtainMessage(131111);
        msg.obj = iParams;
        messageHandler.sendMessage(msg);
    }

    /**
     * status is the books index and position is the action code. Code 10 starts a download and 20
     * cancels one; both are ignored for downloaded rows. Code 30 toggles selection.
     */
    private void handleDownloadEvent(int status, int position) {
        if (position == 10) {
            if (((BookItem) books.get(status)).downloaded.equals("Y")) {
            } else {
                ((BookItem) books.get(status)).downloading = "Y";
                ((BookItem) books.get(status)).pending = "Y";
                thumbAdapter.updateItemState(status, "N", "Y", "Y");
                startDownload(status);
            }
        } else if (position == 20) {
            if (((BookItem) books.get(status)).downloaded.equals("Y")) {
            } else {
                cancelDownloads();
                ((BookItem) books.get(status)).downloaded = "N";
                ((BookItem) books.get(status)).downloading = "N";
                ((BookItem) books.get(status)).pending = "N";
                thumbAdapter.updateItemState(status, "N", "N", "N");
                refreshAdapters(1);
                Alerts.showToast(context, R.string.open_in_download_canceled);
            }
        } else if (position == 30) {
            toggleSelection(status);
        }
    }

    /**
     * type and position name a thumbnail cell, and findItemIndex maps it to a books index. Codes
     * 100 and 200 start and cancel downloads. 300 is a tap and 400 a long press toggling edit
     * mode, both ignored during downloads. 500 toggles selection.
     */
    private void handleBookAction(int type, int action, BookItem item, int position) {
        if (action == 100) {
            if (item.downloaded.equals("Y")) {
            } else {
                int index = thumbAdapter.findItemIndex(type, position);
                ((BookItem) books.get(index)).downloading = "Y";
                ((BookItem) books.get(index)).pending = "Y";
                thumbAdapter.updateItemState(type, position, "N", "Y", "Y");
                startDownload(index);
            }
        } else if (action == 200) {
            if (item.downloaded.equals("Y")) {
            } else {
                cancelDownloads();
                int index = thumbAdapter.findItemIndex(type, position);
                ((BookItem) books.get(index)).downloaded = "N";
                ((BookItem) books.get(index)).downloading = "N";
                ((BookItem) books.get(index)).pending = "N";
                thumbAdapter.updateItemState(index, "N", "N", "N");
                refreshAdapters(1);
                Alerts.showToast(context, R.string.open_in_download_canceled);
            }
        } else if (action == 300) {
            if (thumbAdapter.downloading) {
            } else {
                if (editMode) {
                    toggleSelection(thumbAdapter.findItemIndex(type, position));
                } else if (item.downloaded.equals("Y")) {
                    openBook(item.bookId);
                } else if (item.catalogEntry.equals("Y")) {
                    if (PreferenceStore.getBookRoomKind(context) == 2) {
                        openBookCollections();
                    } else {
                        openOpdsCatalogs();
                    }
                }
            }
        } else if (action == 400) {
            if (thumbAdapter.downloading) {
            } else {
                if (item.downloaded.equals("Y")) {
                    if (editMode) {
                        exitEditMode();
                    } else {
                        enterEditMode();
                    }
                    thumbAdapter.rebuildRows();
                    thumbAdapter.notifyDataSetChanged();
                }
            }
        } else if (action == 500) {
            toggleSelection(thumbAdapter.findItemIndex(type, position));
        }
    }

    /**
     * Expects the file in the DRM cache directory. A quote-free name is used for database lookups,
     * and the book is inserted and imported only if no record exists. The local tab then reloads,
     * the id is stored as the current authoring book, and the book opens.
     */
    final void openBookFile(String fileName) {
        String dir = AppConfig2.drmCacheDir;
        String bookName = fileName.replace("'", "");
        ArrayList<FontFileInfo> files = new ArrayList<>();
        FontFileInfo fileInfo = new FontFileInfo();
        fileInfo.name = FileUtil.buildPath(dir, fileName);
        fileInfo.path = fileName;
        fileInfo.displayName = bookName;
        files.add(fileInfo);

        if (!FileUtil.fileExists(fileInfo.name)) {
            Alerts.showLongText(context, fileName + " " + getString(R.string.epub_authoring_pkg_file_not_exist));
        } else {
            int count = bookRepository.countByFileName(bookName);
            if (count <= 0) {
                bookRepository.updateBook(bookName, false);
                ArrayList ids = new ArrayList<>();
                bookRepository.insertBooks(files, "N", "Y", "N", context, ids);
                BookImporter importer = new BookImporter(context);
                importer.importBooks(files, ids);
            }

            if (localListBtn.isSelected()) {
                reloadBooks();
            } else {
                PreferenceStore.setBookRoomKind(context, 2);
                updateTabSelection();
                reloadBooks();
            }

            PreferenceStore.setEpubAuthoringBookId(context, bookName);
            bookOpener.openBook((Activity) context, bookName, 0, 0, "", null);
        }
    }

    /**
     * Closes the DRM socket when one exists.
     */
    private void stopDrm(int info) {
        if (drm != null) {
            drm.stopSocket();
        }
    }

    /**
     * Opens a file straight into the streaming reader with fixed defaults: margin 1, original
     * alignment, dual pages and sepia theme. Font and line indexes are set to -1, and reading
     * starts at position 0 with the path as the last href.
     */
    private void openBookInReader(String path) {
        String bookId = new File(path).getName();
        PageStyle pageStyle = new PageStyle();
        pageStyle.fontIndex = -1;
        pageStyle.marginIndex = 1;
        pageStyle.lineIndex = -1;
        pageStyle.textAlign = TextAlign.ORIGINAL;
        pageStyle.pageMode = PageMode.DUAL;
        pageStyle.theme = ThemeColor.SEPIA;
        SavedState savedState = new SavedState();
        savedState.position = 0;
        savedState.pageCount = 0;
        savedState.lastHref = path;
        savedState.superState = null;
        RandomAccessFileSource bookSource = new RandomAccessFileSource(path);

        BookStreamer.open(context, bookId, bookSource, pageStyle);
        BookStreamer.readPage(context, "", savedState);
    }

    /**
     * Command 1 connects to the authoring server and 2 closes the socket; other values are
     * ignored.
     */
    private void onDrmCommand(int type) {
        if (type == 1) {
            registerDrm();
        } else if (type == 2) {
            stopDrm(0);
        }
    }

    /**
     * Builds a BookFile for the chapter's file in the book directory, makes it the only selected
     * file, resets loadState and starts a daemon import thread.
     */
    final void onError(ChapterRef chapter) {
        String fileName = FileUtil.buildPath("/" + AppConfig2.bookDirectory, chapter.fileName);
        BookFile bookFile = new BookFile();
        bookFile.filePath = fileName;
        bookFile.fileName = chapter.fileName;
        bookFile.bookId = chapter.displayName;
        selectedFiles.clear();
        selectedFiles.add(bookFile);
        loadState = 0;
        ImportOneBookThread thread = new ImportOneBookThread(BookShelfMain.this, chapter);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * When a changed book id is pending and differs from the edited one, the reader refreshes and
     * NameSaveRunnable runs 1000 ms later. The given command is broadcast in every case.
     */
    final void sendAuthoringCommand(int command) {
        final String edited = PreferenceStore.getEpubAuthoringBookId(context);
        final String changed = PreferenceStore.getEpubAuthoringBookIdChanged(context);
        if (!changed.equals("") && !edited.equals(changed)) {
            sendAuthoringRefreshCommand(changed);
            Handler handler = new Handler();
            handler.postDelayed(new NameSaveRunnable(BookShelfMain.this, changed), 1000);
        }
        final Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", command);
        sendBroadcast(intent);
    }

    private void sendAuthoringRefreshCommand(String fileName) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 10);
        sendBroadcast(intent);
    }

    private void sendAuthoringRemoveCommand(String fileName) {
        Intent intent = new Intent();
        intent.setAction("refresh_authoring_book");
        intent.putExtra("refresh_authoring_command", 11);
        sendBroadcast(intent);
    }

    /**
     * Code 1 opens a picked file in the reader and remembers its folder. Code 300 reloads 500 ms
     * later when books were imported, switching to the local tab first if needed. Codes 400 and
     * 500 reload only on RESULT_OK.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
        case 1:
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    String path = uri.getPath();
                    if (path != null) {
                        openBookInReader(path);
                        lastDirectory = new File(path).getParent();
                    }
                }
            }
            break;
		case 300:
			if (resultCode == RESULT_OK) {
                int importCount = data.getIntExtra("intent_imported_book_count", 0);
                if (importCount > 0) {
                    if (localListBtn.isSelected()) {
                        refreshHandler.sendEmptyMessageDelayed(100, 500);
                    } else {
                        PreferenceStore.setBookRoomKind(context, 2);
                        updateTabSelection();
                        refreshHandler.sendEmptyMessageDelayed(100, 500);
                    }
                }
            }
            break;
        case 400:
			if (resultCode == RESULT_OK) {
	    		refreshHandler.sendEmptyMessageDelayed(100, 500);
            }
            break;
        case 500:
			if (resultCode == RESULT_OK) {
				refreshHandler.sendEmptyMessageDelayed(100, 500);
			}
            break;
        default:
            break;
		}
	}
}
