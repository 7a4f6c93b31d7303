// Stand-in for Answers of Crashlytics (Fabric, not served): events are logged and dropped.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final String TAG = "Answers";
    private static final Answers instance = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return instance;
    }

    public void logAddToCart(AddToCartEvent event) {
        Log.d(TAG, "dropped " + event);
    }

    public void logStartCheckout(StartCheckoutEvent event) {
        Log.d(TAG, "dropped " + event);
    }

    public void logPurchase(PurchaseEvent event) {
        Log.d(TAG, "dropped " + event);
    }
}
