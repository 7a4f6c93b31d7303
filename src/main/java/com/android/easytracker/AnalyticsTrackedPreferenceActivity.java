/*
 * Gives preference screens analytics lifecycle reporting: onCreate hands the activity to
 * Analytics, then onStart and onStop report it starting and stopping, each after the framework's
 * own step.
 */
package com.android.easytracker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Same lifecycle reporting as the AppCompat and Fragment variants, for preference screens.
 */
public class AnalyticsTrackedPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set in onCreate, so it is in place before the first start is reported.
        Analytics.setContext(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.trackActivityStop(this);
    }
}
