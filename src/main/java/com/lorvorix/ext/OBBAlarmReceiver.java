package com.lorvorix.ext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The alarm receiver OBBDownloaderService names: it starts the download service again.
 */
public class OBBAlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    context.startService(new Intent(context, OBBDownloaderService.class));
  }
}
