/*
 * Represents one photo or video that sits either in the device media store or in the app's vault
 * folder as a .vdata file. Vault files keep their metadata in a gzip-compressed trailer added
 * after the file bytes, ending with a four-byte big-endian length. buildTag writes that trailer,
 * tagFile appends a fresh one after each change so trailers stack, loadFromVDataFile reads the
 * last one, and removeTags strips them all on unvault. vault and unvault move bytes between media
 * folders and the vault folder and switch collectionId, which decides through isVaulted whether
 * the app's provider or the media store holds the item's row. filePath is where the bytes are now,
 * while restorePath is where the item belongs and supplies its name, extension and type flags.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.ghisler.android.TotalCommander.MediaFileFunctions;
import com.github.droidfu.App;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.Exceptions;
import com.zaldavio.lightspeed.MediaScannerWrapper;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileProgressListener;
import org.apache.commons.io.IOUtils;

/**
 * Most getters fill their value lazily from the file on first call and cache it; only the static
 * vault size is shared between items.
 */
public class MediaItem implements Serializable {
    /**
     * Width of the big-endian length suffix that ends every vault trailer; readers skip to the
     * file length minus this to find it.
     */
    public final static int INT_BYTE_SIZE = 4;

    public int random = -1;

    /**
     * Outcome returned by vault, unvault and move; callers test against SUCCESS.
     */
    public enum ResultCode {
        SUCCESS,
        FAILED_ON_CONTENTPROVIDER,
        FAILED_ON_MOVE,
        FAILED_OUT_OF_SPACE,
        FAILED_ON_TAGGING
    }

    /**
     * Sum of vault-folder file sizes from the last calculateVaultSize call, shared by all items; 0
     * until that call.
     */
    private static long totalVaultSize;
    /**
     * Row id in whichever table holds the item; -1 when the item was not built from a cursor or
     * details.
     */
    int id = -1;
    /**
     * In seconds, matching the media store date_added column; -1 until read, or derived by
     * createDatesIfNeeded.
     */
    long dateAdded = -1;
    /**
     * In milliseconds; derived from dateAdded times 1000 when absent.
     */
    long dateTaken = -1;
    /**
     * Settings.GALLERY_COLLECTION_ID marks an item outside the vault (see isVaulted); vault and
     * unvault write this field, and volatile makes a write on one thread visible to others.
     */
    volatile int collectionId = -1;
    private boolean synced = false;
    /**
     * Where the item's bytes are now: a .vdata file in the vault folder, or the media file itself.
     */
    private File filePath;
    /**
     * Where the item belongs for display and unvaulting; it may be relative to a mount after
     * setRestorePath strips it.
     */
    private File restorePath = null;
    private String extension;
    private boolean isImage;
    private boolean isVideo;
    private boolean isMedia;
    private boolean isGif;
    private int orientation = 0;
    private long dateModified = -1;
    private long dateUploaded = -1;
    private long size = -1;
    /**
     * 0 means not yet computed; hashCode fills it from filePath.
     */
    private int hashCode = 0;
    /**
     * null until isAnimated has checked the file once.
     */
    private Boolean animated = null;
    /**
     * Raised by one on each change that rewrites the trailer, and stored both in the trailer and
     * in the provider row.
     */
    private int versionId = 0;
    /**
     * Content Uri of the source for a row that had no file path; getUri prefers it and
     * vaultFromStream reads from it.
     */
    private Uri mUri;

    public MediaItem() {
    }

    /**
     * Each cIndex entry is -1 when the cursor lacks that column, and the matching field keeps its
     * default. The restore path comes from the PATH column when present. Otherwise, with no DATA
     * path, it is built from the DCIM folder, the uri host and the display name, and the uri is
     * kept as the source. Otherwise it equals the file path.
     */
    public MediaItem(Cursor cur, DatabaseHelper.MediaColumnIndex cIndex, Uri uri) {
        if (cIndex._ID != -1) {
            id = cur.getInt(cIndex._ID);
        }
        if (cIndex.DATA != -1) {
            setFilePath(cur.getString(cIndex.DATA));
        }

        if (cIndex.PATH != -1) {
            File file = new File(cur.getString(cIndex.PATH));
            setRestorePath(file, false);
        } else {
            if (filePath == null) {
                setRestorePath(new File(Config.PATH_DCIM + File.separator +
                    uri.getHost() + File.separator + cur.getString(cIndex.DISPLAY_NAME)), false);
                mUri = uri;
            } else {
                setRestorePath(filePath, false);
            }
        }
        if (cIndex.SIZE != -1) {
            size = cur.getLong(cIndex.SIZE);
        }
        if (cIndex.DATE_ADDED != -1) {
            dateAdded = cur.getLong(cIndex.DATE_ADDED);
        }
        if (cIndex.DATE_MODIFIED != -1) {
            dateModified = cur.getLong(cIndex.DATE_MODIFIED);
        }
        if (cIndex.DATE_TAKEN != -1) {
            dateTaken = cur.getLong(cIndex.DATE_TAKEN);
        }
        if (cIndex.VERSION_ID != -1) {
            versionId = cur.getInt(cIndex.VERSION_ID);
        }
        // Runs after all date columns are read, so only the absent ones are derived from the
        // file's modified time.
        createDatesIfNeeded();
        if (cIndex.ORIENTATION != -1) {
            // A failing read of the orientation column falls back to 0 instead of aborting the
            // item.
            try {
                orientation = cur.getInt(cIndex.ORIENTATION);
            } catch (Exception e) {
                orientation = 0;
            }
        } else {
            orientation = 0;
        }
        if (cIndex.COLLECTION != -1) {
            collectionId = cur.getInt(cIndex.COLLECTION);
        }
    }

    public MediaItem(File file) {
        // Only the .vdata suffix selects trailer parsing; any other file is loaded as a plain
        // media file.
        if (file.getName().endsWith(".vdata")) {
            loadFromVDataFile(file);
        } else {
            loadFromFile(file);
        }
    }

    public MediaItem(Cursor cur, DatabaseHelper.MediaColumnIndex cIndex) {
        this(cur, cIndex, null);
    }

    /**
     * Reads four bytes big-endian; b[0] is not masked, so its sign carries into the result.
     * Example: {0, 0, 1, 2} gives 258. Needs at least four bytes.
     */
    public static int byteArrayToInt(byte[] b)
    {
        return (b[0] << 24)
                + ((b[1] & 0xFF) << 16)
                + ((b[2] & 0xFF) << 8)
                + (b[3] & 0xFF);
    }

    /**
     * Counts only regular files directly inside the vault data folder, not subfolders; a missing
     * or unlistable folder gives 0.
     */
    public static void calculateVaultSize(Context context) {
        File[] files = Settings.getVaultDataFile(context).listFiles();

        long totalSize = 0;
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    totalSize += file.length();
                }
            }
        }
        totalVaultSize = totalSize;
    }

    public static long getVaultSize() {
        return totalVaultSize;
    }

    /**
     * Inverse of byteArrayToInt: 258 gives {0, 0, 1, 2}. buildTag uses it for the trailer's length
     * suffix.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] { (byte) (value >>> 24),
                (byte) (value >>> 16),
                (byte) (value >>> 8),
                (byte) value};
    }

    /**
     * MediaStore.Files needs API level 11, which the annotation records.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static Uri getFilesContentUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * Deletes the image thumbnail files on disk for the row id, then the row itself from uri, then
     * the video thumbnail files for the same id. Returns true on any exception, otherwise the
     * value passed in.
     */
    public static boolean removeFromContentProvider(ContentResolver contentProvider, int oldRowID, Uri uri,
                                                    boolean scannerNeeded) {
        try {
            String[] selParams = new String[1];
            selParams[0] = Integer.toString(oldRowID);
            Cursor thumbC = contentProvider.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.Thumbnails.DATA}, MediaStore.Images.Thumbnails.IMAGE_ID + "=?", selParams, null);
            assert thumbC != null;
            if (thumbC.moveToFirst()) {
                do {
                    new File(thumbC.getString(thumbC.getColumnIndex(MediaStore.Images.ImageColumns.DATA))).delete();
                } while (thumbC.moveToNext());
            }
            thumbC.close();
            contentProvider.delete(uri, BaseColumns._ID + "=?", selParams);
            Uri videoUri = Uri.parse("content://media/external/video/thumbnails");
            thumbC = contentProvider.query(videoUri, new String[] {MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + "=?", selParams, null);
            assert thumbC != null;
            if (thumbC.moveToFirst()) {
                do {
                    new File(thumbC.getString(thumbC.getColumnIndex(MediaStore.Video.VideoColumns.DATA))).delete();
                } while (thumbC.moveToNext());
            }
            thumbC.close();
        } catch (Exception e) {
            scannerNeeded = true;
        }
        return scannerNeeded;
    }

    /**
     * Strips every trailer from the end of the file, since each tagFile call stacks a new one on
     * the last. Each round reads the last four bytes as the trailer length L. When 20 < L < 8192
     * and the gzip block before it starts with the marker string, the file is truncated to its
     * length minus L minus 4. Example: a 10,000-byte file ending in length 150 is cut to 9,846
     * bytes. The loop stops at the first ending that is not a trailer, or on any I/O error.
     */
    private static void removeTags(File file) {

        while (true) {
            boolean spotFound = false;
            try {
                FileInputStream fin = new FileInputStream(file);
                fin.skip(file.length() - INT_BYTE_SIZE);
                byte[] extDataLengthBuffer = new byte[INT_BYTE_SIZE];
                fin.read(extDataLengthBuffer);
                int extDataLength = byteArrayToInt(extDataLengthBuffer);
                fin.close();

                if (extDataLength < 8192 && extDataLength > 20) {
                    byte[] buffer = new byte[extDataLength];
                    FileInputStream fin1 = new FileInputStream(file);
                    fin1.skip(file.length() - extDataLength - INT_BYTE_SIZE);
                    fin1.read(buffer);
                    fin1.close();
                    ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
                    GZIPInputStream gin = new GZIPInputStream(bin);
                    DataInputStream din = new DataInputStream(gin);
                    if (din.readUTF().equals("Vaulty data file")) {
                        RandomAccessFile fout = new RandomAccessFile(file, "rw");
                        fout.getChannel().truncate(file.length() - extDataLength - INT_BYTE_SIZE);
                        fout.close();
                        file = new File(file.getPath());
                        spotFound = true;
                    }
                    din.close();
                    gin.close();
                    bin.close();
                }
                if (!spotFound) {
                    break;
                }
            } catch (FileNotFoundException e) {
                break;
            } catch (IOException e) {
                break;
            }
        }
    }

    /**
     * Inserts the item's row into the app's vault provider and returns the Uri that the resolver
     * gives back.
     */
    public Uri addToVaultDB(ContentResolver cr) {
        ContentValues values = getContentValues();
        return cr.insert(Provider.getContentUri(), values);
    }

    /**
     * Name, extension and bucket come from the restore path, while _data comes from the current
     * vault file. bucket_id is the hash of the restore folder's path string, so items restored to
     * one folder share a bucket. The MIME type is image/ or video/ plus the extension, and any
     * non-image gets video.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        values.put("path", getRestorePath().getAbsolutePath());
        values.put("collection", collectionId);
        values.put("version_id", versionId);
        values.put("extension", getExtension());
        values.put("bucket_id", getRestorePath().getAbsoluteFile().getParent().hashCode());
        values.put("_data", getFilePath().getAbsolutePath());
        values.put("_display_name", getName());
        values.put("title", getName());
        values.put("_size", getSize());
        values.put("mime_type", (isImage() ? "image" : "video") + "/" + getExtension());
        values.put("date_added", dateAdded);
        values.put("date_modified", getDateModified());
        values.put("orientation", getOrientation());
        values.put("datetaken", dateTaken);
        return values;
    }

    /**
     * Animation is offered only on Gingerbread or later; below that, isAnimated is not evaluated
     * at all.
     */
    public boolean canAnimate() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && isAnimated();
    }

    /**
     * Moves a vaulted item between collections, so neither the old id nor the new id may be the
     * gallery id. Failures of the row update are ignored; the re-tag afterwards still writes the
     * new collection and version into the file's trailer.
     */
    public void changeCollectionId(ContentResolver cr, int collectionId) {
        if (this.collectionId == Settings.GALLERY_COLLECTION_ID || collectionId == Settings.GALLERY_COLLECTION_ID) {
            throw new RuntimeException("cannot change to or from collectionId -1");
        }
        if (cr == null) {
            throw new NullPointerException("parameter cr cannot be null");
        }
        this.collectionId = collectionId;
        versionId++;
        ContentValues contentValues = new ContentValues();
        contentValues.put("collection", collectionId);
        contentValues.put("version_id", versionId);
        Uri cUri = Provider.getContentUri();
        try {
            cr.update(cUri, contentValues, BaseColumns._ID + " = ?", new String[] { Integer.toString(id) });
        } catch (Exception e) {
        }
        tagFile(cr);
    }

    public boolean delete(ContentResolver cr, boolean scannerNeeded) {
        Uri contentUri = Provider.getContentUri();
        return delete(cr, scannerNeeded, contentUri);
    }

    /**
     * Deletes the bytes first, then the row: from the vault provider when vaulted, otherwise from
     * the media store together with its thumbnails. The parent folder is then passed to
     * FileHelper.deleteFile. Returns true whatever the individual steps did.
     */
    public boolean delete(ContentResolver cr, boolean scannerNeeded, Uri contentUri) {
        getFilePath().delete();
        if (isVaulted()) {
            ContentManager.delete(cr, contentUri, id);
        } else { // not in vault
            removeFromContentProvider(cr, getId(), getContentProviderUri(), scannerNeeded);
        }
        FileHelper.deleteFile(getFilePath().getParentFile());
        return true;
    }

    @Override
    public boolean equals(Object item) {
        // Hashes are compared first to reject quickly; equal items must also have equal current
        // file paths.
        if (item != null && item.hashCode() == hashCode()) {
            return ((MediaItem) item).getFilePath().equals(getFilePath());
        }
        return false;
    }

    public int getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(int collectionId) {
        this.collectionId = collectionId;
    }

    /**
     * Builds the whole file Base64-encoded in memory, reading 1 KB at a time, so memory use grows
     * with the file size. An I/O failure returns an empty string.
     */
    @SuppressLint("NewApi")
    public String getData() {
        String out = "";
        try {
            FileHelper.InputStreamHolder fin = FileHelper.InputStreamHolder.getInputstreamHolder(filePath);
            byte[] buffer = new byte[1024];
            int bytesRead;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            Base64OutputStream b64out = new Base64OutputStream(bout, Base64.DEFAULT);
            while ((bytesRead = fin.read(buffer)) > 0) {
                b64out.write(buffer, 0, bytesRead);
            }
            b64out.flush();
            b64out.close();
            out = bout.toString();
            bout.close();
        } catch (IOException e) {
        }
        return out;
    }

    public long getDateUploaded() {
        return dateUploaded;
    }

    /**
     * Derived from the restore path's name on the first call and cached, so later restore path
     * changes do not refresh it.
     */
    public String getExtension() {
        if (extension == null) {
            extension = FileHelper.getExtension(getName());
        }
        return extension;
    }

    /**
     * Sets only the four type flags; isMedia is true for any image or video extension. The
     * extension field itself is filled by getExtension.
     */
    private void setExtension(String extension) {
        isImage = FileHelper.isImage(extension);
        isVideo = FileHelper.isVideo(extension);
        isMedia = isVideo || isImage;
        isGif = FileHelper.isGif(extension);
    }

    public File getFilePath() {
        return filePath;
    }

    private void setFilePath(String fileName) {
        filePath = new File(fileName);
    }

    /**
     * Gives the restore folder for display. When external storage is really internal, its root
     * prefix is replaced by Internal, so /storage/emulated/0/DCIM/Trip becomes Internal/DCIM/Trip.
     * Returns an empty string when the restore path has no parent.
     */
    public String getFolderPath() {
        String folderPath = "";
        File f = getRestorePath().getParentFile();
        if (f != null) {
            folderPath = f.getAbsolutePath();
            if (Storage.isExternalReallyInternalStorage()) {
                folderPath = folderPath.replace(Environment.getExternalStorageDirectory().getAbsolutePath(), "Internal");
            }
        }
        return folderPath;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return getRestorePath().getName();
    }

    /**
     * Drops only the last extension: a.b.jpg gives a.b, and a name without a dot is returned
     * whole.
     */
    public String getNameForRename() {
        String fileName = getName();
        int end = fileName.lastIndexOf(".");
        if (end != -1) {
            fileName = fileName.substring(0, end);
        }
        return fileName;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Read from the file on first need and cached; -1 marks a size not yet known.
     */
    public long getSize() {
        if (size == -1) {
            size = filePath.length();
        }
        return size;
    }

    /**
     * A vaulted item is addressed by its row id on the provider's local server instead of by its
     * file path.
     */
    public String getUriOrUrl() {
        return getCollectionId() == Settings.GALLERY_COLLECTION_ID ? ("file://" + getFilePath().getAbsolutePath()) :
                Provider.getServerAddress(getId());
    }

    public Uri getUri() {
        return mUri != null ? mUri : getFileUri();
    }

    public Uri getFileUri() {
        return Uri.fromFile(getFilePath());
    }

    /**
     * Picks the table that holds this item's row: the vault provider, or the media store's images
     * or video table by type.
     */
    public Uri getContentProviderUri() {
        return isVaulted() ? Provider.getContentUri() : (isImage() ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
    }

    /**
     * Computed once from filePath and then kept, so it reflects the path as it was at the first
     * call.
     */
    @Override
    public final int hashCode() {
        if (hashCode == 0) {
            hashCode = filePath.hashCode();
        }
        return hashCode;
    }

    /**
     * Only GIFs are checked. The first 8 KB are searched for the NETSCAPE2.0 application
     * extension, which looping animated GIFs carry near the start. A read error leaves the answer
     * false, and the answer is cached either way.
     */
    public boolean isAnimated() {
        if (animated == null) {
            animated = false;
            if (isGif()) {

                // scan through file looking to see if Netscape2.0 text exists
                byte[] buffer = new byte[1024 * 8];
                try {
                    FileInputStream in = new FileInputStream(getFilePath());
                    in.read(buffer);
                    animated = (new String(buffer)).contains("NETSCAPE2.0");
                    in.close();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return animated;
    }

    public boolean isGif() {
        return isGif;
    }

    public boolean isImage() {
        return isImage;
    }

    public boolean isMedia() {
        return isMedia;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean isSynced) {
        this.synced = isSynced;
    }

    /**
     * Every collection id other than the gallery id counts as vaulted, including the 0 that
     * readTagData starts from.
     */
    public boolean isVaulted() {
        return collectionId != Settings.GALLERY_COLLECTION_ID;
    }

    public boolean isVideo() {
        return isVideo;
    }

    public void load() {
    }

    /**
     * Points the item at a plain file and records its length. An already set restore path is kept,
     * so loadFromFile(file, restoreLocation) can set it first. Returns true, and derives dates,
     * only for an image or video extension.
     */
    public boolean loadFromFile(File file) {
        boolean success = false;
        filePath = file;
        size = file.length();
        if (getRestorePath() == null) {
            setRestorePath(file, false);
        }
        if (isMedia()) {
            createDatesIfNeeded();
            success = true;
        }
        return success;
    }

    /**
     * The restore location is made mount-relative before the file is loaded, so loadFromFile keeps
     * it.
     */
    public boolean loadFromFile(File file, File restoreLocation) {
        setRestorePath(restoreLocation, true);
        return loadFromFile(file);
    }

    public boolean loadFromVDataFile(File file) {
        return loadFromVDataFile(file, true);
    }

    /**
     * Reads the last trailer of a vault file. The four-byte length L must satisfy 0 < L < 1024,
     * and the L bytes before it must gunzip to the marker string before any fields are read. A
     * missing marker only returns false. An I/O error, including a bad length or bad gzip data,
     * moves the file into the mistagged folder under a unique name and returns false.
     */
    public boolean loadFromVDataFile(File file, boolean addToVault) {
        boolean success = true;
        filePath = file;
        try {
            int extDataLength;
            byte[] extDataLengthBuffer;
            extDataLengthBuffer = new byte[INT_BYTE_SIZE];

            FileInputStream fin = new FileInputStream(file);
            fin.skip(file.length() - INT_BYTE_SIZE);
            fin.read(extDataLengthBuffer);
            extDataLength = byteArrayToInt(extDataLengthBuffer);
            fin.close();
            if(extDataLength < 1024 && extDataLength > 0){
            byte[] buffer = new byte[extDataLength];
            FileInputStream fin1 = new FileInputStream(file);
            fin1.skip(file.length() - extDataLength - INT_BYTE_SIZE);
            fin1.read(buffer);
            fin1.close();
            ByteArrayInputStream bin = new ByteArrayInputStream(buffer);
            GZIPInputStream gin = new GZIPInputStream(bin);
            DataInputStream din = new DataInputStream(gin);
            boolean isValidVdataFile = din.readUTF().equals("Vaulty data file");
            if (isValidVdataFile) {
                readTagData(din);
                filePath = file;
                // The file's own modified time and full length, trailer included, become the
                // item's values.
                dateModified = file.lastModified();
                size = file.length();
            } else {
                success = false;
            }
            din.close();
            gin.close();
            bin.close();
            } else {
                throw new IOException("file corrupt");
            }
        } catch (IOException e) {

            File misTaggedFilesDir = Settings.getMistaggedLocation(App.getContext());
            misTaggedFilesDir.mkdirs();
            File moveTo = new File(misTaggedFilesDir, file.getName());
            moveTo = FileHelper.uniqueFile(moveTo);
            file.renameTo(moveTo);
            success = false;
        }
        // Runs on every outcome, deriving any date the trailer did not supply.
        createDatesIfNeeded();
        return success;
    }

    /**
     * For a vaulted item only the restore path changes: the bytes stay in the vault and a new
     * trailer records the new folder. Otherwise the file itself is moved, and any move failure
     * puts the old restore path back. After a move, an update that touches no media store row
     * gives FAILED_ON_CONTENTPROVIDER even though the file has already moved.
     */
    public ResultCode move(File newLocation, ContentResolver cr, FileProgressListener listener) {
        ResultCode out = ResultCode.SUCCESS;
        // The hidden-extension form of the name is undone, so the new location uses the visible
        // name.
        File newFile = new File(newLocation, FileHelper.unhideExtension(getName()));
        File oldFile = getRestorePath();
        setRestorePath(newFile, false);
        if (isVaulted()) { // vaulted file
            versionId++;
            tagFile(cr);
        } else { // not in vault
            try {
                File file = FileHelper.moveFile(filePath, newFile, false, listener, null);
                if (file == null) {
                    setRestorePath(oldFile, false);
                    out = ResultCode.FAILED_ON_MOVE;
                    return out;
                } else {
                    filePath = file;
                    setRestorePath(file, false);
                }
            } catch (Exceptions.NoSpaceLeft | IOException e) {
                setRestorePath(oldFile, false);
                out = ResultCode.FAILED_ON_MOVE;
                return out;
            }
            try {
                ContentValues newData = new ContentValues();
                newData.put(MediaStore.MediaColumns.DATA, filePath.getAbsolutePath());
                if (cr.update(getContentProviderUri(), newData, BaseColumns._ID + " = ?",
                              new String[] { Integer.toString(id) }) == 0) {
                    out = ResultCode.FAILED_ON_CONTENTPROVIDER;
                }
            } catch (Exception e) {
                out = ResultCode.FAILED_ON_CONTENTPROVIDER;
            }
        }
        return out;
    }

    public void preload() {
        ThreadedBackgroundProcessManager.addTask(
            new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.MAKECACHEGroup,
                                                                  getFilePath().getAbsolutePath() + "t") {
                @Override
                public void execute() {
                }
            });
    }

    /**
     * newName excludes the extension; the old name's extension from its last dot is kept, so trip
     * applied to a.jpg gives trip.jpg. A vaulted item renames only its restore path, its trailer
     * and its provider row, and its vault file keeps its name. Otherwise the file is renamed on
     * disk and the media store row is updated.
     */
    public boolean renameFile(Context context, String newName) {
        boolean success = true;
        File oldFile = isVaulted() ? getRestorePath() : filePath;
        ContentResolver cr = context.getContentResolver();
        ContentValues newData = new ContentValues();
        newData.put(MediaStore.MediaColumns.TITLE, newName);
        newData.put(MediaStore.MediaColumns.DISPLAY_NAME, newName);
        String ext = oldFile.getName();
        ext = ext.substring(ext.lastIndexOf("."));
        String newFileName = newName + ext;
        // Set before the branch, so both the trailer and the on-disk rename use the new name.
        setRestorePath(new File(oldFile.getParent(), newFileName), false);
        if (isVaulted()) {
            versionId++;
            tagFile(cr);
            try {
                newData.put("path", getRestorePath().getAbsolutePath());
                newData.put("version_id", versionId);

                cr.update(Provider.getContentUri(), newData, BaseColumns._ID + " = ?",
                        new String[]{Integer.toString(id)});
            } catch (Exception e) {
                // The failure goes only to the crash reporter; success stays true because the
                // trailer already holds the new name.
                Crashlytics.logException(e);
            }
        } else {
            if (FileHelper.renameFile(oldFile, getRestorePath())) {
                filePath = getRestorePath();
                try {
                    newData.put(MediaStore.MediaColumns.DATA, filePath.getAbsolutePath());
                    // Without an updated row, the media scanner is given the old and new paths: newer
                    // platforms refuse the media-mounted broadcast to apps.
                    if (cr.update(getContentProviderUri(), newData, BaseColumns._ID + " = ?",
                            new String[]{Integer.toString(id)}) == 0) {
                        new MediaScannerWrapper(context, new ArrayList<String>(Arrays.asList(oldFile.getAbsolutePath(), filePath.getAbsolutePath())));
                    }
                } catch (Exception e) {
                    new MediaScannerWrapper(context, new ArrayList<String>(Arrays.asList(oldFile.getAbsolutePath(), filePath.getAbsolutePath())));
                }
                success = true;
            } else {
                success = false;
            }
        }
        return success;
    }

    /**
     * Only media items are loaded into the view; any other item leaves it untouched.
     */
    public void setViewSizedDrawable(ImageView v) {
        if (isMedia()) {
            ImageManager.getImagePixelforPixel(this, v);
        }
    }

    /**
     * Maps a destination into the public Pictures folder and keeps only the last folder name, so
     * .../DCIM/Trip/a.jpg becomes Pictures/Trip/a.jpg. Used when the chosen mount cannot take the
     * file directly.
     */
    private File getInternalUnvaultPath(File destination) {
        File internalPicturesDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File parentFile = destination.getParentFile();
        File internalDestination;
        if (parentFile != null) {
            String parentName = parentFile.getName();
            File internalParent = new File(internalPicturesDirectory, parentName);
            internalDestination = new File(internalParent, destination.getName());
        } else {
            internalDestination = new File(internalPicturesDirectory, destination.getName());
        }
        return internalDestination;
    }

    /**
     * Takes the file out of the vault to its restore path under the given mount, and the
     * destination folder's write mode picks the method. A normal folder gets a move, or a copy
     * when the vault file's own folder is not normally writable. A content-provider folder is
     * written through the resolver, with the internal Pictures folder as fallback, and a read-only
     * folder goes straight there. Returns SUCCESS without doing anything when the vault file no
     * longer exists.
     */
    public ResultCode unvault(Context context, File unvaultDestinationMount, FileProgressListener listener) {
        ResultCode result = ResultCode.SUCCESS;
        if (filePath.exists()) {
            String currentPath = null;
            File file = getFilePath();
            // Kept so that the unvaulted file gets back the vault file's modified time at the end.
            dateModified = file.lastModified();
            File unvaultPath = prepareUnvaultPath(unvaultDestinationMount);
            try {
                switch (Storage.getWriteMode(context.getContentResolver(), unvaultPath.getParentFile())) {
                    case NORMAL:
                        File parentFile = file.getParentFile();
                        if (Storage.WriteMode.NORMAL.equals(Storage.getWriteMode(context.getContentResolver(), parentFile))) {
                            currentPath = pathOf(FileHelper.moveFile(file, unvaultPath, false, listener, null));
                        } else {
                            currentPath = pathOf(FileHelper.copyFile(file, unvaultPath, false, listener, null));
                        }
                        break;
                    case CONTENT_PROVIDER:
                        // Reported as NoSpaceLeft, which becomes FAILED_OUT_OF_SPACE, before any
                        // bytes are written.
                        if (getSize() > Storage.getFreeBytes(unvaultDestinationMount)) {
                            throw new Exceptions.NoSpaceLeft();
                        }
                        ContentResolver cr = context.getContentResolver();
                        final InputStream in = FileHelper.InputStreamHolder.getInputstreamHolder(file).in;
                        currentPath = Storage.writeOutToContentProvider(cr, in, unvaultPath);
                        if (currentPath != null) {
                            File unvaultedFile = new File(currentPath);
                            long size = unvaultedFile.length();
                            // The copy counts as complete when it is not longer than the vault
                            // file and at most 8 bytes shorter: a 5,000-byte vault file accepts
                            // 4,992 to 5,000 bytes.
                            if (size >= file.length() - 8 && size <= file.length()) {
                                file.delete();
                                // If the plain delete leaves the file in place, deletion through
                                // the media provider is tried.
                                if (file.exists()) {
                                    MediaFileFunctions.deleteViaContentProvider(cr, file.getPath());
                                }
                                break;
                            }
                        }
                        // writing through the content provider failed, fall back to internal storage
                        unvaultPath = getInternalUnvaultPath(unvaultPath);
                        currentPath = pathOf(FileHelper.moveFile(file, unvaultPath, false, listener, null));
                        break;
                    case READ_ONLY:
                        unvaultPath = getInternalUnvaultPath(unvaultPath);
                        currentPath = pathOf(FileHelper.moveFile(file, unvaultPath, false, listener, null));
                        break;
                    default:
                        break;
                }
            } catch (Exceptions.NoSpaceLeft e) {
                result = ResultCode.FAILED_OUT_OF_SPACE;
                Crashlytics.logException(e);
            } catch (IOException e) {
                result = ResultCode.FAILED_ON_MOVE;
                Crashlytics.logException(e);
            }
            // Runs whenever some step produced a path; with none, the item keeps its vault path
            // and its collection.
            if (currentPath != null) {
                file = new File(currentPath);
                try {
                    filePath = new File(currentPath);
                    // The collection goes to -1 and the restore path now points at the new file.
                    collectionId = -1;
                    setRestorePath(filePath, false);
                } catch (Exception e) {
                    result = ResultCode.FAILED_ON_CONTENTPROVIDER;

                } finally {
                    // In finally, so the new file still loses its trailers and regains the vault
                    // file's modified time if updating the item failed; dateAdded becomes the
                    // current time in seconds.
                    dateAdded = System.currentTimeMillis() / 1000;
                    removeTags(file);
                    file.setLastModified(dateModified);
                }
            }
        }
        return result;
    }

    /** A null file from the move or copy helpers is their failure, reported as an IOException. */
    private static String pathOf(File file) throws IOException {
        if (file == null) throw new IOException("failed to copy/move file");
        return file.getAbsolutePath();
    }

    /**
     * Joins the mount and the restore path, then collapses doubled slashes twice, so up to four in
     * a row become one. Example: /storage/sd with DCIM/Trip/a.jpg gives
     * /storage/sd/DCIM/Trip/a.jpg. The string then goes through FileHelper.getValidFilePath and
     * makePathWithoutNomediaFiles, whose result is the destination.
     */
    private File prepareUnvaultPath(@NonNull File unvaultDestinationMount) {

        String path = (unvaultDestinationMount.getAbsolutePath() + File.separator + getRestorePath().getPath()).replace("//", "/").replace("//", "/");
        String outPath = FileHelper.getValidFilePath(path);

        File newFile = new File(outPath);
        return FileHelper.makePathWithoutNomediaFiles(newFile);
    }

    /**
     * The collection is set before any bytes are written, so the trailer built during the copy
     * records it; any failure sets it back to -1. An item with a file path is vaulted from that
     * file, and one with only a content Uri is vaulted from a stream.
     */
    public ResultCode vault(ContentResolver cr, int collectionId, FileProgressListener listener) {
        this.collectionId = collectionId;
        File file = getFilePath();

        ResultCode code;
        try {
            // Written under the lock that a scan's import holds (Scanners.importIntoProvider): the
            // import would take a vault file whose trailer is not yet written for a corrupt one and
            // move it away.
            synchronized (Scanners.class) {
                if (file != null) {
                    File outPath = vaultFromFile(cr, file, listener);
                    if (outPath == null) {
                        throw new IOException("failed to copy/move file");
                    }
                } else {
                    vaultFromStream(cr, listener);
                }
            }
            code = ResultCode.SUCCESS;
        } catch (Exceptions.NoSpaceLeft noSpaceLeft) {
            noSpaceLeft.printStackTrace();
            this.collectionId = -1;
            code = ResultCode.FAILED_OUT_OF_SPACE;
        } catch (IOException e) {
            this.collectionId = -1;
            code =  ResultCode.FAILED_ON_MOVE;
        }
        return code;
    }

    /**
     * The trailer is built first and handed to the move or copy helper together with the
     * destination. The vault name is the current time in milliseconds written in base 36, so
     * 1,000,000 ms would give lfls.vdata; no counter is added here.
     */
    private File vaultFromFile(ContentResolver cr, File file, FileProgressListener listener) throws Exceptions.NoSpaceLeft, IOException {
        ByteArrayOutputStream tag = buildTag();
        File parentPath = Settings.getVaultDataFile(App.getContext());
        String newName = generateUniqueFileName();
        File dst = new File(parentPath, newName + ".vdata");

        // The file is moved when its folder is normally writable. Otherwise it is copied and the
        // original stays where it was. The item keeps its path if neither gives a file.
        File outPath;
        if (Storage.getWriteMode(cr, file.getParentFile()) == Storage.WriteMode.NORMAL) {
            outPath = FileHelper.moveFile(file, dst, isImage(), listener, tag);
        } else {
            outPath = FileHelper.copyFile(file, dst, isImage(), listener, tag);
        }
        if (outPath != null)
            filePath = outPath;
        return outPath;
    }

    /**
     * Copies the content at getUri into a new vault file, passing getSize to the progress listener
     * as the total, then appends the trailer through the same buffered stream before closing it.
     * The source is then removed: by path through the media provider when a path is known,
     * otherwise by deleting the row behind the Uri, with a SecurityException ignored.
     */
    private void vaultFromStream(ContentResolver cr, FileProgressListener listener)
            throws IOException, Exceptions.NoSpaceLeft {

        InputStream in = cr.openInputStream(getUri());
        if (in == null) throw new IOException("failed to open input stream for copying");
        File sourceFile = getFilePath();

        // sourceFile keeps the old path for the deletion below, while filePath now names the vault
        // file.
        filePath = generateUniqueVaultFile();

        FileHelper.OutputStreamHolder out = new FileHelper.OutputStreamHolder(filePath, isImage(), null);
        IOUtils.copyLarge(in, out.getBufferedOutputStream(), listener, getSize());
        tagStream(out.getBufferedOutputStream());

        in.close();
        out.close();

        String[] selectArgs = {Integer.toString(id)};
        if (sourceFile != null) {
            MediaFileFunctions.deleteViaContentProvider(cr, sourceFile.getAbsolutePath());
        } else {
            try {
                cr.delete(getUri(), MediaStore.MediaColumns._ID + "=?", selectArgs);
            } catch (SecurityException e) {
            }
        }
    }

    /**
     * Base-36 time plus a counter that counts up from 0 until no file by that name exists:
     * lfls0.vdata, then lfls1.vdata.
     */
    public static File generateUniqueVaultFile() {
        int count = 0;
        File parentPath = Settings.getVaultDataFile(App.getContext());
        String newName = generateUniqueFileName();
        File newFile;
        do {
            newFile = new File(parentPath, newName + count + ".vdata");
            count++;
        } while (newFile.exists());
        return newFile;
    }

    private static String generateUniqueFileName() {
        return Long.toString(System.currentTimeMillis(), 36);
    }

    /**
     * Inserts a media store row for the current file, using its canonical path and falling back to
     * the absolute path when that fails. Images also get the taken date and orientation, and
     * videos only the taken date. An item that is neither an image nor a video inserts nothing.
     */
    public void addToMediaProvider(ContentResolver cr) {
        ContentValues cv = new ContentValues();
        String path = filePath.getAbsolutePath();
        try {
            path = filePath.getCanonicalPath();
        } catch (IOException e) {
        }
        cv.put(MediaStore.MediaColumns.DATA, path);
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, filePath.getName());
        cv.put(MediaStore.MediaColumns.TITLE, filePath.getName());
        cv.put(MediaStore.MediaColumns.SIZE, size);
        cv.put(MediaStore.MediaColumns.DATE_ADDED, dateAdded);
        Uri uri;
        cv.put(MediaStore.MediaColumns.DATE_MODIFIED, dateModified);
        if (isImage()) {
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "image/" + getExtension());
            cv.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);
            cv.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);

            uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);

            uri.isAbsolute();
        } else if (isVideo()) {
            cv.put(MediaStore.MediaColumns.MIME_TYPE, "video/" + getExtension());
            cv.put(MediaStore.Video.VideoColumns.DATE_TAKEN, dateTaken);

            uri = cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cv);

            uri.isAbsolute();
        }
    }

    public String getMimeType() {
        return FileHelper.getMimeType(getRestorePath());
    }

    /**
     * dateAdded is in seconds and dateTaken in milliseconds, so a modified time of 1,500,000,123
     * ms gives dateAdded 1,500,000 and dateTaken 1,500,000,000. With no file, getDateModified
     * stays -1, and integer division then gives 0 for both.
     */
    private void createDatesIfNeeded() {
        if (dateAdded == -1) {
            dateAdded = getDateModified() / 1000;
        }
        if (dateTaken == -1) {
            dateTaken = dateAdded * 1000;
        }
    }

    public final File getRestorePath() {
        return restorePath;
    }

    /**
     * Without stripMount the path is stored as given. With it, a path under any known mount loses
     * that mount's prefix, so /storage/sd/DCIM/Trip/a.jpg with mount /storage/sd becomes
     * DCIM/Trip/a.jpg. A path under no mount, when collectionId is 0 or more, is rebuilt from the
     * DCIM folder's name, its parent's name and the file name, with root standing in for a missing
     * parent. Every branch undoes a hidden extension and refreshes the type flags.
     */
    public final void setRestorePath(File restorePath, boolean stripMount) {
        if (stripMount) {
            ArrayList<File> mounts = Storage.getAllMountFiles();
            for (File file : mounts) {
                if (restorePath.getAbsolutePath().startsWith(file.getAbsolutePath())) {
                    String path = restorePath.getAbsolutePath().replace(file.getAbsolutePath() + File.separator, "");
                    restorePath = new File(path);
                    this.restorePath = FileHelper.unhideExtension(restorePath);
                    setExtension(FileHelper.getExtension(this.restorePath));
                    return;
                }
            }
            if (collectionId >= 0) {
                File parentFile = restorePath.getParentFile();
                String fileName;
                if (parentFile != null) {
                    fileName = parentFile.getName() + File.separator + restorePath.getName();
                } else {
                    fileName = "root" + File.separator + restorePath.getName();
                }
                restorePath = new File(Config.PATH_DCIM.getName(), fileName);
            }
            this.restorePath = FileHelper.unhideExtension(restorePath);
            setExtension(FileHelper.getExtension(this.restorePath));
        } else {
            this.restorePath = FileHelper.unhideExtension(restorePath);
            setExtension(FileHelper.getExtension(this.restorePath));
        }
    }

    /**
     * Fields are read in buildTag's order after the marker, and each version stops where its
     * format ended. Version 0 holds the restore path and orientation, 1 adds the upload date, 2
     * the taken and added dates, 3 the collection, and later versions the version id. Paths from
     * versions below 5 are made mount-relative. collectionId starts at 0, so items from old
     * trailers count as vaulted, and a stored negative id is raised to 0.
     */
    private void readTagData(DataInputStream din) throws IOException {
        collectionId = 0;
        final int version = din.readInt();
        setRestorePath(new File(din.readUTF()), version < 5);
        orientation = din.readInt();
        if (version == 0) {
            return;
        }
        dateUploaded = din.readLong();
        if (version == 1) {
            return;
        }
        dateTaken = din.readLong();
        dateAdded = din.readLong();
        if (version == 2) {
            return;
        }
        collectionId = din.readInt();
        if (collectionId < 0) {
            collectionId = 0;
        }
        if (version == 3) {
            return;
        }
        versionId = din.readInt();
    }

    /**
     * Appends a fresh trailer with the current fields; earlier trailers stay behind it, and only
     * the last one is read back.
     */
    public boolean tagFile(ContentResolver cr) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ?
                tagFileHoneycombPlus(cr) : tagFileGingerbread();
    }

    /**
     * Tries a direct append first; when that fails, appends through the media provider in wa mode.
     * Returns true only when the direct append worked.
     */
    private boolean tagFileHoneycombPlus(ContentResolver cr) {
        if (tagFileGingerbread()) return true;

        // If we fail, try the content provider
        final File file = getFilePath();
        Uri fileUri = MediaFileFunctions.getFileUri(cr, file.getAbsolutePath());
        try {
            OutputStream out = cr.openOutputStream(fileUri, "wa");
            if (out != null) {
                tagStream(out);
                out.flush();
                out.close();
            }
        } catch (FileNotFoundException e) {
            logFileNotFoundIfDebugVersion(e);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
        }
        return false;
    }

    @SuppressLint("NewApi")
    private void logFileNotFoundIfDebugVersion(FileNotFoundException e) {
    }

    /**
     * Appends directly to the file and then puts back its earlier modified time; any I/O failure
     * returns false.
     */
    private boolean tagFileGingerbread() {
        try {
            File file = getFilePath();
            dateModified = file.lastModified();
            FileOutputStream fout = new FileOutputStream(file, true);
            tagStream(fout);
            fout.flush();
            fout.close();
            file.setLastModified(dateModified);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private void tagStream(OutputStream out) throws IOException {
        ByteArrayOutputStream tag = buildTag();
        tag.writeTo(out);
        tag.close();
    }

    /**
     * Everything sits inside one gzip block in this order: marker string, version 5, absolute
     * restore path, orientation, upload date, taken date, added date, collection id, version id.
     * The block's byte count follows as four big-endian bytes outside the compression, which is
     * what readers find at the end of the file. loadFromVDataFile accepts blocks under 1024 bytes,
     * and removeTags accepts blocks under 8192.
     */
    private ByteArrayOutputStream buildTag() throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        GZIPOutputStream gout = new GZIPOutputStream(bout);
        DataOutputStream dout = new DataOutputStream(gout);
        dout.writeUTF("Vaulty data file");
        dout.writeInt(5); // tag version
        dout.writeUTF(getRestorePath().getAbsolutePath()); // restore path
        dout.writeInt(getOrientation()); // orientation of file
        dout.writeLong(dateUploaded);
        dout.writeLong(dateTaken);
        dout.writeLong(dateAdded);
        dout.writeInt(collectionId);
        dout.writeInt(versionId);
        dout.flush();
        dout.close();
        gout.finish();
        gout.close();
        // Measured after the gzip stream is closed, so the count covers the whole compressed block
        // including its footer.
        bout.write(intToByteArray(bout.size()));
        return bout;
    }

    /**
     * Normalizes to 0..359 for any input from -360 up: -90 gives 270 and 450 gives 90. A vaulted
     * item also gets a new trailer and has its version id written to the row. Failures of the row
     * update are ignored.
     */
    protected void rotate(int degrees, ContentResolver cr) {
        orientation = degrees;
        orientation += 360;
        orientation %= 360;
        if (isVaulted()) {
            versionId++;
            tagFile(cr);
        }
        ContentValues newRotation = new ContentValues();
        newRotation.put(MediaStore.Images.ImageColumns.ORIENTATION, orientation);
        if (isVaulted()) {
            newRotation.put("version_id", versionId);
        }
        try {
            cr.update(getContentProviderUri(), newRotation, BaseColumns._ID + " = ?",
                      new String[] { Integer.toString(id) });
        } catch (Exception e) {
        }
    }

    /**
     * Taken from the file on first need and cached; stays -1 while there is no file path.
     */
    final long getDateModified() {
        if (dateModified == -1) {
            File file = getFilePath();
            if (file != null) {
                dateModified = file.lastModified();
            }
        }
        return dateModified;
    }

    /**
     * Same row as addToVaultDB(ContentResolver) plus the is_SYNCED flag, inserted through a
     * provider client; on a RemoteException the trace is printed and no row is added.
     */
    public void addToVaultDB(ContentProviderClient provider, boolean syncedWithGDrive) {
        ContentValues values = getContentValues();
        values.put("is_SYNCED", syncedWithGDrive);
        try {
            provider.insert(Provider.getContentUri(), values);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public int getVersionId() {
        return versionId;
    }

    /**
     * Copies stored details onto a blank item. setRestorePath runs before collectionId is copied,
     * so its collection check sees the initial -1 and a path outside every mount is kept as given.
     * filePath is set only when the details carry a file.
     */
    @Deprecated
    public static MediaItem buildFromDetails(final MediaItemDetails mid) {
        MediaItem out = new MediaItem();
        out.dateAdded = mid.mDateAdded;
        out.setRestorePath(new File(mid.mRestorePath), true);
        out.orientation = mid.mOrientation;
        out.collectionId = mid.mCollectionId;
        out.dateModified = mid.mDateModified;
        out.mUri = mid.mUri;
        if (mid.mFile != null) out.setFilePath(mid.mFile);
        out.id = mid.mId;
        out.size = mid.mSize;
        out.setVersionId(mid.mVersion);
        return out;
    }
}
