/*
 * Adapts ResourceInfo collections to editable rows by supplying the row layout, the four view ids,
 * and the per-item name, detail text and selection flag that EditableRowAdapter asks for.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.ResourceInfo;

import java.util.ArrayList;

/**
 * Rows of the book collection list: the collection's name and its book count (ResourceInfo.type),
 * with rename (0) and delete (1) buttons on the row enabled in edit mode.
 */
public class BookCollectionAdapter extends EditableRowAdapter {

	public BookCollectionAdapter(Context context, ArrayList items) {
		super(context, items, R.layout.item_cell_book_collection_list, R.id.collection_name_text,
				R.id.collection_book_count, R.id.collection_rename_btn, R.id.collection_delete_btn);
	}

	@Override
	String nameOf(Object item) {
		return ((ResourceInfo) item).name;
	}

	@Override
	String detailOf(Object item) {
		// Example: a collection whose type is 12 shows "(12)" beside its name.
		return "(" + ((ResourceInfo) item).type + ")";
	}

	@Override
	boolean isSelected(Object item) {
		// The item's enabled flag is reported as its selection state.
		return ((ResourceInfo) item).enabled;
	}
}
