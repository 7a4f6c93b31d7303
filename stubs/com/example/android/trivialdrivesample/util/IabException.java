// Stand-in for the in-app billing helper (Play Store billing not served): set-up succeeds, the inventory
// is empty and every purchase flow ends unpaid.
package com.example.android.trivialdrivesample.util;

public class IabException extends Exception {
    private final IabResult mResult;

    public IabException(IabResult result) {
        super(result.getMessage());
        mResult = result;
    }

    public IabResult getResult() {
        return mResult;
    }
}
