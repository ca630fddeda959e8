package com.lorvorix.rts.advertiser;

import android.app.Activity;

/**
 * Lifecycle hooks an integration receives; an implementation may leave any of them empty.
 */
public interface IAdvertiser {
	void init(Activity activity);
	void onAppResume(Activity activity);
	void onAppPause(Activity activity);
	void onDestroy(Activity activity);
	 
	void onStart(Activity activity);
	void onStop(Activity activity);
}
