// Stand-in for the cocos2d-x engine's Cocos2dxHelper: keeps the app context and the engine's key/value prefs.
package org.cocos2dx.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class Cocos2dxHelper {
    private static final String TAG = "Cocos2dxHelper";
    private static final String PREFS_NAME = "Cocos2dxPrefsFile";
    private static Context sContext;
    static String sExpansionPath;

    /**
     * Only keeps the app context; cocos2d-x's init also sets up engine sound, music and asset
     * access.
     */
    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getStringForKey(String key, String defaultValue) {
        return prefs().getString(key, defaultValue);
    }

    public static void setStringForKey(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static void setExpansionPath(String path) {
        Log.d(TAG, "setExpansionPath " + path);
        sExpansionPath = path;
    }
}
