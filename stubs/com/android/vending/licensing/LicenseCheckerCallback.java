// Stand-in for the licensing library (Play Store licence server not served): every check is refused.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
    void allow();

    void dontAllow();

    void applicationError(ApplicationErrorCode errorCode);

    /**
     * The stand-in checker never reports an application error, so no code is listed.
     */
    enum ApplicationErrorCode {
    }
}
