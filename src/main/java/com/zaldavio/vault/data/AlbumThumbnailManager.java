/*
 * Keeps, for each collection, one chosen thumbnail per album and turns it into a File. The map
 * from collection id to album id to stored string is read from Settings once by load, then changed
 * by setItem and removeItem. Each change is written back to Settings and makes ContentManager
 * refresh the folder loaders. For the gallery collection the string is a full path; for vault
 * collections it is a bare file name, matched against a MediaArrayList of vault items that
 * loadVaultAlbumThumbnails fetches. load has to run before setItem or removeItem, because those
 * two read the map without creating it.
 */
package com.zaldavio.vault.data;

import android.database.DataSetObserver;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.MediaArrayList;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.mediahandlers.MediaManager;
import com.zaldavio.vault.mediahandlers.MediaQuery;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;

public class AlbumThumbnailManager {
    /**
     * Collection last passed to load; forceReload loads this same id again.
     */
    static int collectionId;
    /**
     * Outer key is the collection id, inner key the album (bucket) id. The value is a full path
     * for the gallery collection and a file name for the others. It stays null until load runs,
     * and forceReload clears it so Settings is read again.
     */
    private static HashMap<Integer, HashMap<Integer, String>> collectionOfAlbumThumbnails;

    /**
     * Vault items whose names are the stored thumbnail names; its loaded flag decides how
     * getThumbnail resolves a vault name.
     */
    private static MediaArrayList vaultThumbnails = null;

    public static void load(int collectionId) {
        // Settings is read only on the first call, so later calls keep the in-memory edits.
        if (collectionOfAlbumThumbnails == null) {
            collectionOfAlbumThumbnails = Settings.getAlbumThumbnails();
        }
        AlbumThumbnailManager.collectionId = collectionId;
        loadVaultAlbumThumbnails(collectionId);
    }

    public static void forceReload() {
        collectionOfAlbumThumbnails = null;
        load(collectionId);
    }

    private static void loadVaultAlbumThumbnails(int collectionId) {
        // Only ids above the gallery id are treated as vault collections; with no stored
        // thumbnails, the previous vault list stays as it is.
        if (collectionId > Settings.GALLERY_COLLECTION_ID) {
            HashMap<Integer, String> albumThumbnails = collectionOfAlbumThumbnails.get(collectionId);
            if (albumThumbnails != null) {
                MediaQuery mediaQuery = new MediaQuery();
                HashSet<String> fileNames = new HashSet<>(albumThumbnails.size());
                for (String fileName : albumThumbnails.values()) {
                    fileNames.add(fileName);
                }
                mediaQuery.fileNames = fileNames;
                vaultThumbnails = MediaManager.getVaultList(mediaQuery);
                // Once the list's data changes, for example when it finishes loading, the observer
                // refreshes the folders so they show the real files.
                vaultThumbnails.registerObserver(observer);
            }
        }
    }

    private static DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            // a vault thumbnail has been loaded
            ContentManager.refreshFolders();
        }
    };

    public static synchronized void setItem(int collectionId, Integer albumId, MediaItemDetails mediaItem) {
        HashMap<Integer, String> albumThumbnails = collectionOfAlbumThumbnails.get(collectionId);
        if (albumThumbnails == null) {
            albumThumbnails = new HashMap<>();
            collectionOfAlbumThumbnails.put(collectionId, albumThumbnails);
        }
        // getThumbnail later uses the gallery value as a path, and matches a vault name by name or
        // joins it with the vault data folder.
        if (collectionId == Settings.GALLERY_COLLECTION_ID) {
            albumThumbnails.put(albumId, mediaItem.getFile().getPath());
        } else {
            albumThumbnails.put(albumId, mediaItem.getFile().getName());
        }
        // The order is: update the map, reload the vault list, refresh the folders, then save the
        // whole map.
        loadVaultAlbumThumbnails(collectionId);
        ContentManager.refreshFolders();
        Settings.setAlbumThumbnails(collectionOfAlbumThumbnails);
    }

    public static synchronized void removeItem(int collectionId, Integer albumId) {
        HashMap<Integer, String> albumThumbnails = collectionOfAlbumThumbnails.get(collectionId);
        if (albumThumbnails != null) {
            // Only an actual removal triggers a reload, a refresh and a Settings write.
            if (albumThumbnails.remove(albumId) != null) {
                // An emptied album map is dropped, so the collection leaves the saved map.
                if (albumThumbnails.size() == 0) {
                    collectionOfAlbumThumbnails.remove(collectionId);
                }
                loadVaultAlbumThumbnails(collectionId);
                ContentManager.refreshFolders();
                Settings.setAlbumThumbnails(collectionOfAlbumThumbnails);
            }
        }
    }

    public static synchronized File getThumbnail(final Integer collectionId, final Integer bucketId) {
        // Stays null when nothing is stored for this collection and bucket.
        File result = null;
        if (collectionOfAlbumThumbnails != null) {
            HashMap<Integer, String> albumThumbnails = collectionOfAlbumThumbnails.get(collectionId);
            if (albumThumbnails != null) {
                String filePath = albumThumbnails.get(bucketId);
                if (filePath != null) {
                    if (collectionId == Settings.GALLERY_COLLECTION_ID) {
                        final File file = new File(filePath);
                        // The existence check runs on a background task. A gallery file that is
                        // gone gets removed there, but this call still returns its File.
                        ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(9, null) {
                            @Override
                            public void execute() {
                                if (!file.exists()) {
                                    removeItem(collectionId, bucketId);
                                }
                            }
                        });
                        result = file;
                    } else {
                        // Once the vault list is loaded, the stored name is looked up in it. A
                        // match in a different bucket drops the stored choice and returns null. No
                        // match also returns null.
                        if (vaultThumbnails != null && vaultThumbnails.loaded) {
                            for (MediaItemDetails vaultThumbnail : vaultThumbnails) {
                                if (vaultThumbnail.getFile().getName().equals(filePath)) {
                                    if (bucketId == null || bucketId == vaultThumbnail.mBucketId) {
                                        result = vaultThumbnail.getFile();
                                    } else {
                                        removeItem(collectionId, bucketId);
                                    }
                                    break;
                                }
                            }
                        } else {
                            // Before the list has loaded, the name is resolved straight against
                            // the vault data folder.
                            result = new File(Settings.getVaultDataFile(null), filePath);
                        }
                    }
                }
            }
        }
        return result;
    }
}
