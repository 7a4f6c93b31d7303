// Stand-in for the licensing library (Play Store licence server not served): every check is refused.
package com.android.vending.licensing;

/**
 * The type of the policy a LicenseChecker is built with; the refusing stand-in never consults it.
 */
public interface Policy {
}
