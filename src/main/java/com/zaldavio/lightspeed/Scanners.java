/*
 * Finds vault data files (.vdata) on storage, moves them into the vault's data folder, registers
 * them in the app's content provider, and makes the provider rows match what is actually on disk.
 * runScanners is the entry point. It first handles a pending vault move and cleans up old folders,
 * then, under a partial wake lock, imports captured media, checks the provider against the system
 * MediaStore files table on Honeycomb and later, and walks older vault layouts when a full scan is
 * needed. Progress lives in shared static atomic counters (step, total, imported) and is pushed to
 * one registered UpgradeProgressListener. Two worker threads feed off queues: one passes files to
 * the media scanner, the other bulk-inserts rows, and each keeps draining until its queue is empty
 * and a shared finished flag is true.
 */
package com.zaldavio.lightspeed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.TimeFormatException;
import android.widget.Toast;

import com.velrenix.SyncAdapter;
import com.github.droidfu.App;
import com.zaldavio.help.HelpServiceHelper;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.LogFileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileProgressListener;
import org.apache.commons.io.FileUtils;

public class Scanners {
    /**
     * Set to true for the whole body of runScanners and cleared in its finally block;
     * runScannersThreaded skips and waitForScanner blocks while it is true.
     */
    public final static AtomicBoolean isScanning = new AtomicBoolean(false);
    /**
     * Denominator sent to the listener as pointMax. It starts at 1, and updateV3ToV4 puts it back
     * to 1 after its own move.
     */
    private static final AtomicInteger totalFilesToImport = new AtomicInteger(1);
    /**
     * Holds one of the UpgradeProgressListener STEP_ constants and is read by updateProgress on
     * every report.
     */
    private static final AtomicInteger currentStep = new AtomicInteger(0);
    private static final AtomicInteger totalFilesImported = new AtomicInteger(0);
    /**
     * Only one listener is kept; registering replaces the previous one, and the scanner passes set
     * it back to null when they finish.
     */
    private static final AtomicReference<UpgradeProgressListener> mUpgradeProgressListener = new AtomicReference<>();
    /**
     * Shared between scanPhoto's callbacks and its worker thread; the worker disconnects it and
     * sets it to null once its queue is drained and the run is finished.
     */
    private static MediaScannerConnection msConn;
    /**
     * Stays true while no run is active. runScanners sets it false before importing and true in
     * its finally block, and the media-scan worker keeps polling until it is true and the queue is
     * empty.
     */
    private static AtomicBoolean isFinished = new AtomicBoolean(true);
    /**
     * Files waiting to be handed to the media scanner by the worker that scanPhoto starts.
     */
    private static LinkedBlockingQueue<File> scanQueue = new LinkedBlockingQueue<>();

    /**
     * The check and the set below are two separate steps on the flag; a caller that finds a scan
     * running, or finds HideService.haltService set, returns with nothing done.
     */
    public static void runScanners(Context context, boolean validateVaultLocation) {
        if (isScanning.get() || HideService.haltService.get()) return;

        isScanning.set(true);
        Settings.getDevice();

        // A pending vault move runs before any cleanup or import. When every file moves, it saves
        // the new location through Settings before the later steps ask Settings for folders.
        moveVaultIfNeeded(context);

        if (validateVaultLocation)
            Settings.validateVaultLocation(context);

        // Clean up shared files older than five minutes.
        File shareLocation = Settings.getShareLocation(context);
        // The cutoff passed is the current time minus 300,000 ms (5 × 60 × 1000), so a file shared
        // 4 minutes ago is older than nothing and is not past the cutoff.
        FileHelper.deleteTree(shareLocation, System.currentTimeMillis() - (5 * 60 * 1000), true, false);

        cleanUpCache();

        // Give vault files that lost their extension a proper file name.
        fixExtensionlessVaultFiles(context.getContentResolver());

        // A partial wake lock keeps the CPU running through the imports; the finally block
        // releases it even when an import throws.
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Importing Items");
        try {
            wakeLock.acquire();

            // Must be false before scannerGingerbread starts scanPhoto, otherwise the media-scan
            // worker would see an empty queue plus a finished flag and stop at once.
            isFinished.set(false);

            importCapturedMedia(context);
            // MediaStore.Files and Cursor.getType need API 11, so the reconciliation pass runs
            // only on Honeycomb and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                scannerHoneycombPlus(context);

            // The older directory-based pass runs on every version, after the reconciliation above
            // where that applies.
            scannerGingerbread(context);
            // Read again after scannerGingerbread used it; marking the full scan done here means
            // the next run skips the directory walk, and a sync is queued for the provider's
            // authority.
            if (Settings.isFullScanNeeded(context)) {
                Settings.setFullScanCompleted(context);
                SyncAdapter.queueSync(Provider.getProviderAuthority(context));
            }
        } finally {
            wakeLock.release();
            // Runs whether or not an import threw, so progress reports show completion and later
            // runs are not blocked by a stale isScanning.
            currentStep.set(UpgradeProgressListener.STEP_COMPLETE);
            isFinished.set(true);
            isScanning.set(false);
        }
        LogFileHelper.addLine("vault has " + ContentManager.getVaultSize(context) + " items");
    }

    /**
     * The LIKE pattern '%._____' matches paths ending in a dot and exactly five characters, so
     * "x.vdata" is excluded and "x" or "x.jpg" is selected; deleted rows are ignored. Each
     * selected file is renamed inside its own folder to a newly generated vault file name, a row
     * for the new file is added, and only then is the old row removed.
     */
    private static void fixExtensionlessVaultFiles(ContentResolver cr) {
        String selection = "_data NOT LIKE '%._____' AND is_deleted=0";
        ContentProviderClient provider = cr.acquireContentProviderClient(Provider.getContentUri());
        try {
            Cursor cursor = provider.query(Provider.getContentUri(), null, selection, null, null);
            if (cursor != null) {
                DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(cursor);
                // The loop walks every selected row; on an empty cursor moveToFirst leaves it
                // after the last row, so the loop body never runs.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    MediaItem brokenMI = new MediaItem(cursor, cIndex);
                    File brokenFile = brokenMI.getFilePath();
                    // Only the name of the generated vault file is used; the file stays in its
                    // original parent folder, and uniqueFile is asked for a name that does not
                    // clash there.
                    File fixedFile = FileHelper.uniqueFile(new File(brokenFile.getParentFile(), MediaItem.generateUniqueVaultFile().getName()));
                    // When the rename fails, both the file and its old row stay as they are, so
                    // the same row is selected again on the next run.
                    if (brokenFile.renameTo(fixedFile)) {
                        // The new row is written before the old one is deleted, so the file always
                        // has a row in between.
                        new MediaItem(fixedFile).addToVaultDB(provider, false);
                        brokenMI.delete(cr, false);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
                provider.release();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    /**
     * Does nothing unless Settings holds a pending target folder.
     */
    private static void moveVaultIfNeeded(Context context) {
        File vaultFolderBeingMovedTo = Settings.getVaultFolderBeingMovedTo();
        if (vaultFolderBeingMovedTo == null) {
            return;
        }


        File vaultDataFile = Settings.getVaultDataFile(context);

        // Delete the database rows of the files in the old vault
        context.getContentResolver().delete(Provider.getContentUri(context), "_data like ?", new String[]{vaultDataFile.getAbsolutePath() + "%"});

        final StaticProgressDialog.ProgressDialogDetails dialogDetails = StaticProgressDialog.build(false, "Moving your vault");
        // The total is 100 because the listener below reports a percentage for the file being
        // moved; the overall count is carried in the message instead.
        dialogDetails.setTotal(100);
        File[] files = vaultDataFile.listFiles();
        boolean allMoved = true;
        if (files != null) {
            int length = files.length;
            File dstFolder = new File(vaultFolderBeingMovedTo, "data");
            // Forwards each per-file percentage to the dialog, so the bar restarts for every file.
            FileProgressListener listener = new FileProgressListener() {
                @Override
                public void onFileProgress(int percent) {
                    dialogDetails.updateProgress(percent);
                }
            };
            for (int i = 0; i < files.length; i++) {

                File file = files[i];
                try {
                    // The first count picks the plural form, and i + 1 and length fill the
                    // message; the third of ten files gives 3 and 10.
                    dialogDetails.setMessage(context.getResources().getQuantityString(R.plurals.dialog_moving_vault_items_msg, length, i + 1, length)).update();
                    // Make sure there are no conflicting files when moving to the new vault directory
                    try {
                        // A FileExistsException means a file of that name is already in the target
                        // folder; the catch moves this file under a name from
                        // FileHelper.uniqueFile instead of overwriting.
                        FileUtils.moveToDirectory(file, dstFolder, true, listener);
                    } catch (FileExistsException e) {
                        File dstFile = FileHelper.uniqueFile(new File(dstFolder, file.getName()));
                        FileUtils.moveFile(file, dstFile, listener);
                    }
                } catch (IOException e) {
                    // One failed file marks the whole move as incomplete but does not stop the
                    // loop, so the other files still move.
                    allMoved = false;
                    e.printStackTrace();
                }
            }
        }
        if (!allMoved) {
            // The old location and the pending move stay, so the next run imports the files left
            // there and tries the move again.
            dialogDetails.close();
            return;
        }
        // Move the logs to the new location
        LogFileHelper.moveAndMergeLogsAsNeeded(context, new File(vaultFolderBeingMovedTo, ".nomedia"));
        // The external log file is deleted only after its lines were merged into the new location.
        LogFileHelper.getExternalLogFile(context).delete();
        try {


            // All three deletions share one try block, so if the first throws, the later folders
            // are not deleted on this run.
            FileUtils.deleteDirectory(Settings.getShareLocation(context));
            FileUtils.deleteDirectory(Settings.getMistaggedLocation(context));
            FileUtils.deleteDirectory(Settings.getCaptureLocation(context));
        } catch (IOException e) {
            e.printStackTrace();
        }


        // The old data folder is removed before the new location is saved.
        FileHelper.deleteFile(vaultDataFile);
        // The new location is saved only after every file has moved. Clearing the pending target
        // stops the next run from moving again.
        Settings.setVaultLocation(vaultFolderBeingMovedTo.getAbsolutePath());
        Settings.setVaultFolderBeingMovedTo(null);
        dialogDetails.close();
    }

    /**
     * Removes leftover cache and thumbnail folders of the version 2 layout under
     * Config.PATH_VAULT_V2. Only the direct children are deleted here, before
     * FileHelper.deleteFile is called on each folder, and then the version 2 Videos folder is
     * handed to FileHelper.deleteFile.
     */
    private static void cleanUpCache() {
        File[] caches = {new File(Config.PATH_VAULT_V2, "Images/cache/"), new File(Config.PATH_VAULT_V2, "Images/thumbnails/")};
        for (File cache : caches) {
            File[] files = cache.listFiles();
            if (files != null)
                for (File file : files)
                    file.delete();

            FileHelper.deleteFile(cache);
        }
        FileHelper.deleteFile(new File(Config.PATH_VAULT_V2, "Videos/"));
    }

    /**
     * Runs the MediaStore reconciliation, reports completion, then drops the listener, so later
     * reports go nowhere until a listener registers again.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void scannerHoneycombPlus(Context context) {
        ContentResolver cr = context.getContentResolver();
        rebuildDatabaseFromFilesContentProvider(context,cr);
        currentStep.set(UpgradeProgressListener.STEP_COMPLETE);
        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
        mUpgradeProgressListener.set(null);
    }


    private static void scannerGingerbread(Context context) {

        // updateV3ToV4 runs before the full-scan check and moves loose files at the vault root
        // into its data folder.
        File vaultyFile = Settings.getVaultyFile(context);
        updateV3ToV4(vaultyFile);
        boolean doFullScan = Settings.isFullScanNeeded(context);

        // Started on every run, not only full scans; its worker lives until runScanners sets
        // isFinished in its finally block.
        scanPhoto(context, scanQueue, isFinished);
        if (doFullScan) {
            LogFileHelper.addLine("started full scan");
            importV2Vault(context);

            Set<File> importV3Files = findImportV3Files(context);

            // Import any vdata files already in the data directory
            File[] vaultFiles = Settings.getVaultDataFile(context).listFiles();


            // The array is sized for both sources; 3 found files plus 5 in the data folder give 8
            // slots, found files first. Files that findImportV3Files already moved into the data
            // folder appear in both lists, and importIntoProvider collapses them because it keys
            // files by path.
            int length = importV3Files.size() + (vaultFiles != null ? vaultFiles.length : 0);
            File[] filesToImport = new File[length];
            int i = 0;
            for (File importV3File : importV3Files) {
                filesToImport[i] = importV3File;
                i++;
            }

            if (vaultFiles != null) {
                for (File vaultFile : vaultFiles) {
                    filesToImport[i] = vaultFile;
                    i++;
                }
            }
            importIntoProvider(context, filesToImport);
            currentStep.set(UpgradeProgressListener.STEP_COMPLETE);
            updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
            mUpgradeProgressListener.set(null);
            LogFileHelper.addLine("Scan completed");
        }
    }

    /**
     * Connects to the system media scanner. Once connected, a worker thread passes each queued
     * file to scanFile by canonical path, and onScanCompleted deletes the MediaStore row the scan
     * just created.
     */
    private static void scanPhoto(final Context context, final LinkedBlockingQueue<File> unvaultedFiles, final AtomicBoolean finished) {
        msConn = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
            public void onMediaScannerConnected() {
                Thread workerThread = new Thread(new Runnable() {
                    public void run() {
                        // The loop ends only when the queue is empty and the finished flag is
                        // true; a file queued after the flag is set is still scanned while the
                        // queue is non-empty.
                        while (!unvaultedFiles.isEmpty() || !finished.get()) {
                            File imageFile = unvaultedFiles.poll();
                            if (imageFile != null) {
                                if (msConn != null) {
                                    String path = imageFile.getAbsolutePath();
                                    try {
                                        // The canonical path replaces the absolute one when it
                                        // resolves; on IOException the absolute path is kept.
                                        path = imageFile.getCanonicalPath();
                                    } catch (IOException e) {
                                    }
                                    try {

                                        msConn.scanFile(path, null);
                                    } catch (Exception e) {
                                        // Catch everything to keep the scanner alive
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    // With nothing queued, the worker checks again every 50 ms
                                    // instead of blocking on the queue, so it notices the finished
                                    // flag.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                        if (msConn != null)
                            msConn.disconnect();
                        // Cleared after disconnecting so the null checks above skip any later use
                        // of the closed connection.
                        msConn = null;
                    }
                }
                );
                workerThread.start();
            }

            public void onScanCompleted(String path, Uri uri) {
                // delete newly scanned images from the media store
                List<String> parts = uri.getPathSegments();
                String[] selParams = new String[1];
                selParams[0] = parts.get(parts.size() - 1);
                context.getContentResolver().delete(uri, "_id=?", selParams);
            }
        }

        );
        msConn.connect();
    }

    /**
     * Synchronized on the class, so concurrent callers import one after another. Files are
     * deduplicated against each other and against paths already in the provider, then each is
     * loaded as a MediaItem and its values are queued for the importer thread started below.
     */
    private synchronized static void importIntoProvider(Context context, File[] files) {
        ContentResolver cr = context.getContentResolver();

        if (files != null) {

            // Key files by canonical path so the same file reached through different paths is only imported once.
            HashMap<String, File> fileMap = new HashMap<String, File>(files.length);

            // Maps a parent folder path to its canonical form, so each folder is resolved once
            // even when many files share it.
            CanonicalPathCache canonicalPathCache = new CanonicalPathCache();


            for (File file : files) {
                String canonicalParent = canonicalPathCache.getCanonicalParent(file);

                if (canonicalParent == null) {
                    // Fall back to the absolute path if the canonical one can't be resolved.
                    fileMap.put(file.getAbsolutePath(), file);
                } else {
                    // Keys combine the canonical parent with the file name. If "/a/link" resolves
                    // to "/a/real", then "/a/link/x.vdata" and "/a/real/x.vdata" share the key
                    // "/a/real/x.vdata" and only one is kept.
                    fileMap.put(new File(canonicalParent, file.getName()).getPath(), file);
                }
            }

            // Column 0 of this cursor is read as the stored file path.
            Cursor fileCursor = ContentManager.queryVaultFiles(context, cr, null, null);
            // Checked because calling getString after moveToFirst on an empty cursor would fail.
            if (fileCursor.getCount() > 0) {
                fileCursor.moveToFirst();
                do {
                    String path = fileCursor.getString(0);
                    // Both the stored path and its canonical form are removed, so a file already
                    // in the provider is skipped whichever form its key took.
                    fileMap.remove(path);

                    // Also dedupe with real path
                    File file = new File(path);
                    String canonicalParent = canonicalPathCache.getCanonicalParent(file);
                    if (canonicalParent != null)
                        fileMap.remove(new File(canonicalParent, file.getName()).getPath());

                } while (fileCursor.moveToNext());
            }
            fileCursor.close();

            StaticProgressDialog.ProgressDialogDetails progressDialogDetails = StaticProgressDialog.build(false, context.getString(R.string.import_progress_dialog_importing));

            long startTime = System.currentTimeMillis();
            // The count is taken after deduplication, so totals and the estimate cover only new
            // files.
            int length = fileMap.size();

            totalFilesToImport.set(length);
            int i = 0;
            currentStep.set(UpgradeProgressListener.STEP_IMPORTING);

            final AtomicBoolean finishedImporting = new AtomicBoolean(false);
            final LinkedBlockingQueue<ContentValues> importingQueue = new LinkedBlockingQueue<>();
            // The consumer starts before anything is queued and keeps running until
            // finishedImporting is set and the queue is drained.
            startImporter(cr, importingQueue, finishedImporting);


            progressDialogDetails.setTotal(length).moveToTop();
            for (File file : fileMap.values()) {
                // Set to the number of files handled before this one, so the first file reports 0.
                totalFilesImported.set(i);
                i++;
                // Save the vdata into the providers

                MediaItem mi = new MediaItem();
                // A file that fails to load is skipped without being queued, but it still counts
                // toward i and the progress.
                if (mi.loadFromVDataFile(file, false)) {
                    try {
                        importingQueue.put(mi.getContentValues());
                    } catch (InterruptedException ignored) {
                    }

                    long timeElapsed = System.currentTimeMillis() - startTime;
                    if (timeElapsed > 20 * 1000) {
                        // The estimate waits until 20 s have passed. After 30,000 ms with i = 100
                        // of 400 files, 300 ms per file times 300 left gives 90,000 ms, reported
                        // as 90 s; the dialog bar moves only in this branch.
                        long timeRemaining = ((timeElapsed / i) * (length - i)) / 1000;
                        updateProgress((int) timeRemaining);
                        progressDialogDetails.updateProgress(i);
                    } else {
                        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
                    }
                }
            }

            // Tells the importer thread to stop once its queue is empty; this method then returns
            // while that thread may still be inserting.
            finishedImporting.set(true);
            progressDialogDetails.close();

        }
        // Runs even when files is null, so the report shows imported equal to total.
        totalFilesImported.set(totalFilesToImport.get());


        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);

    }

    /**
     * Each pass takes the current queue size and polls exactly that many values; since only this
     * thread removes items, all of them are present. With 37 queued, one bulkInsert of 37 rows
     * runs, and with none queued the thread sleeps for one second.
     */
    private static void startImporter(final ContentResolver cr, final LinkedBlockingQueue<ContentValues> importingQueue, final AtomicBoolean finished) {

        Thread workerThread = new Thread(new Runnable() {
            public void run() {
                while (!importingQueue.isEmpty() || !finished.get()) {
                    int size = importingQueue.size();
                    if (size > 0) {
                        ContentValues[] batchArray = new ContentValues[size];
                        for (int j = 0; j < size; j++) {
                            batchArray[j] = importingQueue.poll();
                        }
                        cr.bulkInsert(Provider.getContentUri(), batchArray);
                    } else {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ignored) {
                        }

                    }
                }
            }
        });
        workerThread.start();

    }

    /**
     * Reads the shared counters at call time and reports them; it does nothing when no listener is
     * registered, and it runs on whichever thread calls it.
     */
    private static void updateProgress(int remainingTimeSeconds) {
        final UpgradeProgressListener upgradeProgressListener = mUpgradeProgressListener.get();
        if (upgradeProgressListener != null) {
            upgradeProgressListener.onUpdateProgress(currentStep.get(), totalFilesToImport.get(), totalFilesImported.get(), remainingTimeSeconds);
        }
    }


    /**
     * The AsyncTask is created and executed inside runOnUiThread, so its onPreExecute and
     * onPostExecute run on the UI thread while the scan runs in the background.
     */
    public static void runScannersAsync(final Activity context, final boolean validateVaultLocation) {
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AsyncTask<Integer, Integer, Integer> task = new AsyncTask<Integer, Integer, Integer>() {

                    public StaticProgressDialog.ProgressDialogDetails progressDialog;

                    @Override
                    protected Integer doInBackground(Integer... params) {
                        // Waiting first keeps runScanners from returning early because another
                        // scan still holds isScanning; the halt flag can still make it return with
                        // nothing done.
                        waitForScanner();
                        runScanners(context, validateVaultLocation);
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Integer result) {
                        // The toast and the dialog close run after runScanners returns, whether or
                        // not it did any work.
                        Toast.makeText(context, R.string.scan_completed, Toast.LENGTH_LONG).show();
                        progressDialog.close();
                    }

                    @Override
                    protected void onPreExecute() {
                        progressDialog = StaticProgressDialog.build(true, context.getString(R.string.import_progress_dialog_importing)).setMessage(context.getString(R.string.scanning_for_old_vaults)).update();
                    }

                    @Override
                    protected void onProgressUpdate(Integer... values) {

                    }
                };
                task.execute(null, null);

            }
        });
    }

    /**
     * Starts a scan on a new thread unless one is already running; MAX_PRIORITY - 2 equals
     * priority 8.
     */
    public static void runScannersThreaded(final Context context, final boolean validateLocation) {
        if (!isScanning.get()) {
            Thread scannerThread = new Thread("scanner") {
                public void run() {
                    runScanners(context, validateLocation);
                }

            };
            scannerThread.setPriority(Thread.MAX_PRIORITY - 2);
            scannerThread.start();
        }
    }

    /**
     * Searches every mount point returned by Storage with a depth of 4 and gathers the results
     * into one set, so a file reached twice is listed once.
     */
    private static Set<File> findImportV3Files(Context context) {
        ArrayList<File> files = Storage.getAllMountFiles();
        HashSet<File> filesToImport = new HashSet<File>();
        for (File file : files) {
            findImportV3Files(context, filesToImport, file, 4);
        }
        return filesToImport;
    }

    /**
     * Lists dirToScan with a filter that also collects folders for the next pass and deletes cache
     * folders as it goes; it accepts only names ending in ".vdata". Each accepted file is then
     * moved into the vault data folder, or left in place if that fails, and added to
     * filesToImport.
     */
    private static Set<File> findImportV3Files(final Context context, Set<File> filesToImport, File dirToScan, int depth) {
        final ArrayList<File> dirsToScanOnNextPass = new ArrayList<File>();

        {
            // Reports the scanning step once, not on every folder visited.
            if (currentStep.get() != UpgradeProgressListener.STEP_SCANNING) {
                currentStep.set(UpgradeProgressListener.STEP_SCANNING);
                updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
            }

            //Scan Vaulty files
            String[] filePaths = dirToScan.list(new FilenameFilter() {
                // The current vault folder is excluded so its own files are not imported a second
                // time.
                File vault = Settings.getVaultyFile(context);

                @Override
                public boolean accept(File dir, String filename) {
                    // A Vaulty folder other than the current vault queues itself and its .temp,
                    // .capture and data subfolders for the next pass, and its cache and .sdata
                    // folders are deleted. The folder name itself is never accepted as a file.
                    if (filename.equalsIgnoreCase(".Vaulty") || filename.equalsIgnoreCase("vaulty")) {
                        File file = new File(dir, filename);
                        if (!file.getAbsolutePath().equalsIgnoreCase(vault.getAbsolutePath())) {
                            String[] files = file.list();
                            if (files != null) {
                                dirsToScanOnNextPass.add(file.getAbsoluteFile());
                                // These subfolders are queued without checking that they exist;
                                // list returns null for a missing folder, and that case is skipped
                                // below.
                                dirsToScanOnNextPass.add(new File(file, ".temp"));
                                dirsToScanOnNextPass.add(new File(file, ".capture"));
                                dirsToScanOnNextPass.add(new File(file, "data"));
                                File cacheDir = new File(file, "cache");
                                FileHelper.deleteTree(cacheDir, 0, true, true);

                                File sdataDir = new File(file, ".sdata");
                                FileHelper.deleteTree(sdataDir, 0, true, true);

                            }
                        }
                        return false;
                    } else if (filename.endsWith(".vdata")) {
                        return true;
                    } else if (!filename.contains(".")) {
                        File file = new File(dir, filename);
                        if (file.isDirectory()) {
                            dirsToScanOnNextPass.add(file);
                            // A folder with the same name as the version 3 vault also has its
                            // .temp folder queued and its cache and .sdata folders deleted.
                            if (filename.equalsIgnoreCase(Config.PATH_VAULT_V3.getName())) {
                                dirsToScanOnNextPass.add(new File(file, ".temp"));
                                File cacheDir = new File(file, "cache");
                                FileHelper.deleteTree(cacheDir, 0, true, true);

                                File sdataDir = new File(file, ".sdata");
                                FileHelper.deleteTree(sdataDir, 0, true, true);
                            }
                        }
                    }
                    return false;
                }
            });

            if (filePaths != null) {


                // The totals are reset for every folder that lists successfully, so progress
                // covers the current folder only.
                totalFilesToImport.set(filePaths.length);
                totalFilesImported.set(0);


                App.getContext().getContentResolver();

                //Move these files to proper data location and add them to import list
                currentStep.set(UpgradeProgressListener.STEP_MOVING);

                File vaultDataFile = Settings.getVaultDataFile(context);
                HashSet<String> skippablePaths = new HashSet<>();
                for (String path : filePaths) {

                    File srcFile = new File(dirToScan, path);
                    String parent = srcFile.getParent();
                    if (!skippablePaths.contains(parent)) {
                        File dstFile = new File(vaultDataFile, path);
                        // For a taken name the loop tries "1" + path, then "2" + path, and so on;
                        // if "x.vdata" and "1x.vdata" both exist, the file becomes "2x.vdata".
                        for (int i = 0; dstFile.exists(); dstFile = new File(vaultDataFile, i + path)) {
                            i++;
                        }
                        // A failed rename imports the file where it is and records its folder, so
                        // later files from that folder are imported in place without trying to
                        // move them.
                        if (srcFile.renameTo(dstFile)) {
                            filesToImport.add(dstFile);
                        } else {
                            filesToImport.add(srcFile);
                            skippablePaths.add(parent);
                        }
                        totalFilesImported.incrementAndGet();
                        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
                    } else {
                        // Moving out of this folder failed before, import the file where it is
                        filesToImport.add(srcFile);
                    }

                }


            }
        }
        // Calls start at 4 and the call at 0 still lists its folder, so a mount root and four
        // nested levels below it are searched.
        if (depth > 0) {
            for (File file : dirsToScanOnNextPass) {
                findImportV3Files(context, filesToImport, file, depth - 1);
            }
        }
        return filesToImport;
    }

    /**
     * Builds the set of .vdata paths known to the system MediaStore, then walks the provider's
     * rows and sorts each id into restored, missing or deleted, depending on its flags and whether
     * the file exists. Files the MediaStore knows but the provider does not are moved into the
     * vault data folder or imported, and the flag changes are written in batches at the end.
     */
    private static void rebuildDatabaseFromFilesContentProvider(Context context, ContentResolver cr) {
        HashSet<String> wildVdata = getVdataFromFilesContentProvider(cr);


        // The columns read from the provider below
        String[] projection = new String[]{"_data", "_id", "is_deleted", "is_missing"};

        // Query our provider for .vdata files we are watching
        Cursor appQuery = cr.query(Provider.getContentUri(), projection, "_data LIKE \"/%\"", null, null);

        if (appQuery != null) {
            
            // These will used later on in the method, but we need a defined scope for them
            ArrayList<Integer> vdataMissing = new ArrayList<>();
            ArrayList<Integer> vdataDeleted = new ArrayList<>();
            ArrayList<Integer> vdataRestored = new ArrayList<>();

            try {

                totalFilesToImport.set(appQuery.getCount());
                appQuery.moveToFirst();

                // Column numbers for the columns we are reading from
                int dataColumnIndex = appQuery.getColumnIndex("_data");
                int deletedColumnIndex = appQuery.getColumnIndex("is_deleted");
                int missingColumnIndex = appQuery.getColumnIndex("is_missing");
                int idColumnIndex = appQuery.getColumnIndex("_id");

                // Loop through the database results
                while (!appQuery.isAfterLast()) {
                    // Set to the cursor position plus one, so the row at position 0 reports 1
                    // done.
                    totalFilesImported.set(appQuery.getPosition() + 1);

                    boolean deleted = appQuery.getInt(deletedColumnIndex) != 0;
                    boolean missing = appQuery.getInt(missingColumnIndex) != 0;
                    int id = appQuery.getInt(idColumnIndex);

                    String path = appQuery.getString(dataColumnIndex);

                    boolean exists = new File(path).exists();
                    updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);

                    // If we are watching this file, remove it from our list to
                    // add to the provider.
                    boolean removedSomething = wildVdata.remove(path);

                    // Depending on these conditions, we mark files restored, deleted or missing
                    if (removedSomething) {
                        // The file exists but is not marked as such in the provider
                        if (missing && exists) {
                            vdataRestored.add(id);
                        } else if (!missing && !exists) {
                            if (deleted) {
                                vdataDeleted.add(id);
                            } else {
                                vdataMissing.add(id);
                            }
                        }

                    } else if (!deleted) {
                        // Do the database and external file systems agree about the
                        // existence or lack thereof of this file?
                        if (!missing && !exists) {
                            vdataMissing.add(id);
                        } else if (missing && exists) {
                            vdataRestored.add(id);
                        }
                    }

                    appQuery.moveToNext();

                }

            } catch (IllegalStateException e) {
                e.printStackTrace();
                // Returns before any flag updates or imports, and the finally block still closes
                // the cursor.
                return;
            } finally {
                appQuery.close();
            }


            // Files that moveToVaultDir reports as already in place or moved leave the set; only
            // those whose rename failed are passed below to importIntoProvider, at their current
            // path.
            for (Iterator<String> iterator = wildVdata.iterator(); iterator.hasNext(); ) {
                final String next = iterator.next();
                if (moveToVaultDir(new File(next))) {
                    iterator.remove();
                }
            }

            final File[] newVdataFiles = new File[wildVdata.size()];
            int i = 0;
            for (String path : wildVdata) {
                newVdataFiles[i++] = new File(path);
            }

            importIntoProvider(context, newVdataFiles);

            if (vdataRestored.size() > 0) {
                // batch 'em all to save DB perf
                int[] ids = new int[vdataRestored.size()];
                for (int j = 0; j < vdataRestored.size(); j++) {
                    ids[j] = vdataRestored.get(j);
                }
                // Restored rows are written in one call that clears their missing flag.
                ContentManager.setMissing(cr, false, ids);
            }
            if (vdataMissing.size() > 0) {
                // batch 'em all to save DB perf
                int[] ids = new int[vdataMissing.size()];
                for (int j = 0; j < vdataMissing.size(); j++) {
                    ids[j] = vdataMissing.get(j);
                }
                try {
                    // Records how many ids went missing out of the current vault size.
                    HelpServiceHelper.recordEvent(ids.length + " items missing of " + ContentManager.getVaultSize(context));
                } catch (TimeFormatException e) {
                    // can't do anything.
                }
                LogFileHelper.addLine(vdataMissing.size() + " items went missing");

                // Missing rows are first flagged, then passed to deleteMissing, and the settings
                // record that files went missing and reset the last drive update to 0.
                ContentManager.setMissing(cr, true, ids);
                ContentManager.deleteMissing(cr, ids);
                Settings.setFilesMissing(true);
                Settings.setLastDriveUpdate(0);
            }
            if (vdataDeleted.size() > 0) {
                // batch 'em all to save DB perf
                int[] ids = new int[vdataDeleted.size()];
                for (int j = 0; j < vdataDeleted.size(); j++) {
                    ids[j] = vdataDeleted.get(j);
                }
                // Deleted rows whose files are gone are only flagged missing here, not passed to
                // deleteMissing.
                ContentManager.setMissing(cr, true, ids);
            }

        }
    }

    /**
     * Queries the MediaStore external files table for paths ending in ".vdata" but not inside a
     * ".temp" folder. It returns an empty set when the query throws SQLiteException or returns
     * null, and a partial set if reading stops with IllegalStateException.
     */
    private static HashSet<String> getVdataFromFilesContentProvider(ContentResolver cr) {
        Uri externalFileContentUri = MediaStore.Files.getContentUri("external");
        String[] projection = {MediaStore.Files.FileColumns.DATA};

        Cursor systemQuery = null;
        try {
            systemQuery = cr.query(externalFileContentUri, projection, MediaStore.Files.FileColumns.DATA + " LIKE \"%.vdata\" AND NOT " + MediaStore.Files.FileColumns.DATA + " LIKE \"%/.temp/%.vdata\"", null, null);
        } catch (SQLiteException e) {
        }

        HashSet<String> wildVdata = null;

        if (systemQuery != null) {
            try {
                wildVdata = new HashSet<String>(systemQuery.getCount());

                systemQuery.moveToFirst();

                final int dataColumnIndex = systemQuery.getColumnIndex(MediaStore.Files.FileColumns.DATA);
                while (!systemQuery.isAfterLast()) {

                    final String path = systemQuery.getString(dataColumnIndex);

                    wildVdata.add(path);

                    systemQuery.moveToNext();
                }
            } catch (IllegalStateException e) {
            } finally {
                systemQuery.close();
            }
        }
        if (wildVdata == null) {
            wildVdata = new HashSet<String>();
        }
        return wildVdata;
    }

    /**
     * Returns true without renaming when the file is already at its data folder path, because
     * File.equals compares the two paths.
     */
    private static boolean moveToVaultDir(File item) {
        File dstFile = new File(Settings.getVaultDataFile(App.getContext()), item.getName());
        if (dstFile.equals(item)) {
            return true;
        } else {
            // A file of the same name already in the data folder is kept: this one gets a new name.
            return item.renameTo(FileHelper.uniqueFile(dstFile));
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static ContentValues rowToContentValues(Cursor query) {
        ContentValues cv = new ContentValues();
        for (int i = 0, columnCount = query.getColumnCount(); i < columnCount; i++) {
            String columnName = query.getColumnName(i);

            switch (query.getType(i)) {
                case Cursor.FIELD_TYPE_BLOB:
                    cv.put(columnName, query.getBlob(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    cv.put(columnName, query.getFloat(i));
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    cv.put(columnName, query.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_NULL:
                case Cursor.FIELD_TYPE_STRING:
                    cv.put(columnName, query.getString(i));
                    break;

            }
        }
        return cv;
    }

    /**
     * For every version 2 vault found, the Images and Videos folders lose their cache and
     * thumbnails, each media or ".txt" file in them is vaulted into the main collection with a
     * restore path in the camera folder, and each folder is then deleted.
     */
    private static ArrayList<File> importV2Vault(final Context context) {

        final StaticProgressDialog.ProgressDialogDetails progressDialogDetails = StaticProgressDialog.build(true, R.string.updating_vault);

        ArrayList<File> filesToImport = new ArrayList<>();
        HashSet<String> vaults = FileHelper.findV2Vaults(context);
        ArrayList<String> vaultFolders = new ArrayList<>();

        vaultFolders.add("Images");
        vaultFolders.add("Videos");

        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                String name = file.getName();
                // Accepts non-folders whose name ends in ".txt" or that FileHelper.isMedia
                // accepts.
                return (name.endsWith(".txt") || FileHelper.isMedia(name)) && !file.isDirectory();
            }
        };
        if (vaults != null) {
            final ContentResolver cr = App.getContext().getContentResolver();

            for (String vault : vaults) {
                for (String vaultFolder : vaultFolders) {
                    File vaultFile = new File(vault, vaultFolder);

                    //Nuke the cache dir
                    File cacheDir = new File(vaultFile, "cache");
                    FileHelper.deleteTree(cacheDir, 0, true, true);
                    File thumbnailDir = new File(vaultFile, "thumbnails");
                    FileHelper.deleteTree(thumbnailDir, 0, true, true);
                    File[] files = vaultFile.listFiles(filter);

                    progressDialogDetails.moveToTop();
                    if (files != null) {
                        for (File file : files) {

                            // replace removes every ".txt" in the name, so "photo.jpg.txt" gets
                            // the restore name "photo.jpg".
                            File restorePath = new File(Config.PATH_CAMERA, file.getName().replace(".txt", ""));

                            MediaItem mi = new MediaItem();
                            mi.loadFromFile(file, restorePath);

                            progressDialogDetails.setMessage(mi.getName()).update();

                            mi.vault(cr,Settings.MAIN_VAULT_COLLECTION_ID, null);

                        }
                    }

                    // The folder is deleted after its files are vaulted, whatever each vault call
                    // returned.
                    FileHelper.deleteFile(vaultFile);
                }

            }


        }
        progressDialogDetails.close();
        return filesToImport;
    }


    /**
     * Pushes the current counters at once, so a listener that registers during a scan sees the
     * present state without waiting for the next report.
     */
    public static void registerUpgradeProgressListener(UpgradeProgressListener upgradeProgressListener) {
        mUpgradeProgressListener.set(upgradeProgressListener);
        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
    }

    /**
     * Moves each regular file at the vault root, except ".nomedia", into its data subfolder;
     * folders stay where they are, and a file that fails to move is skipped without a report.
     */
    private static void updateV3ToV4(@NonNull File vaultyFile) {
        File[] files = vaultyFile.listFiles();
        if (files != null) {
            File destDir = new File(vaultyFile, "data");
            destDir.mkdirs();
            totalFilesToImport.set(files.length);
            totalFilesImported.set(0);
            currentStep.set(UpgradeProgressListener.STEP_MOVING);

            for (File file : files) {
                if (file.isFile() && !file.getName().equalsIgnoreCase(".nomedia")) {
                    File dstFile = new File(destDir, file.getName());
                    try {
                        FileUtils.moveFile(file, dstFile, null);
                        totalFilesImported.incrementAndGet();
                        updateProgress(UpgradeProgressListener.REMAINING_TIME_NO_ESTIMATE);
                    } catch (IOException e) {
                    }
                }

            }

            // After the move the totals return to 1 and 0, the same as their starting values.
            totalFilesToImport.set(1);
            totalFilesImported.set(0);
        }
    }


    /**
     * Polls every 100 ms until no scan is running; an interrupt is ignored and the wait goes on.
     */
    private static void waitForScanner() {
        while (isScanning.get()) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Package-level shortcut that imports into the main vault collection.
     */
    static boolean importCapturedMedia(Context context) {
        return importCapturedMedia(context, Settings.MAIN_VAULT_COLLECTION_ID);
    }
    
    /**
     * Vaults each file in the capture folder with a restore path in the camera folder of the same
     * name, and returns true if at least one vault call returned SUCCESS. The data-folder import
     * below runs even when the capture folder cannot be listed.
     */
    public static boolean importCapturedMedia(Context context, int collectionId) {
        File[] files = Settings.getCaptureLocation(context).listFiles();
        boolean successfullyImportedAnything = false;

        if (files != null) {
            ContentResolver cr = context.getContentResolver();

            for (File file : files) {
                MediaItem mi = new MediaItem();
                mi.loadFromFile(file, new File(Config.PATH_CAMERA, file.getName()));

                final MediaItem.ResultCode result = mi.vault(cr, collectionId, null);

                if (result == MediaItem.ResultCode.SUCCESS) {
                    successfullyImportedAnything = true;
                }
            }
        }

        // Import any vault data files not yet in the provider
        importIntoProvider(context, Settings.getVaultDataFile(context).listFiles());
        return successfullyImportedAnything;
    }

    /**
     * Runs only the data-folder import, without touching captured media.
     */
    public static void importVaultIntoProvider(Context context) {
        Scanners.importIntoProvider(context, Settings.getVaultDataFile(context).listFiles());

    }

    /**
     * Step values rise from scanning 0 through moving 1 and importing 2 to complete 3, while
     * REMAINING_TIME_NO_ESTIMATE of -1 means no time estimate.
     */
    public interface UpgradeProgressListener {
        int STEP_COMPLETE = 3;
        int STEP_IMPORTING = 2;
        int STEP_MOVING = 1;
        int STEP_SCANNING = 0;

        int REMAINING_TIME_NO_ESTIMATE = -1;

        /**
         * pointMax carries totalFilesToImport and progress carries totalFilesImported, both read
         * when updateProgress runs.
         */
        void onUpdateProgress(int currentStep, int pointMax, int progress, int remainingTimeSeconds);
    }

    /**
     * Caches canonical parent paths keyed by the parent's path. A failed lookup is not cached, so
     * it returns null and is tried again on the next call for that folder.
     */
    private static class CanonicalPathCache extends HashMap<String, String> {
        public String getCanonicalParent(File file) {
            File parentFile = file.getParentFile();
            String parentFilePath = parentFile.getPath();
            String cachedParent = get(parentFilePath);
            if (cachedParent == null) {
                try {
                    cachedParent = parentFile.getCanonicalPath();
                    put(parentFilePath, cachedParent);
                } catch (IOException ignored) {
                }
            }
            return cachedParent;
        }
    }

}
