// Stand-in for the Play APK Expansion Downloader library's DownloaderService: Play's download and
// licence service is not rebuilt, so it downloads nothing; a start is logged and the service stops itself.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand " + intent + " " + flags + " " + startId);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
