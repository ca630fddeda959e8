// Stand-in for Testin's network helper: server URL from system property "testin.server", connectivity check.
package com.testin.agent.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.testin.agent.base.Logger;

public class NetUtil {
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8090";

	public static String getUrl(String uri) {
		return System.getProperty("testin.server", DEFAULT_SERVER) + uri;
	}

	public static boolean isNetworkAvailable(Context context) {
		if (context == null)
			return false;
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) { // e.g. SecurityException without ACCESS_NETWORK_STATE
			Logger.error("TestinNetUtil", "network check failed: " + e);
			return false;
		}
	}
}
