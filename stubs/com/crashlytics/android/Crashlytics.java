// Stand-in for Crashlytics (Fabric, not served): reports and crash keys are logged and dropped.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Log.w(TAG, "exception dropped", throwable);
    }

    public static void setString(String key, String value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setBool(String key, boolean value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setInt(String key, int value) {
        Log.v(TAG, key + " = " + value);
    }

    public static void setUserEmail(String email) {
        Log.v(TAG, "user email set");
    }
}
