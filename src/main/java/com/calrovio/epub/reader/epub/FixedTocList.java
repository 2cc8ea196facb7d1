/*
 * Shows a book's table of contents and a page shelf as two lists, one visible at a time, and
 * returns the chosen spine index to the caller as a result intent. Intent extras give the book,
 * the current page and the page mode. pageMode 2 uses a ShelfAdapter and 1 a ShelfGridAdapter; any
 * other value leaves the shelf without an adapter. Loading is deferred: onResume and
 * onConfigurationChanged post runnables, and tab clicks and restoreTabState post messages 1 and 2
 * to the handler. loadToc and loadShelf fetch from indexDao only on their first load.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.ShelfAdapter;
import com.calrovio.epub.reader.adapter.ShelfGridAdapter;
import com.calrovio.epub.reader.adapter.TocAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.database.AbstractBookIndexDao;
import com.calrovio.epub.reader.database.LoginSpinePageReader;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.SpinePageReader;
import com.calrovio.epub.reader.main.BaseActivity;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.PageItem;
import com.calrovio.epub.reader.model.TocEntry;

import java.util.ArrayList;

public class FixedTocList extends BaseActivity implements View.OnClickListener, 
							AdapterView.OnItemClickListener, ItemChangeListener 
{
	private ListView shelfListView;
	private ListView tocListView;

	BookInfo bookInfo;
	/**
	 * Current page from the caller; loadToc passes it to indexDao and loadShelf scrolls to
	 * pageNumber / 4.
	 */
	int pageNumber;
	private int authoringGubun;
	private boolean resumed = false;
	
	private FrameLayout listWidthView = null;
	private Button tocButton = null;
	private Button shelfButton = null;
	private ImageView closeButton = null;
	TocAdapter tocAdapter;
	ShelfAdapter shelfAdapter;
	ShelfGridAdapter shelfGridAdapter;
	
	int pageMode = 0;
	/**
	 * -1 until loadToc stores the index returned by findPageIndex.
	 */
	int tocIndex = -1;
	
	private boolean firstTocLoad = true;
	private boolean firstShelfLoad = true;
	
	private TextView bookTitleView = null;
	
	ArrayList shelfItems = new ArrayList();
	ArrayList tocItems = new ArrayList();
	AbstractBookIndexDao indexDao = null; 
	
	/**
	 * Cleared on a configuration change so the next loadToc or loadShelf redoes its adapter update
	 * and dialog dismissal; the fetch itself is guarded by the first-load flags.
	 */
	boolean tocLoadDone = false;
	boolean shelfLoadDone = false;
	
	private final Handler handler = new FixedTocHandler(this);
	
	/**
	 * Missing ints default to 0, so without intent_page_mode neither shelf adapter is created.
	 */
	private void readIntentExtras() {
		Intent intent2 = getIntent();
		bookInfo = (BookInfo)intent2.getParcelableExtra("intent_now_settings");
		pageNumber = intent2.getIntExtra("intent_now_page_number", 0);
		authoringGubun = intent2.getIntExtra("intent_authoring_gubun", 0);
		pageMode = intent2.getIntExtra("intent_page_mode", 0);
	}
	
	/**
	 * The result carries the entry's spineIndex; closeList(RESULT_OK) keeps this result.
	 */
	private void onTocItemClick(int position) {
		TocEntry tocEntry = (TocEntry) tocItems.get(position);
		
		Intent intent = new Intent();
		intent.putExtra("intent_toc_list_click", true);
		intent.putExtra("intent_now_spine_index", tocEntry.spineIndex);
		setResult(RESULT_OK, intent);
		closeList(RESULT_OK);
	}
	
	private void initViews() {
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		bookTitleView = (TextView)findViewById(R.id.book_title);
		listWidthView = (FrameLayout)findViewById(R.id.list_width);
		tocButton = (Button) findViewById(R.id.toc_btn);
		tocButton.setOnClickListener(this);
		shelfButton = (Button) findViewById(R.id.toc_shelf_btn);
		shelfButton.setOnClickListener(this);
		closeButton = (ImageView) findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);

		bookTitleView.setText(bookInfo.title);
		
		shelfListView = (ListView) findViewById(R.id.fixed_toc_shelf_listview);
		// Every later call on a shelf adapter checks these same two pageMode values.
		if (pageMode == 2) {
			shelfAdapter = new ShelfAdapter(context, shelfItems);
			shelfListView.setAdapter(shelfAdapter);
		} else if (pageMode == 1) {
			shelfGridAdapter = new ShelfGridAdapter(context, shelfItems);
			shelfListView.setAdapter(shelfGridAdapter);
		}
		shelfListView.setOnItemClickListener(this);
		shelfListView.setDividerHeight(0);
        
        tocListView = (ListView) findViewById(R.id.fixed_toc_listview);
		tocAdapter = new TocAdapter(context, tocItems);
		tocListView .setAdapter(tocAdapter);
		tocListView .setOnItemClickListener(this);
		tocListView.setDividerHeight(0);
	}
	
	/**
	 * Other ids, such as the close button, leave both selections unchanged.
	 */
	final void updateTabSelection(int id) {
		if (id == R.id.toc_btn) {
			tocButton.setSelected(true);
			shelfButton.setSelected(false);
		} else if (id == R.id.toc_shelf_btn) {
			tocButton.setSelected(false);
			shelfButton.setSelected(true);
		}
	}
	
	BroadcastReceiver receiver = new FixedTocBroadcastReceiver(this);
	
	/**
	 * The receiver is registered here and unregistered in onDestroy.
	 */
	private void setupReceiver() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction("fixed_page");
    	filter.addAction("fixed_toc_finish");
    	filter.addAction("fixed_toc_change");
        registerReceiver(receiver, filter);

        // The switch is on a constant, so only case 2 runs and indexDao is a SpinePageReader.
        switch (2) {
    	case 1:
    		indexDao = new LoginSpinePageReader(context);
    		break;
    	case 2:
    		indexDao = new SpinePageReader(context);
    		break;
    	default:
    		break;
    	}
	}
	
	/**
	 * Hides both lists, then shows the chosen one and saves the choice so restoreTabState reopens
	 * it; any other flag leaves both lists hidden.
	 */
	private void showPanel(int flag) {
		tocListView.setVisibility(View.GONE);
		shelfListView.setVisibility(View.GONE);

		// 1 = table of contents, 2 = page shelf
		if (flag == 1) {
			tocListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 1);
		} else if (flag == 2) {
			shelfListView.setVisibility(View.VISIBLE);
			PreferenceStore.setTocLastButtonClick(context, 2);
		}
	}
	
	final void restoreTabState() {
		int state = PreferenceStore.getTocLastButtonClick(context);
        if (pageMode == 2) {
        	// The shelf adapter gets the list's current width before any load; a stored state
        	// other than 1 or 2 posts nothing.
        	shelfAdapter.setListWidth(listWidthView.getWidth());
        } else if (pageMode == 1) {      
        	shelfGridAdapter.setListWidth(listWidthView.getWidth());
        }
        if (state == 1) {
        	updateTabSelection(R.id.toc_btn);
        	
        	handler.sendEmptyMessage(1);
        } else if (state == 2) {
        	updateTabSelection(R.id.toc_shelf_btn);
        	
        	handler.sendEmptyMessage(2);
        }		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.epub_fixed_toc_list);
		readIntentExtras();
		// Without an authoring value, the stored tab is forced to the shelf, so restoreTabState
		// opens the shelf.
		if (authoringGubun <= 0) {
			PreferenceStore.setTocLastButtonClick(context, 2); 
		}
		
		initViews();
		
		setupReceiver();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

        // Only the first resume loads: a dialog shows, and after 70 ms the reload runnable runs;
        // later resumes leave the lists as they are.
        if (!resumed) {
        	resumed = true;
        	
        	showDefaultDialog("");
        	new Handler().postDelayed(new FixedTocReloadRunnable(this), 70);
        }
	}
	
	private void closeList(int resultCode) {
		// A cancel still returns RESULT_OK with intent_toc_list_click false, so the caller gets an
		// intent on both paths.
		if (resultCode == RESULT_CANCELED) {
			Intent intent = new Intent();
			intent.putExtra("intent_toc_list_click", false);
			setResult(RESULT_OK, intent);
		}
		// Bitmaps are recycled first, then the list is emptied and the adapter notified so it no
		// longer refers to them.
		recycleThumbnails();
		finish();
		shelfItems.clear();    
		if (pageMode == 2) {
			shelfAdapter.notifyDataSetChanged();
		} else if (pageMode == 1) {
			shelfGridAdapter.notifyDataSetChanged();
		}		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws if the receiver is not registered; that case is ignored.
		try {
        	unregisterReceiver(receiver);
        } catch (Exception ex) {
        }
	}
	
	final void loadToc() {
		showPanel(1);
		
		// After the first load, firstTocLoad is false, so a repeat call only updates the adapter
		// and dismisses dialogs.
		if (!tocLoadDone) {
			if (firstTocLoad) {
				tocItems.clear();
				tocIndex = indexDao.findPageIndex(tocItems, bookInfo, pageNumber, tocIndex);				
			}

			tocLoadDone = true;
			
			if (tocItems.size() != 0) {
				tocAdapter.notifyDataSetChanged();
				
				if (firstTocLoad) {
					firstTocLoad = false;

					// With 20 entries and tocIndex 5, this gives row 12; the scroll is skipped
					// when tocIndex is negative.
					int selIndex = tocItems.size() - 1 - tocIndex - 2;

					if (tocIndex >= 0) {
						tocListView.setSelectionFromTop(selIndex, 0);
					}
				}
			}
			
			dismissDialogs();
		}
	}
	
	final void loadShelf() {		
		showPanel(2);
		
		if (!shelfLoadDone) {
			if (firstShelfLoad) {
				shelfItems.clear();

				indexDao.loadPageList(shelfItems, bookInfo, pageMode);
			}
			
			shelfLoadDone = true;
			
			if (shelfItems.size() != 0) {
		    	if (pageMode == 2) {
		    		shelfAdapter.notifyDataSetChanged();
		    	} else if (pageMode == 1) {
		    		shelfGridAdapter.notifyDataSetChanged();
		    	}
		    	
				if (firstShelfLoad) {
					firstShelfLoad = false;

					// pageNumber 10 scrolls to row 2, matching the four page indexes each PageItem
					// holds.
					int selIndex = pageNumber / 4;
					shelfListView.setSelectionFromTop(selIndex, 0);
				}
			}
			
			dismissDialogs();
		}
	}
	
	/**
	 * Recycles and nulls all four bitmaps of each PageItem.
	 */
	final void recycleThumbnails() {
    	try {
    		for (int i = 0; i < shelfItems.size(); i++) {
    			if (((PageItem)shelfItems.get(i)).thumbnail != null) {
    				((PageItem)shelfItems.get(i)).thumbnail.recycle();
    				((PageItem)shelfItems.get(i)).thumbnail = null;
    			}
    			if (((PageItem)shelfItems.get(i)).largeThumbnail != null) {
    				((PageItem)shelfItems.get(i)).largeThumbnail.recycle();
    				((PageItem)shelfItems.get(i)).largeThumbnail = null;
    			}
    			if (((PageItem)shelfItems.get(i)).smallThumbnail != null) {
    				((PageItem)shelfItems.get(i)).smallThumbnail.recycle();
    				((PageItem)shelfItems.get(i)).smallThumbnail = null;
    			}
    			if (((PageItem)shelfItems.get(i)).coverImage != null) {
    				((PageItem)shelfItems.get(i)).coverImage.recycle();
    				((PageItem)shelfItems.get(i)).coverImage = null;
    			}
    		}
    	} catch (Exception ex) {
    	}
	}
	
	final void showTocPanel() {
		handler.sendEmptyMessage(1);
	}
	
	final void showShelfPanel() {
		handler.sendEmptyMessage(2);
	}
	
	private void onCloseClicked() {
		closeList(RESULT_CANCELED);
	}
	
	/**
	 * Ends with RESULT_CANCELED and no intent, and does not recycle the shelf bitmaps.
	 */
	final void cancelAndFinish() {
		setResult(RESULT_CANCELED);
		finish();		
	}
	
	@Override
	public void onItemChanged(View v, int position, int buttonNumber) {
		PageItem pageItem = (PageItem)shelfItems.get(position);
		
		// Button numbers 1 to 4 pick index1 to index4; any other number sends -1 as the spine
		// index.
		int buttonPageIndex = buttonNumber == 1 ? pageItem.index1 :
			buttonNumber == 2 ? pageItem.index2 :
			buttonNumber == 3 ? pageItem.index3 :	
			buttonNumber == 4 ? pageItem.index4 : -1;
			
			Intent intent = new Intent();
    		intent.putExtra("intent_toc_list_click", true);
    		intent.putExtra("intent_now_spine_index", buttonPageIndex);
    		setResult(RESULT_OK, intent);
        	closeList(RESULT_OK);
	}

	@Override
	public void onBackPressed() {
        closeList(RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		updateTabSelection(v.getId());
		
		int id = v.getId();
		
		if (id == R.id.toc_btn) {
			showTocPanel();
			
		} else if (id == R.id.toc_shelf_btn) {
			showShelfPanel();
			
		} else if (id == R.id.close_btn) {
			onCloseClicked();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// Both lists will redo their display steps; the refresh runnable is posted 120 ms later.
		shelfLoadDone = false;
		tocLoadDone = false;

		new Handler().postDelayed(new FixedTocRefreshRunnable(this), 120);
	}
	
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

        // Only table-of-contents rows act here; a ShelfAdapter click does nothing.
        if (parent.getAdapter() instanceof TocAdapter) {
        	onTocItemClick(position);
            
        } else if (parent.getAdapter() instanceof ShelfAdapter) {
        }
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
      
        switch (keyCode) {
            // Returning true keeps the system from handling the volume keys while this list is
            // open.
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP:
                handled = true;
                break;
                
            case KeyEvent.KEYCODE_MENU:
            	// Menu closes the list as a cancel, then still passes the key to the superclass.
            	onCloseClicked();
            	handled = super.onKeyDown(keyCode, event);
                break;
                
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        
        return handled;
	}
}
