package com.zaldavio.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.easytracker.Analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The help centre: opens its page in the browser, keeps diagnostic values that go with a support
 * request (see AboutSettingsActivity.sendEmailWithInfo), and records notable events.
 */
public class HelpServiceHelper {
    private static final String HELP_CENTER_URL = "https://support.vaultapp.example/";
    private static final String CATEGORY = "Help Service";

    /**
     * Filled from worker threads and read on the UI thread, so it is a concurrent map. A key added
     * again replaces its value.
     */
    public static final Map<String, String> customData = new ConcurrentHashMap<>();

    public static void showHelpCenter(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HELP_CENTER_URL));
        context.startActivity(intent);
    }

    public static void addCustomData(String key, String value) {
        customData.put(key, value);
    }

    public static void recordEvent(String event) {
        Analytics.trackEvent(CATEGORY, "event", event, 0);
    }
}
