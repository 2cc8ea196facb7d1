/*
 * Shows short user feedback on Android: AlertDialogs with an OK button or an OK/cancel pair, and
 * Toasts centred vertically on screen. Each method builds and shows its UI at once from the given
 * Context, so callers must pass a context that can host a dialog or toast. The two toast methods
 * that take a resource id first check reader state and may hand that id to MessageHolder instead
 * of raising a Toast.
 */
package com.calrovio.epub.reader.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.Toast;

import com.calrovio.epub.lib.state.ReaderState;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.config.AppConfig2;
import com.calrovio.epub.reader.bridge.MessageHolder;

/**
 * 안드로이드가 제공하는 Alert과 Toast를 한개의
 * 클래스로 묶음. 간결한 의도를 전달할 수 있음.
 */
public class Alerts {
	/**
	 * The title and OK label come from string resources; the null listener means OK only dismisses
	 * the dialog.
	 */
	public static void showInfo(Context context, int messageId) {
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.label_inform))
			.setMessage(messageId)
			.setPositiveButton(context.getString(R.string.label_ok), null)
			.show();
	}
	
	/**
	 * okLinestener runs on the positive button. The negative button has no listener, so it only
	 * dismisses. All four text arguments are resource ids.
	 */
	public static void showConfirm(Context context, int titleId, int messageId, int okLabelId, DialogInterface.OnClickListener okLinestener, int cancelLabelId) {
		new AlertDialog.Builder(context)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(okLabelId, okLinestener)
			.setNegativeButton(cancelLabelId, null)
			.show();
	}
	
	/**
	 * The ""+message turns a null message into the text "null" instead of passing null to
	 * setMessage.
	 */
	public static void showInfoText(Context context, String message) {
		new AlertDialog.Builder(context)
			.setTitle(context.getString(R.string.label_inform))
			.setMessage(""+message)
			.setPositiveButton(context.getString(R.string.label_ok), null)
			.show();
	}
	
	public static void showToast(Context context, int messageId) {
		// The id goes to MessageHolder only when all four conditions hold: sync is enabled, the
		// reader is in night or bookmark mode, a listener is registered, and the holder has this
		// id. Otherwise it falls back to a short Toast.
		if (AppConfig2.syncEnabled && (ReaderState.isNightMode || ReaderState.isBookmarkMode) &&  MessageHolder.getListener() != null && MessageHolder.hasMessage(messageId)) {
			MessageHolder.showMessage(messageId);
		} else {
			Toast t = Toast.makeText(context, context.getString(messageId), Toast.LENGTH_SHORT);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
		}
	}
	
	public static void showErrorText(Context context, String message) {
		new AlertDialog.Builder(context)
			.setTitle("Sample Viewer: error message")
			.setMessage(""+message)
			.setPositiveButton(context.getString(R.string.label_ok), null)
			.show();
	}
	
	public static void showLongToast(Context context, int messageId) {
		if (AppConfig2.syncEnabled && (ReaderState.isNightMode || ReaderState.isBookmarkMode) &&  MessageHolder.getListener() != null && MessageHolder.hasMessage(messageId)) {
			MessageHolder.showMessage(messageId);
		} else {
			Toast t = Toast.makeText(context, context.getString(messageId), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			t.show();
		}
	}
	
	public static void showShortText(Context context, String message) {
		Toast t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.show();		
	}
	
	public static void showLongText(Context context, String message) {
		Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
		t.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		t.show();
	}
}
