// Stand-in for the licensing library (Play Store licence server not served): every check is refused.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    /**
     * There is no licence server to ask: the answer is always a refusal, delivered on the main thread.
     */
    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow();
            }
        });
    }

    /**
     * A refusal not yet delivered is dropped.
     */
    public void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
