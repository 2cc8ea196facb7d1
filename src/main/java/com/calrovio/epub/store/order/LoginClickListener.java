/*
 * Validates the login dialog's three fields when Login is pressed. A blank field shows a toast and
 * reopens the dialog with the typed text and focus code 1, 2 or 3 for id, password or device.
 * Otherwise the trimmed values and format_potal go into StoreRequestParams, sent to the handler as
 * message 131011.
 */
package com.calrovio.epub.store.order;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.calrovio.epub.reader.app.R;
import com.calrovio.epub.reader.util.Alerts;
import com.calrovio.epub.service.store.StoreRequestParams;

final class LoginClickListener implements
		DialogInterface.OnClickListener {

	final TextView tv_login_id;
	final TextView tv_login_pwd;
	final TextView tv_device_name;
	final Context context;
	final Handler handler;
	final String format_potal;
	
	LoginClickListener(TextView tv_login_id, TextView tv_login_pwd,
			TextView tv_device_name, Context context, Handler handler,
			String format_potal) {
		this.tv_login_id = tv_login_id;
		this.tv_login_pwd = tv_login_pwd;
		this.tv_device_name = tv_device_name;
		this.context = context;
		this.handler = handler;
		this.format_potal = format_potal;
	}

	@Override
public void onClick(DialogInterface dialog, int which) {
	String userId = tv_login_id.getText().toString();
	String userPwd = tv_login_pwd.getText().toString();
	String device = tv_device_name.getText().toString();
	// Fields are checked in the order id, password, device, so with all three blank only the id
	// toast shows and focus goes to the id box. The button press has already closed the dialog,
	// which is why it is shown again.
	if (userId.trim().equals("")) {
		Alerts.showToast(context, R.string.login_input_id_msg);
		LoginDialog.showLoginDialog(
				context, 
				userId, 
				userPwd, 
				device, 
				handler, 
				1,
				format_potal);
		return;
	}
	if (userPwd.trim().equals("")) {
		Alerts.showToast(context, R.string.login_input_pwd_msg);
		LoginDialog.showLoginDialog(
				context, 
				userId, 
				userPwd, 
				device, 
				handler, 
				2,
				format_potal);
		return;
	}
	if (device.trim().equals("")) {
		Alerts.showToast(context, R.string.login_input_device_name_msg);
		LoginDialog.showLoginDialog(
				context, 
				userId, 
				userPwd, 
				device, 
				handler, 
				3,
				format_potal);
		return;
	}
	// Values are trimmed before sending, so "  user " logs in as "user"; format_potal travels as
	// bookId.
	StoreRequestParams params = new StoreRequestParams();
	params.userId = userId.trim();
	params.password = userPwd.trim();
	params.deviceType = device.trim();
	params.bookId = format_potal;
	Message msg = handler
			.obtainMessage(
					131011);
	msg.obj = params;
	handler.sendMessage(msg);
}
}
