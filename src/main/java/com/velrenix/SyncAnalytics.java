/*
 * Reports the time since the last sync to Analytics as a bucketed event. The gap between now and
 * Settings.getLastSync is converted to whole seconds and mapped to a labelled range, and the event
 * value is those seconds.
 */
package com.velrenix;

import android.content.Context;

import com.android.easytracker.Analytics;
import com.zaldavio.settings.Settings;

public class SyncAnalytics {

    static public void trackSync(Context context) {
        final long lastSyncTime = Settings.getLastSync();
        final long nowTime      = System.currentTimeMillis();

        // Stores the context and runs the permission check so that trackEvent below can send.
        Analytics.setContext(context);
        Analytics.getTracker(context);

        final long timeSinceSyncEvent = (nowTime - lastSyncTime);
        // Drops zero or negative gaps and gaps of Integer.MAX_VALUE seconds or more, which keeps
        // the seconds value within int range.
        if(timeSinceSyncEvent <= 0 || timeSinceSyncEvent >= Integer.MAX_VALUE * 1000L) {
            // Don't track invalid events
            return;
        }

        int rangeValue      = (int)(timeSinceSyncEvent / 1000);
        String rangeName    = "More than a month";

        // Upper bounds are inclusive and checked in ascending order. Example: 450000 ms gives 450
        // s, which fails 300 and passes 600, so the label is 5 to 10 minutes with value 450.
        // Anything over 2629152 s keeps the default label.
        if(timeSinceSyncEvent < 1000) {
            rangeValue  = 0;
            rangeName   = "less than a second";
        }
        else if(rangeValue <= 60) { // 1 minute
            rangeName = "1 second to 1 minute";
        }
        else if(rangeValue <= 300) { // 5 minutes
            rangeName = "1 to 5 minutes";
        }
        else if(rangeValue <= 600) { // 10 minutes
            rangeName = "5 to 10 minutes";
        }
        else if(rangeValue <= 1800) { // 30 minutes
            rangeName = "10 to 30 minutes";
        }
        else if(rangeValue <= 3600) { // 1 hour
            rangeName = "30 minutes to 1 hour";
        }
        else if(rangeValue <= 7200) { // 2 hours
            rangeName = "1 to 2 hours";
        }
        else if(rangeValue <= 18000) { // 5 hours
            rangeName = "2 to 5 hours";
        }
        else if(rangeValue <= 43200) { // 12 hours
            rangeName = "5 to 12 hours";
        }
        else if(rangeValue <= 86400) { // 1 day
            rangeName = "12 hours to 1 day";
        }
        else if(rangeValue <= 172800) { // 2 days
            rangeName = "1 to 2 days";
        }
        else if(rangeValue <= 432000) { // 5 days
            rangeName = "2 to 5 days";
        }
        else if(rangeValue <= 864000) { // 10 days
            rangeName = "5 to 10 days";
        }
        else if(rangeValue <= 2629152) { // 1 month
            rangeName = "10 days to 1 month";
        }

        Analytics.trackEvent("Statistics", "Time Between Syncs", rangeName, rangeValue);
    }
}
