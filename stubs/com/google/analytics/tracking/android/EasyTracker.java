// Stand-in for the Google Analytics v3 EasyTracker: calls are logged, nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;

    /**
     * The context is ignored here; the real EasyTracker loads its resource settings through it.
     */
    public static synchronized EasyTracker getInstance(Context context) {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void activityStart(Activity activity) {
        Log.d(TAG, "activityStart");
    }

    public void activityStop(Activity activity) {
        Log.d(TAG, "activityStop");
    }
}
