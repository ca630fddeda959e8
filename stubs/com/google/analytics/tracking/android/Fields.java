// Stand-in for the Google Analytics v3 Fields: builds the custom dimension/metric keys.
package com.google.analytics.tracking.android;

public class Fields {
    public static String customDimension(int index) {
        return "&cd" + index;
    }

    public static String customMetric(int index) {
        return "&cm" + index;
    }
}
