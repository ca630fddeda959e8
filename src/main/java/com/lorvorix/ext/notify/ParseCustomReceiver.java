/*
 * Turns Parse push broadcasts into a single shared status-bar notification while the app is in the
 * background, titled with the app label. Above Jelly Bean, notifyParseMsg merges the message into
 * NotifyManager's cached list and shows an inbox-style notification. Older versions get a plain
 * notification through NotifyBroadcastReceiver.notifyMsg. Both paths use NOTIFICATION_ID, so each
 * push replaces the previous notification.
 */
package com.lorvorix.ext.notify;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.lorvorix.rts.BattleAlert;

import org.json.JSONObject;

public class ParseCustomReceiver extends BroadcastReceiver 
{    
    public static final String NOTIFICATION_CONTENT_SEPERATOR = "\n";
    /**
     * Shared id for Parse notifications; MyIntentService compares an incoming "id" extra with it
     * before it clears the cached lines.
     */
    public static final int NOTIFICATION_ID = 20141217;
    public static final String ParseNotifyCacheKey = "ParseNotifyCacheKey";

    @Override
    public void onReceive(Context context, Intent intent) 
    {
    	Log.d("Parse", "CustomReceiver.onReceive");
    	try
    	{
	    	if(BattleAlert.isAppInForeground(context))
	    	{
	    		Log.d("Parse", "CustomReceiver.onReceive app in foreground");
	    		return;
	    	}
	    	// The extras carry JSON under "com.parse.Data"; missing extras, bad JSON or a missing
	    	// "msg" field throw, are caught below, and no notification is shown.
	    	String data = intent.getExtras().getString("com.parse.Data");
	    	JSONObject json = new JSONObject(data);
	    	String message = json.getString("msg");        
	    	if(!TextUtils.isEmpty(message))
		    {
	    		// This cancels only a notification that NotifyManager.sendNotify scheduled under
	    		// this same id, together with its pending alarm.
	    		NotifyManager.cancelNotify(context, NOTIFICATION_ID);
	    		String title = context.getResources().getString(context.getApplicationInfo().labelRes);
	    		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
	            {
	    			notifyParseMsg(context, message, title, message);
	            }
		    	else
		    	{
		    		NotifyBroadcastReceiver.notifyMsg(context, NOTIFICATION_ID, message, title, message);
		    	}
		    }
    	} 
    	catch(Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public static void notifyParseMsg(Context context, String tickerText, String title, String message)
    {
    	int iconResourceId = context.getApplicationInfo().icon;
    	
    	String contentText = NotifyManager.refreshParseMsgCached(context.getApplicationContext(), message);

		NotificationCompat.InboxStyle inboxStyle = new  NotificationCompat.InboxStyle();
		// Splitting on the separator turns the cached text back into lines; blank lines are left
		// out of the inbox.
		String[] textLines = contentText.split(NOTIFICATION_CONTENT_SEPERATOR);
		for (String line : textLines) {
			if (line.trim().length() > 0) inboxStyle.addLine(line);
		}
		
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
		mBuilder.setSmallIcon(iconResourceId);
		// The count shown is the number of split pieces, e.g. 3 for "c\nb\na".
		mBuilder.setContentInfo(String.valueOf(textLines.length));
		mBuilder.setAutoCancel(true);
        mBuilder.setTicker(tickerText);
        mBuilder.setNumber(textLines.length);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(message);
		mBuilder.setStyle(inboxStyle);
        
        Intent notificationIntent = new Intent().setAction("android.intent.action.MAIN").addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED).setClass(context.getApplicationContext(), BattleAlert.class);
        // FLAG_UPDATE_CURRENT keeps one tap intent for this id and refreshes it on each push.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(pendingIntent);
        
        NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }
}
