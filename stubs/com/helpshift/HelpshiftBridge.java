// Stand-in for the Helpshift support SDK bridge: calls are logged, nothing is shown.
package com.helpshift;

import android.app.Activity;
import android.util.Log;

public class HelpshiftBridge {
    private static final String TAG = "HelpshiftBridge";

    public static void init(Activity activity) {
        Log.d(TAG, "init");
    }
}
