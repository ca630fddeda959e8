// Stand-in for Leanplum's LeanplumActivityHelper: plain resources, plain layout inflation.
package com.leanplum;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;

public class LeanplumActivityHelper {
    private static final String TAG = "LeanplumActivityHelper";
    private final Activity activity;

    // Must not call activity.getResources(): the activity's getResources() creates this helper.
    public LeanplumActivityHelper(Activity activity) {
        this.activity = activity;
    }

    public void onResume() {
        Log.d(TAG, "onResume");
    }

    public void onPause() {
        Log.d(TAG, "onPause");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public Resources getLeanplumResources(Resources baseResources) {
        return baseResources;
    }

    public void setContentView(int layoutResID) {
        activity.setContentView(LayoutInflater.from(activity).inflate(layoutResID, null));
    }
}
