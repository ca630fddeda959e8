package com.lorvorix.rts.advertiser;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

/**
 * Forwards each Activity lifecycle callback to the matching static Chartboost call; keeps no
 * per-activity state.
 */
public class ChartBoostImpl implements IAdvertiser{

	private static ChartBoostImpl mInstance = null; // singleton instance

	/**
	 * Synchronized, so concurrent first calls share one instance.
	 */
	public static synchronized ChartBoostImpl getInstance() {
		if(mInstance == null) {
			mInstance = new ChartBoostImpl();
		}
		return mInstance;
	}
	
	
	// Replace with the App ID and App Signature from your Chartboost account
	String appId = "YOUR_CHARTBOOST_APP_ID";
	String appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";

	
	
    /**
     * init Chartboost ad
     * @param activity MainActivity
     */
	@Override
    public void init(Activity activity) {
    	// Initialize the Chartboost library
        Chartboost.startWithAppId(activity, appId, appSignature);
        // Runs after startWithAppId, so the app ID and signature are set before lifecycle
        // forwarding begins.
        Chartboost.onCreate(activity);
    }
	
	@Override
    public void onAppResume(Activity activity) {
    	// Notify the beginning of a user session
        Chartboost.onResume(activity);
    }
    
	@Override 
    public void onAppPause(Activity activity) {    	
		// Notify the end of a user session
        Chartboost.onPause(activity);
    }
    
	@Override
    public void onDestroy(Activity activity) {
		// Notify the library that your app is being destroyed
        Chartboost.onDestroy(activity);
    }   

    
	@Override
	public void onStart(Activity activity) {
		Chartboost.onStart(activity);
	}


	@Override
	public void onStop(Activity activity) {
		Chartboost.onStop(activity);
	}
		    
}
