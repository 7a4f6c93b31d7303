// Stand-in for the sign-in part of Google Play services (not served): tokens come from the AccountManager.
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * The user must act first (for example grant access); the intent is the screen that asks.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
