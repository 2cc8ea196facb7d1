/*
 * Shows a navigation panel for the fixed-layout reader, with a spinner that chooses between the
 * default table of contents and page thumbnails. show and spinner changes both run selectTocType,
 * which fetches the items for the chosen NavItemType from the BookHost, which is the Context, and
 * reloads the TocListAdapter; in thumbnail mode it also adds bookmarks. A tapped row is turned
 * into a navigation index and passed back through setNavItems, and then the panel hides. setBook
 * must supply the BookInfo before any thumbnail row is tapped, because the book's page mode
 * decides how a row maps to a page.
 */
package com.calrovio.epub.lib.example.popup;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.FixedLayoutListener;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.settings.BookInfo;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.lib.types.PageMode;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class TocPopup implements OnClickListener, OnItemClickListener, OnItemSelectedListener {

	private Context context = null;
	private LayoutInflater inflater = null;
	private FrameLayout container = null;
	private LinearLayout tocView = null;

	private Spinner typeSpinner = null;
	private ListView resultList = null;
	private TocListAdapter tocAdapter = null;
	private ArrayList items = null;

	private FixedLayoutListener reader = null;
	private BookHost tocCallback = null;
	private BookInfo book = null;

	private NavItemType tocType = null;

	public TocPopup(Context context, FrameLayout container, FixedLayoutListener reader) {
		this.context = context;
		this.container = container;
		this.reader = reader;
		// Throws ClassCastException here unless the Context implements BookHost.
		this.tocCallback = (BookHost)context;

		init();
	}

	private void init() {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		tocView = (LinearLayout) inflater.inflate(R.layout.example_fixedlayout_popup_toc, null);
		tocView.setVisibility(View.GONE);
		container.addView(tocView);

		typeSpinner = (Spinner) tocView.findViewById(R.id.spinner_toc_type);
		typeSpinner.setOnItemSelectedListener(this);

		// Spinner position 0 is the default ToC and position 1 is thumbnails, matching the checks
		// in selectTocType.
		String items[] = { "Default ToC", "Thumbnail" };
		ArrayAdapter adapter = new ArrayAdapter(context, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(adapter);

		tocAdapter = new TocListAdapter(context);
		tocAdapter.setImageLoader(this.tocCallback);
		resultList = (ListView) tocView.findViewById(R.id.listview_search_result);
		resultList.setAdapter(tocAdapter);
		resultList.setOnItemClickListener(this);

		resultList.setDividerHeight(0);

		// The cast works only after addView has supplied FrameLayout params to the parentless
		// view.
		LayoutParams params = (LayoutParams) tocView.getLayoutParams();
		params.width = LayoutParams.WRAP_CONTENT;
		params.height = LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		tocView.setLayoutParams(params);
	}

	public void show() {
		tocView.setVisibility(View.VISIBLE);
		// Each opening resets to the default ToC and reloads its items, whatever type was chosen
		// last time.
		tocType = NavItemType.TOC;
		selectTocType(0);
		typeSpinner.setSelection(0);
	}

	public void setBook(BookInfo book) {
		this.book = book;
		tocAdapter.setLayout(this.book);
	}

	public void hide() {
		tocView.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent.getAdapter() instanceof TocListAdapter) {
			if (tocType == NavItemType.TOC) {
				tocCallback.setNavItems(tocType, position);
				hide();
			} else if (tocType == NavItemType.THUMBNAIL) {
				// In dual-page mode a row maps through getLeftPageIndex, and in single-page mode
				// the row position is the index. Other page modes navigate nowhere but still hide
				// the panel.
				if (book.pageMode == PageMode.DUAL) {
					tocCallback.setNavItems(tocType, tocAdapter.getLeftPageIndex(position));
				} else if (book.pageMode == PageMode.SINGLE) {
					tocCallback.setNavItems(tocType, position);
				}
				hide();
			}
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		selectTocType(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
	}

	private void selectTocType(int position) {
		// Positions other than 0 and 1 keep the previous tocType, but the list is still reloaded
		// for it.
		if (position == 0) {
			tocType = NavItemType.TOC;
		} else if (position == 1) {
			tocType = NavItemType.THUMBNAIL;
		}
		this.items = tocCallback.getNavItems(tocType);
		this.tocAdapter.clear();
		this.tocAdapter.selectedPosition = -1;
		this.tocAdapter.setListType(tocType);
		this.tocAdapter.setItems(items);
		this.tocAdapter.notifyDataSetChanged();
		// Bookmarks are fetched and given to the adapter only in thumbnail mode.
		if (tocType == NavItemType.THUMBNAIL) {
			ArrayList bookmarks = this.tocCallback.getNavItems(NavItemType.BOOKMARK);
			this.tocAdapter.setBookmarks(bookmarks);
		}
	}
}
