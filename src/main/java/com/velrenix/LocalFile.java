/*
 * Snapshot of one media row read from a cursor. It gives the file on disk, its size, and an
 * encoded tag built from path, collection, orientation and version. It also compares itself with a
 * RemoteFile by version id.
 */
package com.velrenix;

import android.database.Cursor;

import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.VdataTag;

import java.io.File;

public class LocalFile {
	public File filePath;
	/**
	 * The value -1 means not yet measured. getSize fills it on first use and keeps that value even
	 * if the file changes later.
	 */
	private long size = -1;
	
	/* Values from the database that correspond to this file. */
	public final int ID;
	public final int orientation;
	public final String path;
	public final int collection;
	public final int versionId;
	public boolean isDeleted;
    public final boolean isSynced;
    public final boolean isMissing;

    /**
     * Constructor. The cursor must be positioned at the row to read.
     */
    public LocalFile(Cursor cursor, DatabaseHelper.MediaColumnIndex cIndex) {
        ID = cursor.getInt(cIndex._ID);
        filePath = new File(cursor.getString(cIndex.DATA));
        orientation = cursor.getInt(cIndex.ORIENTATION);
        path = cursor.getString(cIndex.PATH);
        collection = cursor.getInt(cIndex.COLLECTION);
        versionId = cursor.getInt(cIndex.VERSION_ID);
        // Flags are stored as integers, and any nonzero value reads as true.
        isDeleted = cursor.getInt(cIndex.IS_DELETED) != 0;
        isSynced = cursor.getInt(cIndex.IS_SYNCED) != 0;
        isMissing = cursor.getInt(cIndex.IS_MISSING) != 0;
	}

    public long getSize() {
        if(size == -1) {
            size = getFile().length();
        }
        return size;
    }
	
	public String getBase64String() {
		VdataTag tag = new VdataTag(path, collection, orientation, versionId);
		return tag.getBase64String();
	}

    /**
     * Returns a File object for this.
     *
     * @return File
     */
    public File getFile() {
        return filePath;
    }

    public whoUpdated whoUpdated(RemoteFile remoteFile) {
        int remoteVersionId = remoteFile.getVersionId();
        // Unboxes the remote Integer, so a null version id throws NullPointerException. Example:
        // local 3 against remote 5 gives REMOTE_UPDATED, and equal ids give NO_UPDATE.
        if(versionId > remoteVersionId) {
            return whoUpdated.LOCAL_UPDATED;
        } else if(versionId < remoteVersionId) {
            return whoUpdated.REMOTE_UPDATED;
        }
        return whoUpdated.NO_UPDATE;
    }
    
    public enum whoUpdated { LOCAL_UPDATED, REMOTE_UPDATED, NO_UPDATE }
}
