// Stand-in for the Google Play games sign-in helper: calls are logged, Google Play games sign-in is not rebuilt.
package com.google.android.gms;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class GoogleGameServiceHelper {
    private static final String TAG = "GoogleGameServiceHelper";

    public GoogleGameServiceHelper(Activity activity) {
        Log.d(TAG, "GoogleGameServiceHelper");
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart");
    }

    public void onStop() {
        Log.d(TAG, "onStop");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public void signIn() {
        Log.d(TAG, "signIn");
    }

    public void signOut() {
        Log.d(TAG, "signOut");
    }
}
