package com.zaldavio.aviaryfeather;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zaldavio.store.Store;

import java.io.File;

/**
 * Starts the photo editor on an image. The edited copy is written to outputFile, and the calling
 * activity gets requestCode back in onActivityResult.
 */
public class FeatherHelper {

    /**
     * The editor shows an ad after saving unless the user has bought something.
     */
    public static void editImage(Activity activity, Uri image, File outputFile, int requestCode) {
        Intent intent = new Intent(activity, SecureFeatherActivity.class);
        intent.setData(image);
        intent.putExtra(com.aviary.android.feather.sdk.internal.Constants.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        intent.putExtra(Constants.EXTRA_SHOW_ADS, Store.shouldShowAds());
        activity.startActivityForResult(intent, requestCode);
    }
}
