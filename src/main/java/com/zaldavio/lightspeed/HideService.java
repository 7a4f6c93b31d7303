/*
 * Deletes, hides, shares and unhides lists of media items; when started as a service, it runs the
 * scanners once in the background and then stops itself. The hide, unhide and delete paths each
 * hold a partial wake lock while they walk the list, drive a progress dialog and log counts.
 * Hiding and unhiding pass ids and files to polling worker threads, which drain their queues until
 * the caller raises a finish flag. The static haltService flag and the shared msConn scanner
 * connection are kept between calls.
 */
package com.zaldavio.lightspeed;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.crashlytics.android.Crashlytics;
import com.ghisler.android.TotalCommander.MediaFileFunctions;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.LogFileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.mediahandlers.MediaAnalytics;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.mediahandlers.MediaManager;
import com.zaldavio.vault.views.dialogs.OutOfSpaceDialog;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileProgressListener;

public class HideService extends Service {
    /**
     * Set to true at the start of unhideAndScan and back to false once its items are processed and
     * its wake lock is released.
     */
    public final static AtomicBoolean haltService = new AtomicBoolean(false);
    /**
     * Holds the media scanner connection of the most recently built AsyncPhotoScanner. Because it
     * is static, building a second scanner replaces the first one's connection, and the scanner's
     * worker sets it to null after disconnecting.
     */
    final static AtomicReference<MediaScannerConnection> msConn = new AtomicReference<MediaScannerConnection>(null);

    /**
     * Removes the given items either in one bulk provider call or one by one, and always releases
     * the wake lock and closes the dialog in finally. The list must not be empty: the log line
     * reads its first element, so an empty list throws before anything is removed.
     */
    public static void deleteItems(Context c, ContentResolver cr, ArrayList<MediaItemDetails> itemsForDeletion, @NonNull StaticProgressDialog.ProgressDialogDetails progressDialog) {
        boolean deleteWithMediaScanner = false;

        int i = 0, itemsDeleted = 0;
        int length = itemsForDeletion.size();

        PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Removing Items");

        try {
            wl.acquire();
            String logEnd = " items from collection " + itemsForDeletion.iterator().next().mCollectionId;
            LogFileHelper.addLine("deleting " + length + logEnd);
            
            // Only the first item decides the branch, so the whole list is treated as vaulted or
            // not according to it. Vaulted items are removed by id in one ContentManager.delete
            // call, and the dialog gets no progress for them.
            if (itemsForDeletion.get(0).isVaulted()) {
                int[] ids = new int[itemsForDeletion.size()];
                for (int x = 0; x < ids.length; x++) {
                    ids[x] = itemsForDeletion.get(x).mId;
                }
                itemsDeleted = itemsForDeletion.size();
                ContentManager.delete(c.getContentResolver(), Provider.getContentUri(), ids);
            }
            else {
                // Non-vaulted items report progress per item, e.g. with 4 items the dialog steps
                // from 1/4 through 4/4.
                progressDialog.setTotal(length);
                for (MediaItemDetails itemDetails:itemsForDeletion) {
                    MediaItem mi = MediaItem.buildFromDetails(itemDetails);
                    // The flag passed to delete starts false; once any delete returns true, every
                    // later delete is called with true, and the same flag triggers the rescan
                    // broadcast below.
                    if (mi.delete(cr, deleteWithMediaScanner)) {
                        deleteWithMediaScanner = true;
                    }
                    // Counted whether or not delete returned true, so the log reports items
                    // attempted.
                    itemsDeleted++;
                    progressDialog.updateProgress(++i);
                }
            }
            LogFileHelper.addLine("deleted " + itemsDeleted + logEnd);
        }
        finally {
            wl.release();
            progressDialog.close();
        }
        // Before KitKat, broadcasting ACTION_MEDIA_MOUNTED for external storage makes the system
        // media scanner rescan it; from KitKat on, apps may not send this broadcast, so it is
        // skipped.
        if (deleteWithMediaScanner && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            c.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }

    /**
     * Tallies returned by hideAndQueue: items whose move failed, files still counted as existing
     * after the run, and the source files that ran out of space.
     */
    public static class HideFailures {
        public int failedToCopy, failedToDelete;
        public ArrayList<File> failedOutOfSpaceFiles = new ArrayList<File>();
    }
    /**
     * Vaults each item into the current collection and queues each successful id for bulk removal
     * by an AsyncContentProviderDeleter, then returns the failure tallies. Gallery updates are
     * paused for the run and resumed after the vault is imported back into the provider.
     */
    public static HideFailures hideAndQueue(Context context, ArrayList<MediaItemDetails> itemsForVaulting, @NonNull StaticProgressDialog.ProgressDialogDetails progressDialog) {
        HideFailures result = new HideFailures();
        long time = System.currentTimeMillis();

        int itemTotal = itemsForVaulting.size();

        ContentResolver cr = context.getContentResolver();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vaulting Items");

        int itemsVaulted = 0;
        MediaManager.pauseUpdates();
        AsyncPhotoScanner ps = new AsyncPhotoScanner(context, null);
        AsyncContentProviderDeleter cd = new AsyncContentProviderDeleter(context, null);
        try {
            wl.acquire();
            int collectionId = Settings.getCurrentCollectionId();
            // Progress is per file in percent, so the total is 100 and the listener reports each
            // copy's own percentage, restarting for every item.
            progressDialog.setTotal(100);

            FileProgressListener fileProgressListener = new FileProgressListener() {
                @Override
                public void onFileProgress(int percent) {
                    progressDialog.updateProgress(percent);
                }
            };

            for (int i = 0; i < itemTotal; i++) {
                MediaItem itemForVaulting = MediaItem.buildFromDetails(itemsForVaulting.get(i));

                // The message counts items from one, e.g. the second of three items is shown with
                // 2 and 3.
                progressDialog.setMessage(context.getResources().getQuantityString(R.plurals.dialog_hiding_items_msg, itemTotal, i+1, itemTotal)).update();

                // A result other than these three leaves the tallies unchanged.
                switch(itemForVaulting.vault(cr, collectionId, fileProgressListener)) {
                    case SUCCESS:
                        cd.updateStatus(itemForVaulting.getId());
                        itemsVaulted++;
                        break;
                    case FAILED_ON_MOVE:
                        result.failedToCopy++;
                        break;
                    case FAILED_OUT_OF_SPACE:
                        result.failedOutOfSpaceFiles.add(itemForVaulting.getFilePath());
                        break;
                }

            }

            // Computed by FileHelper.countExistingFiles over the whole input list once the loop
            // ends, not per item.
            result.failedToDelete = FileHelper.countExistingFiles(itemsForVaulting);
        } finally {
            wl.release();
            // Tracked in finally so the counts and the elapsed milliseconds are reported even if
            // vaulting throws.
            MediaAnalytics.trackHiding(itemTotal, itemsVaulted, result.failedToCopy, result.failedToDelete, (int) (System.currentTimeMillis() - time));
        }

        // Raising both finish flags lets the workers exit once their queues are empty; the deleter
        // may still be working after this method returns.
        cd.finish();ps.finish();
        progressDialog.close();

        Scanners.importVaultIntoProvider(context);
        MediaManager.resumeUpdates();

        // The same pre-KitKat rescan broadcast as in deleteItems, sent after every hide run
        // whatever the results.
        if (context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        return result;
    }

    /**
     * Sets a wall-clock alarm milis from now to start the service again, and also starts it at
     * once. AlarmManager.RTC does not wake a sleeping device, so the later start can be delayed
     * until the device wakes.
     */
    public static void setToLaunchLater(Context c, long milis) {
        PendingIntent launchIntent = createIntent(c);

        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long time = System.currentTimeMillis() + milis;
        am.set(AlarmManager.RTC, time, launchIntent);
        c.startService(new Intent(c, HideService.class));
    }

    /**
     * Same as the full overload, with the dialog closed when done.
     */
    public static ArrayList<File> shareFiles(ArrayList<MediaItemDetails> items, WeakReference<AppCompatActivity> appCompatActivityWeakReference, @NonNull StaticProgressDialog.ProgressDialogDetails progressDialogDetails) {
        return shareFiles(items, appCompatActivityWeakReference, true, progressDialogDetails);
    }

    /**
     * Builds the list of files to share. Vaulted items are copied into the share location and
     * their copies returned, while gallery items are returned by their own path without copying.
     * Items whose copy fails are left out, so the result can be shorter than the input.
     */
    public static ArrayList<File> shareFiles(ArrayList<MediaItemDetails> items, WeakReference<AppCompatActivity> appCompatActivityWeakReference, boolean hideDialogWhenDone, @NonNull StaticProgressDialog.ProgressDialogDetails progressDialogDetails) {
        ArrayList<File> filePaths = new ArrayList<File>();
        boolean sdFull = false;

        int size = items.size();
        File shrFile;
        int i = 0, vaultItems = 0, galleryItems = 0;

        // Copies run without progress reporting; the dialog is only closed here, never advanced.
        FileProgressListener listener = new FileProgressListener() {
            @Override
            public void onFileProgress(int percent) {
            }
        };

        for (MediaItemDetails itemDetails:items) {
            MediaItem item = MediaItem.buildFromDetails(itemDetails);
            shrFile = null;

            if (item.isVaulted()) {
                String name = item.getName().toLowerCase(Locale.ENGLISH);
                File dstFile = new File(Settings.getShareLocation(), name);

                try {
                    shrFile = FileHelper.copyFile(item.getFilePath(), dstFile, false, listener);
                }
                catch (Exceptions.NoSpaceLeft e) {
                    sdFull = true;
                } catch (IOException e) {
                    // Other copy errors are only reported to Crashlytics, and the item is dropped
                    // from the result.
                    Crashlytics.logException(e);
                }

                if (shrFile != null) {
                    filePaths.add(shrFile);
                    vaultItems++;
                }
            }
            else {
                filePaths.add(item.getFilePath());

                galleryItems++;
            }
            i++;
        }

        if (vaultItems > 0) LogFileHelper.addLine("shared " + vaultItems + " vault items");
        if (galleryItems > 0) LogFileHelper.addLine("shared " + galleryItems + " gallery items");
        if (hideDialogWhenDone) progressDialogDetails.close();
        if (sdFull) toastSDFull(appCompatActivityWeakReference);
        return filePaths;
    }

    /**
     * Unvaults each item into unvaultDestinationMount, queueing each restored file for media
     * scanning and its id for removal from the vault provider. It then runs the scanners and shows
     * an out-of-space dialog if any item did not fit.
     */
    public static void unhideAndScan(Context context, final ArrayList<MediaItemDetails> itemsForScanning, WeakReference<AppCompatActivity> appCompatActivityWeakReference, File unvaultDestinationMount, @NonNull final StaticProgressDialog.ProgressDialogDetails progressDialogDetails) {
        long time = System.currentTimeMillis();

        haltService.set(true);
        int total = itemsForScanning.size();
        MediaManager.pauseUpdates();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Unvaulting Items");

        AsyncPhotoScanner ps = new AsyncPhotoScanner(context, null);
        final ArrayList<File> outOfSpaceFailures = new ArrayList<File>();

        try {
            wl.acquire();
            LogFileHelper.addLine("unvaulting " + total + "items");

            ContentResolver cr = context.getContentResolver();

            int unvaulted = 0, unvaultedWithoutContentProvider = 0;

            // All MediaItems are built before any unvaulting starts.
            MediaItem[] mediaItems = new MediaItem[itemsForScanning.size()];
            for (int i = 0; i < itemsForScanning.size(); i++) {
                MediaItemDetails itemDetails = itemsForScanning.get(i);
                mediaItems[i] = MediaItem.buildFromDetails(itemDetails);
            }

            // Per-file percent progress, as in hideAndQueue.
            progressDialogDetails.setTotal(100);

            FileProgressListener fileProgressListener = new FileProgressListener() {
                @Override
                public void onFileProgress(int percent) {
                    progressDialogDetails.updateProgress(percent);
                }
            };
            // Drained by a worker that keeps polling until the photo scanner's finish flag is
            // raised, so the ps.finish() call further down also ends this worker.
            LinkedBlockingQueue<Integer> vaultRemovalQueue = new LinkedBlockingQueue<Integer>();
            processVaultRemovalQueue(cr, vaultRemovalQueue, ps.finished);

            for (int i = 0; i < mediaItems.length; i++) {
                MediaItem item = mediaItems[i];
                progressDialogDetails.setMessage(context.getResources().getQuantityString(R.plurals.dialog_unhiding_items_msg, total, (i + 1), total));
                progressDialogDetails.update();
                switch(item.unvault(context, unvaultDestinationMount, fileProgressListener)) {
                    case SUCCESS:
                        unvaulted++;
                        ps.updateStatus(item.getFilePath());

                        try {
                            // LinkedBlockingQueue is unbounded here, so put never waits for space.
                            vaultRemovalQueue.put(item.getId());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case FAILED_OUT_OF_SPACE:
                        outOfSpaceFailures.add(item.getFilePath());
                        break;
                    // The item still counts as unvaulted and is scanned and removed from the vault
                    // like a success; it is only tallied apart for the log.
                    case FAILED_ON_CONTENTPROVIDER:
                        unvaultedWithoutContentProvider++;
                        unvaulted += 1;
                        ps.updateStatus(item.getFilePath());
                        try {
                            vaultRemovalQueue.put(item.getId());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }

            String log = "unvaulted " + unvaulted + " items";
            if (unvaultedWithoutContentProvider > 0) {
                log += " " + unvaultedWithoutContentProvider + " didn't use the ContentProvider";
            }
            LogFileHelper.addLine(log);
        } finally {
            wl.release();
        }

        // Updates, the dialog and haltService are restored only after the loop, so the gallery
        // stays paused for the whole run.
        MediaManager.resumeUpdates();
        progressDialogDetails.close();
        haltService.set(false);

        // The scanners start before ps.finish(), so the photo scanner and the removal worker may
        // still be draining while they run.
        Scanners.runScannersThreaded(context, false);

        ps.finish();

        // If the activity was collected while unvaulting ran, the out-of-space dialog is skipped.
        Activity activity = appCompatActivityWeakReference.get();
        if (outOfSpaceFailures.size() > 0 && activity != null) {
            showOutOfSpaceDialog(activity, unvaultDestinationMount, outOfSpaceFailures);
        }
        Analytics.trackEvent("Statistics", "Unhiding files", "File count", itemsForScanning.size());
        // Elapsed milliseconds divided by 100, e.g. 2,350 ms is tracked as 23 deciseconds.
        Analytics.trackEvent("Statistics", "Unhiding files", "Deciseconds", (int) ((System.currentTimeMillis() - time) / 100));
    }

    /**
     * Sums the sizes of the files that did not fit and shows the dialog on the UI thread with the
     * mount name and its free space; e.g. failures of 3 MB and 2 MB give 5 MB required. The list
     * must not be empty, because the dialog reads its first file.
     */
    public static void showOutOfSpaceDialog(Activity activity, File unvaultDestinationMount, ArrayList<File> outOfSpaceFailures) {
        String mountName = Storage.getMountName(unvaultDestinationMount, activity);
        long freeBytes = Storage.getFreeBytes(unvaultDestinationMount.getPath());
        int itemsFailed = outOfSpaceFailures.size();
        long bytesRequired = 0;
        for (File outOfSpaceFailure : outOfSpaceFailures) {
            bytesRequired += outOfSpaceFailure.length();
        }

        // Copied into a final local because bytesRequired is reassigned in the loop, and the
        // anonymous Runnable can only capture effectively final variables.
        final long finalBytesRequired = bytesRequired;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag passed is true when the first failed file's name lacks the .vdata
                // suffix; only that file is checked.
                OutOfSpaceDialog outOfSpaceDialog = OutOfSpaceDialog.getOutOfSpaceDialog(activity, itemsFailed,
                        !outOfSpaceFailures.get(0).getName().endsWith(".vdata"),
                        mountName, freeBytes, finalBytesRequired);
                outOfSpaceDialog.show();
            }
        });
    }

    /**
     * Starts a thread that deletes queued ids from the vault provider in batches until the queue
     * is empty and finished is true, sleeping one second whenever the queue is empty.
     */
    private static void processVaultRemovalQueue(final ContentResolver cr, final LinkedBlockingQueue<Integer> vaultRemovalQueue, final AtomicBoolean finished) {
        Thread workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!vaultRemovalQueue.isEmpty() || !finished.get()) {
                    // The size is read once and exactly that many ids are polled. Only this thread
                    // removes from the queue, so none of those polls returns null, while ids added
                    // meanwhile wait for the next pass.
                    int size = vaultRemovalQueue.size();

                    if (size > 0) {
                        int[] batchArray = new int[size];
                        for (int j = 0; j < size; j++) {
                            batchArray[j] = vaultRemovalQueue.poll();
                        }
                        ContentManager.delete(cr, Provider.getContentUri(), batchArray);
                    }
                    else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                    }
                }
            }
        });
        workerThread.start();
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any existing pending intent for this same service intent and
     * request code 0 before creating a new one, so only the latest stays valid.
     */
    private static PendingIntent createIntent(Context c) {
        Intent cleanupIntent = new Intent(c, HideService.class);
        return PendingIntent.getService(c, 0, cleanupIntent, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Shows the toast on the UI thread, and only if the activity is still referenced.
     */
    private static void toastSDFull(WeakReference<AppCompatActivity> appCompatActivityWeakReference) {
        final Activity activity = appCompatActivityWeakReference.get();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity, R.string.sd_full_message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Feeds queued files to the media scanner one at a time. The worker thread starts only once
     * the connection reports it is connected, so files queued earlier wait in the queue. It then
     * polls every 50 ms and keeps running while files are queued, finish() has not been called, or
     * scans are outstanding.
     */
    static class AsyncPhotoScanner {
        private final LinkedBlockingQueue<File> unvaultedFiles = new LinkedBlockingQueue<File>();
        private final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Number of scans handed to the connection that have not yet reported completion; it is
         * raised before scanFile and lowered in onScanCompleted or when scanFile throws.
         */
        private final AtomicInteger scanning = new AtomicInteger();

        AsyncPhotoScanner(final Context context, final StaticProgressDialog.ProgressDialogDetails progressDialogDetails) {
            msConn.set(new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
                @Override
                public void onMediaScannerConnected() {
                    Thread workerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while(!unvaultedFiles.isEmpty() || !finished.get() || scanning.get() > 0) {
                                File imageFile = unvaultedFiles.poll();
                                if (imageFile != null) {
                                    if (msConn != null) {
                                        String path = imageFile.getAbsolutePath();
                                        try {
                                            // Falls back to the absolute path when the canonical
                                            // path cannot be resolved.
                                            path = imageFile.getCanonicalPath();
                                        } catch (IOException e) {}
                                        try {
                                            scanning.incrementAndGet();
                                            msConn.get().scanFile(path, null);
                                        } catch (Exception e) {
                                            scanning.decrementAndGet();
                                        }
                                    }
                                }
                                else {
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {}
                                }
                            }

                            // Runs only after the queue is empty, finish() has been called and the
                            // queued scans have completed.
                            if (msConn.get() != null) {
                                msConn.get().disconnect();
                            }

                            if (progressDialogDetails != null) {
                                progressDialogDetails.close();
                            }

                            msConn.set(null);
                        }
                    });
                    workerThread.start();
                }

                @Override
                public void onScanCompleted(String path, Uri uri) {
                    scanning.decrementAndGet();
                }
            }));
            // connect returns at once; onMediaScannerConnected, which starts the worker, is called
            // later.
            msConn.get().connect();
        }

        /**
         * The queue is unbounded, so put does not block and the caller's loop is not held up by
         * scanning.
         */
        void updateStatus(File file) {
            try {
                unvaultedFiles.put(file);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Does not stop the worker at once; it exits only after the queue is drained and
         * outstanding scans complete.
         */
        void finish() {
            this.finished.set(true);
        }
    }

    /**
     * Removes queued ids in bulk through MediaFileFunctions on a thread started by the
     * constructor. Each pass takes every id queued at that moment as one batch, or sleeps 50 ms
     * when none are queued. The thread ends once finish() is set and the queue is empty, closing
     * the dialog if one was given.
     */
    static class AsyncContentProviderDeleter {
        private final LinkedBlockingQueue<Integer> ids = new LinkedBlockingQueue<Integer>();
        private final AtomicBoolean finished = new AtomicBoolean(false);

        AsyncContentProviderDeleter(final Context context, final StaticProgressDialog.ProgressDialogDetails progressDialogDetails) {
            Thread workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while(!ids.isEmpty() || !finished.get()) {
                        // The array length is fixed from one size reading, and only this thread
                        // polls, so every poll returns an id.
                        int[] idArray = new int[ids.size()];
                        for (int i = 0; i < idArray.length; i++) {
                            idArray[i] = ids.poll();
                        }
                        if (idArray.length > 0) {
                            MediaFileFunctions.deleteViaContentProviderInBulk(context.getContentResolver(), idArray);
                        }
                        else {
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {}
                        }
                    }

                    if (progressDialogDetails != null) {
                        progressDialogDetails.close();
                    }
                }
            });
            workerThread.start();
        }

        void updateStatus(Integer id) {
            try {
                ids.put(id);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        void finish() {
            this.finished.set(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Settings.loadPreferences(this);

        Thread cleaner = new Thread(new Runnable() {
            @Override
            public void run() {
                Scanners.runScanners(getApplicationContext(), true);
                stopSelf();
            }
        }, "cleaner");
        // Lowest thread priority, so the pass yields to other threads of the app.
        cleaner.setPriority(Thread.MIN_PRIORITY);
        cleaner.start();
    }
}
