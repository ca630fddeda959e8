// Stand-in for the Parse SDK entry point: keeps the application context; nothing is sent.
package com.parse;

import android.content.Context;
import android.util.Log;

public class Parse {
    static Context applicationContext;

    public static void initialize(Context context, String applicationId, String clientKey) {
        applicationContext = context.getApplicationContext();
        Log.d("Parse", "initialize " + applicationId + " " + clientKey);
    }
}
