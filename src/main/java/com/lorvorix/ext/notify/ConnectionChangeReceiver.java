/*
 * Forwards network changes to native code as "onPlatformNetworkStatusChanged" with "on" or "off",
 * but only while the app is in the foreground; broadcasts that arrive while it is in the
 * background are dropped.
 */
package com.lorvorix.ext.notify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import cocos2dx.ext.Native;

import com.lorvorix.rts.BattleAlert;

public class ConnectionChangeReceiver extends BroadcastReceiver 
{    
    @Override
    public void onReceive(final Context context, final Intent intent) 
    {
    	// The foreground check comes first, so the connectivity service is not queried at all
    	// while the app is in the background.
    	if(BattleAlert.isAppInForeground(context))
    	{
	    	boolean isConnected = isConnectingToInternet(context);
	    	if(!isConnected)
	    	{
	    		Native.postNotification("onPlatformNetworkStatusChanged", "off");
	    	}
	    	else
	    	{
	    		Native.postNotification("onPlatformNetworkStatusChanged", "on");
	    	}
    	}
    }
    
    // Reports connected unless there is no active network and none of the known networks is connected.
    private boolean isConnectingToInternet(final Context context)
    {
    	ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			// When an active network exists, the method returns true at the end without checking
			// that network's state.
			if (connectivity.getActiveNetworkInfo() == null)
			{
				NetworkInfo[] info = connectivity.getAllNetworkInfo();
				if (info != null && info.length > 0) 
				{
					for (int i = 0; i < info.length; i++)
					{
						if (info[i].getState() == NetworkInfo.State.CONNECTED)
						{
							Log.d("debug", "is Connected To Internet");
							return true;
						}
					}
					Log.d("debug", "is Not Connected To Internet");
					return false;
				}
				// A null or empty network list counts as disconnected.
				Log.d("debug", "(info == null || info.length <= 0)");
				return false;
			}
		}
		else
		{
			// Without a connectivity service the method falls through and reports connected.
			Log.d("debug", "(connectivity != null)");
		}
		return true;
    }
}
