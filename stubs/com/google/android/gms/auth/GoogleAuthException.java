// Stand-in for the sign-in part of Google Play services (not served): tokens come from the AccountManager.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
