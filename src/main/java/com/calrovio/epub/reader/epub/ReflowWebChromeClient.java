/*
 * Handles the WebView's browser-chrome callbacks for the reflow view: JavaScript alert and
 * confirm, geolocation prompts and full-screen custom views. Alerts, confirms and geolocation
 * prompts become AlertDialogs built on the view's context, and separate listener classes resolve
 * each JsResult. Custom views are kept in static fields of the two-page or one-page book class,
 * chosen by currentSpineIndex, before the delegate is notified. onHideCustomView reverses this
 * using the same split.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calrovio.epub.reader.app.R;

final class ReflowWebChromeClient extends WebChromeClient {
	final ReflowWebView view;
	
	ReflowWebChromeClient(ReflowWebView view) {
		this.view = view;
	}
	
	/**
	 * An empty body discards page console output.
	 */
	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
		final AlertDialog.Builder b = new AlertDialog.Builder(this.view.context);
		b.setMessage(origin);
		b.setTitle(this.view.context.getString(R.string.label_inform));
		b.setPositiveButton(this.view.context.getString(R.string.label_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Granting passes retain=false, so the grant is not remembered and the
						// origin is asked again next time.
						callback.invoke(origin, true, false);
					}
				});
		b.setNegativeButton(this.view.context.getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// A back-press counts as a denial, so the callback is still answered.
				callback.invoke(origin, false, false);
			}
		});
		b.show();
	}

	@Override
	public void onHideCustomView() {
		// A spine index of 10 or more selects the two-page statics, a lower one the one-page
		// statics; this matches onShowCustomView, so the callback stored there is the one notified
		// here.
		if (view.currentSpineIndex >= 10) {
			ReflowBookTwoPage.customView = null;
			// Exceptions from the stored callback, including a null one, are swallowed so the
			// delegate call below still runs.
			try {
				ReflowBookTwoPage.customViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			view.webViewDelegate.loadPageContent(15, "", false);
		} else {
			ReflowBookOnePage.sharedOverlayView = null;
			try {
				ReflowBookOnePage.customViewCallback.onCustomViewHidden();
			} catch (Exception e) {
			}
			view.webViewDelegate.loadPageContent(15, "", false);
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		final AlertDialog.Builder b = new AlertDialog.Builder(this.view.context);
		b.setMessage(message);
		b.setTitle(this.view.context.getString(R.string.label_inform));
		b.setPositiveButton(this.view.context.getString(R.string.label_ok),
				new JsAlertOkListener2(this, result));
		b.setOnCancelListener(new JsAlertCancelListener2(this, result));
		b.show();
		// Returning true tells the WebView this client shows the dialog, so one of the attached
		// listeners must resolve the JsResult.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		final AlertDialog.Builder b = new AlertDialog.Builder(this.view.context);
		b.setMessage(message);
		b.setTitle(this.view.context.getString(R.string.label_inform));
		b.setPositiveButton(this.view.context.getString(R.string.label_ok),
				new JsConfirmOkListener2(this, result));
		b.setNegativeButton(this.view.context.getString(R.string.label_cancel),
				new JsConfirmNegativeListener2(this, result));
		// OK, Cancel and back-press each resolve the result, so the page never stays blocked on
		// confirm.
		b.setOnCancelListener(new JsConfirmCancelListener2(this, result));
		b.show();
		return true;
	}

	@Override
	public void onShowCustomView(View view,
			CustomViewCallback customViewCallback) {
		// The view and callback are kept in static fields, where onHideCustomView finds the
		// callback again; at spine index 12, for example, both go to ReflowBookTwoPage.
		if (this.view.currentSpineIndex >= 10) {
			ReflowBookTwoPage.customView = view;
			ReflowBookTwoPage.customViewCallback = customViewCallback;
			this.view.webViewDelegate.checkRange(4, this.view.currentSpineIndex, -1, null);
		} else {
			ReflowBookOnePage.sharedOverlayView = view;
			ReflowBookOnePage.customViewCallback = customViewCallback;
			this.view.webViewDelegate.loadPageContent(12, "", false);
		}
	}
}
