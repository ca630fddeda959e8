// Stand-in for the OpenUDID library: a device id kept in local prefs, found synchronously.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.security.SecureRandom;

public class OpenUDID_manager {
    private static final String PREFS_NAME = "openudid_prefs";
    private static final String PREF_KEY = "openudid";
    private static final String BAD_ANDROID_ID = "9774d56d682e549c";
    private static String sOpenUDID;

    public interface OpenUDIDMgrListener {
        void onInitialized();
    }

    /**
     * Reads only this app's prefs and the device's ANDROID_ID, whereas the library also asks other
     * installed apps for an OpenUDID they already share.
     */
    public static void sync(Context context, OpenUDIDMgrListener listener) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY, null);
        if (id == null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (id == null || id.isEmpty() || BAD_ANDROID_ID.equals(id)) {
                id = String.format("%016x", new SecureRandom().nextLong());
            }
            prefs.edit().putString(PREF_KEY, id).apply();
        }
        sOpenUDID = id;
        listener.onInitialized();
    }

    public static String getOpenUDID() {
        return sOpenUDID;
    }
}
