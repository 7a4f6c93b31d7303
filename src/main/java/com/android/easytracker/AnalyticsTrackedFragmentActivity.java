/*
 * FragmentActivity base class that stores itself in Analytics on create and reports start and stop
 * as activity hits. It exposes a Handler made in onCreate, and getHandler returns null until then.
 */
package com.android.easytracker;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

public class AnalyticsTrackedFragmentActivity extends FragmentActivity {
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
