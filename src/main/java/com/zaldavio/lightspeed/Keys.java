/*
 * Holds one public string constant, named as a base64 public key, for other code to read.
 */
package com.zaldavio.lightspeed;

public final class Keys {
    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
}
