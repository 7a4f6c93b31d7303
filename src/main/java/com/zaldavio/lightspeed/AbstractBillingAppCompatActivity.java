package com.zaldavio.lightspeed;

import android.content.Intent;

import com.android.easytracker.AnalyticsTrackedAppCompatActivity;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.zaldavio.store.BillingResultObserver;

/**
 * An analytics-tracked AppCompat screen that can host a purchase: Store.buyItem hands it the
 * billing helper, and the purchase screen's result is passed back to that helper.
 */
public abstract class AbstractBillingAppCompatActivity extends AnalyticsTrackedAppCompatActivity implements BillingResultObserver {

    private IabHelper iabHelper;

    @Override
    public void setIabHelper(IabHelper iabHelper) {
        this.iabHelper = iabHelper;
    }

    /**
     * A result the billing helper claims (its purchase request) stops here; every other result
     * goes on to the activity and its fragments.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
