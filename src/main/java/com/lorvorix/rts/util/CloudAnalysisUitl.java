/*
 * Builds analytics request URLs and hands each finished URL to CloudAnalysisManager.addLog to be
 * queued. Each URL starts from a fixed base address that ends with the device id and a question
 * mark. Click events go through trackAction, which joins up to five action names with dots after
 * "action=". Update calls add "update=key,value" pairs instead. The first-click and
 * first-main-scene helpers use static flags, so their extra marking or event happens only once per
 * process.
 */
package com.lorvorix.rts.util;

import android.text.TextUtils;

import com.lorvorix.ext.DeviceHelper;

public class CloudAnalysisUitl {
	/**
	 * Built once when the class loads, so the device id is read at that moment; every URL below is
	 * this prefix plus a query.
	 */
	private static String mXingCloudAnalysisURL = "http://xa.xingcloud.com/v4/aoerts/"
			+ DeviceHelper.getDeviceId() + "?";
	private static boolean isFirstClickUI = true;
	private static boolean isFirstEnterMainScene = true;

	public static void init() {
	}

	public static void xingVist(String par) {
		if (TextUtils.isEmpty(par))
			return;
		String xa_url = mXingCloudAnalysisURL + par;
		addAnalysisLog(xa_url);
	}

	/**
	 * Produces the base plus "update=version,<device version>&update=abflag,normal".
	 */
	public static void trackUpdateUser() {
		String xa_url = mXingCloudAnalysisURL;
		xa_url += "update=version,";
		xa_url += DeviceHelper.getDeviceVersion();
		xa_url += "&";
		xa_url += "update=abflag,";
		xa_url += "normal";
		addAnalysisLog(xa_url);
	}

	public static void updateReferrer(String referrer) {
		String url = mXingCloudAnalysisURL;
		url += "update=ref,";
		url += referrer;
		addAnalysisLog(url);
	}

	// 跟踪用户的事件；
	private static void trackAction(String[] actions) {
		// Null or more than five actions sends nothing. The loop stops at the first empty entry
		// and adds a dot only when a non-empty entry follows. For example, {"a","b",""} gives
		// "action=a.b", {"a","b","c"} gives "action=a.b.c", and an empty array gives just
		// "action=".
		if (actions == null || actions.length > 5)
			return;
		String xa_url = mXingCloudAnalysisURL;
		xa_url += "action=";
		int l = actions.length;
		for (int i = 0; i < l; i++) {
			if (TextUtils.isEmpty(actions[i]))
				break; // 当为空时，跳出去；
			xa_url += actions[i];
			if (i < l - 1 && TextUtils.isEmpty(actions[i + 1]))
				break; // 判断下一个是否为空，为空，就结束了；
			if (i != l - 1) {
				xa_url += ".";
			}
		}
		addAnalysisLog(xa_url);
	}

	// 将数据写入到日志系统里；
	private static void addAnalysisLog(String xa_url) {
		CloudAnalysisManager.addLog(xa_url);
	}

	/**
	 * 首次点击UI时给最后一个事件追加 first_click 标记，然后跟踪事件；
	 */
	public static void trackClickEventCheckFirst(String[] actions) {
		// Must run before trackAction so the suffix added to the last action is part of the URL.
		checkIsFirstClickUI(actions);
		trackAction(actions);
	}

	public static void track_ClickEvent(String... action) {
		trackClickEvent(action);
	}

	public static void trackClickEvent(String[] action) {
		if (action != null)
			trackAction(action);
	}

	/**
	 * Changes the caller's array in place by suffixing its last element, so the array must be
	 * non-empty. The flag is cleared first, so only the first call in the process is marked.
	 */
	private static void checkIsFirstClickUI(String[] action) {
		if (isFirstClickUI) {
			isFirstClickUI = false;
			if (DeviceHelper.isNewInstallDevice()) {
				action[action.length - 1] = action[action.length - 1] + "_firstclick_newuser";
			} else {
				action[action.length - 1] = action[action.length - 1] + "_firstclick";
			}
		}
	}

	/**
	 * Sends a three-part event naming the main scene the first time it is called, with "newuser"
	 * or "normal" as the last part; later calls do nothing.
	 */
	public static void checkIsFirstEnterMainScene() {
		if (isFirstEnterMainScene) {
			isFirstEnterMainScene = false;
			if (DeviceHelper.isNewInstallDevice()) {
				String[] mainScene = { "UI_CityView", "MainScene", "newuser" };
				trackClickEvent(mainScene);
			} else {
				String[] mainScene = { "UI_CityView", "MainScene", "normal" };
				trackClickEvent(mainScene);
			}
		}
	}
	
	public enum GameIndicate {
		AOE1, AOE2
	};

	public static void setXingCloudAnalysisURL(GameIndicate game) {
	}
}
