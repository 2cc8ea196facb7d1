/*
 * Chrome client for a FixedPageWebView that copies load progress into the view's loadProgress
 * field, drops console messages, and answers geolocation requests through a confirmation dialog.
 */
package com.calrovio.epub.reader.epub;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ConsoleChromeClient extends WebChromeClient
{
	final FixedPageWebView view;

	ConsoleChromeClient(FixedPageWebView view) { this.view = view; }

	/** Kept for ReadyPollThread, which may not ask the web view from its own thread. */
	@Override
	public void onProgressChanged(WebView webView, int progress)
	{
		view.loadProgress = progress;
	}

	@Override
	public void onConsoleMessage(String message, int lineNumber, String sourceID)
	{
	}

	/**
	 * OK grants the origin. Cancel, dismissing the dialog, or an exception while building or
	 * showing it all deny. The third argument false asks the web view not to retain the decision.
	 */
	@Override
	public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
	{
		try
		{
			new AlertDialog.Builder(view.webView.getContext())
					.setMessage("Allow " + origin + " to access your location?")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}
		catch (Exception e)
		{
			callback.invoke(origin, false, false);
		}
	}
	
}
