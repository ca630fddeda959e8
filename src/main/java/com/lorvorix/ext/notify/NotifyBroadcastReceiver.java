/*
 * Receives the alarm broadcasts scheduled by NotifyManager.sendNotify and turns each one into a
 * status-bar notification or an APK install screen. It acts only when the keyguard is up or the
 * app is not in the foreground. notifyMsg is also called directly for Parse messages on older
 * Android versions.
 */
package com.lorvorix.ext.notify;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorvorix.rts.BattleAlert;

import java.io.File;

public class NotifyBroadcastReceiver extends BroadcastReceiver 
{    
    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.d("debug", "NotifyBroadcastReceiver.onReceive start");
    	KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
    	if(mKeyguardManager.inKeyguardRestrictedInputMode() || !BattleAlert.isAppInForeground(context))
    	{
    		Bundle b=intent.getExtras();
    		int nId = b.getInt("id");
    		String tickerText = b.getString("tickerText");
    		String title = b.getString("title");
    		String message = b.getString("message");
    		// The alarm has fired, so its saved copy is dropped, and a later cancelNotify for this
    		// id finds nothing and does nothing.
    		NotifyManager.removeData(context, nId);

    		// The pair tickerText "install" and title "apk" marks an install request, with message
    		// holding the file path; no notification is shown in that case, and if the file is
    		// absent nothing happens.
    		if (title != null && tickerText != null && tickerText.equals("install") && title.equals("apk")) 
			{
    			File file = new File(message);
    			if(file != null && file.exists()) 
    			{  
    				Log.d("debug", "install apk start");
    				Intent i = new Intent(Intent.ACTION_VIEW);
    				i.setDataAndType(Uri.parse("file://"+message), "application/vnd.android.package-archive");  
    				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NO_HISTORY|Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				context.startActivity(i);
    			} 
			}
			else 
			{
				// The app label replaces the scheduled title; the title extra is used only when
				// the label is empty.
				title = context.getResources().getString(context.getApplicationInfo().labelRes);
				if (TextUtils.isEmpty(title)) title = b.getString("title");
	    		notifyMsg(context.getApplicationContext(), nId, tickerText, title, message);
			}
    	}
    }
    
    public static void notifyMsg(Context context, int nId, String tickerText, String title, String message)
    {
    	int icon = context.getApplicationInfo().icon;
        long when = System.currentTimeMillis();
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(icon, tickerText, when);
        // Auto cancel removes the notification once it is tapped; sound and vibration use the
        // system defaults.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        notification.defaults = notification.defaults | Notification.DEFAULT_SOUND;
        notification.defaults = notification.defaults | Notification.DEFAULT_VIBRATE;  
        notification.number = 0;
        Intent notificationIntent = new Intent().setAction("android.intent.action.MAIN").addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).setClass(context.getApplicationContext(), BattleAlert.class);
        notificationIntent.putExtra("Elex_Notify", "add by dev");
        // nId is both the request code and the notification id, so each id gets its own tap
        // intent, and FLAG_CANCEL_CURRENT replaces any earlier one for the same id.
        PendingIntent contentIntent = PendingIntent.getActivity(context, nId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        notification.setLatestEventInfo(context, title, message, contentIntent);
        notifyManager.notify(nId, notification);
    }
}
