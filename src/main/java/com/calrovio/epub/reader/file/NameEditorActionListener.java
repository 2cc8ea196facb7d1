/*
 * When the editor reports action 6 or 0, copies the edited text into the importer's current font
 * path and hides the keyboard. With no current font it only hides the keyboard.
 */
package com.calrovio.epub.reader.file;

import android.view.KeyEvent;
import android.widget.TextView;

class NameEditorActionListener implements TextView.OnEditorActionListener
{
	final FontFamilyImporterActivity activity;

	NameEditorActionListener(FontFamilyImporterActivity importerActivity)
	{
		activity = importerActivity;
	}

	public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
	{
		boolean isSuccess = false;
		int _actionId = actionId;
		TextView _view = view;

		if (activity.currentFont == null)
		{
			activity.hideKeyboard();
		}
		else
		{
			// Only action 6 returns true, marking the action as handled; action 0 saves the text
			// but returns false.
			if (_actionId == 6)
			{
				activity.currentFont.path = _view.getText().toString();
				activity.hideKeyboard();
				isSuccess = true;
			}
			else if (_actionId == 0)
			{
				activity.currentFont.path = _view.getText().toString();
				activity.hideKeyboard();
			}
		}

		return isSuccess;
	}
}
