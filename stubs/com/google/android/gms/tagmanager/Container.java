// Stand-in for Google Tag Manager of Google Play services (not served): only the default container
// exists (isDefault() true, no values), so every read takes the code's own default.
package com.google.android.gms.tagmanager;

public class Container {
    Container() {
    }

    /**
     * Always true: nothing is ever fetched from the Tag Manager servers.
     */
    public boolean isDefault() {
        return true;
    }

    // The default container holds no values: each getter answers as Tag Manager does for a missing key.

    public String getString(String key) {
        return "";
    }

    public long getLong(String key) {
        return 0L;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public double getDouble(String key) {
        return 0d;
    }
}
