/*
 * Robolectric shadows that run in place of selected methods of BattleAlert, Native, GooglePurchase
 * and WebDialog, each appending one line to the shared calls list instead of doing the real work.
 * An entry is the method name followed by its arguments, joined by single spaces, so tests assert
 * on strings such as "postNotification dlg7 cancel". The test classes clear the list before each
 * case and read it in full or filtered by prefix.
 */
package com.lorvorix;

import com.lorvorix.ext.WebDialog;
import com.lorvorix.inapp.GooglePurchase;
import com.lorvorix.rts.BattleAlert;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import cocos2dx.ext.Native;

// What reaches the game's C++ engine: each native call is recorded as "method arg arg".
public class EngineShadows {
    /**
     * Static, so entries outlive a single test until a caller clears the list; the order of
     * entries is the order of the calls.
     */
    public static final List<String> calls = new ArrayList<String>();

    /**
     * Appends under the list's own lock, the same lock calls(prefix) holds while it copies, so a
     * call from another thread cannot change the list during a filter.
     */
    static void record(String call) {
        synchronized (calls) {
            calls.add(call);
        }
    }

    /**
     * Returns a new list of the matching entries in recorded order. A trailing space in the
     * prefix, as in "initData ", keeps it from matching a longer method name.
     */
    public static List<String> calls(String prefix) {
        List<String> found = new ArrayList<String>();
        synchronized (calls) {
            for (String call : calls) {
                if (call.startsWith(prefix)) found.add(call);
            }
        }
        return found;
    }

    /**
     * Extends ShadowActivity because BattleAlert is an Activity; the recorded argument is the
     * device JSON that the tests parse.
     */
    @Implements(BattleAlert.class)
    public static class ShadowBattleAlert extends ShadowActivity {
        @Implementation
        protected void initData(String deviceInfo) {
            record("initData " + deviceInfo);
        }
    }

    @Implements(Native.class)
    public static class ShadowNative {
        @Implementation
        protected static void postNotification(String name, String value) {
            record("postNotification " + name + " " + value);
        }

        @Implementation
        protected static void nativeLoginByNotifyMsg() {
            record("nativeLoginByNotifyMsg");
        }

        @Implementation
        protected static void nativeSetABTestValue(String key, String value) {
            record("nativeSetABTestValue " + key + " " + value);
        }
    }

    @Implements(GooglePurchase.class)
    public static class ShadowGooglePurchase {
        @Implementation
        protected static void onGooglePayStatus(String tag, String msg) {
            record("onGooglePayStatus " + tag + " " + msg);
        }
    }

    @Implements(WebDialog.class)
    public static class ShadowWebDialog {
        @Implementation
        protected void onWebCallback(String token, String flag) {
            record("onWebCallback " + token + " " + flag);
        }
    }
}
