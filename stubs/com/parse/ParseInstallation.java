// Stand-in for Parse's ParseInstallation: a locally kept installation id; nothing is saved to a server.
package com.parse;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class ParseInstallation {
    private static final ParseInstallation CURRENT = new ParseInstallation();

    public static ParseInstallation getCurrentInstallation() {
        return CURRENT;
    }

    public void saveInBackground() {
        Log.d("ParseInstallation", "saveInBackground");
    }

    // A UUID made once and kept in the "com.parse" prefs of the context given to Parse.initialize.
    public synchronized String getInstallationId() {
        SharedPreferences prefs = Parse.applicationContext.getSharedPreferences("com.parse", Context.MODE_PRIVATE);
        String id = prefs.getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("installationId", id).apply();
        }
        return id;
    }
}
