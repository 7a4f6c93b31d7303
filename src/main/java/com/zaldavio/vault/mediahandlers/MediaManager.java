/*
 * Serves as the single static entry point for media listings. initialize starts three
 * CursorLoaders: MediaStore images and videos, both feeding the gallery cache, and the app's own
 * Provider feeding the vault cache. Every completed load, including later reloads, is passed to
 * the matching MediaItemRAMDatabase. The list getters throw IllegalStateException until initialize
 * has run. Pause and resume calls are forwarded to both caches. The class also offers the
 * comparators a MediaQuery can sort by.
 */
package com.zaldavio.vault.mediahandlers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.FileHelper;

import java.util.Comparator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FilenameUtils;

/**
 * Loads and manages media
 */
public class MediaManager {

    /**
     * Set only after all three loaders have been started; once true, initialize does nothing.
     */
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Shifts the sign of the extensions' order by 10 toward the side with an image extension; when
     * both or neither are images, the shifts cancel and extensions compare alphabetically. For
     * example, "jpg" against "mp4" gives -1 - 10 = -11.
     */
    public static Comparator<MediaItemDetails> sortType = new Comparator<MediaItemDetails>() {
        @Override
        public int compare(MediaItemDetails lhs, MediaItemDetails rhs) {
            String rhsExtension = FilenameUtils.getExtension(rhs.mRestorePath);
            String lhsExtension = FilenameUtils.getExtension(lhs.mRestorePath);
            // signum keeps the alphabetical part between -1 and 1, so the ±10 image shift always
            // outweighs it.
            int comp = Integer.signum(lhsExtension.compareToIgnoreCase(rhsExtension));
            if(FileHelper.isImage(lhsExtension)){
                comp -=10;
            }

            if(FileHelper.isImage(rhsExtension)) {
                comp += 10;
            }

            return comp;
        }
    };
    private static CursorLoader vaultLoader = null;
    private static CursorLoader videoLoader = null;
    /**
     * Images and videos share this cache under different URI keys, so reloading one does not
     * remove the other.
     */
    private static final MediaItemRAMDatabase galleryItems = new MediaItemRAMDatabase();
    private static final MediaItemRAMDatabase vaultItems = new MediaItemRAMDatabase();
    private static CursorLoader imageLoader = null;

    public static void initialize(Context context){
        if(!initialized.get()) {
            // Uses the application context so the long-lived loaders do not hold an activity.
            context = context.getApplicationContext();
            initializeImageLoader(context);
            initializeVideoLoader(context);
            initializeVaultLoader(context);
            initialized.set(true);
        }
    }

    private static void initializeVaultLoader(Context context) {
        final Uri uri = Provider.getContentUri(context);
        // Includes path, collection, version_id and is_SYNCED so that getFromCursor can read them.
        // Rows flagged deleted or missing are filtered out.
        String[] vaultProjection = new String[] {BaseColumns._ID,
                "path",
                "collection",
                "version_id",
                "is_SYNCED",
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_ID};
        String vaultSelectionStr = "is_deleted = 0 AND is_missing = 0";

        vaultLoader =
                new CursorLoader(
                        context,   // Application context
                        uri,        // Table to query
                        vaultProjection,     // Projection to return
                        vaultSelectionStr,            // Selection clause
                        null,            // No selection arguments
                        null             // Default sort ordering
                );
        vaultLoader.registerListener(654, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                // Every cursor this loader delivers, first load or reload, replaces the vault set
                // for this URI.
                vaultItems.loadDataFromCursor(cursor, uri);
            }
        });
        vaultLoader.startLoading();
    }

    private static void initializeVideoLoader(Context context) {
        final Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        // Has no orientation, path, collection or sync column, so video items keep orientation 0
        // and collection -1, count as synced, use DATA as restore path and get the row id appended
        // to the URI.
        String[] videoProjection = new String[] {BaseColumns._ID,
        MediaStore.Video.Media.DATA,
        MediaStore.Video.Media.SIZE,
        MediaStore.Video.Media.DATE_MODIFIED,
        MediaStore.Video.Media.DATE_ADDED,
        MediaStore.Video.Media.BUCKET_ID };
        videoLoader =
        new CursorLoader(
                context,   // Application context
                uri,        // Table to query
                videoProjection,     // Projection to return
                null,            // No selection clause
                null,            // No selection arguments
                null             // Default sort ordering
        );
        videoLoader.registerListener(978, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                galleryItems.loadDataFromCursor(cursor, uri);
            }
        });
        videoLoader.startLoading();
    }

    private static void initializeImageLoader(Context context) {
        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // Has no path, collection or sync column, so gallery items get collection -1, count as
        // synced, use DATA as restore path and get the row id appended to the URI.
        String[] imageProjection = new String[] {BaseColumns._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.BUCKET_ID };
        imageLoader =
                new CursorLoader(
                        context,   // Application context
                        uri,        // Table to query
                        imageProjection,     // Projection to return
                        null,            // No selection clause
                        null,            // No selection arguments
                        null             // Default sort ordering
                );
        imageLoader.registerListener(123, new Loader.OnLoadCompleteListener<Cursor>() {
            @Override
            public void onLoadComplete(Loader<Cursor> loader, Cursor cursor) {
                galleryItems.loadDataFromCursor(cursor, uri);
            }
        });
        imageLoader.startLoading();
    }

    public static MediaArrayList getVaultList(MediaQuery mediaQuery) {
        if (!initialized.get()) {
            throw new IllegalStateException("MediaManager has not been initialized");
        }
        return vaultItems.getMediaItems(mediaQuery);
    }

    public static MediaArrayList getGalleryList(MediaQuery mediaQuery) {
        if (!initialized.get()) {
            throw new IllegalStateException("MediaManager has not been initialized");
        }
        return galleryItems.getMediaItems(mediaQuery);
    }

    public static void pauseUpdates() {
        vaultItems.pauseUpdates();
        galleryItems.pauseUpdates();
    }

    public static void resumeUpdates() {
        vaultItems.resumeUpdates();
        galleryItems.resumeUpdates();
    }

    public static final Comparator<MediaItemDetails> sortSize = new Comparator<MediaItemDetails>(){
        @Override
        public int compare(MediaItemDetails lhs, MediaItemDetails rhs) {
            // Largest first: for sizes 5 and 3, 3 - 5 gives -1, so the 5 sorts ahead.
            return Long.signum(rhs.mSize - lhs.mSize);
        }
    };
    public static final Comparator<MediaItemDetails> sortDate = new Comparator<MediaItemDetails>(){
        @Override
        public int compare(MediaItemDetails lhs, MediaItemDetails rhs) {
            // Newest first, by the same reversed subtraction as sortSize.
            return(Long.signum(rhs.mDateAdded - lhs.mDateAdded));
        }
    };
    public static final Comparator<MediaItemDetails> sortName = new Comparator<MediaItemDetails>(){
        @Override
        public int compare(MediaItemDetails lhs, MediaItemDetails rhs) {
            // Compares only the file name part of each restore path.
            return NaturalOrderComparator.compare(FilenameUtils.getName(lhs.mRestorePath),
                    FilenameUtils.getName(rhs.mRestorePath));
        }
    };

    /**
     * Each item's key is the first nextInt of a Random seeded with this seed plus its mId. An item
     * therefore keeps the same key for as long as the comparator lives, and the order stays
     * consistent within a sort. Items with equal ids compare equal.
     */
    public static final Comparator<MediaItemDetails> sortRandom = new Comparator<MediaItemDetails>(){
        // Taken once when the class is loaded, so the shuffle stays the same until the process
        // restarts.
        final long seed = System.currentTimeMillis();
        final Random rand = new Random();
        @Override
        public int compare(MediaItemDetails lhs, MediaItemDetails rhs) {
            rand.setSeed(seed + lhs.mId);
            int left = rand.nextInt();
            rand.setSeed(seed + rhs.mId);
            int right = rand.nextInt();
            // Widening to long before subtracting avoids int overflow: left Integer.MAX_VALUE
            // against right -1 would wrap negative in int, but in long it gives a positive result.
            return Long.signum((long) left - right);
        }
    };


}
