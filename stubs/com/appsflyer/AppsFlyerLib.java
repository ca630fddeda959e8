// Stand-in for the AppsFlyer tracking SDK: calls are logged, nothing is sent.
package com.appsflyer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";

    /**
     * The key is only logged, not kept; the real SDK stores it for the tracking calls that follow.
     */
    public static void setAppsFlyerKey(String key) {
        Log.d(TAG, "setAppsFlyerKey " + key);
    }

    public static void sendTracking(Context context) {
        Log.d(TAG, "sendTracking");
    }

    public static void sendTrackingWithEvent(Context context, String eventName, String value) {
        Log.d(TAG, "sendTrackingWithEvent " + eventName + " " + value);
    }

    public static void trackEvent(Context context, String name, Map<String, Object> values) {
        Log.d(TAG, "trackEvent " + name + " " + values);
    }

    public static void onActivityResume(Activity activity) {
        Log.d(TAG, "onActivityResume");
    }

    public static void onActivityPause(Activity activity) {
        Log.d(TAG, "onActivityPause");
    }
}
