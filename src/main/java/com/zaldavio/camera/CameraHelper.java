package com.zaldavio.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The front camera behind the login screen: it takes a silent photo of whoever enters a wrong
 * password. The photo is written to the capture folder, from which the scanners import it into
 * the main vault.
 */
public class CameraHelper {
    private static final String TAG = "CameraHelper";

    /**
     * Before Honeycomb a picture can only be taken with the preview on screen, where it would
     * cover the login form, so the camera is not used there.
     */
    public static boolean frontCameraObscuresLogin() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Opens the first front-facing camera. Returns null when the app may not use the camera, when
     * the device has no front camera, or when it cannot be opened (for example it is in use).
     */
    public static Camera openFrontFacingCameraGingerbread(Activity activity) {
        if (activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    return Camera.open(i);
                } catch (RuntimeException e) {
                    Log.w(TAG, "front camera failed to open", e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Takes a JPEG without a shutter sound and saves it as IMG_yyyyMMdd_HHmmss.jpg in the capture
     * folder. after (may be null) runs on the UI thread once the picture is handled; it also runs
     * at once when there is no camera or the picture cannot be taken.
     */
    public static void takePictureNoPreview(final Activity activity, Camera camera, final Runnable after) {
        if (camera == null) {
            runAfter(activity, after);
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                camera.enableShutterSound(false);
            }
            // A picture needs a running preview; starting one that runs already does no harm.
            camera.startPreview();
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    if (data != null && data.length > 0) {
                        savePicture(activity, data);
                    }
                    runAfter(activity, after);
                }
            });
        } catch (RuntimeException e) {
            Log.w(TAG, "picture failed", e);
            runAfter(activity, after);
        }
    }

    private static void savePicture(Activity activity, byte[] jpeg) {
        File captureDir = Settings.getCaptureLocation(activity);
        captureDir.mkdirs();
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File pictureFile = FileHelper.uniqueFile(new File(captureDir, "IMG_" + timeStamp + ".jpg"));
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            fos.write(jpeg);
        } catch (IOException e) {
            Log.w(TAG, "picture not saved", e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void runAfter(Activity activity, Runnable after) {
        if (after != null) {
            activity.runOnUiThread(after);
        }
    }
}
