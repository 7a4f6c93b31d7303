/*
 * Activity base class that reports its start and stop to Analytics and exposes a Handler created
 * in onCreate. getHandler returns null before onCreate runs.
 */
package com.android.easytracker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class AnalyticsTrackedAppCompatActivity extends AppCompatActivity {
    private Handler handler;

    public Handler getHandler() {
        return handler;
    }

    private void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHandler(new Handler());

        Analytics.setContext(this);
        // getTracker does not consult the cached permission result, so this call runs whether or
        // not setContext stored the context.
        Analytics.getTracker(this).enableAdvertisingIdCollection(true);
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
