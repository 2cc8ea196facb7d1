/*
 * Builds a centred, initially hidden panel inside the given container that lists navigation
 * entries of one type, chosen from a spinner. The Context passed in is cast to BookHost and
 * PagerListener, so it must implement both. Choosing a type runs selectType, which fetches that
 * type's list from the host, loads it into the TocListAdapter and enables the move and delete
 * buttons only for user-made entries. A list tap then either navigates and hides the panel, marks
 * an entry for move or delete, or opens a table. ZoomListener callbacks push a progress value into
 * the adapter, and a reset reloads the current type.
 */
package com.calrovio.epub.lib.example.popup;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.calrovio.epub.lib.callbacks.ZoomListener;
import com.calrovio.epub.lib.listeners.BookHost;
import com.calrovio.epub.lib.listeners.PagerListener;
import com.calrovio.epub.lib.example.adapter.TocListAdapter;
import com.calrovio.epub.lib.example.epub.ReflowListener;
import com.calrovio.epub.reader.config.AppConfig;
import com.calrovio.epub.lib.types.NavItemType;
import com.calrovio.epub.reader.app.R;

import java.util.ArrayList;

public class TocPopup2 implements View.OnClickListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemSelectedListener, ZoomListener {
	private Context context = null;

	private LayoutInflater inflater = null;

	private FrameLayout container = null;
	private LinearLayout tocView = null;
	private Spinner typeSpinner = null;
	private ListView resultList = null;
	private TocListAdapter resultAdapter = null;

	private Button startPaginationButton = null;
	private Button stopPaginationButton = null;
	private Button moveButton = null;
	private Button deleteButton = null;

	/**
	 * List last returned by host.getNavItems for currentType; the delete path removes entries from
	 * this same list.
	 */
	private ArrayList items = null;
	private ReflowListener reader = null;
	public BookHost host = null;
	private PagerListener paginationHost = null;

	/**
	 * Type now shown; onClick and onItemClick branch on it, so it must match what the adapter
	 * holds.
	 */
	private NavItemType currentType = null;

	/**
	 * Both casts throw ClassCastException if the context lacks either interface, before any view
	 * is built.
	 */
	public TocPopup2(Context context, FrameLayout container, ReflowListener reader)
	{
		this.context = context;
		this.container = container;
		this.reader = reader;
		this.host = (BookHost)context; 
		this.paginationHost = (PagerListener) context;

		initViews();
	}

	/**
	 * Maps spinner position to type in the spinner's label order; a position above 8 keeps the
	 * previous type. Positions 7 and 8 only exist when AppConfig.imageTableEnabled adds them to
	 * the spinner.
	 */
	@SuppressWarnings("unchecked")
	private void selectType(int pos)
	{
		if(pos == 0) {
			currentType = NavItemType.TOC;
		}
		else if (pos == 1) {
			currentType = NavItemType.LANDMARK;
		}
		else if (pos == 2) {
			currentType = NavItemType.PAGELIST;
		}
		else if (pos == 3) {
			currentType = NavItemType.LOI;
		}
		else if (pos == 4) {
			currentType = NavItemType.HIGHLIGHT;
		}
		else if (pos == 5) {
			currentType = NavItemType.MEMO;
		}
		else if (pos == 6) {
			currentType = NavItemType.BOOKMARK;
		}
		else if (pos == 7) {
			currentType = NavItemType.IMAGE;
		}
		else if (pos == 8) {
			currentType = NavItemType.TABLE;
		}
		items = host.getNavItems(currentType);

		resultAdapter.clear();
		// -1 means no entry is marked; the delete branch in onClick ignores clicks while it is -1.
		resultAdapter.selectedPosition = -1;

		// Highlight, Memo, Bookmark 선택 시를 대비해서 레이아웃을 변경함
		resultAdapter.setListType(currentType);	
		resultAdapter.setItems(items);
		resultAdapter.notifyDataSetChanged();
		
		// Only HIGHLIGHT, MEMO and BOOKMARK entries can be moved or deleted, so the buttons are
		// disabled for every other type.
		if (currentType == NavItemType.TOC ||
			currentType == NavItemType.LANDMARK ||
			currentType == NavItemType.PAGELIST ||
			currentType == NavItemType.LOI ||
			currentType == NavItemType.IMAGE ||
			currentType == NavItemType.TABLE){
			moveButton.setEnabled(false);
			deleteButton.setEnabled(false);
		}
		else if (currentType == NavItemType.HIGHLIGHT ||
			currentType == NavItemType.MEMO ||
			currentType == NavItemType.BOOKMARK){
			moveButton.setEnabled(true);
			deleteButton.setEnabled(true);
		}
	}

	/**
	 * Must run before anything else touches the views; the constructor calls it last so the host
	 * casts are already done.
	 */
	private void initViews()
	{
		// Inflater 초기화
		inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		tocView = (LinearLayout) inflater
				.inflate(R.layout.example_reflow_popup_toc, null); 
		// Added hidden; show() makes it visible.
		tocView.setVisibility(View.GONE);
		container.addView(tocView);

		moveButton = (Button) tocView.findViewById(R.id.btn_toc_move);
		moveButton.setOnClickListener(this);
		moveButton.setEnabled(false);
		deleteButton = (Button) tocView.findViewById(R.id.btn_toc_delete);
		deleteButton.setOnClickListener(this);
		deleteButton.setEnabled(false);

		startPaginationButton = (Button) tocView.findViewById(R.id.btn_start_pagination);
		startPaginationButton.setOnClickListener(this);

		stopPaginationButton = (Button) tocView.findViewById(R.id.btn_stop_pagination);
		stopPaginationButton.setOnClickListener(this);

		// 드랍다운 박스
		typeSpinner = (Spinner) tocView
				.findViewById(R.id.spinner_toc_type);
		typeSpinner.setOnItemSelectedListener(this);
		
		// 플래그가 켜져 있으면 Image, Table 항목을 추가
		String[] arrayTypeNames;
		// The spinner positions here are the ones selectType decodes, so the label order must
		// match its position-to-type mapping.
		if (AppConfig.imageTableEnabled) {
			arrayTypeNames = new String[] {"Default ToC", "Landmark", "Page-list", "Loi", "Highlight", "Memo", "Bookmark", "Image", "Table"};
		}
		else {
			arrayTypeNames = new String[] {"Default ToC", "Landmark", "Page-list", "Loi", "Highlight", "Memo", "Bookmark"};			
		}
		ArrayAdapter dataAdapter = new ArrayAdapter(
				context, android.R.layout.simple_spinner_item, arrayTypeNames);
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		typeSpinner.setAdapter(dataAdapter);

		// Result Adapter
		resultAdapter = new TocListAdapter(context);
		resultAdapter.setImageLoader(host);

		resultList = (ListView) tocView.findViewById(R.id.listview_search_result);
		resultList.setAdapter(resultAdapter);
		resultList.setOnItemClickListener(this);
		resultList.setDividerHeight(0);

		// 화면 중앙에 배치
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) tocView
				.getLayoutParams();
		// getLayoutParams is non-null here because addView above has attached FrameLayout params.
		params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		tocView.setLayoutParams(params);
	}

	/**
	 * Delegates to the pagination host's onPrevious.
	 */
	private void startPagination(){
		paginationHost.onPrevious();
	}

	/**
	 * Delegates to the pagination host's onNext.
	 */
	private void stopPagination(){
		paginationHost.onNext();
	}

	public void show() {
		tocView.setVisibility(View.VISIBLE);

		// The list is reloaded for position 0 and the spinner is put back on its first entry so
		// the label and the list agree on each show.
		currentType = NavItemType.TOC;
		selectType(0);
		typeSpinner.setSelection(0);
	}

	@Override
	public void onZoomChanged(float progress) {
		// Passes the zoom progress to the adapter and redraws rows so they reflect it.
		resultAdapter.setProgress(progress);
		resultAdapter.notifyDataSetChanged();
	}

	@Override
	public void onZoomRegion(String type, int startPage, int startWord,
			int endPage, int endWord) {
		// The reader gets the range in start page/word and end page/word order, exactly as
		// received.
		reader.highlightRange(type, startPage, startWord, endPage, endWord);		
		Toast toast = Toast.makeText(context, "Pagination finished.", Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();		
	}

	public void hide() {
		tocView.setVisibility(View.GONE);
	}

	@Override
	public void onZoomReset() {
		// -1 clears the progress, then the list is rebuilt for whatever type the spinner currently
		// shows.
		resultAdapter.setProgress(-1);
		selectType(typeSpinner.getSelectedItemPosition());
	}

	@Override
	public void onClick(View v) {		
		if(v == startPaginationButton){
			startPagination();
		}else if(v == stopPaginationButton){
			stopPagination();
		}else if(v == moveButton){
			// Moves using the marked index without checking it, so selectedPosition may still be
			// -1 when this runs.
			host.setNavItems(currentType, resultAdapter.selectedPosition);
			hide();
		}else if(v == deleteButton && resultAdapter.selectedPosition >= 0){
			// 선택된 항목을 type에 맞게 지운다
			if (currentType == NavItemType.HIGHLIGHT){
				// The host is given the index before items.remove shifts later entries. Example:
				// marked index 2 in 5 items calls host.selectPage(2), then removal leaves 4 items
				// and clears the mark.
				host.selectPage(resultAdapter.selectedPosition); 
				items.remove(resultAdapter.selectedPosition);
				resultAdapter.selectedPosition = -1;
				resultAdapter.notifyDataSetChanged();
			}else if (currentType == NavItemType.MEMO){
				host.selectChapter(resultAdapter.selectedPosition); 
				items.remove(resultAdapter.selectedPosition);
				resultAdapter.selectedPosition = -1;
				resultAdapter.notifyDataSetChanged();
			}else if (currentType == NavItemType.BOOKMARK){
				host.selectImage(resultAdapter.selectedPosition); 
				items.remove(resultAdapter.selectedPosition);
				resultAdapter.selectedPosition = -1;
				resultAdapter.notifyDataSetChanged();
			}
		}
	}

	/*
	 * List를 클릭할 때
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,
			long id) {
		// Only reacts to taps on the result list.
		if (adapterView.getAdapter() instanceof TocListAdapter) {


			// Plain navigation types jump straight to the tapped entry and close the panel.
			if (currentType == NavItemType.TOC ||
				currentType == NavItemType.LANDMARK ||
				currentType == NavItemType.PAGELIST ||
				currentType == NavItemType.LOI ||
				currentType == NavItemType.IMAGE){
				host.setNavItems(currentType, position);
				// Popup창을 닫는다
				hide();
			}else if (currentType == NavItemType.HIGHLIGHT ||
					currentType == NavItemType.MEMO ||
					currentType == NavItemType.BOOKMARK){
				// User-made entries are only marked here; the move or delete button then acts on
				// this index.
				resultAdapter.selectedPosition = position;
				resultAdapter.notifyDataSetChanged();
			}else if (currentType == NavItemType.TABLE){
				// Casts the context to Activity, so this branch needs an Activity host.
				host.openBook((Activity) context, 100, position);
				hide();
			}

		}
	}

	/*
	 * Type을 변경할 때
	 */
	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {
		// 드랍다운 박스에서 선택했을 때 처리하는 부분
		selectType(position);
	}

	/**
	 * Nothing to do, because currentType keeps the last selected type.
	 */
	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
	}



}
