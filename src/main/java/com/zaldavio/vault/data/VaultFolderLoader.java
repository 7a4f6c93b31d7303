package com.zaldavio.vault.data;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Handler;

import com.android.gallery3d.common.Utils;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.Album;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Loader to get the cursor, which is used to return the array of Album objects.
 */
public class VaultFolderLoader extends AsyncTaskLoader<ArrayList<Album>> implements
    Loader.OnLoadCompleteListener<Cursor> {
  /**
   * Column order must match the INDEX_ constants below; COUNT(*) and SUM(is_SYNCED) are per bucket
   * because of the GROUP BY.
   */
  private static final String[] PROJECTION_BUCKET = {
    "bucket_id", "COUNT(*)", "_data", "path",
  "SUM(is_SYNCED)"
  };

  /**
   * Appended to the selection string; GROUP BY 1 groups on the first projected column, bucket_id.
   */
  private static final String BUCKET_GROUP_BY =
      " GROUP BY 1";

  /**
   * Sort of confusingly, this is actually sort order by path, instead of date.
   */
  private static final String BUCKET_ORDER_BY = "4";

  /**
   * Positions in PROJECTION_BUCKET; reordering the projection requires updating these.
   */
  private static final int INDEX_NUMBER_OF_FILES_SYNCED = 4;
  private static final int INDEX_BUCKET_ID = 0;
  private static final int INDEX_BUCKET_SIZE = 1;
  private static final int INDEX_BUCKET_THUMBNAIL_PATH = 2;
  private static final int INDEX_BUCKET_PATH = 3;

  private final int collectionId;
  private CursorLoader loader = null;

  /**
   * we keep the cursor around when loading in the background.
   */
  private Cursor oldCursor = null;
  /**
   * Bucket entries are the parsed output from the cursor.
   */
  BucketEntry[] bucketEntries = null;

  /**
   * Equals MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO (2 | 4 = 6), so unknown media is not included.
   */
  public final static int MEDIA_TYPE_ALL = 6;

  public final static int MEDIA_TYPE_UNKNOWN = 1;
  public final static int MEDIA_TYPE_IMAGE = 2;
  public final static int MEDIA_TYPE_VIDEO = 4;
  private final Context context;

  public VaultFolderLoader(Context context, int collectionId) {
    super(context);
    this.context = context;
    this.collectionId = collectionId;

    String selectionString = ContentManager.buildSelectionString(null, collectionId, null, false, false);
    String [] selectionArgs = ContentManager.buildSelectionArgs(null, collectionId, null, false, false);
    loader = new CursorLoader(
        context,
        Provider.getContentUri(),
        PROJECTION_BUCKET,
        selectionString + BUCKET_GROUP_BY,
        selectionArgs,
        BUCKET_ORDER_BY);
    // Cursor results from the inner loader arrive in onLoadComplete, which starts the background
    // parse.
    loader.registerListener(0, this);
  }

  /**
   * Returns a list of the distinct bucket entries read from the cursor.
   */
  private static ArrayList<BucketEntry> getBucketEntriesFromFilesCursor(
      int mediaTypes, Cursor cursor) {
    ArrayList<BucketEntry> buffer = new ArrayList<BucketEntry>();
    try {
      while (cursor.moveToNext()) {
        BucketEntry entry = new BucketEntry(
            cursor.getInt(INDEX_BUCKET_ID),
            new File(cursor.getString(INDEX_BUCKET_PATH)).getParent(),
            cursor.getInt(INDEX_BUCKET_SIZE),
            cursor.getString(INDEX_BUCKET_THUMBNAIL_PATH),
            cursor.getInt(INDEX_NUMBER_OF_FILES_SYNCED));
        // Equality is by bucketId only, so for a repeated id the first row read is kept.
        if (!buffer.contains(entry)) {
          buffer.add(entry);
        }
      }
    } finally {
    }
    return buffer;
  }

  @Override
  public synchronized void onLoadComplete(Loader<Cursor> loader, Cursor data) {
    // The cursor stays open after delivery so loadInBackground can read it; only the replaced one
    // is closed, once a load that reads it has ended.
    if (oldCursor != null) {
      Utils.closeSilently(oldCursor);
    }
    oldCursor = data;

    forceLoad();
  }
  
  /**
   * Forces a refresh in the background thread. Be wary of calling this too
   * frequently.
   */
  public void forceRefresh() {
    // Does nothing until a first load has filled bucketEntries. The result is dropped if no
    // activity handler exists.
    if (bucketEntries != null) {
      ThreadedBackgroundProcessManager.addTask(
          new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
            @Override
            public void execute() {
              final ArrayList<Album> data = parseResult(bucketEntries);
              Handler handler = MainActivity.getActivityHandler();
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    deliverResult(data);
                  }
                });
              }
            }
          });
    }
  }

  private ArrayList<Album> parseResult(BucketEntry[] bucketEntries) {
    // We do not let this run on the main thread.
    if (Thread.currentThread().getName().equals("main")) {
      throw new IllegalThreadStateException("should not be called from the main thread");
    }

    ArrayList<Album> output = new ArrayList<Album>();
    int totalAllItems = 0;
    File allItemsThumbnail = null;
    String maxThumb = "";
    int bucketFilesSyncedTotal = 0;
    for (BucketEntry entry : bucketEntries) {
      // A stored custom thumbnail takes precedence over the cursor's _data path.
      File thumbnail = AlbumThumbnailManager.getThumbnail(collectionId, entry.bucketId);
      if (thumbnail == null) {
        thumbnail = new File(entry.thumbnailPath);
      }

      String fullPath = entry.bucketName;
      Album album = new Album(thumbnail, fullPath, entry.bucketId);
      album.size.set(entry.bucketSize);
      album.filesSynced.set(entry.bucketFilesSynced);
      output.add(album);

      totalAllItems += entry.bucketSize;
      bucketFilesSyncedTotal += entry.bucketFilesSynced;
      
      // use the thumbnail with the greatest path as the "All media" thumbnail.
      if (entry.thumbnailPath.compareToIgnoreCase(maxThumb) > 0) {
        allItemsThumbnail = thumbnail;
        maxThumb = entry.thumbnailPath;
      }
    }

    // the "All media" album is only added for more than one album and when enabled.
    if (output.size() > 1
        && Settings.getShowAllItemsAlbum()) {
      File thumbnail = AlbumThumbnailManager.getThumbnail(
          collectionId, null);
      if (thumbnail != null) {
        allItemsThumbnail = thumbnail;
      }

      Album allItems = new Album(allItemsThumbnail, totalAllItems);
      allItems.filesSynced.set(bucketFilesSyncedTotal);
      output.add(0, allItems);
    }

    return output;
  }
  
  /**
   * Throttling applies to the inner cursor loader, which produces the updates.
   */
  @Override
  public void setUpdateThrottle(long updateThrottleSpeed) {
    loader.setUpdateThrottle(updateThrottleSpeed);
  }

  @Override
  public synchronized ArrayList<Album> loadInBackground() {
    // Without an open cursor, the previously parsed bucketEntries are reused.
    if (oldCursor != null && !oldCursor.isClosed()) {
      ArrayList<BucketEntry> buffer = getBucketEntriesFromFilesCursor(
          MEDIA_TYPE_ALL, oldCursor);
      BucketEntry[] entries = buffer.toArray(new BucketEntry[buffer.size()]);
      // Sorts by the last path segment, so albums appear by folder name, not full path. The sort
      // is stable, so equal names keep the SQL path order. Without a "/", lastIndexOf gives -1 and
      // the whole name is used.
      Arrays.sort(entries, new Comparator<BucketEntry>() {
        @Override
        public int compare(BucketEntry lhs, BucketEntry rhs) {
          String lhsName = lhs.bucketName.substring(lhs.bucketName.lastIndexOf("/") + 1, lhs.bucketName.length());
          String rhsName = rhs.bucketName.substring(rhs.bucketName.lastIndexOf("/") + 1, rhs.bucketName.length());
          return lhsName.compareToIgnoreCase(rhsName);
        }
      });
      bucketEntries = entries;
    }

    return parseResult(bucketEntries);
  }

  @Override
  protected void onReset() {
    super.onReset();
    // The inner loader closes the cursor it holds, which is the one kept here.
    loader.reset();
  }

  /**
   * Handles a request to start the Loader.
   */
  @Override
  protected void onStartLoading() {
    super.onStartLoading();

    // The inner loader's completion is what drives forceLoad on this loader.
    loader.startLoading();
  }

  /**
   * Identity is the bucketId alone; hashCode and equals must stay consistent with that.
   */
  public static class BucketEntry {
    public int bucketId;
    public String bucketName;
    public String thumbnailPath;
    public int bucketFilesSynced;
    public int bucketSize;

    public BucketEntry(int bId, String bName, int bSize, String tPath,
        int bucketFilesSynced) {
      bucketId = bId;
      bucketSize = bSize;
      thumbnailPath = tPath;
      // bucketName is never null, even when the path has no parent.
      bucketName = Utils.ensureNotNull(bName);
      this.bucketFilesSynced = bucketFilesSynced;
    }

    @Override
    public int hashCode() {
      return bucketId;
    }

    @Override
    public boolean equals (Object object) {
      return object instanceof BucketEntry &&
          bucketId == ((BucketEntry) object).bucketId;
    }
  }
}
