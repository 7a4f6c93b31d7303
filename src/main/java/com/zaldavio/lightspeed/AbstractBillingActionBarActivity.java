/*
 * Empty subclass that adds no behaviour to the analytics-tracked action bar activity.
 */
package com.zaldavio.lightspeed;

import com.android.easytracker.AnalyticsTrackedActionBarActivity;

public class AbstractBillingActionBarActivity extends
		AnalyticsTrackedActionBarActivity {

}
