// Stand-in for Google Play services' AdvertisingIdClient: there is no advertising id service here, so no id is returned.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class AdvertisingIdClient {
    public static Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
        int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (code != 0) {
            throw new GooglePlayServicesNotAvailableException(code);
        }
        // Even with Play services installed this stub throws, where the real client returns the
        // device's advertising id.
        throw new IOException("no advertising id service");
    }

    public static class Info {
        private final String id;

        public Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
