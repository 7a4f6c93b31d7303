// Stand-in for the licensing library (Play Store licence server not served): every check is refused.
package com.android.vending.licensing;

/**
 * The type of the obfuscator a policy is built with; the refusing stand-in stores nothing with it.
 */
public interface Obfuscator {
}
