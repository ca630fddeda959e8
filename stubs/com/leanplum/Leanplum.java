// Stand-in for the Leanplum SDK: nothing is sent; start() completes locally and variables keep their defaults.
package com.leanplum;

import android.content.Context;
import android.util.Log;

import com.leanplum.callbacks.VariablesChangedCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Leanplum {
    private static final String TAG = "Leanplum";

    public enum DeviceIdMode { ADVERTISING_ID }

    // The pending start request, answered by y.
    static final class StartRequest {
        boolean success;

        void setSuccess(boolean success) {
            this.success = success;
        }
    }

    // The request queue: a.a() is the queue, a(request) queues a request.
    static final class a {
        private static final a QUEUE = new a();
        final List<StartRequest> requests = new ArrayList<StartRequest>();

        static a a() {
            return QUEUE;
        }

        synchronized void a(StartRequest request) {
            requests.add(request);
        }
    }

    static StartRequest j;
    private static boolean started;
    private static final List<VariablesChangedCallback> handlers = new CopyOnWriteArrayList<VariablesChangedCallback>();

    public static void setAppIdForProductionMode(String appId, String accessKey) {
        Log.d(TAG, "setAppIdForProductionMode " + appId + " " + accessKey);
    }

    public static void setDeviceIdMode(DeviceIdMode mode) {
        Log.d(TAG, "setDeviceIdMode " + mode);
    }

    /**
     * Unlike the SDK, which contacts its server and fills variables from the response, this only
     * logs and leaves every variable at its default.
     */
    public static void start(Context context) {
        Log.d(TAG, "start");
        j = new StartRequest();
        new x().run();
    }

    // Start finished.
    static void c() {
        started = true;
        for (VariablesChangedCallback handler : handlers) {
            handler.variablesChanged();
        }
    }

    public static void addVariablesChangedHandler(VariablesChangedCallback handler) {
        Log.d(TAG, "addVariablesChangedHandler " + handler);
        handlers.add(handler);
        if (started) {
            handler.variablesChanged();
        }
    }

    public static void advanceTo(String state, String info) {
        Log.d(TAG, "advanceTo " + state + " " + info);
    }

    public static void track(String event) {
        Log.d(TAG, "track " + event);
    }

    /**
     * Only logged; the real SDK records the purchase as a revenue event.
     */
    public static void trackGooglePlayPurchase(String sku, long priceMicros, String currency,
            String purchaseData, String signature) {
        Log.d(TAG, "trackGooglePlayPurchase " + sku + " " + priceMicros + " " + currency + " "
                + purchaseData + " " + signature);
    }

    /**
     * Fixed at false here, whereas the SDK reports its actual test mode.
     */
    public static boolean isTestModeEnabled() {
        return false;
    }
}
