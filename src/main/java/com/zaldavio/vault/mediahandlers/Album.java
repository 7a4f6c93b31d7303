/*
 * Holds one media folder (or the special all-items album) as a path, a thumbnail item and live
 * item and synced counts, and turns the path into display strings. Views register as observers,
 * and setSize notifies them only when the count really changes. Name, hash and display path are
 * computed lazily and cached in fields, so the first call fixes their values.
 */
package com.zaldavio.vault.mediahandlers;

import android.os.Environment;

import com.github.droidfu.App;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.helpers.Storage;

import java.io.File;
import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This class is for holding data about folders of mediaItems - name, path and size
 *
 */
public class Album extends Observable {

    /**
     * Read from resources when the class loads, so the application context must already be
     * available.
     */
    private static final String allItemsFolderName = App.getContext().getString(R.string.special_album_all_items);

    /**
     * Never null: folder albums store "/" for a null path, and the all-items album stores "".
     */
    final String originalPath;

    public final Integer bucketId;

    /**
     * Starts at 1 for folder albums; the all-items constructor overwrites it with the given count.
     */
    public AtomicInteger size = new AtomicInteger(1);

    private String folderName;

    private String pathName = null;

    /**
     * AlbumView compares this with size and draws the red sync dot while they differ.
     */
    public AtomicInteger filesSynced = new AtomicInteger(0);

    final boolean allItems;

    final MediaItem thumbnailSource;

    /**
     * Zero means the hash is not computed yet, so a hash that really is 0 is recomputed on every
     * call.
     */
    private int hashCode = 0;

    public Album(File thumbnailSource, String originalPath, int bucketId) {
        this.originalPath = originalPath == null ? "/" : originalPath;

        if(thumbnailSource != null)
            this.thumbnailSource = new MediaItem(thumbnailSource);
        else
            this.thumbnailSource = null;

        allItems = false;
        this.bucketId = bucketId;
    }

    public Album(File thumbnailSource, int items) {
        this.originalPath = "";
        this.thumbnailSource = new MediaItem(thumbnailSource);
        this.size.set(items);

        // Setting the name here keeps getName from deriving it from the empty path.
        folderName = allItemsFolderName;
        allItems = true;
        bucketId = null;
    }

    public boolean equals(Object other) {
        boolean same = true;
        if(other == null || !(other instanceof Album))
            same = false;
        else {
            Album otherAlbum = (Album)other;

            // Equality compares the hash of folderName plus originalPath rather than the strings
            // themselves, together with thumbnail and current size.
            boolean hashEqual = other.hashCode() == hashCode();
            boolean thumbEqual =  (thumbnailSource == null ? otherAlbum.thumbnailSource == null : thumbnailSource.equals(otherAlbum.thumbnailSource));
            boolean sizeEqual = size.get() == otherAlbum.size.get();

            same = hashEqual && thumbEqual && sizeEqual;
        }

        return same;
    }

    @Override
    public final int hashCode() {
        int hash = hashCode;
        if(hash == 0) {
            // Uses the String.hashCode recurrence over the bytes of the default charset; for
            // folderName "A" and path "/" the bytes 65 and 47 give 31*65+47 = 2062.
            byte[] val =  (folderName + originalPath).getBytes();
            final int len = val.length;

            if (len == 0)
                hash = 0;
            else {
                for (int i = 0; i < len; i++)
                    hash = 31 * hash + val[i];

                hashCode = hash;
            }
        }
        return hash;
    }

    public File getFilePath() {
        // The album folder is the parent of originalPath; for "/" this is null, which getPathName
        // turns into "".
        return (new File(originalPath)).getParentFile();
    }

    public String getName() {
        // Cached after the first call, so the last path segment is taken only once.
        if(folderName == null)
            folderName = (new File(originalPath)).getName();

        return folderName;
    }

    public String getNumberOfItems() {
        return ""+size.get();
    }

    public String getPathName() {

        if(pathName == null) {
            File file = getFilePath();

            if (file != null) {
                pathName = file.getAbsolutePath();

                // Hides the external storage root: with several mounts "/storage/emulated/0/DCIM"
                // becomes "Internal/DCIM", otherwise "/DCIM".
                if (Storage.isExternalReallyInternalStorage()) {
                    String internal = Storage.getAllMountFiles().size() > 1 ? "Internal" : "";
                    pathName = pathName.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), internal);
                }
            } else {
                pathName = "";
            }
        }

        return pathName;
    }

	public void setSize(int mediaHandlerSize) {
        // Observers are notified only on a real change, which keeps redraws down when the same
        // count is set again.
        if(mediaHandlerSize != size.get()) {
            size.set(mediaHandlerSize);
            setChanged();
            notifyObservers();
        }
	}

	public int getSize() {
		return size.get();
	}


    public String getOriginalPath() {
		String originalPathString = "";
		File originalPath = new File(this.originalPath);
		if (originalPath != null) {
			originalPathString = originalPath.getAbsolutePath();
            if(Storage.isExternalReallyInternalStorage()) {
				String internal = Storage.getAllMountFiles().size() > 1 ? "Internal" : "";
				originalPathString = originalPathString.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), internal);
			}
		}
		return originalPathString;
	}

    public MediaItem getThumbnailSource() {
        return thumbnailSource;
    }
}
