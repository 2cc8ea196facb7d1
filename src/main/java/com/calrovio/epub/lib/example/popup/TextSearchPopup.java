/*
 * Provides a text search panel. init inflates it hidden and centered into the caller's FrameLayout
 * and binds a result list to a SearchResultAdapter. startSearch, run from SearchEditorListener,
 * clears old results and asks the host ProgressListener, which is the Context, to search. The host
 * reports each hit through attachListener, and it reports completion or stopping through onStart
 * and onStop. Tapping a result tells the host to go to that position and hides the panel, while
 * the stop button asks the host to end the search.
 */
package com.calrovio.epub.lib.example.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calrovio.epub.lib.example.adapter.SearchResultAdapter;
import com.calrovio.epub.lib.callbacks.ReaderController;
import com.calrovio.epub.lib.listeners.ProgressListener;
import com.calrovio.epub.lib.settings.LabelPair;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class TextSearchPopup implements OnClickListener, OnItemClickListener, ReaderController {

	private Context context = null;
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout searchView  = null;

	private EditText queryField = null;
	private Button stopButton = null;
	private ListView resultList = null;
	private SearchResultAdapter resultAdapter = null;
	/**
	 * Passed to the adapter at construction. This class clears it and appends to it, then calls
	 * notifyDataSetChanged so the list redraws.
	 */
	private ArrayList results = new ArrayList();

	private ProgressListener searchCallback = null;

	public TextSearchPopup(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		searchCallback = (ProgressListener) context;
		
		init();
	}

	private void init() {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		searchView = (LinearLayout) inflater
				.inflate(R.layout.example_reflow_popup_text_search, null);
		searchView.setVisibility(View.GONE);
        container.addView(searchView);

        queryField = (EditText) searchView.findViewById(R.id.edit_search_text);
        queryField.setOnEditorActionListener(new SearchEditorListener(this));
        stopButton = (Button) searchView.findViewById(R.id.btn_stop_search);
        stopButton.setOnClickListener(this);
        resultList = (ListView) searchView.findViewById(R.id.listview_search_result);
        resultAdapter = new SearchResultAdapter(context, results);
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);
        
        resultList.setDividerHeight(0);
        
        LayoutParams params = (LayoutParams) searchView.getLayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        searchView.setLayoutParams(params);
	}
	
	public void show() {
		searchView.setVisibility(View.VISIBLE);
	}
	
	public void hide() {
		searchView.setVisibility(View.GONE);
	}
	

	/**
	 * Completion callback; it shows the finished toast, centered.
	 */
	@Override
	public void onStart() {
		Toast msg = Toast.makeText(context, "Search finished.", Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		msg.show();
	}

	@Override
	public void onStop() {
		Toast msg = Toast.makeText(context, "Search stopped.", Toast.LENGTH_SHORT);
		msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		msg.show();
	}

	@Override
	public void onClick(View v) {
		if (v == stopButton) {
			stopSearch();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (parent.getAdapter() instanceof SearchResultAdapter) {
			// The row position, which follows the order in which results came through
			// attachListener, goes to setPage unchanged.
			searchCallback.setPage(position);
			hide();
		}
	}
	
	private void stopSearch() {
		searchCallback.onReady();
	}
	
	/**
	 * Package-private for SearchEditorListener. Surrounding whitespace is trimmed, so a query of
	 * only spaces does nothing: "  whale " searches for "whale", while "   " leaves the results
	 * and the keyboard untouched.
	 */
	final void startSearch() {
		String query = queryField.getText().toString();
		query = query.trim();
		if (query.equals("") == false) {
			results.clear();
			resultAdapter.notifyDataSetChanged();
			// The old results are cleared before the host is asked to search, so the list starts
			// empty for the new query; 10 is passed as given.
			searchCallback.setLabel(query, 10);
			InputMethodManager imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(queryField.getWindowToken(), 0);
		}
	}

	@Override
	public void attachListener(LabelPair label) {
		// Each call appends one LabelPair and refreshes the list.
		results.add(label);
		resultAdapter.notifyDataSetChanged();
	}
}
