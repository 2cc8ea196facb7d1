/*
 * Links the bookshelf screen to the store and session services and decides whether a book may
 * open. Store callbacks and codes posted to messageHandler drive the flow: a login result posts a
 * book action, handleBookAction or onReadSync picks a step by settings.status, and openBook checks
 * price, owner and login before opening through BookLauncher. Logged out is a stored login value
 * that the checks compare against. onCreate must run first, since it builds the repository, store
 * client, session client and launcher the other methods use. Several hooks are left empty for
 * subclasses.
 */
package com.calrovio.epub.reader.main;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.calrovio.opds.feed.FeedLink;
import com.calrovio.epub.reader.app.CalrovioReaderApplication;
import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.launch.AppInitializer;
import com.calrovio.epub.reader.launch.BookLauncher;
import com.calrovio.epub.reader.launch.RepositoryFacade;
import com.calrovio.epub.reader.model.BaseSettings;
import com.calrovio.epub.reader.model.BookInfo;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.reader.util.DrmUtil;
import com.calrovio.epub.reader.util.ReaderUtil;
import com.calrovio.epub.net.RequestException;
import com.calrovio.epub.service.session.SessionData;
import com.calrovio.epub.service.session.SessionListener;
import com.calrovio.epub.service.session.SessionManager;
import com.calrovio.epub.service.store.StoreApi;
import com.calrovio.epub.service.store.StoreApiListener;
import com.calrovio.epub.service.store.StoreRequestParams;
import com.calrovio.epub.store.order.LoginDialog;

public class ReaderMainActivity extends BaseActivity implements SessionListener, StoreApiListener {

	/**
	 * MainHandler runs the message codes posted here; this same handler is passed to LoginDialog
	 * so the login result can come back as a message.
	 */
	public final Handler messageHandler = new MainHandler(this);

	public RepositoryFacade bookRepository;
	protected BookLauncher bookOpener;
	StoreApi syncService;
	private SessionManager downloadService;
	/**
	 * Holds the open error dialog until ErrorDialogListener clears it.
	 */
	AlertDialog dialog3;

	@Override
	public void onMessage(String message) {
	}

	@Override
	public void onRequestStart() {
		dismissDialogs();
	}

	@Override
	public void onProgress(String msg) {
	}

	@Override
	public void onCancel() {
	}

	@Override
	public void onFinish() {
	}

	@Override
	public void onClose() {
	}

	@Override
	public void onWarning(String msg) {
	}

	@Override
	public void onError(RequestException e) {
		String msg = e.getMessage();
		// Each error shows an information dialog with the message and an OK button wired to
		// ErrorDialogListener, and the dialog is kept in dialog3.
		android.app.AlertDialog.Builder b = new android.app.AlertDialog.Builder(this);
		b.setTitle(R.string.label_inform);
		if (e instanceof RequestException) {
			b.setPositiveButton(R.string.label_ok, new ErrorDialogListener(this));
			b.setMessage(msg);
		}
		dialog3 = b.create();
		dialog3.show();
	}

	@Override
	public void onResult(FeedLink entry, SessionData new_param) {
	}

	@Override
	public void onComplete() {
		// A default dialog is shown only if none is already open.
		if (dialog == null) {
			showDefaultDialog("");
		}
	}

	public final void enqueueDownload(SessionData t) {
		downloadService.request(t);
	}

	protected void onBookReady(final BaseSettings settings) {
	}

	/**
	 * With the "calrovio user" login the status is handled here: 0 does nothing, 1 opens the book or
	 * calls onBookReady when bookId is empty, 2 opens the book, and 3 reports "N" to
	 * onPurchaseResult. Any other login passes the settings to the store service.
	 */
	void handleBookAction(final BaseSettings settings) {
		// The stored login id is decrypted before it is compared with the plain logged-out value.
		String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));

		// "calrovio user" is the value clearLoginState stores, so this branch runs when nobody is
		// logged in.
		if (loginId.equals("calrovio user")) {
			if (settings.status == 0) {
			} else if (settings.status == 1) {
				if (settings.bookId.isEmpty()) {
					onBookReady(settings);
				} else {
					openBook(settings.bookId);
				}
			} else if (settings.status == 2) {
				openBook(settings.bookId);
			} else if (settings.status == 3) {
				onPurchaseResult("N", "", settings);
			}
		} else {
			// For a logged-in user the store service decides the next step instead of the status
			// switch above.
			syncService.requestBookAction(settings);
		}
	}

	void handleBookOpen(final BaseSettings settings) {

		String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));

		if (loginId.equals("calrovio user")) {
			// Without a login nothing is requested, and any shown dialogs are just closed.
			dismissDialogs();
		} else {
			bookRepository.readBook(settings.bookId);
			syncService.requestBookOpen(settings);
		}
	}

	void refreshContent() {
		String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));

		if (loginId.equals("calrovio user")) {
			dismissDialogs();
		} else {
			syncService.requestNewContent();
		}
	}

	@Override
	public final void onSyncWritten(final String result, final String msg) {
		dismissDialogs();
	}

	@Override
	public void onBuyOneBook(final String result, final String msg, final StoreRequestParams params) {
		dismissDialogs();
	}

	@Override
	public void onBuyList(final String result, final String msg, final StoreRequestParams params) {
		// An "N" result shows its message when it is non-empty, but a non-empty params.bookId
		// still opens the book in either case.
		if (result.equals("N")) {
			if (!msg.isEmpty()) {
				Alerts.showInfoText(context, msg);
			}
		}
		String book_id = params.bookId;
		if (!book_id.equals("")) {
			dismissDialogs();
			// openBook checks this "Y" flag before it lets the "calrovio user" login open a book
			// without showing the login dialog.
			PreferenceStore.setLoginForBookOpen(context, "Y");
			bookOpener.openBook(this, book_id, 0, 0, "", null);
		}
	}

	@Override
	public final void onReadSync(final String result, final String msg, final StoreRequestParams params) {
		// The cast requires params to be a BaseSettings. Status 1 asks the store for the buy list,
		// status 2 opens the book directly, and status 3 goes to onPurchaseResult with the store's
		// result.
		BaseSettings settings = (BaseSettings) params;
		if (settings.status == 0) {
			dismissDialogs();
		} else if (settings.status == 1) {
			syncService.requestBuyList(params);
		} else if (settings.status == 2) {
			dismissDialogs();
			bookOpener.openBook(this, params.bookId, 0, 0, "", null);
		} else if (settings.status == 3) {
			onPurchaseResult(result, msg, params);
		}
	}

	@Override
	public void onDeviceRelease(final String result, final String msg, final StoreRequestParams params) {
		// A successful release updates the repository, clears the device alias and stores the
		// logged-out login; the dialogs close in both cases.
		if (result.equals("Y")) {
			bookRepository.updateBook("", true);
			Alerts.showShortText(context, msg);
			PreferenceStore.setDeviceAliasName(context, "");
			clearLoginState();
		} else {
			Alerts.showInfoText(context, msg);
		}
		dismissDialogs();
	}

	protected void onBookshelfRefresh() {
	}

	@Override
	public void onLogin(final String result, final String msg, final StoreRequestParams params) {
		if (result.equals("N")) {
			dismissDialogs();
			Alerts.showInfoText(context, msg);
		} else {
			// After storing the login id and device type, message 131212 goes back through the
			// queue into handleBookAction with status 1 for params.bookId.
			PreferenceStore.setLoginId(context, params.loginId);
			PreferenceStore.setDeviceAliasName(context, params.deviceType);
			Message message = messageHandler.obtainMessage(131212);
			BaseSettings settings = new BaseSettings();
			settings.bookId = params.bookId;
			settings.status = 1;
			message.obj = settings;
			messageHandler.sendMessage(message);
		}
	}

	protected void onPurchaseResult(String result, String msg, final StoreRequestParams params) {
	}

	protected void onErrorDismissed() {
	}

	protected final void showLoginNotSupported() {
		Alerts.showToast(context, R.string.msg_login_not_support);
	}

	protected final void showLogoutDialog() {
		String loginId = DrmUtil.decryptText(PreferenceStore.getLoginId(context));
		// When logged out no dialog appears. Otherwise the title is the decrypted login id and Yes
		// logs out through LogoutDialogListener.
		if (loginId.equals("calrovio user")) {
		} else {
			AlertDialog.Builder b2 = new AlertDialog.Builder(this);
			b2.setTitle(loginId);
			b2.setPositiveButton(R.string.label_yes,
					new LogoutDialogListener(this));
			b2.setNegativeButton(R.string.label_no, null);
			b2.setMessage(this.getString(R.string.logout_msg));
			b2.show();
		}
	}

	/**
	 * Stores the "calrovio user" value that the other methods treat as logged out.
	 */
	protected void clearLoginState() {
		PreferenceStore.setLoginId(context, "calrovio user");
	}

	protected final void showNotSupported() {
		Alerts.showToast(context, R.string.msg_login_not_support);
	}

	public final void openBook(String book_id) {
		BookInfo book = bookRepository.readBook(book_id);
	
		String authorId = book.loginId;

		// The stored value is compared here in encrypted form, against the encrypted "calrovio user"
		// value, without decrypting it.
		String loginId = PreferenceStore.getLoginId(context);
		String userLoginId = DrmUtil.encryptText("calrovio user");

		if (loginId.equals(userLoginId)) {
			if (PreferenceStore.getLoginForBookOpen(context).equals("Y")) {
				// && binds tighter than ||. A price of "0" or "abc" passes the first part (parsed
				// as 0) and an empty price fails it, but an empty price with a logged-out owner
				// still opens.
				if(!book.price.isEmpty() && ReaderUtil.parseIntOrZero(book.price) <= 0 || authorId.equals(userLoginId)){
					bookOpener.openBook(this, book_id, 0, 0, "", null);
				}
				else
				{
					Alerts.showInfo(context, R.string.login_for_book_open_dont_have_authority);	
				}
			} else {
				// Without the "Y" flag set by onBuyList, a logged-out user gets the login dialog,
				// which receives messageHandler and the book id.
				LoginDialog.showLoginDialog(context, "", "", "", messageHandler,
						1, book_id);
			}
		} else {
		
			// A logged-in user may also open books whose stored loginId equals the stored login
			// value. The open goes through message 131211 to handleBookOpen with status 2, and
			// commercial is set when the book's marker is "Y".
			if (!book.price.isEmpty() && ReaderUtil.parseIntOrZero(book.price) <= 0 || authorId.equals(userLoginId) || authorId.equals(loginId)) {
				BaseSettings settings = new BaseSettings();
				settings.status = 2;
				settings.bookId = book_id;
				if(book.commercial.equals("Y"))
				{
					settings.commercial = true;
				}
				Message message = messageHandler.obtainMessage(131211);
				message.obj = settings;
				messageHandler.sendMessage(message);
			} else {
				Alerts.showInfo(context, R.string.login_for_book_open_dont_have_authority);	
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				// With reload 1 the book is reopened 1000 ms later through OpenBookRunnable.
				// Otherwise message 131213 refreshes content after 20 ms and the shelf hook runs;
				// a default dialog follows in both cases.
				if (data.getIntExtra("reload", 0) == 1) {
					String book_id = data.getStringExtra("book_id");
					System.gc();
					new Handler().postDelayed(new OpenBookRunnable(this, book_id), 1000);
				} else {
					messageHandler.sendEmptyMessageDelayed(131213, 20);
					onBookshelfRefresh();
				}
				showDefaultDialog("");
			} else {
				onBookshelfRefresh();
				showDefaultDialog("");
			}

		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The services are built from the application's data store, with this activity passed as
		// the listener for store and session callbacks.
		AppInitializer initializer = CalrovioReaderApplication.getInstance().getDataStore();
		bookRepository = initializer.createFacade(this);
		syncService = initializer.createSyncClient(this, this);
		downloadService = initializer.createSessionClient(this, this);
		bookOpener = new BookLauncher(this);
	}
}
