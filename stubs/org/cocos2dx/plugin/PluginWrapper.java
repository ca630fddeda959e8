// Stand-in for the cocos2d-x plugin-x PluginWrapper: no plugins loaded; each call is only logged.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class PluginWrapper {
    private static final String TAG = "PluginWrapper";

    public static void init(Activity activity) {
        Log.d(TAG, "init");
    }

    public static void setGLSurfaceView(GLSurfaceView view) {
        Log.d(TAG, "setGLSurfaceView " + view);
    }

    public static void onResume() {
        Log.d(TAG, "onResume");
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void onDestroy() {
        Log.d(TAG, "onDestroy");
    }

    // No plugin takes the result.
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
        return false;
    }
}
