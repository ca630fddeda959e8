package com.lorvorix.rts;

import android.content.Intent;
import android.util.Log;

import com.leanplum.LeanplumApplication;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.PushService;
import com.lorvorix.ext.DeviceHelper;

public class BAApplication extends LeanplumApplication{
	public final static Thread.UncaughtExceptionHandler RAMExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			if (ex == null) {				
				BattleAlert.log("Handler Uncaught Exception");
			} else {
				
				BattleAlert.log("Handler Uncaught Exception:" + ex.getMessage());
				// get stacks trace
				StackTraceElement[] stacks = ex.getStackTrace();
				
				StringBuilder sb = new StringBuilder();
				sb.append("Exception:");
				if (stacks != null && stacks.length > 0) {

					for(StackTraceElement line : stacks){
						if(line != null){
							// Each frame is logged as file name and line only, e.g. "\n
							// Foo.java:42".
							sb.append(String.format("\n    %s:%d", line.getFileName(), line.getLineNumber()));
						}
					}
				}
				Log.e("debug", sb.toString());
				
			}
			// Runs whether or not a Throwable was passed, so every uncaught exception ends the
			// app.
			DeviceHelper.exitApp();
			

		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Installed before DeviceHelper and Parse start, so crashes during their setup also reach
		// this handler.
		Thread.setDefaultUncaughtExceptionHandler(RAMExceptionHandler);
		DeviceHelper.init(this);
		
		// A Parse setup failure is printed and swallowed, so the application still starts.
		try{
			
			Intent iPushService = new Intent(this,PushService.class);
			stopService(iPushService);
			
			Log.d("debug","Start RA Application");
			Parse.initialize(this, "YOUR_PARSE_APPLICATION_ID",
					"YOUR_PARSE_CLIENT_KEY");
			ParseInstallation installation = ParseInstallation.getCurrentInstallation();
			installation.saveInBackground();
			
			ParseUser.enableAutomaticUser();
			ParseACL defaultAcl = new ParseACL();
			ParseACL.setDefaultACL(defaultAcl, true);
			
			PushService.subscribe(this, "", BattleAlert.class);
			PushService.setDefaultPushCallback(this, BattleAlert.class);
			Log.d("debug","init parse end");
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
