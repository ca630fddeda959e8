package com.lorvorix.rts.advertiser;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.lorvorix.rts.BattleAlert;

import java.util.HashMap;

/**
 * The static send methods do nothing until init() has run on the shared instance.
 */
public class GoogleAnalyticsImpl implements IAdvertiser {

	private static GoogleAnalyticsImpl m_inst = null;
	
	/**
	 * Creates the shared instance lazily; every static send method reads its isInited flag, so
	 * this must run before any of them.
	 */
	public static GoogleAnalyticsImpl getInstance() {
		if(m_inst == null) {
			m_inst = new GoogleAnalyticsImpl();
		}
		
		return m_inst;
	}
	
    /**
     * The tracker tracking id provided by the Google Analytics service for this
     * app.
     */
    // Replace your tracking Id here: 
    private static final String GA_APP_ID = "";

   
    /**
     * The easy tracker instance (singleton) for this app.
     */
    private static EasyTracker theEasyTracker = null;
    
    
    /**
     * Tracks the application RAMII into Google Analytics.
     */
	@Override
	public void init(Activity activity) {


    	Tracker myTracker = getTracker(activity);
    	theEasyTracker = EasyTracker.getInstance(activity);
    	

        // mark this component is initialized
        isInited = true;

    	// Send an open application report
        if (myTracker != null) {
            // Runs after isInited is set, because sendView returns without sending until then.
            sendView("AppEntryII");
        }
        
	}
	
	
    /**
     * Reports an start of the app
     * @param activity MainActivity
     */
	@Override
	public void onAppResume(Activity activity) {
		try{
			// theEasyTracker stays null until init(); errors are logged and not rethrown, so the
			// Activity lifecycle continues.
			if ( theEasyTracker != null ) theEasyTracker.activityStart(activity);
		}catch(Exception e){
			BattleAlert.log("EasyTracker.onAppResume:" + e.getMessage());		}
	}
    

	/**
	 * Reports an end of the app
	 * @param activity MainActivity
	 */
	@Override
	public void onAppPause(Activity activity) {
		try{
			if ( theEasyTracker != null ) theEasyTracker.activityStop(activity);
		}catch(Exception e){
			BattleAlert.log("EasyTracker.onAppPause:" + e.getMessage());
		}
	}
	

    /**
     * Sends an Event into Google Analytics
     * @param strCategory event category 
     * @param strAction event action
     * @param strLabel event label
     * @param nValue event value
     */
    public static void sendEvent(String strCategory, String strAction, String strLabel, int nValue) {
    	
    	// Needs getInstance() to have run first; before init() every event is dropped silently.
    	if(!m_inst.isInited) return;    		

    	BattleAlert.log("GoogleAnalytics sendEvent");
        // Both category and action must be non-empty; label may be null.
        if (!TextUtils.isEmpty(strCategory) && !TextUtils.isEmpty(strAction)) {
        	// The context comes from BattleAlert.getInstance(), not from the caller.
        	Tracker myTracker = getTracker(BattleAlert.getInstance());
		    if (myTracker != null) {
		        HashMap<String, String> theParams = new HashMap<String, String>();
		        // Measurement Protocol keys: ec category, ea action, el label, ev value.
		        theParams.put("&ec", strCategory);
		        theParams.put("&ea", strAction);
		        theParams.put("&el", strLabel);
		        // The value is sent as decimal text, e.g. 5 becomes "5".
		        theParams.put("&ev", String.valueOf(nValue));
		        myTracker.send(theParams);
		        BattleAlert.log("myTracker.sendEvent:" + strCategory + "," + strAction + "," + strLabel + "," + nValue);
		    }
		}
    }

    /**
     * Sends an custom dimension into Google Analytics
     * @param index custom dimension index 
     * @param value custom dimension value
     */
    public static void setCustomDimension(int index, String value) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics setCustomDimension");
    	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        // Builds the key for that dimension slot, e.g. index 2 gives "&cd2"; this differs from
	        // the bare "&cd" key that sendView uses.
	        theParams.put(Fields.customDimension(index), value);
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.setCustomDimension with: " + index + " , " + value);
	    }
    }

    
    /**
     * Sends an custom metric into Google Analytics
     * @param index custom metric index 
     * @param value custom metric value
     */
    public static void setCustomMetric(int index, int value) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics setCustomMetric");
    	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        
	        theParams.put(Fields.customMetric(index), String.valueOf(value));
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.setCustomMetric with: " + index + " , " + value);
	    }
    }

   
    /**
     * Send an exception into Google Analytics
     * @param description exception description 
     * @param fatal is fatal exception?
     */
    public static void sendException(String description, int fatal) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics sendException");
        	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        
	        theParams.put("&exd", description);
	        // Sent as integer text, e.g. 1 becomes "1"; the protocol reads exf as 1 for fatal and
	        // 0 otherwise.
	        theParams.put("&exf", String.valueOf(fatal));
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.sendException with: " + description + " , " + fatal);
	    }
    }
    
    
    /**
     * Sends an social action into Google Analytics
     * @param network social network name 
     * @param action social network action name
     * @param target social network target name
     */
    public static void sendSocial(String network, String action, String target) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics sendSocial");
        	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        
	        theParams.put("&sn", network);
	        theParams.put("&sa", action);
	        theParams.put("&st", target);
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.sendSocial with: " + network + " , " + action + " , " + target);
	    }
    }
    
    
    /**
     * Sends an activity view into Google Analytics
     * @param appview View name
     */
    public static void sendView(String appview) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics sendView");
    	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        
	        // The bare "&cd" key carries the screen name.
	        theParams.put("&cd", appview);
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.sendView with: " + appview);
	    }
    }

    
    /**
     * Sends an operation timing tracking into Google Analytics
     * @param category Timing Category 
     * @param intervalInMilliseconds Timing Interval in Milliseconds 
     * @param name Timing Variable
     * @param label Timing Label
     */
    public static void sendTiming(String category, int intervalInMilliseconds, String name, String label) {
    	
    	if(!m_inst.isInited) return;    	

    	BattleAlert.log("GoogleAnalytics sendTiming");
    	
    	Tracker myTracker = getTracker(BattleAlert.getInstance());
	    if (myTracker != null) {
	        HashMap<String, String> theParams = new HashMap<String, String>();
	        
	        theParams.put("&utc", category);
	        // The interval is milliseconds as text, e.g. 1500 becomes "1500"; utv carries the name
	        // and utl carries the label.
	        theParams.put("&utt", String.valueOf(intervalInMilliseconds));
	        theParams.put("&utl", label);
	        theParams.put("&utv", name);
	        myTracker.send(theParams);
	        BattleAlert.log("myTracker.sendTiming with: " + category + " , " + intervalInMilliseconds + " , " + name + " , " + label);
	    }
    }
    
    
    /**
     * Gets the default tracker for the app, or creates one by the tracking id
     * if there is none.
     *
     * @return tracker instance ready to use.
     */
    public static Tracker getTracker(Context context) {
    	
        // Prefers the default tracker; the tracking-ID lookup runs only when no default tracker
        // exists.
        GoogleAnalytics theAnalytics = GoogleAnalytics.getInstance(context);
        Tracker theTracker = theAnalytics.getDefaultTracker();
        if ( theTracker == null ) {
        	theTracker = theAnalytics.getTracker(GA_APP_ID);
        	BattleAlert.log("GoogleAnalytics.getTracker by " + GA_APP_ID);
        }
        
        return theTracker;
    }

    /**
     * Set once by init() and never cleared.
     */
    private boolean isInited = false;

	/**
	 * Session start and stop are reported from onAppResume and onAppPause, so these hooks do
	 * nothing.
	 */
	@Override
	public void onDestroy(Activity activity) {
	}


	@Override
	public void onStart(Activity activity) {
	}


	@Override
	public void onStop(Activity activity) {
	}

}
