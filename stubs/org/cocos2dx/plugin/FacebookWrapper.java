// Stand-in for the cocos2d-x plugin-x FacebookWrapper: no Facebook SDK; each call is only logged.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class FacebookWrapper {
    private static final String TAG = "FacebookWrapper";

    public static void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    // Misspelt as in the plugin, since the app calls it so.
    public static void onAcitivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onAcitivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState " + outState);
    }
}
