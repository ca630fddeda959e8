// Stand-in for Google Play services' GooglePlayServicesUtil: checks whether the package is installed.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0; // SUCCESS
        } catch (PackageManager.NameNotFoundException e) {
            return 1; // SERVICE_MISSING
        }
    }
}
