/*
 * Lets the billing flow hand its IabHelper to the object that handles purchase results.
 */
package com.zaldavio.store;

import com.example.android.trivialdrivesample.util.IabHelper;

public interface BillingResultObserver {
    void setIabHelper(IabHelper iabHelper);
}
