/*
 * Binds annotation records to memo list rows, showing the chapter text, a date, the memo, a page
 * number and the selected passage styled by its highlight. The passage's text color follows the
 * book background setting, and its span follows highlightStyle. Row checkboxes carry the row index
 * as a tag and report through MemoCheckListener to onItemChanged, which hands the change to the
 * hosting context.
 */
package com.calrovio.epub.reader.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.custom.ItemChangeListener;
import com.calrovio.epub.reader.model.AnnotationRecord;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.HighlightColors;
import com.calrovio.epub.reader.util.ReaderUtil;

import java.util.ArrayList;

public class MemoListAdapter extends BaseAdapter implements ItemChangeListener {
	
	private Context context = null;
	private ArrayList items = new ArrayList();
	private LayoutInflater inflater;
	
	private ItemChangeListener callback;
	
	public MemoListAdapter(Context context, ArrayList items) {
		this.context = context;
		// The context must implement ItemChangeListener, or this cast throws ClassCastException.
		callback = (ItemChangeListener) context;
		// Kept by reference, so setItems clears and refills this same list object.
		this.items = items;
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public void onItemChanged(View view, int idx, int stat) {
		callback.onItemChanged(view, idx, stat);
	}
	
	public void setItems(ArrayList items) {
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();		
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AnnotationRecord entry = (AnnotationRecord) getItem(position);
		
		// Only a new row inflates its layout and looks up its views; a recycled row reuses the
		// holder in its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_cell_memo_list, null);
			final MemoViewHolder viewHolder = new MemoViewHolder(this);
			viewHolder.title = (TextView) convertView.findViewById(R.id.toc_text);
			viewHolder.date = (TextView) convertView.findViewById(R.id.memo_date);
			viewHolder.selection = (TextView) convertView.findViewById(R.id.selection_text);
			viewHolder.memoText = (TextView) convertView.findViewById(R.id.memo_text);
			viewHolder.page = (TextView) convertView.findViewById(R.id.page);
			viewHolder.check = (CheckBox) convertView.findViewById(R.id.memo_sel_chk);
			
			convertView.setTag(viewHolder);
		}

		final MemoViewHolder holder = (MemoViewHolder) convertView.getTag();
		holder.title.setText(entry.tocText);
		// A record with memo text shows its memo date; one whose memo text is null or empty shows
		// its pen date instead.
		if (entry.memoText != null && entry.memoText.length() > 0) {
			holder.date.setText(ReaderUtil.formatTimestampDisplay(entry.memoDate));
		} else {
			holder.date.setText(ReaderUtil.formatTimestampDisplay(entry.penDate));
		}
		holder.memoText.setText(entry.memoText);
		
		// Only "Y" shows a page number, and any other value shows a single space. completeYn must
		// not be null here.
		if (entry.completeYn.equals("Y")) {
			// For page 40 and distancePage 2 this shows p42.
			holder.page.setText("p" + ReaderUtil.formatNumber(Integer.valueOf(entry.page + entry.distancePage), 0));
		} else {
			holder.page.setText(" ");
		}
		
		// States other than 0 and 1 leave the recycled checkbox as it was.
		if (entry.checkState == 0) {
			holder.check.setChecked(false);
		} else if (entry.checkState == 1) {
			holder.check.setChecked(true);
		}
		
		// Hidden and disabled when selectMode is 0; otherwise shown, tagged with the row position
		// and given a new listener.
		if (entry.selectMode == 0) {
			holder.check.setVisibility(View.GONE);
			holder.check.setEnabled(false);
		} else {
			holder.check.setVisibility(View.VISIBLE);
			holder.check.setEnabled(true);
			holder.check.setTag(Integer.valueOf(position));
			
			holder.check.setOnClickListener(new MemoCheckListener(this));			
		}
		
		holder.selection.setBackgroundColor(Color.TRANSPARENT);
		final int color = HighlightColors.getHighlightColor(context, entry.highlightStyle);
		
		// Background setting 2 gives light gray passage text, and any other value gives black.
		if (PreferenceStore.getBookBackground(context) == 2) {
			holder.selection.setTextColor(Color.LTGRAY);
		} else {
			holder.selection.setTextColor(Color.BLACK);
		}
		
		// -1 means no highlight color; 100 is underline, 200 is strikethrough
		if (color != -1) {
			if (entry.highlightStyle == 100) {
				SpannableString underlined = new SpannableString(entry.selectionText);
				// Covers the whole passage with flags 0 and draws the underline in the highlight
				// color.
				underlined.setSpan(new ColorUnderlineSpan(this, color), 0, underlined.length(), 0);
				holder.selection.setText(underlined);
			} else if (entry.highlightStyle == 200) {
				SpannableString strike = new SpannableString(entry.selectionText);
				// The strikethrough ignores the color, which only decides whether any style is
				// applied.
				strike.setSpan(new StrikethroughSpan(), 0, strike.length(), 0);
				holder.selection.setText(strike);
			} else {
				Spannable span = new SpannableString(entry.selectionText);
				// Any other style with a color paints that color behind the whole passage.
				span.setSpan(new BackgroundColorSpan(color), 0, entry.selectionText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.selection.setText(span);
			}
		} else {
			holder.selection.setText(entry.selectionText);
		}
		
		return convertView;
	}

}
