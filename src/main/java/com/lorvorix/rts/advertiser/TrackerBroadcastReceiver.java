package com.lorvorix.rts.advertiser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerProperties;
import com.lorvorix.rts.BattleAlert;
import com.lorvorix.rts.util.CloudAnalysisUitl;

import java.net.URLDecoder;
import java.util.Locale;

public class TrackerBroadcastReceiver extends BroadcastReceiver {
	private final static Boolean DEBUG = false;
	public static final String AnalyticsRAMII = "AnalyticsBA2";
	private static final String INSTALL_ACTION = "com.android.vending.INSTALL_REFERRER";
	private static final String AD_REF = "referrer";
	private static final String TAG = "AdInstall";
	private static String currentAdReffer = null;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (DEBUG)
			Log.d(TAG, "onReceive install referrer");
		
		try {
			String strAction = intent.getAction();
			// Any broadcast other than the Play install referrer is ignored.
			if (!INSTALL_ACTION.equals(strAction))
				return;
			
			// get ref string
			String refStr = intent.getStringExtra(AD_REF);
			if (DEBUG)
				Log.d(TAG, "origin referrer=" + refStr);
			
			// Null or empty input gives null. Otherwise the string is URL-decoded and the value
			// after the flag is kept, then decoded again. Example:
			// "utm_source%3Dx%26utm_content%3Dabc" gives "abc". Without the flag, the whole
			// decoded string is kept.
			refStr = formatReffer(refStr);
			if (DEBUG)
				Log.d(TAG, "decode referrer=" + refStr);
			

			
			// No referrer means nothing is stored, so any value saved earlier remains.
			if (refStr == null || refStr.length() <= 0)
				return;

			// appflyer handler
			try{
				String referrer_appflyer = AppsFlyerProperties.getInstance()
						.getReferrer(context);
				if (DEBUG)
					Log.d(TAG, "referrer_appflyer=" + referrer_appflyer);
				
			}catch (Throwable e) {
				e.printStackTrace();
			} // end appflyer
			
			if (DEBUG)
				Log.d(TAG, "beign save referrer...");
			
			// save to local
			currentAdReffer = refStr.replace('"', ';');
			
			// save count ReffUrl
			try {
				CloudAnalysisUitl.updateReferrer(refStr);
				BattleAlert.log("App install by " + currentAdReffer);
			} catch (Throwable e) {
				if (DEBUG)
					Log.d(TAG, "Error handle refstr:" + refStr);
				e.printStackTrace();
			}

			if (DEBUG)
				Log.d(TAG, "begin save referrer:" + currentAdReffer + " to local..");
			saveAdReferrer(context, currentAdReffer);
			if (DEBUG)
				Log.d(TAG, "end save referrer:" );
				
		} catch (Exception e) {
			e.printStackTrace();
			BattleAlert.log(e.getMessage());
		}
		
		if (DEBUG)
			Log.d(TAG, "TrackerBroadcastReceiver.onReceive finish");
		BattleAlert.log("TrackerBroadcastReceiver.onReceive finish");

	}
	
	private String formatReffer(String reffer){
		
		// load data 
		if (reffer != null && reffer.length() > 0) {
			// A malformed escape leaves the string as received.
			try {
				// decode url 
				reffer = URLDecoder.decode(reffer, "utf-8");
			} catch (Exception e) {
			}

			// process utm_content
			String flag = "utm_content=";
			// utm_campaign is used only when both it and "mobpartner" appear anywhere in the
			// string.
			if (reffer.indexOf("utm_campaign") >= 0
					&& reffer.indexOf("mobpartner") >= 0)
				flag = "utm_campaign=";

			// process 
			String[] params = reffer.split("&");
			for (int i = 0; i < params.length; i++) {
				int pos = params[i].indexOf(flag);
				if (pos >= 0) {
					if (reffer.indexOf("mobpartner") >= 0)
						reffer = "mobpartner;"
								+ params[i].substring(flag.length() + pos);
					else
						reffer = params[i].substring(flag.length() + pos);

					try {
						reffer = URLDecoder.decode(reffer, "utf-8");
					} catch (Exception e) {
					}
					break;
				}
			}			
		} // end load
		else {
			reffer = null;
		}
		
		return reffer;
	}

	public static String getAdReffer(){
		return  currentAdReffer;
	}
	
	public static boolean checkReffer(Context theContext, String strSrc){
		try{
			String strReffer = currentAdReffer;
			// The static value is lost when the process restarts, so stored preferences serve as
			// the fallback.
			if ( strReffer == null ) strReffer = getAdReferrer(theContext);
			if ( strReffer == null || strReffer.length() <= 0 ) 
				return false;
	
			// Only the stored value is lowercased, so strSrc must already be lowercase to match.
			return (strReffer.toLowerCase(Locale.ENGLISH).indexOf(strSrc) >= 0);
		}catch(Exception e){}
		
		return false;
	}
	
	public static void saveAdReferrer(Context context, String referrer) {
		SharedPreferences settings = context.getSharedPreferences(
				AnalyticsRAMII, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(AD_REF, referrer);
		editor.commit();
	}

	public static String getAdReferrer(Context context) {
		SharedPreferences settings = context.getSharedPreferences(
				AnalyticsRAMII, Context.MODE_PRIVATE);
		String referrer = settings.getString(AD_REF, null);
		return referrer;
	}
}
