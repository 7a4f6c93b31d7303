// Stand-in for the device's media provider (MediaStore, authority "media"), which Robolectric does
// not have: the Files, Images and Video tables of external storage (with their thumbnail tables)
// in an in-memory SQLite database. The host registers it
// (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")) and, as the device's media
// scanner would, adds a row for each media file it puts on the storage (addFile). It answers the
// scanner's call (MediaStore.scanFile, which MediaScannerConnection uses) as the device's scanner does.
package com.zaldavio.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

    public static final String AUTHORITY = "media";

    private static final String VOLUME = "external";

    private static final int FILES = 1;
    private static final int FILES_ID = 2;
    private static final int IMAGES = 3;
    private static final int IMAGES_ID = 4;
    private static final int VIDEO = 5;
    private static final int VIDEO_ID = 6;
    private static final int IMAGES_THUMBNAILS = 7;
    private static final int IMAGES_THUMBNAILS_ID = 8;
    private static final int VIDEO_THUMBNAILS = 9;
    private static final int VIDEO_THUMBNAILS_ID = 10;

    private static final String TABLE_FILES = "files";
    private static final String TABLE_IMAGES_THUMBNAILS = "thumbnails";
    private static final String TABLE_VIDEO_THUMBNAILS = "videothumbnails";

    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/file", FILES);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/file/#", FILES_ID);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/images/media", IMAGES);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/images/media/#", IMAGES_ID);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/video/media", VIDEO);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/video/media/#", VIDEO_ID);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/images/thumbnails", IMAGES_THUMBNAILS);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/images/thumbnails/#", IMAGES_THUMBNAILS_ID);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/video/thumbnails", VIDEO_THUMBNAILS);
        URI_MATCHER.addURI(AUTHORITY, VOLUME + "/video/thumbnails/#", VIDEO_THUMBNAILS_ID);
    }

    private static final String DATA = MediaStore.MediaColumns.DATA;
    private static final String ID = MediaStore.MediaColumns._ID;
    private static final String MIME_TYPE = MediaStore.MediaColumns.MIME_TYPE;
    private static final String MEDIA_TYPE = MediaStore.Files.FileColumns.MEDIA_TYPE;
    private static final String DISPLAY_NAME = MediaStore.MediaColumns.DISPLAY_NAME;
    private static final String TITLE = MediaStore.MediaColumns.TITLE;
    private static final String SIZE = MediaStore.MediaColumns.SIZE;
    private static final String DATE_ADDED = MediaStore.MediaColumns.DATE_ADDED;
    private static final String DATE_MODIFIED = MediaStore.MediaColumns.DATE_MODIFIED;
    private static final String DATE_TAKEN = MediaStore.Images.ImageColumns.DATE_TAKEN;
    private static final String BUCKET_ID = MediaStore.Images.ImageColumns.BUCKET_ID;
    private static final String BUCKET_DISPLAY_NAME = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;

    private DatabaseHelper databaseHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            // No name: the database lives in memory only, like the storage of one run.
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_FILES + " ("
                    + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + DATA + " TEXT UNIQUE, "
                    + SIZE + " INTEGER, "
                    + DISPLAY_NAME + " TEXT, "
                    + TITLE + " TEXT, "
                    + MIME_TYPE + " TEXT, "
                    + MEDIA_TYPE + " INTEGER DEFAULT 0, "
                    + DATE_ADDED + " INTEGER, "
                    + DATE_MODIFIED + " INTEGER, "
                    + DATE_TAKEN + " INTEGER, "
                    + MediaStore.Images.ImageColumns.ORIENTATION + " INTEGER DEFAULT 0, "
                    + BUCKET_ID + " INTEGER, "
                    + BUCKET_DISPLAY_NAME + " TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_IMAGES_THUMBNAILS + " ("
                    + ID + " INTEGER PRIMARY KEY, "
                    + DATA + " TEXT, "
                    + MediaStore.Images.Thumbnails.IMAGE_ID + " INTEGER)");
            db.execSQL("CREATE TABLE " + TABLE_VIDEO_THUMBNAILS + " ("
                    + ID + " INTEGER PRIMARY KEY, "
                    + DATA + " TEXT, "
                    + MediaStore.Video.Thumbnails.VIDEO_ID + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        databaseHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Adds the row the media scanner would add for a file on the storage: into Images or Video
     * for an image/ or video/ mime type, into Files otherwise. Returns the row's Uri.
     */
    public static Uri addFile(ContentResolver cr, File file, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(DATA, file.getAbsolutePath());
        values.put(MIME_TYPE, mimeType);
        values.put(SIZE, file.length());
        values.put(DATE_MODIFIED, file.lastModified() / 1000);
        Uri uri;
        if (mimeType.startsWith("image/")) {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            values.put(DATE_TAKEN, file.lastModified());
        } else if (mimeType.startsWith("video/")) {
            uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            values.put(DATE_TAKEN, file.lastModified());
        } else {
            uri = MediaStore.Files.getContentUri(VOLUME);
        }
        return cr.insert(uri, values);
    }

    private static String getTable(int match) {
        switch (match) {
            case FILES:
            case FILES_ID:
            case IMAGES:
            case IMAGES_ID:
            case VIDEO:
            case VIDEO_ID:
                return TABLE_FILES;
            case IMAGES_THUMBNAILS:
            case IMAGES_THUMBNAILS_ID:
                return TABLE_IMAGES_THUMBNAILS;
            case VIDEO_THUMBNAILS:
            case VIDEO_THUMBNAILS_ID:
                return TABLE_VIDEO_THUMBNAILS;
            default:
                return null;
        }
    }

    private static int match(Uri uri) {
        int match = URI_MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return match;
    }

    /**
     * The media type that the Images or Video table stands for, or -1 for the other tables.
     */
    private static int getTableMediaType(int match) {
        switch (match) {
            case IMAGES:
            case IMAGES_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            case VIDEO:
            case VIDEO_ID:
                return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            default:
                return -1;
        }
    }

    private static boolean isItem(int match) {
        switch (match) {
            case FILES_ID:
            case IMAGES_ID:
            case VIDEO_ID:
            case IMAGES_THUMBNAILS_ID:
            case VIDEO_THUMBNAILS_ID:
                return true;
            default:
                return false;
        }
    }

    /**
     * The WHERE text for the Uri and the caller's selection, with its arguments put into args.
     * The Images and Video tables are the Files rows of their media type; an item Uri adds its
     * id. The selection goes in parentheses, as the platform's query builder put it, so a
     * selection may close them to add a GROUP BY.
     */
    private static String buildWhere(Uri uri, int match, String selection, String[] selectionArgs,
                                     ArrayList<String> args) {
        StringBuilder where = new StringBuilder();
        int mediaType = getTableMediaType(match);
        if (mediaType != -1) {
            where.append(MEDIA_TYPE).append("=?");
            args.add(Integer.toString(mediaType));
        }
        if (isItem(match)) {
            if (where.length() > 0) where.append(" AND ");
            where.append(ID).append("=?");
            args.add(uri.getLastPathSegment());
        }
        if (!TextUtils.isEmpty(selection)) {
            if (where.length() > 0) where.append(" AND ");
            where.append('(').append(selection).append(')');
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        String where = buildWhere(uri, match, selection, selectionArgs, args);
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = db.query(getTable(match), projection, where, args.toArray(new String[args.size()]),
                null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * As the platform does: the Images and Video tables set the media type; a Files row without
     * one gets the mime type from the file name's extension and the media type from the mime
     * type. A row with a path gets its name, title, bucket and the time it was added.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int match = match(uri);
        if (isItem(match)) {
            throw new IllegalArgumentException("Invalid URI for insert: " + uri);
        }
        ContentValues row = new ContentValues(values);
        if (TABLE_FILES.equals(getTable(match))) {
            int mediaType = getTableMediaType(match);
            String path = row.getAsString(DATA);
            if (mediaType != -1) {
                row.put(MEDIA_TYPE, mediaType);
            } else if (!row.containsKey(MEDIA_TYPE)) {
                if (!row.containsKey(MIME_TYPE) && path != null) {
                    row.put(MIME_TYPE, getMimeType(path));
                }
                row.put(MEDIA_TYPE, getMediaType(row.getAsString(MIME_TYPE)));
            }
            if (path != null) {
                File file = new File(path);
                if (!row.containsKey(DISPLAY_NAME)) {
                    row.put(DISPLAY_NAME, file.getName());
                }
                if (!row.containsKey(TITLE)) {
                    String name = file.getName();
                    int dot = name.lastIndexOf('.');
                    row.put(TITLE, dot > 0 ? name.substring(0, dot) : name);
                }
                putBucket(row, file);
            }
            if (!row.containsKey(DATE_ADDED)) {
                row.put(DATE_ADDED, System.currentTimeMillis() / 1000);
            }
        }
        long id = databaseHelper.getWritableDatabase().insert(getTable(match), null, row);
        if (id == -1) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * A new path moves the row to the bucket of its new folder.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        ContentValues row = new ContentValues(values);
        String path = row.getAsString(DATA);
        if (TABLE_FILES.equals(getTable(match)) && path != null) {
            putBucket(row, new File(path));
        }
        ArrayList<String> args = new ArrayList<String>();
        String where = buildWhere(uri, match, selection, selectionArgs, args);
        int count = databaseHelper.getWritableDatabase().update(getTable(match), row, where,
                args.toArray(new String[args.size()]));
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * As on the device, the files of the deleted rows are deleted with them.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        ArrayList<String> args = new ArrayList<String>();
        String where = buildWhere(uri, match, selection, selectionArgs, args);
        String[] whereArgs = args.toArray(new String[args.size()]);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        ArrayList<String> paths = new ArrayList<String>();
        Cursor c = db.query(getTable(match), new String[]{DATA}, where, whereArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (!c.isNull(0)) paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        int count = db.delete(getTable(match), where, whereArgs);
        for (String path : paths) {
            new File(path).delete();
        }
        if (count > 0) {
            notifyChange();
        }
        return count;
    }

    /**
     * MediaStore.scanFile (MediaScannerConnection's scan on this SDK) asks for "scan_file" with the
     * path: as the device's scanner, a media file that exists gets its row (refreshed or added) and its
     * Uri back under Intent.EXTRA_STREAM; a file that is gone loses its row and gets none.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.SCAN_FILE_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        File file = new File(arg);
        String mimeType = getMimeType(arg);
        Bundle out = new Bundle();
        Uri files = MediaStore.Files.getContentUri(VOLUME);
        Cursor c = query(files, new String[]{ID}, DATA + "=?", new String[]{arg}, null);
        try {
            if (!file.isFile()) {
                if (databaseHelper.getWritableDatabase().delete(TABLE_FILES, DATA + "=?", new String[]{arg}) > 0) {
                    notifyChange();
                }
            } else if (c.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(files, c.getLong(0));
                ContentValues values = new ContentValues();
                values.put(SIZE, file.length());
                values.put(DATE_MODIFIED, file.lastModified() / 1000);
                update(uri, values, null, null);
                out.putParcelable(Intent.EXTRA_STREAM, uri);
            } else if (getMediaType(mimeType) != MediaStore.Files.FileColumns.MEDIA_TYPE_NONE) {
                out.putParcelable(Intent.EXTRA_STREAM, addFile(getContext().getContentResolver(), file, mimeType));
            }
        } finally {
            c.close();
        }
        return out;
    }

    /**
     * The mime type of an item's row.
     */
    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (!isItem(match) || !TABLE_FILES.equals(getTable(match))) {
            return null;
        }
        Cursor c = query(uri, new String[]{MIME_TYPE}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Opens an item's file in the given mode ("r", "w", "wa", "rw", ...). Writing makes the file,
     * and its folders, when missing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int match = match(uri);
        if (!isItem(match)) {
            throw new FileNotFoundException("Not a single item: " + uri);
        }
        String path = null;
        Cursor c = query(uri, new String[]{DATA}, null, null, null);
        try {
            if (c.moveToFirst()) path = c.getString(0);
        } finally {
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        File file = new File(path);
        int fileMode = ParcelFileDescriptor.parseMode(mode);
        if ((fileMode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
        }
        return ParcelFileDescriptor.open(file, fileMode);
    }

    /**
     * The bucket is the folder: its lower-cased path's hash as the id, its name as the name.
     */
    private static void putBucket(ContentValues row, File file) {
        File parent = file.getParentFile();
        if (parent != null) {
            row.put(BUCKET_ID, parent.getPath().toLowerCase(Locale.ROOT).hashCode());
            row.put(BUCKET_DISPLAY_NAME, parent.getName());
        }
    }

    private static String getMimeType(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    private static int getMediaType(String mimeType) {
        if (mimeType == null) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        } else if (mimeType.startsWith("image/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (mimeType.startsWith("video/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (mimeType.startsWith("audio/")) {
            return MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        return MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
    }

    /**
     * A change to any row can change what the Files, Images and Video tables list, so each is
     * told.
     */
    private void notifyChange() {
        ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(MediaStore.Files.getContentUri(VOLUME), null);
        cr.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        cr.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
    }
}
