/*
 * Answers whether the device is online, either on one network type (Wi-Fi or mobile) through
 * getNetworkInfo, or on whatever network is currently active through getActiveNetworkInfo. Each
 * call fetches ConnectivityManager from the given Context afresh and keeps no state.
 */
package com.calrovio.epub.reader.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks through ConnectivityManager.
 */
public class NetworkUtil {

	/** True when a Wi-Fi network is connected. */
	public static boolean isWifiAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_WIFI);
	}

	/** True when a mobile data network is connected. */
	public static boolean isMobileAvailable(Context context) {
		return isConnected(context, ConnectivityManager.TYPE_MOBILE);
	}

	/** True when the active network, of any kind, is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service counts as offline rather than throwing.
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	private static boolean isConnected(Context context, int networkType) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		// getNetworkInfo gives null when the device has no network of this type, and that is
		// reported as not connected.
		NetworkInfo info = cm.getNetworkInfo(networkType);
		return info != null && info.isConnected();
	}
}
