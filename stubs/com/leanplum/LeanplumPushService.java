// Stand-in for Leanplum's LeanplumPushService: no push registration; the call is only logged.
package com.leanplum;

import android.util.Log;

public class LeanplumPushService {
    public static void setGcmSenderId(String senderId) {
        Log.d("LeanplumPushService", "setGcmSenderId " + senderId);
    }
}
