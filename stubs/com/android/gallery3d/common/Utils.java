// Stand-in for the Android Gallery2 helper com.android.gallery3d.common.Utils (no artifact): the
// two small helpers the album loaders call.
package com.android.gallery3d.common;

import android.database.Cursor;
import android.util.Log;

public class Utils {
    private static final String TAG = "Utils";

    /** "" for null, else the value itself. */
    public static String ensureNotNull(String value) {
        return value == null ? "" : value;
    }

    /** Closes the cursor (if any); a failure to close is only logged. */
    public static void closeSilently(Cursor cursor) {
        try {
            if (cursor != null) cursor.close();
        } catch (Throwable t) {
            Log.w(TAG, "fail to close", t);
        }
    }
}
