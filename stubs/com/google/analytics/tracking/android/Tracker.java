// Stand-in for the Google Analytics v3 Tracker: hits are logged, nothing is sent.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    public void send(Map<String, String> params) {
        Log.d(TAG, "send " + params);
    }
}
