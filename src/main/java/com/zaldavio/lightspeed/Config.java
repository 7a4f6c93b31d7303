package com.zaldavio.lightspeed;

import android.os.Build;
import android.os.Environment;

import java.io.File;

/**
 * Build-wide switches and the fixed folders on the primary external storage. The paths are
 * absolute; MediaItem strips the mount when one of them becomes a restore path.
 */
public class Config {

    /**
     * The product flavours. BuildConfig.APP_VERSION holds the one this build is.
     */
    public enum VERSION {PRO, BETA}

    /**
     * When true, online backup is offered without a backup subscription. Off: backup stays a
     * purchase (or trial) feature.
     */
    public static final boolean ENABLE_FREE_CLOUD = false;

    /**
     * From KitKat on, apps may not delete files on secondary storage, so a hidden file can stay in
     * the gallery.
     */
    public static final boolean IS_KITKAT = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;

    private static final File EXTERNAL_STORAGE = Environment.getExternalStorageDirectory();

    /**
     * The camera roll; also the default parent of new albums and of restore paths that have no
     * mount.
     */
    public static final File PATH_DCIM = new File(EXTERNAL_STORAGE, "DCIM");

    /**
     * The camera folder: captured media and media imported from a version 2 vault are restored
     * here.
     */
    public static final File PATH_CAMERA = new File(PATH_DCIM, "Camera");

    /**
     * The version 2 vault, with its Images and Videos folders (FileHelper.findV2Vaults also looks
     * for "vault2" at the root of each mount).
     */
    public static final File PATH_VAULT_V2 = new File(PATH_DCIM, "vault2");

    /**
     * The version 3 vault. Only its name is used: a folder of this name found on a mount is
     * scanned like a vault folder.
     */
    public static final File PATH_VAULT_V3 = new File(EXTERNAL_STORAGE, "vault3");

    /**
     * Restore paths of files recovered from the vault's temp folder. They are file paths, since
     * the extension of a restore path decides the media type: an obscured file is an image, any
     * other a video.
     */
    public static final File PATH_RECOVERED_IMAGE = new File(PATH_DCIM, "Recovered" + File.separator + "recovered.jpg");
    public static final File PATH_RECOVERED_VIDEO = new File(PATH_DCIM, "Recovered" + File.separator + "recovered.mp4");
}
