// Stand-in for the Android Gallery2 helper com.android.gallery3d.common.ApiHelper (no artifact):
// which platform features the running Android has.
package com.android.gallery3d.common;

import android.os.Build;

public class ApiHelper {

    /** MediaStore.Files (one table for every media type) exists from Honeycomb on. */
    public static final boolean HAS_MEDIA_PROVIDER_FILES_TABLE =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
}
