/*
 * Reports reader errors to the user as short toasts centred vertically on the screen, one toast
 * for each NoteCallback method. Each method builds a multi-line text from its arguments and shows
 * it through the stored Context.
 */
package com.calrovio.epub.lib.example.handlers;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

import com.calrovio.epub.lib.callbacks.NoteCallback;

public class ToastErrorHandler implements NoteCallback {
	
	private Context context = null;
	
	public ToastErrorHandler(Context context) {
		this.context = context;
	}
	
	@Override
	public void onReceivedError(int errorCode, String description, String failingUrl) {
		
		String err_message =
			" errorCode : " + errorCode + "\n" +
			" description : " + description + "\n" +
			" failingUrl : " + failingUrl;
		
		Toast toast = Toast.makeText(context, err_message, Toast.LENGTH_SHORT);
		// CENTER_VERTICAL with zero offsets places the toast in the middle of the screen instead
		// of the default bottom position.
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}

	@Override
	public void onNoteDeleted(String book_path) {
		String err_message =
			" File not found. : " + book_path;
		
		Toast toast = Toast.makeText(context, err_message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
	@Override
	public boolean isNoteInRange(int what, int extra) {
		String err_message =
			" what : " + what + "\n" +
			" extra : " + extra;
		
		Toast toast = Toast.makeText(context, err_message, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
		// Always returns false after showing the two values, whatever they are.
		return false;
	}
}
