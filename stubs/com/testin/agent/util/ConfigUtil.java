// Stand-in for Testin's settings: SharedPreferences "testin_config", keys "timeout" and "send_strategy".
package com.testin.agent.util;

import android.content.Context;

public class ConfigUtil {
	private static final String PREFS = "testin_config";

	public static int getTimeout(Context context) {
		return getInt(context, "timeout", 30000);
	}

	// 0: send at once; 1: keep the report for a later upload
	public static int getSendStrategy(Context context) {
		return getInt(context, "send_strategy", 0);
	}

	private static int getInt(Context context, String key, int def) {
		if (context == null)
			return def;
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(key, def);
	}
}
