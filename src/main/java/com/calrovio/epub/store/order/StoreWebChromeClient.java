/*
 * Replaces the WebView's default geolocation, alert and confirm prompts with AlertDialogs on the
 * store webview's context. Every button and the cancel path of each dialog answers its callback or
 * JsResult, with a cancel read as denial or cancel.
 */
package com.calrovio.epub.store.order;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.calrovio.epub.reader.app.R;

final class StoreWebChromeClient extends WebChromeClient {

	final StoreWebview webview;
	StoreWebChromeClient(StoreWebview storeWebview) {
		webview = storeWebview;
	}
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin,
			final GeolocationPermissions.Callback callback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		builder.setMessage(origin);
		builder.setTitle(webview.context.getString(R.string.label_inform));
		builder.setPositiveButton(
				webview.context.getString(R.string.label_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The second argument grants location to this origin; the third, false,
						// means the choice is not retained for later requests.
						callback.invoke(origin, true, false);
					}
				});
		builder.setNegativeButton(
				webview.context.getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						callback.invoke(origin, false, false);
					}
				});
		// Cancelling the prompt denies as Cancel does, so the page still gets an answer.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.invoke(origin, false, false);
			}
		});
		builder.show();
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message,
			JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		builder.setMessage(message);
		builder.setTitle(webview.context.getString(R.string.label_inform));
		builder.setPositiveButton(
				webview.context.getString(R.string.label_ok),
				new JsAlertOkListener(this, result));
		// An alert has only OK, so a cancel goes to JsAlertCancelListener, which calls cancel on
		// the result.
		builder.setOnCancelListener(new JsAlertCancelListener(this, result));
		builder.show();
		// Returning true tells the WebView that this client shows the dialog and completes the
		// JsResult itself.
		return true;
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message,
			JsResult result) {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				webview.context);
		builder.setMessage(message);
		builder.setTitle(webview.context.getString(R.string.label_inform));
		builder.setPositiveButton(
				webview.context.getString(R.string.label_ok),
				new JsConfirmOkListener(this, result));
		builder.setNegativeButton(
				webview.context.getString(R.string.label_cancel),
				new JsConfirmCancelListener(this, result));
		// Confirm dialogs complete through three listeners: OK confirms, while Cancel and a
		// cancelled dialog both cancel.
		builder.setOnCancelListener(new JsConfirmDismissListener(this, result));
		builder.show();
		return true;
	}
}
