/*
 * Holds the minimal fields of one media item, built from a database cursor row, a plain file or a
 * MediaItem. mFile is the stored file's path, while mRestorePath supplies the display name and the
 * image, video and GIF checks. Equality and hashing both go by mFile alone, so two instances for
 * the same stored path count as equal whatever their ids. The class and its filter interface are
 * Serializable so that both can be stored or passed as serialized data.
 */
package com.zaldavio.vault.mediahandlers;

import android.database.Cursor;
import android.net.Uri;

import com.zaldavio.lightspeed.Config;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.File;
import java.io.Serializable;

/**
 * Data container for minimal Media Information
 */
public class MediaItemDetails implements Serializable{
	/**
	 * Seconds, not milliseconds: getFromFile divides lastModified by 1000, and the list view
	 * multiplies by 1000 before formatting.
	 */
	public final long mDateAdded;
	public final int mCollectionId;
	public final long mSize;
	/**
	 * Set only by getFromCursor when the cursor has no "path" column; the other factories leave it
	 * null.
	 */
	public Uri mUri;
	public final boolean mIsSynced;
	public String mFile;
	public String mRestorePath;
	public final int mId;
	public int mVersion;
	public int mBucketId;
    public int mOrientation = 0;
    /**
     * Units follow the source: the cursor column as read, or milliseconds from getFromFile, unlike
     * mDateAdded there.
     */
    public long mDateModified = 0;

    public interface MediaItemFilter extends Serializable{
        public abstract boolean filter(MediaItemDetails i);
    }

	private MediaItemDetails(long dateAdded,int id, long size, int collectionId, boolean isSynced){
		mDateAdded = dateAdded;
		mCollectionId = collectionId;
		mId = id;
		mSize = size;
		mIsSynced = isSynced;
	}

    public String getName(){
        // Uses mRestorePath, not mFile, so the name shown is the one the file is restored under.
        return new File(mRestorePath).getName();
    }

    public boolean isVideo(){
        return FileHelper.isVideo(FileHelper.getExtension(mRestorePath));
    }

	public boolean isImage(){
		return FileHelper.isImage(FileHelper.getExtension(mRestorePath));
	}

	@Override
	public int hashCode() {
		// Hashes the same mFile string that equals compares, keeping equal items in the same hash
		// bucket.
		return mFile.hashCode();
	}

	public File getFile() {
		return new File(mFile);
	}
    @Deprecated
    public static MediaItemDetails getFromMediaItem(MediaItem mi) {
		// Always marked unsynced, whatever the source item holds.
		MediaItemDetails mid = new MediaItemDetails(mi.dateAdded, mi.id, mi.getSize(), mi.collectionId, false);
        mid.mFile = mi.getFilePath().getAbsolutePath();
        mid.mRestorePath = mi.getRestorePath().getAbsolutePath();
        mid.mOrientation = mi.getOrientation();
        mid.mVersion = mi.getVersionId();
        mid.mDateModified = mi.getDateModified();
		return mid;
	}

    public File getFilePath() {
        return new File(mFile);
    }

    public boolean isVaulted() {
        // True for any collection other than the gallery one, including the -1 that getFromFile
        // and cursors without a collection column give.
        return mCollectionId != Settings.GALLERY_COLLECTION_ID;
    }

    public boolean isGif() {
        return FileHelper.isGif(FileHelper.getExtension(mRestorePath));
    }
	public boolean isSynced() {
		return mIsSynced;
	}

    @Override
	public boolean equals(Object mediaItemDetails) {
		if(mediaItemDetails instanceof MediaItemDetails){

            MediaItemDetails o = (MediaItemDetails) mediaItemDetails;
			// The hash test is a quick reject; only matching hashes go on to compare the absolute
			// paths of mFile.
			if(this.hashCode() == mediaItemDetails.hashCode()){
				return o.getFile().getAbsolutePath().equals(getFile().getAbsolutePath());
			}else{
				return false;
			}
		}else{
			return false;
		}
	}

    public static MediaItemDetails getFromCursor(Cursor cur, DatabaseHelper.MediaColumnIndex cIndex) throws IllegalStateException{
        return getFromCursor(cur, cIndex, null);
    }

    /**
     * Each index of -1 means the column is absent from the cursor, and a default is used instead:
     * id 0, collection -1, synced true, size 0, date added 0. Without a PATH column, uri must not
     * be null, because both fallback branches read it.
     */
    public static MediaItemDetails getFromCursor(Cursor cur, DatabaseHelper.MediaColumnIndex cIndex, Uri uri) throws IllegalStateException {
        MediaItemDetails mediaItem;
        int id = 0;
        if(cIndex._ID != -1)
            id = cur.getInt(cIndex._ID);

        int collectionId = -1;
        if(cIndex.COLLECTION != -1)
            collectionId = cur.getInt(cIndex.COLLECTION);

        boolean isSynced = true;
        if(cIndex.IS_SYNCED != -1)
            isSynced = cur.getInt(cIndex.IS_SYNCED) != 0;

        long size = 0;
		if(cIndex.SIZE != -1)
            size = cur.getLong(cIndex.SIZE);

        long dateAdded = 0;
        if(cIndex.DATE_ADDED != -1)
            dateAdded = cur.getLong(cIndex.DATE_ADDED);

        mediaItem = new MediaItemDetails(dateAdded, id, size, collectionId, isSynced);

        if(cIndex.DATE_MODIFIED != -1)
            mediaItem.mDateModified = cur.getLong(cIndex.DATE_MODIFIED);

        if(cIndex.DATA != -1)
            mediaItem.mFile = cur.getString(cIndex.DATA);

        if(cIndex.PATH != -1){
            mediaItem.mRestorePath = cur.getString(cIndex.PATH);
        }else {
            // With neither PATH nor DATA, the restore path is built from the DCIM folder, the
            // URI's host and the DISPLAY_NAME column, and the URI is kept as given.
            if(mediaItem.mFile == null) {
                mediaItem.mRestorePath = new File(Config.PATH_DCIM + File.separator + uri.getHost() + File.separator + cur.getString(cIndex.DISPLAY_NAME)).getAbsolutePath();
                mediaItem.mUri = uri;
            }else{
                mediaItem.mRestorePath = mediaItem.mFile;
                // Turns a table URI into a row URI, for example appending "42" for id 42. This is
                // skipped when the URI text already contains the id's digits anywhere.
                if(!uri.toString().contains(Integer.toString(id)))
                    mediaItem.mUri = uri.buildUpon().appendPath(Integer.toString(id)).build();
            }
        }
        if(cIndex.VERSION_ID != -1)
            mediaItem.mVersion = cur.getInt(cIndex.VERSION_ID);

        if(cIndex.BUCKET_ID != -1)
            mediaItem.mBucketId = cur.getInt(cIndex.BUCKET_ID);

        // A failing orientation read is swallowed and leaves mOrientation at 0.
        if(cIndex.ORIENTATION != -1) {
            try {
                mediaItem.mOrientation = cur.getInt(cIndex.ORIENTATION);
            }catch(Exception e){

            }
        }

        return mediaItem;
    }

    /**
     * A file outside any database gets id 0, collection -1 and unsynced, and its own path serves
     * as both stored and restore path.
     */
    public static MediaItemDetails getFromFile(File file) {

        long dateAdded = file.lastModified()/1000;
        long size = file.length();
        MediaItemDetails mid = new MediaItemDetails(dateAdded, 0, size, -1, false);
        mid.mFile = file.getAbsolutePath();
        mid.mDateModified = file.lastModified();
        mid.mRestorePath = file.getAbsolutePath();
        return mid;
    }

}
