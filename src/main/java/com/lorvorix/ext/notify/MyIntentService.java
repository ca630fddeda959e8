/*
 * Handles intents on a worker thread: one whose "id" extra equals the Parse notification id clears
 * the cached Parse message lines, and any other whose "msg" extra is "downloadAPK" exits the app.
 */
package com.lorvorix.ext.notify;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorvorix.ext.DeviceHelper;

public class MyIntentService extends IntentService
{
	public MyIntentService() 
	{
		super("com.lorvorix.ext.notify.MyIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Log.d("debug", "MyIntentService.onHandleIntent start");
		Bundle extras = intent.getExtras();
		if(extras != null)
        {
			int id = extras.getInt("id");
			if(id == ParseCustomReceiver.NOTIFICATION_ID)
			{
				NotifyManager.clearParseMsgCached(this.getApplicationContext());
			}
			else
			{
				String strMsg = extras.getString("msg");
				// Extras without "msg" fall through here and nothing happens.
				if(strMsg != null && strMsg.equals("downloadAPK"))
				{
					DeviceHelper.exitApp();
				}
			}
        }
	}
}
