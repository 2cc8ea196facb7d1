/*
 * Builds and shows the login dialog asked for before a book opens: it inflates the layout, fills
 * the message with the site URL, pre-fills id and password, and wires four exits. Login goes to
 * LoginClickListener, which validates and may call this method again; Skip, Don't ask and a cancel
 * each send message 131012 with format_potal to the handler.
 */
package com.calrovio.epub.store.order;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.database.PreferenceStore;

public class LoginDialog {
	public static void showLoginDialog(
			final Context context, 
			String loginId, 
			String loginPwd, 
			String deviceType, 
			Handler handler, 
			int focus, 
			String format_potal) {
		// get views
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.order_login_for_book_open_dialog,
				null);
		// set message
		TextView tv = (TextView) view.findViewById(R.id.login_msg);
		tv.setText(String.format(
				context.getString(R.string.login_for_book_open_msg_format),
				context.getString(R.string.app_site_url)));
		final TextView tv_login_id = (TextView) view.findViewById(R.id.login_id);
		final TextView tv_login_pwd = (TextView) view.findViewById(R.id.login_pwd);
		final TextView tv_device_name = (TextView) view.findViewById(R.id.device_name);
		// set autofill text
		tv_login_id.setText(loginId.trim());
		// loginId and loginPwd must be non-null, since both are trimmed here.
		tv_login_pwd.setText(loginPwd.trim());
		// set device alias name
		final String _deviceAliasName = PreferenceStore.getDeviceAliasName(context);
		// With no stored alias the device box is shown and filled from deviceType; with an alias
		// it is hidden but holds the alias, so LoginClickListener reads the alias as the device
		// name.
		if (_deviceAliasName.equals("")) {
			tv_device_name.setVisibility(View.VISIBLE);
			tv_device_name.setText(deviceType);
		} else {
			// hide device name because of using device alias name
			tv_device_name.setVisibility(View.GONE);
			tv_device_name.setText(_deviceAliasName);
		}
		// set focus to input text box
		if (focus == 1) {
			tv_login_id.requestFocus();
		} else if (focus == 2) {
			tv_login_pwd.requestFocus();
		} else if (focus == 3) {
			tv_device_name.requestFocus();
		}
		// alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(view).setPositiveButton(
				context.getString(R.string.label_login), 
				new LoginClickListener(tv_login_id, 
						tv_login_pwd, 
						tv_device_name, 
						context, 
						handler, 
						format_potal))
			.setNeutralButton(context.getString(R.string.label_skip), new SkipClickListener(handler, format_potal))
			.setNegativeButton(context.getString(
					R.string.label_dont_ask), 
					new DontAskClickListener(context, 
							handler, 
							format_potal)).setOnCancelListener(new CancelMessageListener(handler, format_potal));
		builder.show();
	}
}
