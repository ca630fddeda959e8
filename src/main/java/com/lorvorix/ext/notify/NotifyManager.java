/*
 * Schedules delayed local notifications through AlarmManager and keeps a JSON copy of each one's
 * content under "notifyCache" plus its id, so the alarm can be found again and cancelled.
 * sendNotify saves the copy and sets the alarm. cancelNotify rebuilds the PendingIntent from the
 * copy, cancels the notification and the alarm, then deletes the copy. The class also keeps the
 * rolling list of Parse push lines that ParseCustomReceiver shows above Jelly Bean.
 */
package com.lorvorix.ext.notify;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.lorvorix.ext.SharedPreferencesHelper;
import com.lorvorix.rts.BattleAlert;

import org.json.JSONObject;

public class NotifyManager 
{
	/**
	 * Names the preferences file used by the private helpers and also the prefix of each per-id
	 * key, e.g. id 7 is stored under "notifyCache7".
	 */
	private static final String Key = "notifyCache";	

	public static void clearNotify(final Context theContext)
	{
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// clear() empties every entry in the "notifyCache" file, including the Parse line list
		// that the private helpers keep there.
		editor.clear();
		editor.commit();
	}
	
	public static void cancelNotify(final Context theContext, int nId)
	{
		PendingIntent pendingIntent = getData(theContext, nId);
		// Nothing happens for an id that has no saved copy, such as one that has already fired or
		// was never scheduled.
		if(pendingIntent != null)
		{
			NotificationManager notifyManager = (NotificationManager) theContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notifyManager.cancel(nId);
			AlarmManager am = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
			// The rebuilt intent has the same target class and request code as the scheduled one,
			// which lets AlarmManager match it and cancel it.
			am.cancel(pendingIntent);
			SharedPreferencesHelper.removeKey(theContext, Key, Key + nId);
		}
	}
	
	public static PendingIntent getPendingIntent(final Context theContext, int nId, String tickerText, String title, String message)
	{
		Intent intent = new Intent(theContext, NotifyBroadcastReceiver.class);
    	intent.putExtra("id", nId);
    	intent.putExtra("title", title);
    	intent.putExtra("message", message);
    	intent.putExtra("tickerText", tickerText);
    	// Because nId is the request code and the flag is FLAG_CANCEL_CURRENT, a second call for
    	// the same id replaces the earlier PendingIntent.
    	PendingIntent pendingIntent =  PendingIntent.getBroadcast(theContext, nId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    	return pendingIntent;
	}
	
	public static void sendNotify(final Context theContext, int nId, String tickerText, String title, String message, int delay)
	{
    	long notificationTime = System.currentTimeMillis();
    	// delay is in seconds. Widening it to long before multiplying keeps large delays from
    	// overflowing int, e.g. 3,000,000 s becomes 3,000,000,000 ms.
    	notificationTime += ((long) delay * 1000);
		
		PendingIntent pendingIntent = getPendingIntent(theContext, nId, tickerText, title, message);    	
		AlarmManager am = (AlarmManager) theContext.getSystemService(Context.ALARM_SERVICE);
		// The copy is saved before the alarm is set; scheduling the same id again overwrites both
		// the copy and the alarm.
		saveData(theContext, nId, tickerText, title, message);
		
		am.set(AlarmManager.RTC_WAKEUP, notificationTime, pendingIntent);
	}
	
	private static PendingIntent getData(final Context theContext, int nId)
	{
		String strjson = SharedPreferencesHelper.getStringForKey(theContext, Key, Key + nId, "");
		if(strjson != null && strjson.length() > 0)
		{
			try 
			{
				JSONObject json = new JSONObject(strjson);
				int nIdCache = json.getInt("id");
				// A copy that fails to parse, or whose stored id differs from the one asked for,
				// yields null.
				if(nIdCache == nId)
				{
					String tickerText = json.getString("tickerText");
					String title = json.getString("title");
					String message = json.getString("message");
					PendingIntent pendingIntent = getPendingIntent(theContext, nId, tickerText, title, message);
					return pendingIntent;
				}
			} 
			catch (Exception e) 
			{
				BattleAlert.log("getData is fail, " + e.getMessage());
			}
		}
		return null;
	}
	
	private static void saveData(final Context theContext, int nId, String tickerText, String title, String message)
	{
		try 
		{
			JSONObject json = new JSONObject();
			json.put("id", nId);
			json.put("title", title);
			json.put("message", message);
			json.put("tickerText", tickerText);
			String strjson = json.toString();
			SharedPreferencesHelper.setStringForKey(theContext, Key, Key + nId, strjson);
		} 
		catch (Exception e) 
		{
			BattleAlert.log("saveData is fail, " + e.getMessage());
		}
	}
	
	public static void removeData(final Context theContext, int nId)
	{
		SharedPreferencesHelper.removeKey(theContext, Key, Key + nId);
	}
	
	private static void setStringForKey(final Context theContext, String key, String value)
	{
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key, Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	private static String getStringForKey(final Context theContext, String key, String defaultValue)
	{
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key, Context.MODE_PRIVATE);
		return settings.getString(key, defaultValue);
	}
	
	private static void removeKey(final Context theContext, String key)
	{
		SharedPreferences settings = theContext.getApplicationContext().getSharedPreferences(Key, Context.MODE_PRIVATE);	
		SharedPreferences.Editor editor = settings.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static void clearParseMsgCached(final Context theContext)
	{
		Log.d("NotifyManager", "clearParseMsgCached");
		// The list is kept only above Jelly Bean, matching the inbox notifications built there; on
		// older versions both methods leave preferences untouched.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
			setStringForKey(theContext.getApplicationContext(), ParseCustomReceiver.ParseNotifyCacheKey, "");
        }
	}
	
	// Puts the new message first and keeps up to four earlier distinct messages below it.
	public static String refreshParseMsgCached(final Context theContext, String message)
	{
		Log.d("NotifyManager", "refreshParseMsgCached by " + message);
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
			Context applicationContext = theContext.getApplicationContext();
			String strMsg = getStringForKey(applicationContext, ParseCustomReceiver.ParseNotifyCacheKey, "");
			if(!TextUtils.isEmpty(strMsg))
			{
				String[] msgList = strMsg.split("\n");
				int nCount = msgList.length;
				StringBuilder sb = new StringBuilder(message);
				int nLine = 0;
				for(int index=0;index<nCount;++index)
				{
					// Only old lines that are empty or equal to the new message are skipped; e.g.
					// the cache "a\nb" with the message "b" yields "b\na".
					if(!message.equals(msgList[index]) && !TextUtils.isEmpty(msgList[index]))
					{
						++nLine;
						// At most four older lines are kept, so the stored text has up to five
						// lines.
						if(nLine > 4) break;
						sb.append("\n");
						sb.append(msgList[index]);
					}
				}
				message = sb.toString();
				setStringForKey(applicationContext, ParseCustomReceiver.ParseNotifyCacheKey, message);
			}
			else
			{
				// When nothing is cached, an empty message is not stored and is returned
				// unchanged.
				if(!TextUtils.isEmpty(message))
				{
					setStringForKey(applicationContext, ParseCustomReceiver.ParseNotifyCacheKey, message);
				}
			}
        }
		return message;
	}
}
