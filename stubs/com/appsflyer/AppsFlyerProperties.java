// Stand-in for the AppsFlyer SDK properties: reads the stored install referrer.
package com.appsflyer;

import android.content.Context;

public class AppsFlyerProperties {
    private static final AppsFlyerProperties INSTANCE = new AppsFlyerProperties();

    public static AppsFlyerProperties getInstance() {
        return INSTANCE;
    }

    public String getReferrer(Context context) {
        return context.getSharedPreferences("appsflyer-data", 0).getString("referrer", null);
    }
}
