/*
 * List fragment that shows the entries of one OPDS catalog. Its host activity must implement
 * Callback. onCreate gives it an adapter with no feed, and onActivityCreated loads the host's
 * current catalog into that adapter and makes the adapter the scroll listener. Item clicks go back
 * to the host through onItemChosen.
 */
package com.calrovio.epub.opds.view;

import android.app.Activity;
import android.app.ListFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calrovio.opds.feed.FeedLink;
import com.calrovio.epub.reader.adapter.OpdsCatalogAdapter;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ContentItem;

public class EntryListFragment extends ListFragment {

	/**
	 * One shared EmptyCallback instance is used while no activity is attached, so the navigator
	 * field is never null.
	 */
	private static Callback defaultNavigator = new EmptyCallback();

	private Callback navigator = defaultNavigator;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The catalog is read here, after the host has set it, because the adapter needs a feed
		// before it can show rows.
		FeedLink catalog = this.navigator.getCatalog();
		OpdsCatalogAdapter adapter = (OpdsCatalogAdapter) this.getListAdapter();
		adapter.setFeed(catalog, true);
		// The adapter also serves as the scroll listener, so it learns which rows come into view.
		this.getListView().setOnScrollListener(adapter);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching to an activity that lacks Callback fails at once with ClassCastException, not
		// later on the first click.
		if ((activity instanceof Callback)) {
			this.navigator = (Callback) activity;
		} else {
			throw new ClassCastException("Activity must implement "
					+ Callback.class.getSimpleName());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter starts with a null feed and is filled in onActivityCreated.
		this.setListAdapter(new OpdsCatalogAdapter(this.getActivity(), null));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		return inflater.inflate(
				R.layout.fragment_opds_catalog_entry_list,
				container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// The navigator is reset so that calls made after detaching do not reach the old activity.
		this.navigator = defaultNavigator;
		OpdsCatalogAdapter adapter = (OpdsCatalogAdapter) this.getListAdapter();
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);
		OpdsCatalogAdapter adapter = (OpdsCatalogAdapter) this.getListAdapter();
		// The adapter's items are ContentItem objects, so the position maps straight to the entry
		// that is handed to the host.
		ContentItem item = (ContentItem) adapter.getItem(position);
		this.navigator.onItemChosen(item);
	}
}
