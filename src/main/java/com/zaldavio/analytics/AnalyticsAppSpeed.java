package com.zaldavio.analytics;

import android.content.Context;
import android.os.SystemClock;

import com.android.easytracker.Analytics;
import com.google.android.gms.analytics.HitBuilders;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Measures how long the app takes between two points (start to login screen, login to vault, ...)
 * and sends each measurement as an analytics timing hit. A timing is keyed by name: starting it
 * again restarts it, and stopping or cancelling it forgets it.
 */
public class AnalyticsAppSpeed {
    private static final String CATEGORY = "App Speed";

    public static final String KEY_LOGIN = "Login";
    public static final String KEY_LOGIN_NO_PASS = "Login No Password";
    public static final String KEY_START_SETUP = "Start Setup";
    public static final String KEY_MAIN = "Main";
    public static final String KEY_CUSTOM_VAULT_LOCATION = "Custom Vault Location";

    private static final ConcurrentHashMap<String, Long> startTimes = new ConcurrentHashMap<>();

    public static void startTiming(String key) {
        startTimes.put(key, SystemClock.elapsedRealtime());
    }

    public static void cancelTiming(String key) {
        startTimes.remove(key);
    }

    /**
     * Sends the time since startTiming for this key. Nothing is sent for a key that was never
     * started, or was already stopped or cancelled.
     */
    public static void stopTiming(Context context, String key) {
        Long start = startTimes.remove(key);
        if (start == null) return;

        long elapsed = SystemClock.elapsedRealtime() - start;
        Analytics.getTracker(context).send(new HitBuilders.TimingBuilder()
                .setCategory(CATEGORY)
                .setVariable(key)
                .setValue(elapsed)
                .build());
    }
}
