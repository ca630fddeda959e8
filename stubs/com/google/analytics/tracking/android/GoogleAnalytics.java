// Stand-in for the Google Analytics v3 entry point: hands out a logging Tracker.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;
    private Tracker defaultTracker;

    /**
     * The context is ignored here, unlike the library, which builds its singleton from it.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public synchronized Tracker getDefaultTracker() {
        return defaultTracker;
    }

    public synchronized Tracker getTracker(String trackingId) {
        Log.d(TAG, "getTracker " + trackingId);
        defaultTracker = new Tracker();
        return defaultTracker;
    }
}
