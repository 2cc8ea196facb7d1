/*
 * Receives authoring-tool broadcasts for the shelf and turns each recognised command code into a
 * call on the BookShelfMain it was built with.
 */
package com.calrovio.epub.store.order;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class AuthoringReceiver extends BroadcastReceiver {

	final BookShelfMain shelf;

	AuthoringReceiver(BookShelfMain bs) {
		shelf = bs;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only broadcasts whose action is "authoring_tool" are handled; any other action is
		// ignored.
		if (intent.getAction().equals("authoring_tool")) {
			int br_authoring_command = intent.getIntExtra(
					"br_authoring_command", 0);
			// The command defaults to 0 when the extra is absent, which matches neither branch, so
			// nothing happens.
			if (br_authoring_command == 14) {
				String screenId = intent.getStringExtra("br_screen_id");
				String screenPath = intent
						.getStringExtra("br_screen_path");
				shelf.drmActivate(screenId, screenPath);
			} else if (br_authoring_command == 220) {
				String br_BookRelativePath = intent
						.getStringExtra("br_BookRelativePath");
				String br_SpineRelativePath = intent
						.getStringExtra("br_SpineRelativePath");
				String br_CurrentPositionCode = intent
						.getStringExtra("br_CurrentPositionCode");
				shelf.drmAddBook(
						br_BookRelativePath, br_SpineRelativePath, br_CurrentPositionCode);
			}
		}
	}
}
