package com.solrotix.radio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the player.
 */
public class ConnectivityHelper {

	/**
	 * True when the active network is connected or, with no active network, the mobile one is.
	 */
	public static boolean isNetworkConnectionAvailable(Context context) {
		final ConnectivityManager manager =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo active = manager.getActiveNetworkInfo();
		if (active != null) {
			return active.isConnected();
		}
		final NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		return mobile != null && mobile.isConnected();
	}
}
