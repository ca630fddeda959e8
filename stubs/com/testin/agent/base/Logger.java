// Stand-in for Testin's logger: android.util.Log, debug/info only when TestinAgent.setLocalDebug(true).
package com.testin.agent.base;

import android.util.Log;

public class Logger {
	private static volatile boolean localDebug = false;

	public static void setLocalDebug(boolean debug) {
		localDebug = debug;
	}

	public static void debug(String tag, String msg) {
		if (localDebug)
			Log.d(tag, String.valueOf(msg));
	}

	public static void info(String tag, String msg) {
		if (localDebug)
			Log.i(tag, String.valueOf(msg));
	}

	public static void error(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void log(String msg) {
		info("TestinAgent", msg);
	}
}
