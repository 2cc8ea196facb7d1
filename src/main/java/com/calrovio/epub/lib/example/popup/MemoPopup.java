/*
 * Drives the annotation menu and the memo editor for selected text. The selection callbacks record
 * the text, color index and existing memo and set the MemoState and MemoMode. onDraw handles a
 * fresh selection, onTouch and onSelectRange handle existing highlights and memos, and onSelect
 * opens a memo directly. Each then shows either the floating PopupWindow below the selection or
 * the editor panel added to the container. onClick reads that stored state to choose a host
 * callback, so a selection callback must run before any button press. The Context must implement
 * CloseListener, PageListener and NavigationControl.
 */
package com.calrovio.epub.lib.example.popup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.calrovio.epub.lib.callbacks.DrawListener;
import com.calrovio.epub.lib.callbacks.SelectionListener;
import com.calrovio.epub.lib.callbacks.TouchListener;
import com.calrovio.epub.lib.listeners.CloseListener;
import com.calrovio.epub.lib.listeners.NavigationControl;
import com.calrovio.epub.lib.listeners.PageListener;
import com.calrovio.epub.reader.app.R;

public class MemoPopup
		implements OnClickListener, SelectionListener, TouchListener, DrawListener {

	private Context context = null;
	private LayoutInflater inflater = null;
	private FrameLayout container = null;

	private PopupWindow popupWindow = null;
	private View anchor = null;

	private Button highlightButton = null;
	private Button removeButton = null;
	private LinearLayout contentView = null;
	private Button contentRemoveButton = null;
	private EditText memoText = null;

	private CloseListener readerCallback = null;
	private PageListener highlightCallback = null;
	private NavigationControl memoCallback = null;

	private String selectedText = "";
	private String existingMemo = "";
	/**
	 * Current color index. In EDIT_MODE the highlight button cycles it through 0 to 5. onDraw
	 * leaves it unchanged, so a new highlight reuses the last stored index.
	 */
	private int colorIndex = 0;

	/**
	 * Stays NULL until the first selection callback; while it is NULL, onClick handles only copy.
	 */
	private MemoState mode = MemoState.NULL;
	private MemoMode highlightType = MemoMode.HIGHLIGHT;

	public MemoPopup(Context context, FrameLayout container) {
		this.context = context;
		this.container = container;
		this.readerCallback = (CloseListener) context;
		this.highlightCallback = (PageListener) context;
		this.memoCallback = (NavigationControl) context;

		init();
	}

	@Override
	public void onSelect(Point point, int colorIndex, String text, String memo) {
		// Opens the editor directly with the stored memo; highlightType keeps whatever the
		// previous callback set.
		mode = MemoState.EDIT_MODE;
		this.colorIndex = colorIndex;
		this.selectedText = text;
		this.existingMemo = memo;
		showEditor(this.existingMemo);
	}

	@Override
	public void onTouch(Point point, Rect bounds, int colorIndex, String text) {
		mode = MemoState.EDIT_MODE;
		highlightType = MemoMode.HIGHLIGHT;
		this.colorIndex = colorIndex;
		this.selectedText = text;
		// Cleared so that the memo button prefills the editor with the selected text instead.
		this.existingMemo = "";
		highlightButton.setText("Change\ncolor");
		// The popup's top-left corner goes at the selection's bottom-left, so the menu appears
		// just below the text.
		showAt(bounds.left, bounds.bottom);
	}

	@Override
	public void onSelectRange(Point start, Rect bounds, int colorIndex, String text, String memo) {
		mode = MemoState.EDIT_MODE;
		highlightType = MemoMode.MEMO;
		this.colorIndex = colorIndex;
		this.selectedText = text;
		this.existingMemo = memo;
		highlightButton.setText("Change\ncolor");
		showAt(bounds.left, bounds.bottom);
	}

	@Override
	public void onDraw(Point start, Rect bounds, String text) {
		// A new selection hides the remove button, and the highlight button reads Highlight
		// instead of Change color.
		mode = MemoState.NEW_MODE;
		this.selectedText = text;
		highlightButton.setText("Highlight");
		showAt(bounds.left, bounds.bottom);
	}

	@Override
	public void clearDraw() {
		hideAll();
	}

	private void showAt(int left, int top) {
		if (mode == MemoState.NEW_MODE) {
			removeButton.setVisibility(View.GONE);
		} else {
			removeButton.setVisibility(View.VISIBLE);
		}
		// A popup that is already visible is moved instead of shown again, so repeated selections
		// just reposition the open menu.
		if (popupWindow.isShowing()) {
			// -1 keeps the current width and height
			popupWindow.update(left, top, -1, -1);
		} else {
			popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, left, top);
		}
	}

	private void showEditor(String text) {
		if (mode == MemoState.NEW_MODE) {
			contentRemoveButton.setVisibility(View.GONE);
		} else {
			contentRemoveButton.setVisibility(View.VISIBLE);
		}
		memoText.setText(text);
		contentView.setVisibility(View.VISIBLE);
		// The EditText must hold focus before showSoftInput so that the keyboard opens for it.
		memoText.requestFocus();
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(memoText, InputMethodManager.SHOW_IMPLICIT);
	}

	private void init() {
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		anchor = inflater.inflate(R.layout.example_reflow_popup_memo_menu, null);
		popupWindow = new PopupWindow(anchor, LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// Style 0 turns off the show and dismiss animations.
		popupWindow.setAnimationStyle(0);

		highlightButton = (Button) anchor.findViewById(R.id.btn_memo_popup_highlight);
		highlightButton.setOnClickListener(this);
		Button underlineButton = (Button) anchor.findViewById(R.id.btn_memo_popup_underline);
		underlineButton.setOnClickListener(this);
		Button memoButton = (Button) anchor.findViewById(R.id.btn_memo_popup_memo);
		memoButton.setOnClickListener(this);
		Button copyButton = (Button) anchor.findViewById(R.id.btn_memo_popup_copy);
		copyButton.setOnClickListener(this);
		removeButton = (Button) anchor.findViewById(R.id.btn_memo_popup_remove);
		removeButton.setOnClickListener(this);

		contentView = (LinearLayout) inflater.inflate(R.layout.example_reflow_popup_memo_content, null);
		contentView.setVisibility(View.GONE);
        container.addView(contentView);
        
        Button saveButton = (Button) contentView.findViewById(R.id.btn_memo_content_save);
        saveButton.setOnClickListener(this);
        contentRemoveButton = (Button) contentView.findViewById(R.id.btn_memo_content_remove);
        contentRemoveButton.setOnClickListener(this);

        memoText = (EditText) contentView.findViewById(R.id.edit_memo_text);
        memoText.setOnEditorActionListener(new MemoEditorActionListener(this));
        
        // This works only after addView, which gives the parentless inflated view FrameLayout
        // params.
        LayoutParams params = (LayoutParams) contentView.getLayoutParams();
        params.width = LayoutParams.WRAP_CONTENT;
        params.height = LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        contentView.setLayoutParams(params);
	}

	private void dismissPopup() {
		if (popupWindow != null) {
			if (popupWindow.isShowing()) {
				popupWindow.dismiss();
			}
		}
	}

	private void hideEditor() {
		// INVISIBLE, unlike the GONE set in init, keeps the panel's space in the container layout.
		contentView.setVisibility(View.INVISIBLE);
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memoText.getWindowToken(), 0);
	}

	public void hideAll() {
		dismissPopup();
		hideEditor();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// NEW_MODE creates annotations. Highlight and underline go to onPageChanged2, and a saved
		// memo goes to navigateTo with the stored color index, even when the text is empty.
		if (mode == MemoState.NEW_MODE) {
			if (id == R.id.btn_memo_popup_highlight) {
				dismissPopup();
				this.highlightCallback.onPageChanged2(this.colorIndex);
			} else if (id == R.id.btn_memo_popup_underline) {
				dismissPopup();
				// Underline sends the fixed value 100 in place of a color index; EDIT_MODE does
				// the same.
				this.highlightCallback.onPageChanged2(100);
			} else if (id == R.id.btn_memo_popup_memo) {
				dismissPopup();
				showEditor(selectedText);
			} else if (id == R.id.btn_memo_content_save) {
				String memo = memoText.getText().toString();
				this.memoCallback.navigateTo(colorIndex, memo);
				hideEditor();
			}
		} else if (mode == MemoState.EDIT_MODE) {
			// EDIT_MODE changes an existing item, and highlightType decides whether PageListener
			// or NavigationControl receives the change.
			if (id == R.id.btn_memo_popup_highlight) {
				dismissPopup();
				// Cycles through 0 to 5: from 2 the next index is 3, and from 5 it wraps to 0. An
				// index stored above 5, such as 7, also wraps to 0.
				colorIndex += 1;
				if (colorIndex >= 6) {
					colorIndex = 0;
				}
				if (this.highlightType == MemoMode.HIGHLIGHT) {
					highlightCallback.onPageScrolled(colorIndex);
				} else if (this.highlightType == MemoMode.MEMO) {
					memoCallback.selectIndex(colorIndex);
				}
			} else if (id == R.id.btn_memo_popup_underline) {
				dismissPopup();
				if (this.highlightType == MemoMode.HIGHLIGHT) {
					this.highlightCallback.onPageScrolled(100);
				} else if (this.highlightType == MemoMode.MEMO) {
					memoCallback.selectIndex(100);
				}
			} else if (id == R.id.btn_memo_popup_memo) {
				dismissPopup();
				// An existing memo is edited as it is; when it is empty, as after onTouch, the
				// editor starts from the selected text.
				String memo = (existingMemo.length() == 0) ? selectedText : existingMemo;
				showEditor(memo);
			} else if (id == R.id.btn_memo_popup_remove) {
				dismissPopup();
				if (this.highlightType == MemoMode.HIGHLIGHT) {
					highlightCallback.onPageReset();
				} else if (this.highlightType == MemoMode.MEMO) {
					memoCallback.refreshNavigation();
				}
			} else if (id == R.id.btn_memo_content_save) {
				String memo = memoText.getText().toString();
				// An empty edit is dropped: the editor closes without calling navigateToHref.
				if (memo.length() > 0) {
					this.memoCallback.navigateToHref(memo);
				}
				hideEditor();
			} else if (id == R.id.btn_memo_content_remove) {
				this.memoCallback.refreshNavigation();
				hideEditor();
			}
		}
		// Copy sits outside the mode checks, so it works in every state, including NULL, and it
		// also closes the reader menu through onClose.
		if (id == R.id.btn_memo_popup_copy) {
			ClipboardManager clipboard = (ClipboardManager)
					context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText(
					context.getString(R.string.app_short_name), selectedText);
			clipboard.setPrimaryClip(clip);
			Toast msg = Toast.makeText(context, "Copied to clipboard.", Toast.LENGTH_SHORT);
			msg.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			msg.show();

			dismissPopup();
			readerCallback.onClose();
		}
	}
}
