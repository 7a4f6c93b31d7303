/*
 * Builds the list of device albums from the media provider by running one grouped bucket query, or
 * one query per table on platforms without a files table, through inner CursorLoaders registered
 * on this loader. Each inner loader reports back through onLoadComplete, which stores its cursor
 * in the loaders map and merges only once no slot is null, so the first result waits for every
 * query. The merged BucketEntry array is sorted by name, kept for forceRefresh, turned into Album
 * objects with counts and thumbnails, and pushed through deliverResult; loadInBackground does no
 * work, so results arrive only by that push path.
 */
package com.zaldavio.vault.data;

import android.annotation.TargetApi;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.android.gallery3d.common.ApiHelper;
import com.android.gallery3d.common.Utils;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.mediahandlers.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

/**
 * Loading data on the existing albums on the device
 *
 */
public class GalleryFolderLoader extends AsyncTaskLoader<ArrayList<Album>> implements Loader.OnLoadCompleteListener<Cursor>  {
    /**
     * Bit flags for the mediaTypes argument of getBucketEntriesFromFilesCursor; MEDIA_TYPE_ALL is
     * 2 | 4, the image and video bits together, so the unknown bit is not part of it.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;
    public static final int MEDIA_TYPE_ALL = 6;

    public static final String MEDIA_TYPE_IMAGE_STRING = "image";
    public static final String MEDIA_TYPE_VIDEO_STRING = "video";
    public static final String MEDIA_TYPE_ALL_STRING = "all";

    /**
     * Read by position through the INDEX_ constants; with the grouping in BUCKET_GROUP_BY each row
     * covers one bucket and one media type, with its item count, its largest path and its largest
     * row id.
     */
    private static final String[] PROJECTION_BUCKET = {
            "bucket_id",
            "media_type",
            "bucket_display_name",
            "COUNT(*)",
            "MAX(_data)",
            "MAX(_id)",
    };

    /**
     * Orders bucket rows by their largest path; both merge paths sort the entries by name
     * afterwards anyway.
     */
    private static final String BUCKET_ORDER_BY = "MAX(_data)";

    /**
     * INDEX_MEDIA_TYPE and INDEX_MAX_ID belong to PROJECTION_BUCKET and INDEX_DATE_TAKEN to
     * PROJECTION_BUCKET_IN_ONE_TABLE, which is why two constants share position 1.
     */
    private static final int INDEX_BUCKET_ID = 0;
    private static final int INDEX_MEDIA_TYPE = 1;
    private static final int INDEX_DATE_TAKEN = 1;
    private static final int INDEX_BUCKET_NAME = 2;
    private static final int INDEX_BUCKET_SIZE = 3;
    private static final int INDEX_BUCKET_THUMBNAIL_PATH = 4;
    private static final int INDEX_MAX_ID = 5;

    private static final String EXTERNAL_MEDIA = "external";

    private static final String TAG = "BucketHelper";

    ArrayList<Album> mAlbums = new ArrayList<Album>();
    /**
     * Maps each inner CursorLoader to its latest cursor; a null value means that loader has not
     * reported yet, which holds back merging in onLoadComplete.
     */
    private HashMap<Loader, Cursor> loaders = new HashMap<Loader, Cursor>();

    // The selection closes the WHERE clause and opens a GROUP BY on the
    // first two columns; the closing parenthesis is added by the query builder.
    private static final String BUCKET_GROUP_BY =
            "1) GROUP BY 1,(2";

    /*
     * Same trick for the separate image and video tables, grouping by the
     * bucket id only.
     */
    private static final String BUCKET_GROUP_BY_IN_ONE_TABLE = "1) GROUP BY (1";

    /**
     * One row per bucket of a single table: id, newest datetaken, name, item count and largest
     * path; it has no row id column, so recency here comes from datetaken.
     */
    private static final String[] PROJECTION_BUCKET_IN_ONE_TABLE = {
            "bucket_id",
            "MAX(datetaken)",
            "bucket_display_name",
            "COUNT(*)",
            "MAX(_data)"
    };

    /**
     * Last array passed to parseAndDeliverResult, kept so forceRefresh can rebuild the albums
     * without querying again; null until the first merge.
     */
    BucketEntry[] bucketEntries = null;
    /**
     * One bucket as read from a cursor row. Equality and hash use bucketId alone, so rows of the
     * same bucket with different media types compare equal, which getBucketEntriesFromFilesCursor
     * relies on when it merges them.
     */
    public static class BucketEntry {

        public int bucketId;
        public String bucketName;
        public String thumbnailPath;
        public int bucketSize;
        /**
         * Recency value that parseAndDeliverResult compares to choose the newest album; set from
         * MAX(_id) for files-table rows and from MAX(datetaken) for per-table rows.
         */
        public int dateTaken;

        public BucketEntry(int id, String name, int size, String path) {
            bucketId = id;
            bucketSize = size;
            thumbnailPath = path;
            // The name goes through Utils.ensureNotNull because both sorts call
            // compareToIgnoreCase on every bucketName.
            bucketName = Utils.ensureNotNull(name);
        }

        @Override
        public int hashCode() {
            return bucketId;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof BucketEntry) {
                BucketEntry entry = (BucketEntry) object;
                return bucketId == entry.bucketId;
            }
            return false;
        }
    }

    /**
     * Only called when ApiHelper.HAS_MEDIA_PROVIDER_FILES_TABLE is true, which keeps the Files API
     * off platforms that lack it.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Uri getFilesContentUri() {
        return MediaStore.Files.getContentUri(EXTERNAL_MEDIA);
    }

    private final Context context;

    /**
     * Creates the inner loaders but starts none; each goes into the map with a null cursor so
     * onLoadComplete can tell when all have delivered. On older platforms a video and an image
     * loader get ids 0 and 1, but onLoadComplete keys on the loader object, not the id.
     */
    public GalleryFolderLoader(Context cnt) {
        super(cnt);
        context = cnt;

        CursorLoader cLoader = null;
        if (ApiHelper.HAS_MEDIA_PROVIDER_FILES_TABLE) {
            cLoader = new CursorLoader(cnt, getFilesContentUri(), PROJECTION_BUCKET,
                    BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
            cLoader.registerListener(0, this);
            loaders.put(cLoader, null);

        } else {
            cLoader = new CursorLoader(cnt,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_BUCKET_IN_ONE_TABLE, BUCKET_GROUP_BY_IN_ONE_TABLE, null, null);
            cLoader.registerListener(0, this);
            loaders.put(cLoader, null);

            cLoader = new CursorLoader(context,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    PROJECTION_BUCKET_IN_ONE_TABLE, BUCKET_GROUP_BY_IN_ONE_TABLE, null, null);
            cLoader.registerListener(1, this);
            loaders.put(cLoader, null);
        }
    }

    /**
     * Reads a files-table cursor from its current position, keeps rows whose media_type bit is in
     * the mask, and folds rows sharing a bucket id into one entry by adding counts. For example, a
     * bucket with 10 images and 3 videos arrives as two rows and leaves as one entry of size 13,
     * keeping the first row's name, path and dateTaken.
     */
    private static ArrayList<BucketEntry> getBucketEntriesFromFilesCursor(int mediaTypes,
                                                                          Cursor cursor){
        ArrayList<BucketEntry> entries = new ArrayList<BucketEntry>();
        // Bits are indexed by the media provider's media_type values
        int mediaTypeMask = 0;
        // With MEDIA_TYPE_ALL both bits are set, at the MediaStore positions 1 for image and 3 for
        // video, giving a mask of 2 | 8 = 10.
        if ((mediaTypes & MEDIA_TYPE_IMAGE) != 0) {
            mediaTypeMask |= 1 << MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        }
        if ((mediaTypes & MEDIA_TYPE_VIDEO) != 0) {
            mediaTypeMask |= 1 << MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }

        while (cursor.moveToNext()) {
            // A row of another type, for example audio with media_type 2, shifts to 4, and 4 & 10
            // is 0, so it is skipped.
            if (((1 << cursor.getInt(INDEX_MEDIA_TYPE)) & mediaTypeMask) == 0) {
                continue;
            }
            BucketEntry entry = new BucketEntry(
                    cursor.getInt(INDEX_BUCKET_ID),
                    cursor.getString(INDEX_BUCKET_NAME),
                    cursor.getInt(INDEX_BUCKET_SIZE),
                    cursor.getString(INDEX_BUCKET_THUMBNAIL_PATH));
            // For files-table rows dateTaken holds the bucket's largest row id from column 5, and
            // only these values are compared when picking the newest album.
            entry.dateTaken = cursor.getInt(INDEX_MAX_ID);
            if (!entries.contains(entry)){
                entries.add(entry);
            }else{
                for (BucketEntry bucketEntry: entries){
                    if (bucketEntry.equals(entry)){
                        bucketEntry.bucketSize += entry.bucketSize;
                        break;
                    }
                }
            }
        }
        return entries;
    }

    /**
     * Adds one table's buckets into the shared SparseArray keyed by bucket id: a new id creates an
     * entry, a repeated id adds its count and keeps the larger datetaken. A bucket holding 4
     * videos and 6 images becomes one entry of size 10 whose name and path come from whichever
     * cursor is read first.
     */
    private static void updateBucketEntriesFromTable(Cursor cursor, SparseArray<BucketEntry> bucketEntries){
        // Each table's cursor is read from its start, also the one kept from an earlier load.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            int bucketId = cursor.getInt(INDEX_BUCKET_ID);
            int dateTaken = cursor.getInt(INDEX_DATE_TAKEN);
            int size = cursor.getInt(INDEX_BUCKET_SIZE);
            BucketEntry existing = bucketEntries.get(bucketId);
            if (existing == null){
                BucketEntry entry = new BucketEntry(bucketId, cursor.getString(INDEX_BUCKET_NAME),
                        size, cursor.getString(INDEX_BUCKET_THUMBNAIL_PATH));
                bucketEntries.put(bucketId,entry);
                entry.dateTaken = dateTaken;
            } else{
                existing.dateTaken = Math.max(existing.dateTaken, dateTaken);
                existing.bucketSize += size;
            }
        }
    }

    /**
     * Runs for each inner loader's result, also on reloads. The new cursor replaces the previous
     * one for that loader, which is then closed. With two loaders the first callback only stores
     * its cursor; once no value is null every callback rebuilds the full list.
     */
    @Override
    public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
        Cursor oldData = loaders.put(loader, data);
        if (oldData != null){
            Utils.closeSilently(oldData);
        }
        // A live view of the map values, iterated in HashMap order, so which table is merged first
        // is not fixed.
        Collection<Cursor> curCursors = loaders.values();
        if (!loaders.containsValue(null)) {
            if (ApiHelper.HAS_MEDIA_PROVIDER_FILES_TABLE) {
                /*
                 * Sort the bucket entries by name
                 */
                ArrayList<BucketEntry> entries = getBucketEntriesFromFilesCursor(MEDIA_TYPE_ALL, data);
                BucketEntry[] buffer = entries.toArray(new BucketEntry[entries.size()]);
                Arrays.sort(buffer, new Comparator<BucketEntry>() {
                    @Override
                    public int compare(BucketEntry entry1, BucketEntry entry2) {
                        return entry1.bucketName.compareToIgnoreCase(entry2.bucketName);
                    }
                });
                parseAndDeliverResult(buffer);

            } else {
                // 64 is only the starting capacity; the SparseArray grows as buckets are added.
                SparseArray<BucketEntry> buckets = new SparseArray<BucketEntry>(64);
                for (Cursor oneCursor : curCursors){
                    updateBucketEntriesFromTable(oneCursor, buckets);
                }
                //convert from SparseArray to BucketEntryArray
                BucketEntry[] buffer = new BucketEntry[buckets.size()];
                // valueAt walks entries in ascending bucket id order, which the name sort below
                // then replaces.
                for (int i = 0; i < buckets.size(); i++) {
                    buffer[i] = buckets.valueAt(i);
                }

                Arrays.sort(buffer, new Comparator<BucketEntry>() {
                    @Override
                    public int compare(BucketEntry entry1, BucketEntry entry2) {
                        return entry1.bucketName.compareToIgnoreCase(entry2.bucketName);
                    }
                });
                parseAndDeliverResult(buffer);
            }
        }
    }

    /**
     * Rebuilds and redelivers the albums from the last merged entries, so thumbnail lookups and
     * the all-items setting are read again without touching the cursors; does nothing before the
     * first merge.
     */
    public void forceRefresh(){
        if (bucketEntries != null){
            parseAndDeliverResult(bucketEntries);
        }
    }

    /**
     * Each entry takes the thumbnail AlbumThumbnailManager returns for its bucket, else the
     * largest path from the query; entries with neither are dropped. Kept entries' counts are
     * summed and the one with the largest dateTaken supplies the all-items cover.
     */
    private void parseAndDeliverResult(BucketEntry[] entries) {
        bucketEntries = entries;
        ArrayList<Album> newAlbums = new ArrayList<Album>();
        // Any int dateTaken exceeds Long.MIN_VALUE, so the first kept entry always sets
        // lastModifedImageFile.
        long lastModifed = Long.MIN_VALUE;
        File lastModifedImageFile = null;

        int allItemsSize = 0;
        for (BucketEntry entry : entries) {

            File thumbnailFile = AlbumThumbnailManager.getThumbnail(Settings.GALLERY_COLLECTION_ID, entry.bucketId);
            if (thumbnailFile == null && entry.thumbnailPath != null){
                thumbnailFile = new File(entry.thumbnailPath);
            }
            if (thumbnailFile != null) {
                // The album's folder comes from the thumbnail file's parent directory, not from
                // the query.
                String folderPath = thumbnailFile.getParent();
                Album album = new Album(thumbnailFile, folderPath, entry.bucketId);
                album.size.set(entry.bucketSize);
                // Both size and filesSynced are set to the bucket count from the query.
                album.filesSynced.set(entry.bucketSize);
                newAlbums.add(album);
                allItemsSize += entry.bucketSize;

                // Strict greater-than keeps the earlier entry in name order when two values tie.
                if (entry.dateTaken > lastModifed){
                    lastModifed = entry.dateTaken;
                    lastModifedImageFile = thumbnailFile;
                }
            }
        }       

        // Put an "all items" album first
        if ((newAlbums.size() > 1) && (Settings.getShowAllItemsAlbum())){
            // Needs at least two albums, so a single album gets no all-items entry; reaching here
            // means an entry was kept, so lastModifedImageFile is set. A thumbnail chosen for the
            // whole collection, looked up with a null bucket, overrides the newest-album cover.
            File thumbnailFile = AlbumThumbnailManager.getThumbnail(Settings.GALLERY_COLLECTION_ID, null);
            if (thumbnailFile != null){
                lastModifedImageFile = thumbnailFile;
            }
            Album allItems = new Album(lastModifedImageFile, allItemsSize);
            allItems.filesSynced.set(allItemsSize);
            newAlbums.add(0, allItems);
        }
        deliverResult(newAlbums);
    }

    /**
     * Forwards the throttle to each inner CursorLoader without calling super, since this loader
     * runs no background load of its own.
     */
    @Override
    public void setUpdateThrottle(long delayMS) {
        Set<Loader> loaderSet = loaders.keySet();
        for (Loader loader : loaderSet){
            if (loader instanceof CursorLoader){
                ((CursorLoader) loader).setUpdateThrottle(delayMS);
            }
        }
    }

    /**
     * Returns null because results are pushed by parseAndDeliverResult; onStartLoading only starts
     * the inner loaders and never calls forceLoad.
     */
    @Override
    public ArrayList<Album> loadInBackground() {
        // do nothing.
        return null;
    }

    @Override
    protected void onReset() {
        super.onReset();
        // The inner loaders close the cursors they hold, which are the ones kept here.
        for (Loader loader : loaders.keySet()){
            loader.reset();
        }
    }

    /**
     * Starting each inner loader leads to onLoadComplete calls; a CursorLoader that already holds
     * a cursor delivers it again right away.
     */
    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        Set<Loader> loaderSet = loaders.keySet();
        for (Loader loader : loaderSet){
            loader.startLoading();
        }

    }
}
