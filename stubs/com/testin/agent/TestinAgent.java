// Stand-in for Testin's public agent API: wires the crash classes and keeps user info and breadcrumbs.
package com.testin.agent;

import android.content.Context;

import com.testin.agent.base.Logger;
import com.testin.agent.crash.CacheUploader;
import com.testin.agent.crash.CrashHandler;
import com.testin.agent.data.LogCache;

public class TestinAgent {
	private static volatile Context context;
	private static volatile String userInfo = "";

	public static void init(Context ctx, String appKey, String channel) {
		if (ctx == null) {
			Logger.error("TestinAgent", "init: context is null");
			return;
		}
		Context app = ctx.getApplicationContext();
		context = app != null ? app : ctx;
		CrashHandler handler = CrashHandler.getInstance(context);
		if (Thread.getDefaultUncaughtExceptionHandler() != handler)
			Thread.setDefaultUncaughtExceptionHandler(handler);
		CacheUploader.getInstance(context).start();
		Logger.info("TestinAgent", "init " + appKey + " / " + channel);
	}

	public static void setUserInfo(String info) {
		userInfo = info == null ? "" : info;
	}

	public static String getUserInfo() {
		return userInfo;
	}

	public static void setLocalDebug(boolean debug) {
		Logger.setLocalDebug(debug);
	}

	public static void leaveBreadcrumb(String crumb) {
		Context ctx = context;
		if (ctx == null || crumb == null) {
			Logger.debug("TestinAgent", "breadcrumb dropped (not initialised): " + crumb);
			return;
		}
		new LogCache(ctx).add(crumb);
	}
}
