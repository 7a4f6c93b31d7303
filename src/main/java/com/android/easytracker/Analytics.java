/*
 * Wraps Google Analytics behind static methods that share one weakly held context and one cached
 * INTERNET permission result. setContext or trackActivityStart must run first, because they
 * perform the permission check and store the context. trackEvent, setCustomDimension and trackView
 * only read the cached result and the context, and they return silently when either is missing.
 * Hits go through the tracker that getTracker takes from the application object.
 */
package com.android.easytracker;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.WeakReference;
import java.util.Map;

public class Analytics {
	/**
	 * Held weakly so a stored activity can still be garbage collected. Once it is, hits are
	 * dropped until a new context is set.
	 */
	private static WeakReference<Context> contextRef = new WeakReference<Context>(null); 
 
	// 1 = not checked yet, otherwise the PackageManager permission check result (0 = granted)
	static private int internetPermission = 1;

    static public void setContext(Context context) {
        if(hasInternetPermission(context)) {
            contextRef = new WeakReference<Context>(context);
            GoogleAnalytics.getInstance(context);
        }
    }

	static public void trackActivityRetainNonConfigurationInstance() {
        if(internetPermission != PackageManager.PERMISSION_GRANTED) return;
	}
	static public void trackActivityStart(Activity activity) {
        if(hasInternetPermission(activity)) {
            contextRef = new WeakReference<Context>(activity);
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
	}
	static public void trackActivityStop(Activity activity) {
        if(hasInternetPermission(activity)) {
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
	}

	static public void trackEvent(final String category, final String action, final String label, int value) {
        if(internetPermission != PackageManager.PERMISSION_GRANTED) return;
		Context context = contextRef.get();
		if(context==null) return;
		
		final Map<String, String> event = new HitBuilders.EventBuilder()
			.setCategory(category)
			.setAction(action)
			.setLabel(label)
			.setValue(value)
			.build();

		Tracker tracker = getTracker(context);
		tracker.send(event);
	}
	
	static public void setCustomDimension(int dimension, final String value) {
        if(internetPermission != PackageManager.PERMISSION_GRANTED) return;
		Context context = contextRef.get();
		if(context==null) return;
		
		final Tracker tracker = getTracker(context);
		// The screen name is set on the shared tracker, so it also applies to later hits until
		// another call changes it.
		tracker.setScreenName(value);
		
		final HitBuilders.ScreenViewBuilder screenView = new HitBuilders.ScreenViewBuilder();
		screenView.setCustomDimension(dimension, value);
		tracker.send(screenView.build());		
	}

	static public void trackView(final String view_name) {
        if(internetPermission != PackageManager.PERMISSION_GRANTED) return;
		Context context = contextRef.get();
		if(context==null) return;
		
		Tracker tracker = getTracker(context);
		tracker.setScreenName(view_name);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());		
	}

	static public Tracker getTracker(Context context) {
		// Requires the application class to be AnalyticsApplication, otherwise the cast throws
		// ClassCastException.
		return ((AnalyticsApplication) context.getApplicationContext()).getTracker();
	}

    private static boolean hasInternetPermission(Context context) {
        // The first call caches the result for the life of the process, including a denial. The
        // value 1 never collides with PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        if(internetPermission == 1) {
            internetPermission = context.getPackageManager().checkPermission(
                    android.Manifest.permission.INTERNET,
                    context.getApplicationInfo().packageName);
        }
        return internetPermission == PackageManager.PERMISSION_GRANTED;
    }
}
