// Stand-in for Parse's PushService: a no-op Service; subscriptions are only logged.
package com.parse;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class PushService extends Service {
    private static final String TAG = "PushService";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Only logs; Parse's subscribe registers the device for pushes on that channel.
     */
    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        Log.d(TAG, "subscribe " + channel + " " + cls.getName());
    }

    public static void setDefaultPushCallback(Context context, Class<? extends Activity> cls) {
        Log.d(TAG, "setDefaultPushCallback " + cls.getName());
    }
}
