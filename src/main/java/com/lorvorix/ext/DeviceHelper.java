/*
 * Static helpers the game calls for device facts, package and install data, a cached device id,
 * dialogs, URLs and analytics events. Many methods look up BattleAlert.getInstance() at call time,
 * so they need that activity to exist. The two stored-id methods instead use the context given to
 * init, which must run first. The metadata, package, IMEI and MAC lookups catch any exception and
 * fall back to "", 0 or false. Dialog methods hop onto the UI thread, and a pressed alert button
 * hops again through runOnGLThread before reaching Native.postNotification.
 */
package com.lorvorix.ext;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cocos2dx.ext.Native;

import com.lorvorix.rts.BattleAlert;
import com.parse.ParseInstallation;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;

// Device facts and platform actions for the game; the activity comes from BattleAlert.getInstance(),
// the stored device id from the application's context, which BAApplication hands in.
public class DeviceHelper {
	/**
	 * Name of the private preferences file; together with KEY_DEVICE_ID it is the single slot that
	 * getStoredDeviceId reads and getDeviceId fills.
	 */
	private static final String PREFS = "DeviceHelper";
	private static final String KEY_DEVICE_ID = "DeviceId";
	/**
	 * Set only by init. SharedPreferencesHelper calls getApplicationContext on it, so calling the
	 * stored-id methods before init throws NullPointerException.
	 */
	private static Context mContext = null;

	public static void init(Context context) {
		mContext = context;
	}

	/**
	 * Finishes the activity when one exists, then kills the process either way, so the process
	 * ends even with no registered activity.
	 */
	public static void exitApp() {
		Activity activity = BattleAlert.getInstance();
		if (activity != null) {
			activity.finish();
		}
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Returns "" when nothing was ever stored, which getDeviceId takes as the signal to fetch an
	 * id.
	 */
	public static String getStoredDeviceId() {
		return SharedPreferencesHelper.getStringForKey(mContext, PREFS, KEY_DEVICE_ID, "");
	}

	// the stored id; the first time the OpenUDID, synced as BattleAlert.onCreate does, which is then kept
	public static String getDeviceId() {
		String deviceId = getStoredDeviceId();
		// OpenUDID is consulted only on a miss; an empty result is not stored, so the next call
		// tries again.
		if (TextUtils.isEmpty(deviceId)) {
			// The empty listener means nothing waits for initialization; getOpenUDID is read as
			// soon as sync returns.
			OpenUDID_manager.sync(mContext, new OpenUDID_manager.OpenUDIDMgrListener() {
				@Override
				public void onInitialized() {
				}
			});
			deviceId = OpenUDID_manager.getOpenUDID();
			if (!TextUtils.isEmpty(deviceId)) {
				// Once cached, later calls return this same id without touching OpenUDID again.
				SharedPreferencesHelper.setStringForKey(mContext, PREFS, KEY_DEVICE_ID, deviceId);
			}
		}
		return deviceId;
	}

	public static String getMetaData(String key) {
		try {
			Context context = BattleAlert.getInstance();
			// An absent key gives null, not "", because Bundle.getString returns null for it; only
			// an exception, such as a missing meta-data block or no activity, gives "".
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			return info.metaData.getString(key);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Shared by the three package getters; flag 0 asks for no extra sections, which still includes
	 * the version and install times they read.
	 */
	private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
		Context context = BattleAlert.getInstance();
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public static String getVersionName() {
		try {
			return getPackageInfo().versionName;
		} catch (Exception e) {
			return "";
		}
	}

	public static int getVersionCode() {
		try {
			return getPackageInfo().versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	// true while the installed app was never updated
	public static boolean isNewInstallDevice() {
		try {
			PackageInfo info = getPackageInfo();
			// An update sets lastUpdateTime past firstInstallTime, which turns the result false
			// from then on.
			return info.firstInstallTime == info.lastUpdateTime;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Only reads and returns the current Parse installation's id.
	 */
	public static String registerPush() {
		return ParseInstallation.getCurrentInstallation().getInstallationId();
	}

	public static String getDeviceName() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	public static String getDeviceVersion() {
		return Build.VERSION.RELEASE;
	}

	public static int getDeviceSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	// "" where the platform refuses
	public static String getIMEI() {
		try {
			// A missing activity, a missing service or a SecurityException without the phone-state
			// permission all end in "".
			TelephonyManager tm = (TelephonyManager) BattleAlert.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei == null ? "" : imei;
		} catch (Exception e) {
			return "";
		}
	}

	public static String getMacAddress() {
		try {
			// The Wi-Fi service is fetched through the application context; a missing service or
			// connection info throws and yields "".
			WifiManager wifi = (WifiManager) BattleAlert.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			String mac = wifi.getConnectionInfo().getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			return "";
		}
	}

	// appends the device facts initGameData does not write itself, as "key":"value", pairs
	public static void setOtherDeviceInfo(BattleAlert activity, StringBuilder sb) {
		// Each entry ends with a comma, e.g. a 1080 by 1920 display appends "screen":"1080x1920",
		// so the caller must close the object. Values are inserted as they are.
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		sb.append(String.format("\"%s\":\"%s\",", "andid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)));
		sb.append(String.format("\"%s\":\"%dx%d\",", "screen", dm.widthPixels, dm.heightPixels));
	}

	// the referrer kept in the SharedPreferences of that name (TrackerBroadcastReceiver's AnalyticsBA2)
	public static String getValue(String key) {
		// Here key names the preferences file and the entry read is always "referrer"; null comes
		// back when it is absent.
		return SharedPreferencesHelper.getStringForKey(BattleAlert.getInstance(), key, "referrer", null);
	}

	public static void showDialog(final String loading, final String url, final String flag) {
		final BattleAlert activity = BattleAlert.getInstance();
		// Posting to the UI thread lets callers on any thread, the engine included, open the
		// dialog.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// WebDialog.loading is static, so a non-empty text here also applies to every
				// later dialog; an empty one keeps the previous text.
				if (!TextUtils.isEmpty(loading)) {
					WebDialog.loading = loading;
				}
				new WebDialog(activity, url, flag).show();
			}
		});
	}

	// the pressed button goes back to the engine as dlgCode's notification: "ok" or "cancel"
	public static void showAlertDialog(final String msg, final String ok, final String cancel, final String dlgCode) {
		final BattleAlert activity = BattleAlert.getInstance();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setMessage(msg);
				// Back presses and outside touches don't dismiss it, so only a button closes it
				// and posts a notification.
				builder.setCancelable(false);
				// A button is added only for non-empty text, so either or both may be missing.
				if (!TextUtils.isEmpty(ok)) {
					builder.setPositiveButton(ok, postToEngine(activity, dlgCode, "ok"));
				}
				if (!TextUtils.isEmpty(cancel)) {
					builder.setNegativeButton(cancel, postToEngine(activity, dlgCode, "cancel"));
				}
				builder.create().show();
			}
		});
	}

	/**
	 * The click arrives on the UI thread; the listener forwards the button name through
	 * runOnGLThread instead of posting from there.
	 */
	private static DialogInterface.OnClickListener postToEngine(final BattleAlert activity, final String dlgCode, final String button) {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				activity.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Native.postNotification(dlgCode, button);
					}
				});
			}
		};
	}

	public static void gotoMarket(String url) {
		openUrl(url);
	}

	public static void openUrl(String url) {
		// A URL that no app can handle makes startActivity throw ActivityNotFoundException, which
		// is not caught here.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// FLAG_ACTIVITY_NEW_TASK opens the viewer in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BattleAlert.getInstance().startActivity(intent);
	}

	public static void backToHome() {
		// Shows the home screen, sending the game to the background without finishing it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		BattleAlert.getInstance().startActivity(intent);
	}

	/**
	 * Fixed event ids keep billing debug logs and purchase logs as separate events in the
	 * analytics.
	 */
	public static void debugLogIABToUmeng(String msg) {
		logToUmeng("IAB-Debug", msg);
	}

	public static void logPurchaseIABToUmeng(String msg) {
		logToUmeng("IAB-Purchase", msg);
	}

	public static void logToUmeng(String event, String msg) {
		// msg goes as the event's label.
		MobclickAgent.onEvent(BattleAlert.getInstance(), event, msg);
	}
}
