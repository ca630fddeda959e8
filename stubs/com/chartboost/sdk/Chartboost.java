// Stand-in for the Chartboost ad SDK: calls are logged, no ad is shown.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
    private static final String TAG = "Chartboost";

    public static void startWithAppId(Activity activity, String appId, String signature) {
        Log.d(TAG, "startWithAppId " + appId + " " + signature);
    }

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public static void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public static void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public static void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    /**
     * Always false in this stub; the real SDK returns true when back closes an ad on screen.
     */
    public static boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        return false;
    }
}
