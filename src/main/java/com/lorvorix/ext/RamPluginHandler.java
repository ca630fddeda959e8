/*
 * Handler that routes requests by msg.what. Each message carries a Bundle in msg.obj whose string
 * arguments mostly sit under keys msg1 to msg4. Depending on the code, the message goes to
 * purchase, dialog, store, sign-in, analytics or sharing calls. Every message except Testin
 * breadcrumbs is first logged through BattleAlert.log. Several analytics branches act only when
 * BattleAlert reports a release build. The static helpers build a JSON device description and send
 * a crash string to MobclickAgent, then delete rts_crash.log from the app's files directory.
 */
package com.lorvorix.ext;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.hg.es.R;
import com.leanplum.Leanplum;
import com.lorvorix.inapp.GooglePurchase;
import com.lorvorix.rts.BattleAlert;
import com.lorvorix.rts.util.CloudAnalysisUitl;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class RamPluginHandler extends Handler {
	/**
	 * Codes for handleMessage. Derived values are 10011 for visit, 10032 for the Leanplum event,
	 * 30002 for logout and 40003 for share. The breadcrumb code, 40001, sits below the AppsFlyer
	 * code, 40002, so none of them collide.
	 */
	public static final int MSG_UMENG_EVENT = 10000;
	public static final int MSG_XINGCLOUD_EVENT = 10010;
	public static final int MSG_XINGCLOUD_VISIT = MSG_XINGCLOUD_EVENT + 1;
	public static final int MSG_UMENG_CRASHLOG = 10020;
	public static final int MSG_PLAY_VIDEO = 10030;
	public static final int MSG_LEANPLUM_ADVANCETO = 10031;
	public static final int MSG_LEANPLUM_EVENT = MSG_LEANPLUM_ADVANCETO + 1;
	public static final int MSG_KAMCORD = 10040;
	public static final int MSG_GOOGLE_PLUS_LOGIN = 30001;
	public static final int MSG_GOOGLE_PLUS_LOGOUT = MSG_GOOGLE_PLUS_LOGIN + 1;
	public static final int MSG_APPSFLYER_EVENT = 40002;
	public static final int MSG_TESTIN_LEAVE_BREAD_CRUMB = 40001;
	public static final int MSG_SHARE_MSG_TO_APP = MSG_APPSFLYER_EVENT + 1;

	private ArrayList<String> ps = new ArrayList<String>();

	@Override
	public final void handleMessage(Message msg) {
		// msg.obj must be a Bundle or null for this cast to succeed. Most branches read it without
		// a null check, so senders of those codes must attach one.
		Bundle data = (Bundle) msg.obj;
		// Breadcrumb messages are not echoed into the log.
		if (msg.what != MSG_TESTIN_LEAVE_BREAD_CRUMB) {
			BattleAlert.log("HandleMessage:" + msg.what);
		}
		// Codes 1, 2300 and MSG_KAMCORD are accepted and do nothing.
		if (msg.what == 1) {

		} else if (msg.what == 1000) {

			// Code 1000 uses the keys msg, url and flag instead of the msgN convention.
			String strLoading = data.getString("msg");
			String strURL = data.getString("url");
			String strFlag = data.getString("flag");
			DeviceHelper.showDialog(strLoading, strURL, strFlag);

		} else if (msg.what == GooglePurchase.Code_Google_Purchase_Init){
			GooglePurchase.initIAB();
		} else if(msg.what == GooglePurchase.Code_Google_Purchase_Inventory){
			// A failed inventory query is only logged, so the handler keeps running.
			try {
			GooglePurchase.queryInventory();
			} catch (Exception e) {
				BattleAlert.log("queryInventory is fail, " + e.getMessage());
			}
		} else if (msg.what == GooglePurchase.Code_Google_Purchase_Purchase)	{
			// Purchase arguments are product id, extra data and coin value, in msg1 to msg3.
			String strProductId = data.getString("msg1");
			String extraData = data.getString("msg2");
			String coinValue = data.getString("msg3");
			GooglePurchase.doPurchase(strProductId, extraData, coinValue);
		} else if(msg.what == GooglePurchase.Code_Google_Purchase_Consume){
			String itemType = data.getString("msg1");
			String jsonPurchaseInfo = data.getString("msg2");
			String signature = data.getString("msg3");
			String isReTry = data.getString("msg4");
			GooglePurchase.doConsume(itemType,jsonPurchaseInfo,signature ,isReTry);
		} else if (msg.what == 2100) {
			// Code 2100 arguments are the message text, OK label, Cancel label and a dialog code
			// that is passed through.
			String strMsg = data.getString("msg1");
			String btnOK = data.getString("msg2");
			String btnCancel = data.getString("msg3");
			String strDlgCode = data.getString("msg4");
			
			DeviceHelper.showAlertDialog( strMsg, btnOK, btnCancel, strDlgCode);
		} else if (msg.what == 11) {
			// Code 11 shows the network-failure string resource as a long toast.
			Context mContext = BattleAlert.getInstance();
			Toast.makeText(mContext,
					mContext.getResources().getString(R.string.network_fail), Toast.LENGTH_LONG)
					.show();
		} else if (msg.what == 44) {
			// This is the only branch that checks for missing data. The market page is opened
			// before the app exits, and nothing happens without a URL.
			if (data != null) {
				String strURL = data.getString("msg1");
				if (strURL != null) {
					DeviceHelper.gotoMarket(strURL);
					DeviceHelper.exitApp();
				}
			}
		} else if(msg.what == 2300){
		} else if (msg.what == MSG_UMENG_EVENT) {
			// Analytics events are sent only when an instance exists and it reports a release
			// build.
			if (BattleAlert.getInstance() != null
					&& BattleAlert.getInstance().isRelease()) {
				String eventStr = data.getString("msg1");
				String value = data.getString("msg2");
				MobclickAgent.onEvent(BattleAlert.getInstance(), eventStr, value);
			}
		} else if (msg.what == MSG_XINGCLOUD_EVENT) {
			if (BattleAlert.getInstance() != null
					&& BattleAlert.getInstance().isRelease()) {
				String parentKey = data.getString("msg1");// 分组ID
				String mainKey = data.getString("msg2");// 事件名称
				String mainValue = data.getString("msg3");// 主键值
				String otherKey = data.getString("msg4");// 备注

				CloudAnalysisUitl.track_ClickEvent(parentKey, mainKey,
						mainValue, otherKey);
			}

		} else if (msg.what == MSG_UMENG_CRASHLOG) {
			// Crash reports are sent only from release builds.
			if (BattleAlert.getInstance().isRelease()) {
				String reportStr = data.getString("msg1");
				reportErrorByUMeng(reportStr);
			}
		} else if (msg.what == MSG_GOOGLE_PLUS_LOGOUT) {
			BattleAlert.log("test logout google+");
			// An IllegalStateException from the sign-in helper is printed, not rethrown.
			try {
				BattleAlert.getInstance().getGameServiceHelper().signOut();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (msg.what == MSG_GOOGLE_PLUS_LOGIN) {
			BattleAlert.log("test login google+");
			try {
				BattleAlert.getInstance().getGameServiceHelper().signIn();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else if (msg.what == MSG_PLAY_VIDEO) {
			String videoName = data.getString("msg1");
			if (!TextUtils.isEmpty(videoName)) {
				String videoFile = videoName + ".mp4";
			}
		}
		else if (msg.what == MSG_XINGCLOUD_VISIT) {
			// A visit is recorded only for a non-empty view id.
			String viewID = data.getString("msg1");
			if (!TextUtils.isEmpty(viewID)) {
				CloudAnalysisUitl.xingVist(viewID);
			}
		} else if (msg.what == MSG_LEANPLUM_ADVANCETO) {
			// msg1 carries the Leanplum state name and msg2 its info.
			String stateName = data.getString("msg1");
			String info = data.getString("msg2");
			Leanplum.advanceTo(stateName, info);
		} else if (msg.what == MSG_LEANPLUM_EVENT) {
			String event = data.getString("msg1");
			Leanplum.track(event);
		} else if (msg.what == MSG_TESTIN_LEAVE_BREAD_CRUMB) {
			String info = data.getString("msg1");
			TestinAgent.leaveBreadcrumb(info);
		} else if (msg.what == MSG_KAMCORD) {
		} else if (msg.what == MSG_APPSFLYER_EVENT) {
			String eventName = data.getString("msg1");
			// The event name is forwarded with the flag set to true.
			BattleAlert.getInstance().traceLog(eventName, true);
		} else if (msg.what == MSG_SHARE_MSG_TO_APP) {
			// Any exception while building or showing the share dialog is printed, not rethrown.
			try {
				String json = data.getString("msg1");
				new ShareAppListDialog(BattleAlert.getInstance(), json)
						.show();

			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Returns JSON with the keys mac and device_id. device_id falls back from the telephony id to
	 * the MAC and then to ANDROID_ID, each time the previous one is empty. For example, a null
	 * telephony id gives device_id equal to the mac value.
	 */
	public static String getDeviceInfo(Context context) {
		String result = null;
		try {
			JSONObject json = new JSONObject();
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// getDeviceId needs the phone-state permission; a SecurityException here sends control
			// to the catch.
			String device_id = tm.getDeviceId();

			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			json.put("mac", mac);

			if (TextUtils.isEmpty(device_id)) {
				device_id = mac;
			}

			if (TextUtils.isEmpty(device_id)) {
				device_id = Settings.Secure.getString(context
						.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			}

			json.put("device_id", device_id);
			result = json.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The result is null when any step threw.
		return result;
	}

	/**
	 * Logs device info and the report, then reports it. String.valueOf prints "null" when
	 * getDeviceInfo failed.
	 */
	public static void reportErrorByUMeng(String str) {
			String deviceInfo = getDeviceInfo(BattleAlert.getInstance().getApplicationContext());
			Log.i("umeng_deviceInfo: ", String.valueOf(deviceInfo));
			Log.e("reportErrorByUMeng", str);
			try {
				MobclickAgent.reportError(BattleAlert.getInstance(), str);
				// Runs only after reportError returns, so if reporting throws, the crash dump is
				// kept.
				try {
					String path = BattleAlert.getInstance().getFilesDir().getAbsolutePath() + "/rts_crash.log";
					File tmp = new File(path);
					if (tmp.exists()) {
					    Log.e("reportErrorByUMeng", "dump file is existed. delete it!");
					    tmp.delete();
					}
			    } catch (Exception e) {
					Log.e("reportErrorByUMeng", "dump file is existed. delete it!===" + e.toString());
				}
			} catch (Exception e) {
				Log.e("reportErrorByUMeng", "reportErrorByUMeng===" + e.toString());
			}
	}

}
