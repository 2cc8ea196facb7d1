/*
 * Runs the message codes posted to ReaderMainActivity.messageHandler, sending each code to a store
 * request, a book-open check, a book action or a content refresh on the activity. The message
 * object must match the code: StoreRequestParams for store requests, a book id String for the open
 * check, and BaseSettings for the open and action codes.
 */
package com.calrovio.epub.reader.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.model.BaseSettings;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.service.store.StoreRequestParams;

class MainHandler extends Handler {
	final ReaderMainActivity activity;

	MainHandler(ReaderMainActivity a) {
		activity = a;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 130530:
			activity.syncService.requestLogin((StoreRequestParams) msg.obj);
			break;
		case 130709:
			activity.syncService.requestMyPage((StoreRequestParams) msg.obj);
			break;
		case 131011:
			activity.syncService.requestLogin((StoreRequestParams) msg.obj);
			break;
		case 131012: {
			String book_id = (String)msg.obj;

			String userLoginId = DrmUtil.encryptText("calrovio user");
		
			BookInfo book = activity.bookRepository.readBook(book_id);
	
			// Free books open at once, and a missing or unparsable price counts as 0. A priced
			// book opens only when its stored loginId equals the encrypted logged-out value;
			// otherwise an authority message shows.
			if(ReaderUtil.parseIntOrZero(book.price) > 0 && !book.loginId.equals(userLoginId))
			{
				Alerts.showInfo(activity.context, R.string.login_for_book_open_dont_have_authority);	
			}
			else
			{
				activity.bookOpener.openBook((Activity) activity.context, book_id, 0, 0, "", null);
			}
			break;
		}
		// After the shelf request this case has no break, so it also runs handleBookOpen on the
		// same msg.obj.
		case 131111:
			activity.syncService.requestShelf((StoreRequestParams) msg.obj);
			// falls through
		case 131211:
			activity.handleBookOpen((BaseSettings) msg.obj);
			break;
		case 131212:
			activity.handleBookAction((BaseSettings) msg.obj);
			break;
		case 131213:
			activity.refreshContent();
			break;
		default:
			break;
		}
	}
}
