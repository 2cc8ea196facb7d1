/*
 * Broadcast receiver that updates a TextSearchList while a text search runs. Each finished spine
 * appends its results. At the end of the whole search the progress is hidden, and the empty
 * message appears if nothing was found. A finish action closes the search.
 */
package com.calrovio.epub.reader.epub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

/**
 * == Text search broadcast receiver
 * <p>
 * == 텍스트 검색 리시버
 * 
 * 
 */
class TextSearchReceiver extends BroadcastReceiver {

	final TextSearchList search;

	TextSearchReceiver(TextSearchList searchList) {
		this.search = searchList;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action;
		action = intent.getAction();

		if (action.equals("end_spine_text_search")) {
			search.progressLayout.setVisibility(View.VISIBLE);
			search.resultMessage.setVisibility(View.GONE);

			// A missing spine index defaults to -2, which is passed to loadSearchTexts as is.
			int spine_index = intent.getIntExtra("br_spine_index", -2);
			ArrayList addList = new ArrayList<>();

			// Results for this spine are collected in a new list and appended, so earlier spines'
			// results stay.
			search.searcher.loadSearchTexts(search.settings, addList, spine_index);

			for (int i = 0; i < addList.size(); i++) {
				search.results.add(addList.get(i));
			}

			search.resultAdapter.notifyDataSetChanged();
		}

		else if (action.equals("end_text_search")) {
			search.progressLayout.setVisibility(View.GONE);

			if (search.results.size() == 0) {
				search.resultMessage.setVisibility(View.VISIBLE);
			}
		} else if (action.equals("search_text_finish")) {
			search.closeSearch();
		}
	}
}
