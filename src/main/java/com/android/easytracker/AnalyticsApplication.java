package com.android.easytracker;

import android.app.Application;

import com.github.droidfu.App;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.google.android.gms.tagmanager.TagManager;
import com.zaldavio.tagmanger.ContainerHolderSingleton;
import com.zaldavio.tagmanger.TagManagerHelper;

/**
 * The application object. It owns the analytics tracker, makes itself the context App hands out,
 * and loads the Tag Manager container that TagManagerHelper reads.
 */
public class AnalyticsApplication extends Application {
    private static final String TRACKING_ID = "YOUR_ANALYTICS_TRACKING_ID";
    private static final String CONTAINER_ID = "YOUR_TAG_MANAGER_CONTAINER_ID";
    /**
     * No default container ships with the app, so until a container loads every value takes the
     * code's own default.
     */
    private static final int NO_DEFAULT_CONTAINER = -1;

    private Tracker tracker;

    /**
     * Created on first use and kept for the life of the process.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        App.setContext(this);

        // The holder is published first, then the requests queued while no container was loaded
        // are answered from it.
        TagManager.getInstance(this)
                .loadContainerPreferNonDefault(CONTAINER_ID, NO_DEFAULT_CONTAINER)
                .setResultCallback(new ResultCallback<ContainerHolder>() {
                    @Override
                    public void onResult(ContainerHolder containerHolder) {
                        ContainerHolderSingleton.setContainerHolder(containerHolder);
                        TagManagerHelper.processQueuedRequests();
                    }
                });
    }
}
