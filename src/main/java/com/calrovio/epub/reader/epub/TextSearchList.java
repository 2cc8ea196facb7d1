/*
 * Runs a text search screen. The query is sent as a start_text_search broadcast, and
 * finishReceiver listens for three search-end actions. onCreate reads the book settings, a height
 * adjustment and a starting query from the intent, wires the views and registers the receiver.
 * onResume posts a TextSearchLayoutRunnable once, 70 ms later. When no starting query is given,
 * ReaderCacheDao loads saved searches into the results list shown by SearchResultAdapter. Picking
 * a result returns its spine index, node and offset range and page to the caller as RESULT_OK,
 * then closes the screen.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calrovio.epub.reader.adapter.SearchResultAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.database.ReaderCacheDao;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.model.SearchResult;
import com.calrovio.epub.reader.util.DeviceUtils;

import java.util.ArrayList;

public class TextSearchList extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    public Context context;
    BookInfo settings;

    /**
     * Ensures the layout runnable is posted only on the first onResume; later resumes skip it.
     */
    private boolean resumed = false;

    LinearLayout contentsLayout = null;
    LinearLayout heightAdjustLayout = null;

    private EditText searchEditText = null;
    private ImageButton deleteButton = null;

    LinearLayout progressLayout = null;
    TextView resultMessage = null;
    private ListView searchListView = null;
    SearchResultAdapter resultAdapter;

    /**
     * Taken from the intent; it is 0 when the extra is absent.
     */
    int adjustHeight = 0;
    /**
     * Holds the starting query from the intent. startInitialSearch treats an empty string as no
     * query.
     */
    private String searchText ="";

    /**
     * Passed to resultAdapter when it is created. Updates clear and refill this same list, then
     * call notifyDataSetChanged.
     */
    ArrayList results = new ArrayList();
    /**
     * Created in registerFinishReceiver, so it stays null until onCreate has completed.
     */
    ReaderCacheDao searcher = null;

    /**
     * Registered for the three end-of-search actions in registerFinishReceiver and unregistered in
     * onDestroy.
     */
    BroadcastReceiver finishReceiver = new TextSearchReceiver(this);

    /**
     * Reads the three launch extras; settings stays null if intent_now_settings is missing.
     */
    private void readIntent() {
	Intent intent =  getIntent();

	settings = (BookInfo) intent.getParcelableExtra("intent_now_settings");
	adjustHeight = intent.getIntExtra("intent_adjust_height", 0);
	searchText = intent.getStringExtra("intent_search_text");
    }

    private void initViews() {
	// Directs hardware volume control to the music stream while this activity is in front.
	setVolumeControlStream(AudioManager.STREAM_MUSIC);

	contentsLayout = (LinearLayout) findViewById(R.id.ll_contents);
	// The contents start invisible, and a click on this layout closes the search.
	contentsLayout.setVisibility(View.INVISIBLE);
	contentsLayout.setOnClickListener(this);

	heightAdjustLayout = (LinearLayout) findViewById(R.id.top_height_adjust);
	searchEditText = (EditText) findViewById(R.id.text_search);
	searchEditText.setOnEditorActionListener(new TextSearchEditorListener(this));
	deleteButton = (ImageButton) findViewById(R.id.text_delete_btn);
	deleteButton.setOnClickListener(this);
	progressLayout = (LinearLayout) findViewById(R.id.text_search_progress);
	// The progress row and the message stay hidden until submitSearch changes them.
	progressLayout.setVisibility(View.GONE);
	resultMessage = (TextView) findViewById(R.id.result_message);
	resultMessage.setVisibility(View.GONE);
	searchListView = (ListView) findViewById(R.id.text_search_listview);
	resultAdapter = new SearchResultAdapter(context, results);
	searchListView.setAdapter(resultAdapter);
	searchListView.setOnItemClickListener(this);
	searchListView.setDividerHeight(0);

	// The stored orientation lock value is used directly as the requested orientation.
	setRequestedOrientation(PreferenceStore.getScreenOrientationLock(context));
    }

    // Sets the brightness, listens for search broadcasts and opens the search history store
    private void registerFinishReceiver() {
	// Set screen bright
	DeviceUtils.setBrightness(context, PreferenceStore.getScreenBright(context));

	IntentFilter filter = new IntentFilter();
	filter.addAction("end_spine_text_search");
	filter.addAction("end_text_search");
	filter.addAction("search_text_finish");
	registerReceiver(finishReceiver, filter);

	searcher = new ReaderCacheDao(context);
    }

    private void onContentsClick() {
	closeSearch();
    }

    /**
     * Empties the box and refocuses it, then requests the soft keyboard. SHOW_IMPLICIT lets the
     * system decline when input was not explicitly requested.
     */
    private void clearSearchText() {
	searchEditText.setText("");
	searchEditText.requestFocus();
	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    // Search with specified text when this activity started
    final void startInitialSearch() {
	// With a starting query, the box is filled and the search runs at once. Otherwise saved
	// searches for this book are loaded into results, and the box is filled with the first one. If
	// there are none, the box gets focus and the keyboard instead. The list then scrolls two rows
	// above the position saved by onItemClick; for example, saved position 5 puts row 3 at the
	// top.
	if (! searchText.equals("")){
	    searchEditText.setText(searchText);
	    submitSearch();
	} else {
	    results.clear();
	    searcher.loadSearchTexts(settings, results, -1);
	    if (results.size() > 0) {
		searchEditText.setText(((SearchResult) results.get(0)).searchText);
	    } else {
		searchEditText.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
	    }
	    resultAdapter.notifyDataSetChanged();
	    searchListView.setSelectionFromTop(PreferenceStore.getSearchTextPos(context)-2, 0);
	}
    }

    /**
     * Text that is empty after trimming does nothing. Otherwise the list is emptied, the query is
     * broadcast under br_search_text, the progress row is shown, and the message and keyboard are
     * hidden. The end-of-search broadcasts are handled by finishReceiver.
     */
    final void submitSearch() {
	String text = searchEditText.getText().toString().trim();
	if (! text.equals("")) {
	    results.clear();
	    resultAdapter.notifyDataSetChanged();

	    Intent intent = new Intent();
	    intent.setAction("start_text_search");
	    intent.putExtra("br_search_text", text);
	    sendBroadcast(intent);

	    progressLayout.setVisibility(View.VISIBLE);
	    resultMessage.setVisibility(View.GONE);

	    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}
    }

    /**
     * Hides the keyboard before finishing so it does not stay open after the activity closes. The
     * disappear animation is used for both enter and exit.
     */
    final void closeSearch() {
	InputMethodManager imm =(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);

	finish();
		overridePendingTransition(R.anim.disappear, R.anim.disappear);
    }

    // Intercept onBackPressed
    @Override
    public void onBackPressed() {
	closeSearch();
    }

    //OnClickListener
    @Override
    public void onClick(View view) {
	int viewId = view.getId();
	if (viewId == R.id.ll_contents) {
	    onContentsClick();
	} else if (viewId == R.id.text_delete_btn) {
	    clearSearchText();
	}
    }

    // Close the search on any configuration change
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);

	closeSearch();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.epub_text_search_list);

	// context must be set before initViews, which passes it to the adapter and PreferenceStore.
	// The receiver registration comes last, once the views it affects exist.
	context = this;
	readIntent();
	initViews();
	registerFinishReceiver();
    }

    // When this activity is closed
    @Override
    protected void onDestroy() {
	super.onDestroy();

	// unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
	// any exception here is ignored.
	try{
	    unregisterReceiver(finishReceiver);
	} catch(Exception e) {

	}
    }

    // OnItemClickListener
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
	SearchResult result = (SearchResult) results.get(position);

	Intent intent = new Intent();
	intent.putExtra("intent_now_spine_index", result.spineIndex);
	intent.putExtra("intent_anchornode_id", result.startNodeId);
	intent.putExtra("intent_anchoroffset_value", result.startOffset);
	intent.putExtra("intent_focusnode_id", result.endNodeId);
	intent.putExtra("intent_focusoffset_value", result.endOffset);

	// A result in a spine index above 0 on page 0 returns page 0. Any other result returns page
	// plus distancePage; for example, page 3 with distancePage 2 returns 5.
	if (result.spineIndex > 0 && result.page == 0) {
	    intent.putExtra("intent_now_page", 0);
	} else {
	    int index = result.distancePage;
	    intent.putExtra("intent_now_page", (result.page + index));
	}

	setResult(RESULT_OK, intent);

	// Saving the picked position lets startInitialSearch scroll back near it on the next search.
	PreferenceStore.setSearchTextPos(context, position);

	closeSearch();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	// Volume keys are consumed, so they have no effect while this screen is shown.
	if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
	    return true;
	}
	return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
	super.onResume();

	// Posts the layout runnable on the main thread only on the first resume, 70 ms later.
	if (! resumed) {
	    resumed = true;
	    new Handler().postDelayed(new TextSearchLayoutRunnable(this), 70);
	}
    }
}
