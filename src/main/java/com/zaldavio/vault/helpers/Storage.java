/*
 * Finds storage mount points, caches them in static lists, and classifies directories by how they
 * can be written. getRemovableMounts reads the SECONDARY_STORAGE variable or parses the output of
 * mount. loadMountFiles adds primary external storage and, when given a ContentResolver, keeps
 * only paths where a probe write succeeds. The getters cache these results lazily until
 * clearCache. getWriteMode probes a direct file write, then a content-provider write, and caches
 * the answer per directory; mount identity is judged by comparing StatFs block figures, not paths.
 */
package com.zaldavio.vault.helpers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.ghisler.android.TotalCommander.MediaFileFunctions;
import com.zaldavio.lightspeed.R;
import com.zaldavio.store.Store;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class Storage {

    /**
     * Byte sizes; GIGABYTE, 1,073,741,824, still fits in an int.
     */
    public static final int GIGABYTE = 1024 * 1024 * 1024;
    public static final int MEGABYTE = 1024 * 1024;
    public static final int KILOBYTE = 1024;
    /**
     * Lazily filled caches where null means not loaded yet; clearCache resets all of them except
     * mountFilesVaultLocations, which stays once built.
     */
    private static ArrayList<File> mountFilesWritable = null;
    private static ArrayList<File> mountFilesVaultLocations = null;
    private static ArrayList<File> mountFilesAll = null;
    private static ArrayList<File> mountFilesRemovable = null;
    /**
     * Keyed by directory and accessed only inside the synchronized getWriteMode and
     * clearWriteModeCache.
     */
    private static final HashMap<File, WriteMode> writeModeCache = new HashMap<>();


    public static ArrayList<File> getAllMountFiles() {
        if (mountFilesAll == null) {
            // A null resolver skips write probing, so this list holds every discovered path.
            mountFilesAll = loadMountFiles(null);
        }
        return mountFilesAll;
    }

    public static ArrayList<File> getRemovableMountFiles() {
        if (mountFilesRemovable == null) {
            // getRemovableMounts fills mountFilesRemovable as a side effect; its return value is
            // not needed here.
            getRemovableMounts(false);
        }
        return mountFilesRemovable;
    }

    @SuppressLint("NewApi")
    public static ArrayList<File> getWritableVaultFiles(Context context) {
        if (mountFilesVaultLocations == null) {
            // Built once: the writable mounts are copied, then app-specific external directories
            // are appended when a backup subscription is active on API 19+.
            mountFilesVaultLocations = (ArrayList<File>) loadMountFiles(context.getContentResolver()).clone();

            // Add invisible external directory for API 19+ if we have a backup subscription active
            if (Store.hasBackupSubscription(context) && Build.VERSION.SDK_INT >= 19) {
                File[] externalFilesDirs = context.getExternalFilesDirs(null);
                for (File externalFilesDir : externalFilesDirs) {

                    // Valid if this external dir doesn't share the same blocks as existing internal dirs
                    boolean valid = true;
                    try {
                        StatFs externalFs = new StatFs(externalFilesDir.getAbsolutePath());
                        for (File file : mountFilesVaultLocations) {
                            StatFs internalFs = new StatFs(file.getAbsolutePath());
                            // Identical available blocks, block count and total bytes are taken to
                            // mean the same filesystem, so a directory on an already listed volume
                            // is not added again.
                            if (internalFs.getAvailableBlocksLong() == externalFs.getAvailableBlocksLong() &&
                                    internalFs.getBlockCountLong() == externalFs.getBlockCountLong() &&
                                    internalFs.getTotalBytes() == externalFs.getTotalBytes()) {
                                valid = false;
                            }
                        }
                    } catch (Exception e) {
                        // An exception during the check leaves valid as found so far, so the
                        // directory is still added unless a match came before the exception.
                        e.printStackTrace();
                    }
                    if (valid) {
                        mountFilesVaultLocations.add(externalFilesDir);
                    }
                }
            }
        }
        return mountFilesVaultLocations;
    }

    public static ArrayList<File> getWritableMountFiles(Context context) {
        if (mountFilesWritable == null) {
            mountFilesWritable = loadMountFiles(context.getContentResolver());
        }
        return mountFilesWritable;
    }

    public enum WriteMode {
        NORMAL, // normal writing capability, write by directly accessing file system
        CONTENT_PROVIDER, // write only if content provider
        READ_ONLY // read only
    }

    public static synchronized WriteMode getWriteMode(@NonNull ContentResolver cr, @NonNull File directory) {

        WriteMode out;

        // On API 10 and below every directory counts as NORMAL, with no probe and no cache entry;
        // on newer APIs the first probe's answer is cached until clearWriteModeCache, even if the
        // storage changes later.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            out = WriteMode.NORMAL;
        } else {

            out = writeModeCache.get(directory);

            if (out == null) {
                // The direct write is tried first; the content provider is tried only when the
                // direct write fails.
                if (testNormalWrite(directory)) {
                    out = WriteMode.NORMAL;
                } else if (testContentProviderWrite(cr, directory)) {
                    out = WriteMode.CONTENT_PROVIDER;
                }
                else out = WriteMode.READ_ONLY;
                writeModeCache.put(directory, out);
            }
        }
        return out;
    }

    public static synchronized void clearWriteModeCache() {
        writeModeCache.clear();
    }

    private static boolean testNormalWrite(File mount) {

        // Creates the directory if it is missing, then creates and deletes test.file, then tries
        // to remove the directory. That last delete only succeeds on an empty directory, so an
        // existing directory with content stays and the result is still true.
        File file = new File(mount, "test.file");

        if (!mount.exists()) {
            mount.mkdirs();
        }
        try {
            file.createNewFile();
            if (file.exists()) {
                if (file.delete()) {
                    mount.delete();
                    return true;
                } else return false;
            } else return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the first mount whose absolute path is a prefix, along with the separator. Example:
     * mount /mnt/sd and path /mnt/sd/a/b give a/b. A path equal to the mount itself comes back
     * unchanged because it has no trailing separator.
     */
    public static String stripMount(String path) {
        ArrayList<File> mounts = getAllMountFiles();
        for (File file : mounts) {
            if (path.startsWith(file.getAbsolutePath())) {
                path = path.replace(file.getAbsolutePath() + File.separator, "");
                break;
            }
        }
        return path;
    }

    /**
     * Returns null when the copy cannot be written.
     */
    public static String writeOutToContentProvider(ContentResolver cr, InputStream inputStream, File file) {
        OutputStream os;
        try {
            // The output stream is opened through the content provider for the file's absolute
            // path; the input stream is not closed here.
            os = MediaFileFunctions.getOutputStreamViaContentProvider(cr, file.getAbsolutePath());
            FileHelper.copyStream(inputStream, os);
            os.flush();
            os.close();
        } catch (IOException e) {
            return null;
        }
        return file.getPath();
    }

    /**
     * Returns a display name for the volume holding file. For primary external storage that is not
     * removable, it is the localized "internal" string. Otherwise it is the name of the topmost
     * directory still on the same mount.
     */
    public static String getMountName(File file, Context context) {

        String out;
        if (file.equals(Environment.getExternalStorageDirectory())) {
            if (isExternalReallyInternalStorage()) {
                out = context.getString(R.string.internal);
            } else {
                StatFs child = new StatFs(file.getAbsolutePath());
                StatFs parent;
                File previous;
                // Climbs one parent at a time until the parent's StatFs figures differ. Example:
                // for /mnt/sdcard, /mnt differs, so the result is "sdcard".
                do {
                    parent = child;
                    previous = file;
                    file = file.getParentFile();
                    child = new StatFs(file.getAbsolutePath());
                } while (child == null || parent == null || isSameMount(child, parent));

                out = previous.getName();
            }
        } else {
            StatFs child = new StatFs(file.getAbsolutePath());
            StatFs parent;
            File previous;
            do {
                parent = child;
                previous = file;
                file = file.getParentFile();
                child = new StatFs(file.getAbsolutePath());
            } while (child == null || parent == null || isSameMount(child, parent));

            out = previous.getName();
        }
        return out;
    }

    /**
     * Returns false when StatFs rejects either path with IllegalArgumentException, for example
     * when the path does not exist.
     */
    public static boolean isSameMount(File f1, File f2) {
        boolean out = false;
        try {
            StatFs mount1 = new StatFs(f1.getPath());
            StatFs mount2 = new StatFs(f2.getPath());
            out = isSameMount(mount1, mount2);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * Compares four block figures. Two distinct filesystems with identical totals and free counts
     * would therefore count as the same mount. The long getters are used from API 18 and the int
     * ones before it.
     */
    public static boolean isSameMount(StatFs mount1, StatFs mount2) {
        boolean out = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mount1.getBlockCountLong() == mount2.getBlockCountLong() &&
                    mount1.getAvailableBlocksLong() == mount2.getAvailableBlocksLong() &&
                    mount1.getBlockSizeLong() == mount2.getBlockSizeLong() &&
                    mount1.getFreeBlocksLong() == mount2.getFreeBlocksLong()) {
                out = true;
            }
        } else {
            if (mount1.getBlockCount() == mount2.getBlockCount() &&
                    mount1.getAvailableBlocks() == mount2.getAvailableBlocks() &&
                    mount1.getBlockSize() == mount2.getBlockSize() &&
                    mount1.getFreeBlocks() == mount2.getFreeBlocks()) {
                out = true;
            }
        }
        return out;
    }

    private static boolean testContentProviderWrite(ContentResolver cr, File mount) {

        // Writes one zero byte to test.file through the provider, then deletes it through the
        // provider. The result is true only if the file existed after the write and is gone after
        // the delete. If test.file was already present, the write is skipped and only the delete
        // is tested.
        boolean out = false;
        File file = new File(mount, "test.file");

        try {
            OutputStream os;
            if (!file.exists()) {
                os = MediaFileFunctions.getOutputStreamViaContentProvider(cr, file.getAbsolutePath());
                if (os == null) {
                    // A null stream means the provider could not open the file, so the mount
                    // cannot be written this way.
                    return false;
                }
                os.write(0);
                os.flush();
                os.close();
            }
            if (file.exists()) {
                if (MediaFileFunctions.deleteViaContentProvider(cr, file.getAbsolutePath())) {
                    if (!file.exists()) {
                        out = true;
                    }
                }
            }

        } catch (IOException e) {
        }

        return out;
    }

    /**
     * Returns the removable mount paths and also stores them as the cached removable list.
     */
    public static HashSet<String> getRemovableMounts(boolean logSteps) {
        final HashSet<String> out = new HashSet<String>();
        String reg = "(?i).*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4|fuseblk).*rw.*";
        String mountOutput = "";
        String accepted = "accepted:";

        {
            // SECONDARY_STORAGE
            final String rawSecondaryStoragesStr = System.getenv("SECONDARY_STORAGE");
            // SECONDARY_STORAGE is a colon-separated list whose entries are accepted without
            // checks; if any are present, the mount command is not run.
            if (rawSecondaryStoragesStr != null) {
                final String[] split = rawSecondaryStoragesStr.split(":");
                for (final String str : split) {
                    accepted += ("\n" + str);
                    out.add(str);
                }
            }
        }

        if (out.size() == 0) {
            try {
                final Process process = new ProcessBuilder().command("mount").redirectErrorStream(true).start();
                // Waits for mount to exit, then reads its stdout and stderr together; any failure
                // leaves the output empty, which yields no mounts.
                process.waitFor();
                final InputStream is = process.getInputStream();
                final byte[] buffer = new byte[1024];
                int read;
                while ((read = is.read(buffer)) != -1) {
                    mountOutput = mountOutput + new String(buffer, 0, read);
                }
                is.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
            final String[] lines = mountOutput.split("\n");
            for (String line : lines) {
                // Lines containing "asec" in any case are skipped.
                if (line.toLowerCase(Locale.US).contains("asec")) {
                } else if (line.matches(reg)) {
                    // Example: "/dev/block/vold/179:1 /mnt/ext vfat rw 0 0" matches reg; the
                    // device token contains vold and is skipped, and /mnt/ext is added.
                    String[] parts = line.split(" ");
                    for (String part : parts) {
                        if (part.startsWith("/"))
                            if (!part.toLowerCase(Locale.US).contains("vold")) {
                                // The set drops duplicates, and only newly added paths are
                                // appended to the log text.
                                if (out.add(part)) {
                                    accepted += ("\n" + part);
                                }
                            }
                    }
                }
            }
        }
        Log.d("mountscanner", accepted);

        if (logSteps) LogFileHelper.addLine(accepted);
        setMountFilesRemovable(out);
        return out;
    }

    private static void setMountFilesRemovable(@NonNull HashSet<String> out) {
        ArrayList<File> list = new ArrayList<File>(out.size());
        for (String s : out) list.add(new File(s));
        mountFilesRemovable = list;

    }

    /**
     * True when primary external storage is not removable, meaning it is built in; false before
     * API 9 or when the method is missing.
     */
    public static boolean isExternalReallyInternalStorage() {
        boolean out = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            try {
                out = !Environment.isExternalStorageRemovable();
            } catch (NoSuchMethodError e) {
                out = false;
            }
        }
        return out;
    }

    public static void clearCache() {
        mountFilesRemovable = null;
        mountFilesAll = null;
        mountFilesWritable = null;
    }

    public static ArrayList<File> loadMountFiles(ContentResolver contentResolver) {
        HashSet<String> list = Storage.getRemovableMounts(false);
        // The set keeps primary external storage from being listed twice when it was already found
        // as a removable mount.
        list.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        ArrayList<File> out = new ArrayList<>();
        ArrayList<File> outUntrusted = new ArrayList<>();
        boolean trustIt = false;
        for (String path : list) {
            File f = new File(path);
            if (contentResolver != null) {
                // Probes a child of the mount rather than the mount itself; testNormalWrite
                // creates and removes that child, and the mode is cached under the child's key.
                WriteMode probeWriteMode = getWriteMode(contentResolver, new File(f, "sanotehusnthe"));
                boolean writable = probeWriteMode.equals(Storage.WriteMode.NORMAL);
                if (writable) {
                    try {
                        // StatFs is built only to confirm the path is a usable filesystem; on
                        // IllegalArgumentException the paths are reported to Crashlytics and this
                        // mount is left out.
                        StatFs mount = new StatFs(path);
                        out.add(f);
                        trustIt = true;
                    } catch (IllegalArgumentException e) {
                        String paths = "";
                        for (String s : list) {
                            paths += (s + ", ");
                        }
                        Crashlytics.setString("paths", paths);
                        Crashlytics.logException(e);
                    }
                }
            }
            // Every path is kept here whatever the probe found.
            outUntrusted.add(f);
        }
        // If no path passed, or the resolver was null, every discovered path is returned
        // unfiltered; the order follows HashSet iteration.
        if (!trustIt) out = outUntrusted;

        return out;
    }

    public static long getFreeBytes(File mountFile) {
        return getFreeBytes(mountFile.getPath());
    }

    /**
     * Returns bytes available to the app on the filesystem holding mountPath.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static long getFreeBytes(String mountPath) {
        StatFs mount = new StatFs(mountPath);
        long avail;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            avail = mount.getAvailableBytes();
        } else avail = ((long) mount.getAvailableBlocks()) * mount.getBlockSize();
        return avail;
    }
}
