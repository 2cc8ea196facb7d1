/*
 * Abstract WebView base for the book page views, holding the shared context, settings and progress
 * dialog. The constructor sets the fields to defaults, caches getSettings() and then calls the
 * subclass's initView. pageState records the page last loaded: 1 before any page, 2 for a message
 * page, 3 for the loading page and 4 for the error page. The loading and error pages hide the view
 * and load the same background template, so pageState is the only thing that tells them apart. The
 * dialog helpers act only while a dialog is showing, apart from showProgressDialog.
 */
package com.calrovio.epub.reader.epub;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calrovio.epub.reader.custom.ProgressDialog2;
import com.calrovio.epub.reader.database.PreferenceStore;
import com.calrovio.epub.reader.util.DeviceUtils;

abstract class BookWebView extends WebView {
	protected Context context;
	protected boolean reloadPending;
	protected int pageState;
	boolean hidden;
	boolean ready;
	WebSettings settings;
	private ProgressDialog2 progressDialog;

	BookWebView(Context context) {
		this(context, null);
	}

	BookWebView(Context context, AttributeSet attrs) {

		// initView runs inside this constructor, before any subclass field initializers, so a
		// subclass field it sets can be overwritten by that field's own initializer.
		super(context, attrs);
		this.progressDialog = null;
		this.ready = false;
		this.settings = null;
		this.pageState = 1;
		this.reloadPending = false;
		this.hidden = false;

		this.context = context;
		this.settings = this.getSettings();
		initView();
	}

	abstract void initView();

	/**
	 * Loads a standard message page containing the application name and a message
	 */
	protected final void loadContent(String msg) {
		this.pageState = 2;
		String page = "Acme Book Viewer.<br>" + msg;
		this.loadData(page, "text/html", "utf-8");
	}

	protected final void showLoadingPage() {
		this.pageState = 3;
		this.setVisible(false);
		String saltedHtml = DeviceUtils.getHtmlTemplate(PreferenceStore.getBookBackground(this.context));
		// An empty base URL and a null history URL are used, so the template loads with no base
		// for relative links.
		this.loadDataWithBaseURL("", saltedHtml, "text/html", "utf-8", null);
	}

	/**
	 * Only one dialog exists at a time. While one is showing, later calls are ignored and its message
	 * is not changed. The context must be an Activity, because of the cast.
	 */
	protected final void showProgressDialog(String msg) {
		if (this.progressDialog == null || !this.progressDialog.isShowing()) {
			this.progressDialog = ProgressDialog2.showProgress(this.context,
					((Activity) this.context).getWindow(), msg, true,
					new DialogCancelListener(this));
		}
	}

	protected final void showErrorPage() {
		this.pageState = 4;
		this.setVisible(false);
		String saltedHtml = DeviceUtils.getHtmlTemplate(PreferenceStore.getBookBackground(this.context));
		this.loadDataWithBaseURL("", saltedHtml, "text/html", "utf-8", null);
	}

	/**
	 * Does nothing when no dialog is showing. The reference is cleared only after dismiss returns
	 * normally, and an exception from dismiss is swallowed.
	 */
	protected final void dismissProgressDialog() {
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			try {
				this.progressDialog.dismiss();
				this.progressDialog = null;
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing when no dialog is showing, so a message set before showProgressDialog is lost.
	 */
	protected final void setMessageProgressDialog(String msg) {
		if (this.progressDialog != null && this.progressDialog.isShowing())
			this.progressDialog.setMessage(msg);
	}

	protected final void setVisible(boolean visible) {
		this.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
}
