/*
 * Binds CatalogItem rows for EditableRowAdapter: each item supplies its name as the row's name,
 * its url as the detail line, and its selected flag, which decides whether the edit and delete
 * buttons show.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.CatalogItem;

import java.util.ArrayList;

/**
 * Rows of the OPDS catalogue list: the catalogue's name and address, with edit (0) and delete (1)
 * buttons on the row selected in edit mode.
 */
public class CatalogAdapter extends EditableRowAdapter {

	public CatalogAdapter(Context context, ArrayList items) {
		super(context, items, R.layout.item_cell_opds_catalog_list, R.id.catalog_name_text,
				R.id.catalog_url_text, R.id.catalog_edit_btn, R.id.catalog_delete_btn);
	}

	@Override
	String nameOf(Object item) {
		// Items must be CatalogItem; any other type fails this cast.
		return ((CatalogItem) item).name;
	}

	@Override
	String detailOf(Object item) {
		return ((CatalogItem) item).url;
	}

	@Override
	boolean isSelected(Object item) {
		return ((CatalogItem) item).selected;
	}
}
