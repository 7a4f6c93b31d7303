// Stand-in for the licensing library's Base64 helper: standard Base64 alphabet with '=' padding and no
// line breaks, as the stored password hashes expect.
package com.android.vending.licensing.util;

public class Base64 {
    public static String encode(byte[] source) {
        return java.util.Base64.getEncoder().encodeToString(source);
    }
}
