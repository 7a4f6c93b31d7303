/*
 * Static helpers for the vault content provider and for the loaders that feed the folder views.
 * Deletes and updates build an OR chain of _id conditions. On SQLiteException they split the id
 * array in half and recurse until single ids remain. Vault deletion only sets flags on rows; one
 * background thread then deletes the files of flagged rows, and cleanDatabase removes rows
 * matching its flag condition. The latest gallery and vault folder loaders are kept so that
 * refreshFolders can force both to reload on the UI thread, and the counting helpers call the
 * Provider instance through a local content provider client.
 */
package com.zaldavio.vault.data;

import android.app.Activity;
import android.content.AsyncTaskLoader;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.StaleDataException;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.android.internal.database.CustomSortCursor;
import com.crashlytics.android.Crashlytics;
import com.ghisler.android.TotalCommander.MediaFileFunctions;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class ContentManager {

    public static void deleteViaDriveUpdate(ContentResolver cr, int... id) {
        // Rows are flagged both deleted and synced, then cleanDatabase purges whatever matches its
        // condition.
        deleteFromVault(cr, true, id);
        cleanDatabase(cr);
    }

    public static void delete(ContentResolver cr, Uri uri, int... id) {
        // For the vault URI the rows are only flagged; for any other URI the listed ids are really
        // deleted.
        if (uri.equals(Provider.getContentUri())) {
            deleteFromVault(cr, false, id);
        } else {
            StringBuffer where = null;
            try {
                // For ids {3, 7} this builds "_id=3 OR _id=7".
                for (int i : id) {
                    if (where == null) {
                        where = new StringBuffer();
                    } else {
                        where.append(" OR ");
                    }
                    where.append(BaseColumns._ID).append("=").append(i);
                }
                //noinspection ConstantConditions
                cr.delete(uri, where.toString(), null);
            } catch (SQLiteException e) {
                // On SQLiteException the ids are halved and each half is retried. For example, 900
                // ids become two calls of 450. A single id that fails cannot be halved.
                if (id.length < 2) throw e;
                // id.length >> 1 puts the smaller half first when the count is odd: 5 ids become 2
                // and then 3.
                ContentManager.delete(cr, uri, Arrays.copyOfRange(id, 0, id.length >> 1));
                ContentManager.delete(cr, uri, Arrays.copyOfRange(id, id.length >> 1, id.length));
            }
        }
    }

    /**
     * Works like the delete method's retry path, but always on the vault URI, so rows are removed
     * outright rather than flagged.
     */
    public static void deleteMissing(ContentResolver cr, int[] id) {
        Uri uri = Provider.getContentUri();
        StringBuffer where = null;
        try {
            for (int i : id) {
                if (where == null) {
                    where = new StringBuffer();
                } else {
                    where.append(" OR ");
                }
                where.append(BaseColumns._ID).append("=").append(i);
            }
            //noinspection ConstantConditions
            cr.delete(uri, where.toString(), null);
        } catch (SQLiteException e) {
            // A single id that still fails is rethrown to the caller.
            if (id.length < 2) throw e;
            ContentManager.deleteMissing(cr, Arrays.copyOfRange(id, 0, id.length >> 1));
            ContentManager.deleteMissing(cr, Arrays.copyOfRange(id, id.length >> 1, id.length));
        }
    }

    private static void deleteFromVault(ContentResolver cr, boolean markAsSynced, @NonNull int[] id) {
        // This is a soft delete. markAsSynced goes into is_SYNCED, which cleanDatabase checks when
        // a drive account is set. File removal is then requested.
        DebugLog.log(DebugLog.Tag.DB, "deleting " + id.length + " rows from vault");
        ContentValues cv = new ContentValues();
        cv.put("is_deleted", true);
        cv.put("is_SYNCED", markAsSynced);
        updateInBulk(cr, cv, id);
        cleanUpDeletedVaultFiles(cr);
    }

    /**
     * Holds the running cleanup thread, or null when none is running; compareAndSet ensures only
     * one thread starts.
     */
    final private static AtomicReference<Thread> cleanupThreadReference = new AtomicReference<>(null);
    /**
     * Every cleanup request sets this, and the thread repeats its pass while it is true.
     */
    final private static AtomicBoolean cleanupVaultFilesQueued = new AtomicBoolean(false);

    private static void cleanUpDeletedVaultFiles(final ContentResolver cr) {
        // The queued flag is set first: a running cleanup thread makes one more pass, and one that
        // is just ending starts another.
        cleanupVaultFilesQueued.set(true);
        // When a thread is already running, setting the flag alone is enough to make it run
        // another pass.
        if (cleanupThreadReference.get() == null) {
            // cleanup tasks must be synchronized!
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    do {
                        // The flag is cleared before the query, so a request that arrives during
                        // this pass is caught by the while test.
                        cleanupVaultFilesQueued.set(false);
                        String[] projection = {"_data", "_id"};
                        // These are rows flagged deleted whose files are not marked missing, so
                        // their files still have to be removed.
                        String selection = "is_deleted!=0 AND is_missing=0";
                        Cursor query = cr.query(Provider.getContentUri(), projection, selection, null, null);
                        if (query != null) {
                            query.moveToFirst();
                            DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(query);
                            // The paths are copied out and the cursor is closed before any file is
                            // deleted, so the cursor is not held during file work.
                            ArrayList<File> files = new ArrayList<>(query.getCount());
                            while (!query.isAfterLast()) {
                                String path = query.getString(cIndex.DATA);
                                File file = new File(path);
                                files.add(file);
                                query.moveToNext();
                            }
                            query.close();
                            for (File file : files) {
                                file.delete();
                                // If the direct delete leaves the file in place, it is deleted
                                // again through the content resolver.
                                if (file.exists()) {
                                    MediaFileFunctions.deleteViaContentProvider(cr, file.getPath());
                                }
                            }
                        }
                    } while (cleanupVaultFilesQueued.get());
                    cleanupThreadReference.set(null);
                    // A request made after the last loop test, but before the reference was
                    // cleared, saw a running thread and did not start one. This check starts that
                    // cleanup.
                    if (cleanupVaultFilesQueued.get()) {
                        cleanUpDeletedVaultFiles(cr);
                    }
                }
            });
            // When two callers race, only the one whose compareAndSet succeeds starts its thread;
            // the other thread object is never started.
            if (cleanupThreadReference.compareAndSet(null, thread)) {
                thread.start();
            }
        }
    }

    /**
     * @param cr        the ContentResolver used to update entries
     * @param isMissing boolean value to determin if the entry is missing or not
     * @param id        IDs of all images to modify
     */
    public static void setMissing(ContentResolver cr, @NonNull final boolean isMissing,
                                  @NonNull int[] id) {
        // cleanDatabase purges only rows flagged both deleted and missing, so this flag is needed
        // for a purge.
        ContentValues cv = new ContentValues();
        cv.put("is_missing", isMissing);
        updateInBulk(cr, cv, id);
    }

    /**
     * More than 500 ids, or an update that returns -1, counts as a failure and the array is halved
     * recursively: 1200 ids become 600 and 600, then four calls of 300. Unlike delete, a single
     * failing id is logged and sent to Crashlytics rather than thrown.
     */
    public static void updateInBulk(ContentResolver cr, ContentValues cv, int[] id) {
        Uri uri = Provider.getContentUri();
        try {
            // large id lists are split in halves and retried
            if (id.length > 500) {
                throw new SQLiteException("query is too big");
            }
            StringBuffer where = null;
            for (int i : id) {
                if (where == null) {
                    where = new StringBuffer();
                } else {
                    where.append(" OR ");
                }
                where.append(BaseColumns._ID).append("=").append(i);
            }
            // There are no arguments, because the ids are written straight into the where string.
            String[] selectionArgs = {};
            int rows = cr.update(uri, cv, where.toString(), selectionArgs);
            if (rows == -1) {
                throw new SQLiteException("needs to retry");
            }
        } catch (SQLiteException e) {
            if (id.length > 1) {
                DebugLog.log(DebugLog.Tag.DB, "splitting arrays");
                updateInBulk(cr, cv, Arrays.copyOfRange(id, 0, id.length >> 1));
                updateInBulk(cr, cv, Arrays.copyOfRange(id, id.length >> 1, id.length));
            } else {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
    }

    public static void cleanDatabase(ContentResolver cr) {
        // The result is "is_deleted!=0 AND is_missing!=0", with "is_SYNCED!=0 AND " added in the
        // middle when Settings holds a non-empty drive account.
        String where = "is_deleted!=0 AND ";
        if (!"".equals(Settings.getDriveAccount())) {
            where = where + "is_SYNCED!=0 AND ";
        }
        where = where + "is_missing!=0";
        cr.delete(Provider.getContentUri(), where, null);
    }

    /**
     * Latest gallery folder loader; each load call replaces it, and refreshFolders forces it to
     * reload.
     */
    private static GalleryFolderLoader galleryFolderLoader;

    public static GalleryFolderLoader loadGalleryFolders(Context context, int id,
                                                         Loader.OnLoadCompleteListener<Cursor> listener) {
        GalleryFolderLoader output = new GalleryFolderLoader(context);
        ContentManager.galleryFolderLoader = output;
        setupAndStartLoader(id, listener, output);
        return output;
    }

    public static void refreshFolders() {
        Activity activity = null;
        // The gallery activity is tried first, then the vault activity, only to get a UI thread to
        // post to; if neither is alive, nothing is refreshed.
        if (MainActivity.galleryActivity != null) {
            activity = MainActivity.galleryActivity.get();
        }
        if (activity == null && MainActivity.vaultActivity != null) {
            activity = MainActivity.vaultActivity.get();
        }
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vaultFolderLoader != null) {
                        vaultFolderLoader.forceRefresh();
                    }
                    if (galleryFolderLoader != null) {
                        galleryFolderLoader.forceRefresh();
                    }
                }
            });
        }
    }

    /**
     * Latest vault folder loader, replaced by each loadVaultFolders call.
     */
    private static VaultFolderLoader vaultFolderLoader;

    public static VaultFolderLoader loadVaultFolders(Context context, int id,
                                                     Loader.OnLoadCompleteListener<Cursor> listener,
                                                     int collectionId) {
        VaultFolderLoader output = new VaultFolderLoader(context, collectionId);
        ContentManager.vaultFolderLoader = output;
        setupAndStartLoader(id, listener, output);
        return output;
    }

    /**
     * Milliseconds between loader deliveries, passed to setUpdateThrottle.
     */
    final static long UPDATE_THROTTLE_SPEED = 250l;

    public static Cursor queryVaultFiles(Context context, ContentResolver cr, Boolean showDeleted,
                                         Boolean showMissing) {
        String[] projection = {"_data"};
        // A null flag is left out of both the selection and the arguments, so a null showDeleted
        // includes deleted rows.
        String selectionString = buildSelectionString(null, null, null, showDeleted, showMissing);
        String[] selectionArgs = buildSelectionArgs(null, null, null, showDeleted, showMissing);
        return cr.query(Provider.getContentUri(context), projection, selectionString,
                selectionArgs, null);
    }

    public static CursorLoader loadVaultIds(Context context, int id,
                                            Loader.OnLoadCompleteListener<Cursor> listener) {
        String[] projection = {"collection"};
        // Loads the collection column of every vault row, with no filter.
        CursorLoader output = new CursorLoader(context, Provider.getContentUri(), projection, null,
                null, null);
        setupAndStartLoader(id, listener, output);
        return output;
    }

    public static Cursor queryVault(Context context, Integer bucketId, Integer collectionId,
                                    String sortColumn, String mimeType) {
        String[] projection = getProjection(Provider.getContentUri(), true, true, true);
        // Deleted and missing rows are always excluded; bucketId, collectionId and mimeType narrow
        // the result only when they are not null.
        String selectionString = buildSelectionString(bucketId, collectionId,
                mimeType, false, false);
        String[] selectionArgs = buildSelectionArgs(bucketId, collectionId,
                mimeType, false, false);
        return context.getContentResolver().query(Provider.getContentUri(), projection,
                selectionString, selectionArgs, sortColumn);
    }

    static String[] buildSelectionArgs(Integer bucketId, Integer collectionId, String mimeType,
                                       Boolean showDeleted, Boolean showMissing) {
        // Arguments are added in the same order that buildSelectionString adds its placeholders:
        // collection, deleted, missing, bucket, mime type. Booleans become "1" or "0".
        ArrayList<String> selectArgs = new ArrayList<>();
        if (collectionId != null) {
            selectArgs.add(Integer.toString(collectionId));
        }
        if (showDeleted != null) {
            selectArgs.add(Integer.toString(showDeleted ? 1 : 0));
        }
        if (showMissing != null) {
            selectArgs.add(Integer.toString(showMissing ? 1 : 0));
        }
        if (bucketId != null) {
            selectArgs.add(bucketId.toString());
        }
        if (mimeType != null) {
            // The trailing % turns LIKE into a prefix match, so "image/" matches "image/jpeg".
            selectArgs.add(mimeType + "%");
        }
        String[] selectionArgs = new String[selectArgs.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = selectArgs.get(i);
        }
        return selectionArgs;
    }

    static String buildSelectionString(Integer bucketId, Integer collectionId, String mimeType,
                                       Boolean showDeleted, Boolean showMissing) {
        // With every filter null the result is "", which means no filter.
        String selectionString = "";
        if (collectionId != null) {
            selectionString += " collection = ?";
        }
        if (showDeleted != null) {
            selectionString += " is_deleted = ?";
        }
        if (showMissing != null) {
            selectionString += " is_missing = ?";
        }
        if (bucketId != null) {
            selectionString += " bucket_id = ?";
        }
        if (mimeType != null) {
            selectionString += " mime_type LIKE ?";
        }
        // Each clause followed by another ends in "? ", so this joins them: " collection = ?
        // is_deleted = ?" becomes " collection = ? AND is_deleted = ?". The last "?" has no
        // trailing space and gets no AND.
        selectionString = selectionString.replace("? ", "? AND ");
        return selectionString;
    }

    private static void setupAndStartLoader(int id, Loader.OnLoadCompleteListener<?> listener,
                                            AsyncTaskLoader output) {
        // GalleryLoader overrides setUpdateThrottle to pass the value on to its child loaders.
        output.setUpdateThrottle(UPDATE_THROTTLE_SPEED);
        //noinspection unchecked
        output.registerListener(id, listener);
        output.startLoading();
    }

    private static String[] getProjection(Uri contentUri, boolean vault, boolean image,
                                          boolean video) {
        // For the vault, every column name is used as it is. For a MediaStore URI, the vault-only
        // columns are made up: uri becomes a literal of that URI, path is an alias of _data, and
        // collection and version_id are -1. Switching image or video off replaces those columns
        // with constant defaults, so image and video cursors share one column set. _sizer is the
        // negated size.
        String[] projection = {
                //BaseColumns
                (vault ? "" : "'" + contentUri.toString() + "' as ") + "uri",
                "_id",
                //Vault Fields
                (vault ? "" : "_data as ") + "path",
                (vault ? "" : "-1 as ") + "collection",
                (vault ? "" : "-1 as ") + "version_id",
                //MEDIA_COLUMNS
                "_data",
                "title",
                "mime_type",
                "_size",
                "(0 - _size) as _sizer",
                "_display_name",
                "date_added",
                "date_modified",
                //IMAGE
                (image ? "" : "0 as ") + "datetaken",
                (image ? "" : "'' as ") + "description",
                (image ? "" : "0 as ") + "isprivate",
                (image ? "" : "0.0 as ") + "latitude",
                (image ? "" : "0.0 as ") + "longitude",
                (image ? "" : "0 as ") + "mini_thumb_magic",
                (image ? "" : "0 as ") + "orientation",
                //VIDEO
                (video ? "" : "'' as ") + "album",
                (video ? "" : "'' as ") + "artist",
                (video ? "" : "0 as ") + "bookmark",
                (video ? "" : "0 as ") + "duration",
                (video ? "" : "'' as ") + "language",
                (video ? "" : "'' as ") + "resolution",
                (video ? "" : "'' as ") + "tags"
        };
        return projection;
    }

    /**
     * Runs one CursorLoader for images and one for videos and merges their cursors.
     * loadInBackground does no work; results arrive through onLoadComplete. Once both children
     * have delivered, it delivers one CustomSortCursor over both, ordered by sortOrder.
     */
    private static class GalleryLoader extends AsyncTaskLoader<Cursor> implements
            Loader.OnLoadCompleteListener<Cursor> {
        /**
         * Maps each child loader to its latest cursor; null means that child has not delivered
         * yet.
         */
        private final HashMap<Loader, Cursor> loaders = new HashMap<>();
        private final Context context;
        private final String sortOrder;
        private final String[] projectionArg;
        private final String selection;
        private final String[] selectionArgs;

        private static final Uri[] contentUris = {
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI};

        public GalleryLoader(Context context, String[] projection, String selection,
                             String[] selectionArgs, String sortOrder) {
            super(context);
            this.sortOrder = sortOrder;
            this.context = context;
            this.projectionArg = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            // Both children are registered at construction, so onLoadComplete waits for both of
            // them.
            loaders.put(queryImages(), null);
            loaders.put(queryVideos(), null);
        }

        @Override
        public Cursor loadInBackground() {
            return null;
        }

        @Override
        public void onLoadComplete(Loader<Cursor> completedLoader, Cursor loadedCursor) {
            loaders.put(completedLoader, loadedCursor);
            // Nothing happens until every child holds a cursor.
            if (!loaders.containsValue(null)) {
                Collection<Cursor> cursorCollection = loaders.values();
                Cursor[] cursors = new Cursor[cursorCollection.size()];
                cursorCollection.toArray(cursors);
                for (Cursor cursor : cursorCollection) {
                    // If any cursor is closed or has no columns, this delivery is dropped; nothing
                    // is delivered until a child loads again.
                    if (cursor.isClosed() || cursor.getColumnCount() == 0) {
                        return;
                    }
                }

                try {
                    // A StaleDataException while building the merged cursor is ignored, and that
                    // delivery is skipped.
                    deliverResult(new CustomSortCursor(cursors, sortOrder));
                } catch (StaleDataException ignored) {
                }
            }
        }

        @Override
        public void setUpdateThrottle(long updateThrottleSpeed) {
            Set<Loader> childLoaders = loaders.keySet();
            for (Loader cursorLoader : childLoaders) {
                if (cursorLoader instanceof CursorLoader) {
                    ((CursorLoader) cursorLoader).setUpdateThrottle(updateThrottleSpeed);
                }
            }
        }

        private CursorLoader queryImages() {
            Uri uri = contentUris[0];
            // A projection given by the caller wins; otherwise the image columns are real and the
            // video columns are filled with defaults.
            String[] projection = projectionArg != null ? projectionArg : getProjection(uri, false,
                    true, false);
            CursorLoader loader = new CursorLoader(context, uri, projection, selection,
                    selectionArgs, sortOrder);
            // The listener ids 0 and 1 only tag the children; onLoadComplete identifies each child
            // by its loader object.
            loader.registerListener(0, this);
            return loader;
        }

        private CursorLoader queryVideos() {
            Uri uri = contentUris[1];
            String[] projection = projectionArg != null ? projectionArg : getProjection(uri, false,
                    false, true);
            CursorLoader loader = new CursorLoader(context, uri, projection, selection,
                    selectionArgs, sortOrder);
            loader.registerListener(1, this);
            return loader;
        }

        @Override
        protected void onStartLoading() {
            // Starting this loader starts both children, and their callbacks drive the merge.
            super.onStartLoading();
            Set<Loader> childLoaders = loaders.keySet();
            for (Loader cursorLoader : childLoaders) {
                cursorLoader.startLoading();
            }
        }
    }

    /**
     * Returns the number of items in the vault, or -1 if the local provider is unavailable.
     */
    public static int getVaultSize(Context context) {
        // The Provider is called directly. getLocalContentProvider returns non-null only when the
        // provider runs in this process.
        ContentProviderClient contentProviderClient =
                context.getContentResolver().acquireContentProviderClient(Provider.getContentUri
                        (context));
        if (contentProviderClient != null) {
            Provider localContentProvider = (Provider) contentProviderClient.getLocalContentProvider();
            if (localContentProvider != null) {
                int vaultSize = localContentProvider.getVaultSize();
                contentProviderClient.release();
                return vaultSize;
            }
        }
        return -1;
    }

    /**
     * Returns the total file size of the vault, or -1 if the local provider is unavailable.
     */
    public static long getVaultFileSize(Context context) {
        // Same local-provider pattern as getVaultSize, returning the total file size instead.
        ContentProviderClient contentProviderClient =
                context.getContentResolver().acquireContentProviderClient(Provider.getContentUri
                        (context));
        if (contentProviderClient != null) {
            Provider localContentProvider = (Provider) contentProviderClient.getLocalContentProvider();
            if (localContentProvider != null) {
                long vaultFileSize = localContentProvider.getVaultFileSize();
                contentProviderClient.release();
                return vaultFileSize;
            }
        }
        return -1;
    }

    /**
     * A convenience wrapper around the bulkUpdate method within Provider.
     *
     * @param context          Uses the context to get the ContentResolver.
     * @param updateOperations Expects an Array List of pairs of IDs and associated ContentValues.
     * @return Returns number of rows updated.
     */
    public static int bulkUpdate(Context context, ArrayList<Pair<Integer, ContentValues>>
            updateOperations) {
        ContentProviderClient contentProviderClient =
                context.getContentResolver().acquireContentProviderClient(Provider.getContentUri
                        (context));
        if (contentProviderClient != null) {
            Provider localContentProvider = (Provider) contentProviderClient.getLocalContentProvider();
            if (localContentProvider != null) {
                // The list is copied in order into an array for Provider.bulkUpdate; -1 means the
                // provider could not be reached.
                @SuppressWarnings("unchecked") Pair<Integer, ContentValues>[] updateArray =
                        new Pair[updateOperations.size()];
                for (int i = 0; i < updateArray.length; i++) {
                    updateArray[i] = updateOperations.get(i);
                }
                int rowsUpdated = localContentProvider.bulkUpdate(Provider.getContentUri(),
                        updateArray);
                contentProviderClient.release();
                return rowsUpdated;
            }
        }
        return -1;
    }

    public static int getMissingItemTotal(Context context) {
        // Same local-provider pattern, returning the Provider's count of missing items, or -1.
        ContentProviderClient contentProviderClient =
                context.getContentResolver().acquireContentProviderClient(Provider.getContentUri
                        (context));
        if (contentProviderClient != null) {
            Provider localContentProvider = (Provider) contentProviderClient.getLocalContentProvider();
            if (localContentProvider != null) {
                int missingItemTotal = localContentProvider.getMissingItemTotal();
                contentProviderClient.release();
                return missingItemTotal;
            }
        }
        return -1;
    }

    public static int getSyncedItemTotal(Context context) {
        // Same local-provider pattern, returning the Provider's count of synced items, or -1.
        ContentProviderClient contentProviderClient =
                context.getContentResolver().acquireContentProviderClient(Provider.getContentUri
                        (context));
        if (contentProviderClient != null) {
            Provider localContentProvider = (Provider) contentProviderClient.getLocalContentProvider();
            if (localContentProvider != null) {
                int syncedItemTotal = localContentProvider.getSyncedItemTotal();
                contentProviderClient.release();
                return syncedItemTotal;
            }
        }
        return -1;
    }
}
