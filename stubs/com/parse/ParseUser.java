// Stand-in for Parse's ParseUser: no users; the call is only logged.
package com.parse;

import android.util.Log;

public class ParseUser {
    public static void enableAutomaticUser() {
        Log.d("ParseUser", "enableAutomaticUser");
    }
}
