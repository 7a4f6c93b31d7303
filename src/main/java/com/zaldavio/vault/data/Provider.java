/*
 * Content provider over a SQLite media table, plus a NanoHTTPD server on localhost that streams
 * the file stored under a row id. Every method reaches the database through getDB, opened lazily
 * and kept; write methods that change rows notify the content resolver, and the observer
 * registered in onCreate on the provider's root URI then queues a sync. Bulk inserts and updates
 * run each batch in one transaction and, when a batch fails, split it in half and retry until
 * single rows remain, so one bad row does not block the rest. Counting helpers total rows by the
 * is_deleted, is_missing and is_SYNCED flags and sum the _size column.
 */
package com.zaldavio.vault.data;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;
import android.util.Pair;

import com.velrenix.SyncAdapter;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class Provider extends ContentProvider {

    /**
     * Shared by the server and getServerAddress, so the address handed out always points at the
     * listening port.
     */
    public static final int serverPort = 1562;
    /**
     * The server listens on the loopback address only, and serves only paths that start with this
     * secret, which lives in this process alone: other apps and network peers cannot read items.
     */
    private static final String serverSecret = UUID.randomUUID().toString();

    /**
     * Joins localhost, the port, the per-process secret and the row id as path segments; serve
     * reads the id back as the last segment.
     */
    public static String getServerAddress(int id) {
        return "http://localhost:" + serverPort + "/" + serverSecret + "/" + id;
    }

    /**
     * Rejects paths lacking the secret prefix with 403, then treats the last path segment as a
     * media row id and streams that row's file with its stored MIME type. Any exception, such as
     * an unknown id or an unreadable file, yields an empty 404.
     */
    private final NanoHTTPD server = new NanoHTTPD("localhost", serverPort) {
        @Override
        public Response serve(String uri, Method method,
                              Map<String, String> header,
                              Map<String, String> parms,
                              Map<String, String> files) {
            Response output = null;
            try {
                if (!uri.startsWith("/" + serverSecret + "/")) {
                    return new Response(Response.Status.FORBIDDEN, "", "");
                }
                // For a path of the form /secret/17 this yields 17, which queryFile binds as a
                // query argument.
                String resourceName = uri.substring(uri.lastIndexOf("/") + 1);
                Pair<File, String> metaData = queryFile(resourceName);
                FileHelper.InputStreamHolder data = FileHelper.InputStreamHolder.getInputstreamHolder(metaData.first);
                output = new Response(Response.Status.OK, metaData.second, data.in);
            } catch (Exception e) {
                output = new Response(Response.Status.NOT_FOUND, "",
                                      "");
            }

            return output;
        }
    };
    private ContentObserver mContentObserver;

    /**
     * Maps an extension with its leading dot to a MIME type; filled once in the static block and
     * read by getType.
     */
    private static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>();
    /**
     * Read from resources on first call and cached in a static field shared by all callers.
     */
    private static String providerAuthority;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Set only by getContentUri(Context); getContentUri() returns null until that has run, which
     * onCreate does.
     */
    private static Uri CONTENT_URI = null;

    public static String getProviderAuthority(Context context) {
        if (providerAuthority == null) {
            providerAuthority = context.getString(R.string.provider_authority);
        }
        return providerAuthority;
    }

    public static Uri getContentUri() {
        return CONTENT_URI;
    }

    public static Uri getContentUri(Context context) {
        if (CONTENT_URI == null) {
            CONTENT_URI = Uri.parse("content://" + getProviderAuthority(context) + "/");
        }
        return CONTENT_URI;
    }

    /**
     * Each MIME type is the type plus the bare extension, for example jpg with image maps .jpg to
     * image/jpg.
     */
    private static void addMimeTypes(HashMap<String, String> mimeTypes,
                                     String[] extensions, String type) {
        String prefix = type + "/";
        for (String extension : extensions) {
            mimeTypes.put("." + extension, prefix + extension);
        }
    }

    static {
        addMimeTypes(MIME_TYPES, FileHelper.IMAGE_EXTENSIONS_STRINGS, "image");
        addMimeTypes(MIME_TYPES, FileHelper.VIDEO_EXTENSIONS_STRINGS, "video");
    }

    /**
     * Notifies only when rows were removed, so a delete matching nothing queues no sync.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDB();
        int rowsRemoved = delete(db, uri, selection, selectionArgs);
        if (rowsRemoved > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsRemoved;
    }

    /**
     * The ContentProvider base class applies each operation in turn through this provider's
     * insert, update and delete, without one surrounding transaction.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        return super.applyBatch(operations);
    }

    /**
     * Matches the end of the whole URI text against each known extension, so a URI ending in .png
     * gives image/png when png is in the image list; anything else gives null.
     */
    @Override
    public String getType(Uri uri) {
        String path = uri.toString();
        for (String extension : MIME_TYPES.keySet()) {
            if (path.endsWith(extension)) {
                return MIME_TYPES.get(extension);
            }
        }
        return null;
    }

    /**
     * Example with 5 values and one bad row: the 5-row batch commits nothing and splits into 2 and
     * 3; the half without the bad row commits, the other splits again down to the bad row alone,
     * which is dropped because a one-element array is not split. The result is 4. An empty array
     * commits 0 and is not split, so the loop ends.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int numInserted = 0;
        ArrayList<ContentValues[]> queue = new ArrayList<ContentValues[]>(1);
        queue.add(values);
        while (queue.size() > 0){
            ArrayList<ContentValues[]> currentWork = queue;
            queue = new ArrayList<ContentValues[]>();
            for (ContentValues[] batch : currentWork) {
                int numCommited = bulkInsert(batch);
                numInserted += numCommited;
                if (numCommited == 0){
                    splitArray(queue, batch);
                }
            }
        }

        if (numInserted > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numInserted;

    }

    /**
     * Same halving retry as bulkInsert, for pairs of row id and new values; a pair whose id
     * matches no row fails its batch and is finally dropped on its own. ContentProvider has no
     * such method, so callers must hold the provider object itself rather than go through a
     * ContentResolver.
     */
    public int bulkUpdate(Uri uri, Pair<Integer,ContentValues>[] changeSet) {
        int numUpdated = 0;
        ArrayList<Pair<Integer, ContentValues>[]> queue;
        queue = new ArrayList<Pair<Integer, ContentValues>[]>(1);
        queue.add(changeSet);
        while (queue.size() > 0){
            ArrayList<Pair<Integer, ContentValues>[]> currentWork = queue;
            queue = new ArrayList<Pair<Integer, ContentValues>[]>();
            for (Pair<Integer, ContentValues>[] p: currentWork) {
                int numCommited = bulkUpdate(p);
                numUpdated += numCommited;
                if (numCommited == 0){
                    splitArray(queue, p);
                }
            }
        }

        if (numUpdated > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return numUpdated;

    }

    /**
     * Splits into a front half of length/2 elements and a back half with the rest, for example 7
     * into 3 and 4; arrays of 0 or 1 element add nothing, which is what ends the retry loops.
     */
    private void splitArray(ArrayList<Pair<Integer, ContentValues>[]> resultStorage, Pair<Integer, ContentValues>[] arrayToSplit){
        int length = arrayToSplit.length;
        if (length > 1){
            length = length>>1;
            Pair<Integer, ContentValues>[] array1 = new Pair[length];
            Pair<Integer, ContentValues>[] array2 = new Pair[arrayToSplit.length - length];
            int i = 0;
            Pair<Integer, ContentValues> running;
            for (i = 0 ; i < arrayToSplit.length; i++) {
                running = arrayToSplit[i];
                if (i < length){
                    array1[i] = running;
                } else {
                    array2[i-length] = running;
                }
            }
            resultStorage.add(array1);
            resultStorage.add(array2);
        }
    }

    /**
     * Same split as the Pair version above, for ContentValues batches.
     */
    private void splitArray(ArrayList<ContentValues[]> resultStorage, ContentValues[] arrayToSplit){
        int length = arrayToSplit.length;
        if (length > 1){
            length = length>>1;
            ContentValues[] array1 = new ContentValues[length];
            ContentValues[] array2 = new ContentValues[arrayToSplit.length - length];
            int i = 0;
            ContentValues running;
            for (i = 0 ; i < arrayToSplit.length; i++) {
                running = arrayToSplit[i];
                if (i < length){
                    array1[i] = running;
                } else {
                    array2[i-length] = running;
                }
            }
            resultStorage.add(array1);
            resultStorage.add(array2);
        }
    }

    /**
     * Returns the batch length only when every row inserted and the transaction was marked
     * successful; any exception skips that mark, so endTransaction rolls back and 0 is returned,
     * which the caller takes as the signal to split. The id check also rejects a non-positive id.
     */
    private int bulkInsert(ContentValues[] values) {
        int numInserted = 0;
        SQLiteDatabase db = getDB();
        final String table = "media";
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = db.insertOrThrow(table, null, cv);
                if (newID <= 0) {
                    throw new SQLException(
                            "Failed to insert row into Vaulty's database");
                }
            }
            db.setTransactionSuccessful();
            numInserted = values.length;
        } catch (Exception e) {
            //transaction failed rollback everything
        } finally {
            try{
                db.endTransaction();
            }catch (Exception e) {

            }
        }
        return numInserted;
    }

    /**
     * Each pair updates the row whose _id equals its first value; a pair that changes no row
     * throws, the batch rolls back and 0 comes back, which makes the caller split it.
     */
    private int bulkUpdate(Pair<Integer, ContentValues>[] changeSet){
        int numUpdated = 0;
        SQLiteDatabase db = getDB();
        final String table = "media";
        db.beginTransaction();
        try {
            for (Pair<Integer, ContentValues> change : changeSet) {
                int numRowsChanged = db.update(table, change.second, "_id=?", new String[]{ change.first.toString()});
                if (numRowsChanged <= 0) {
                    throw new SQLException(
                            "Failed to insert row into Vaulty's database");
                }
            }
            db.setTransactionSuccessful();
            numUpdated = changeSet.length;
        } catch (Exception e) {
            //transaction failed rollback everything
        } finally {
            try{
                db.endTransaction();
            }catch (Exception e) {

            }
        }
        return numUpdated;
    }

    /**
     * Counts rows not flagged deleted; a count query always yields one row, so moveToFirst
     * succeeds even on an empty table and the result is 0.
     */
    public int getVaultSize(){
        String[] projection = {"count(*)"};
        SQLiteDatabase db = getDB();
        Cursor cur = db.query("Media", projection,  "is_deleted=0",
                null, null, null, null);
        cur.moveToFirst();
        int result = cur.getInt(0);
        cur.close();
        return result;
    }

    /**
     * Counts rows not deleted whose is_missing holds any non-zero value.
     */
    public int getMissingItemTotal(){
        String[] projection = {"count(*)"};
        SQLiteDatabase db = getDB();
        String selection = "is_deleted=0 AND is_missing!=0";
        Cursor cur = db.query("Media", projection,  selection,
                null, null, null, null);
        cur.moveToFirst();
        int result = cur.getInt(0);
        cur.close();
        return result;
    }

    /**
     * Counts rows not deleted whose is_SYNCED holds any non-zero value.
     */
    public int getSyncedItemTotal(){
        String[] projection = {"count(*)"};
        SQLiteDatabase db = getDB();
        String selection = "is_deleted=0 AND is_SYNCED!=0";
        Cursor cur = db.query("Media", projection,  selection,
                null, null, null, null);
        cur.moveToFirst();
        int result = cur.getInt(0);
        cur.close();
        return result;
    }

    /**
     * Inserts with CONFLICT_ROLLBACK and swallows any error, leaving newRowId at 0 so no
     * notification is sent; the returned URI is null whether or not a row was added, so callers
     * cannot learn the new id from it.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDB();
        long newRowId = 0;
        try{
            newRowId = db.insertWithOnConflict("media",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_ROLLBACK);

        }catch(Exception e){
        }
        if (newRowId > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return null;
    }

    /**
     * Registers an observer on the provider's root URI with descendants included, so each
     * notifyChange from the write methods on a URI under that root queues a sync. The server
     * starts here too; if it cannot start, the error is printed and the provider still reports
     * itself created.
     */
    @Override
    public boolean onCreate() {
        mContentObserver = new ContentObserver(null) {

            @Override
            public void onChange(boolean selfChange) {
                // Forwards the one-argument callback to the two-argument one so both platform
                // entry points lead to the same sync request.
                onChange(selfChange, null);
            }

            @Override
            public void onChange(boolean selfChange, Uri uri) {
                SyncAdapter.queueSync(getProviderAuthority(getContext()));
            }

        };
        getContext().getContentResolver().registerContentObserver(
                getContentUri(getContext()), true,
                mContentObserver);

        try {
            server.start();
        } catch(IOException ioe) {
            ioe.printStackTrace();
        }
        return true;
    }

    /**
     * A projection of only the column collection with no selection is a special request: it
     * returns each collection with its _count of rows neither deleted nor missing, ignoring
     * selectionArgs and sortOrder. Any other call is a plain query on the media table.
     */
    @Override
    public Cursor query(Uri uri, String projection[], String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        if (projection!=null &&
                projection.length == 1 &&
                "collection".equals(projection[0]) &&
                selection == null){
            cursor = getDB()
                    .rawQuery("select collection, count(collection) AS '_count'"
                            + " from Media where is_deleted = 0 AND is_missing = 0 "
                            + " group by collection", null);
        }else {
            cursor = getDB().query("media",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder);
        }
        // Ties the cursor to the caller's uri, so a later notifyChange on that URI tells its
        // watchers to reload.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Runs in a transaction and notifies before endTransaction; any exception is swallowed, rolled
     * back and reported as 0 rows.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] sArgs) {
        SQLiteDatabase db = getDB();
        db.beginTransaction();
        int rowsUpdated = 0;
        try {
            rowsUpdated = database.update("media", values, selection, sArgs);
            db.setTransactionSuccessful();
            if (rowsUpdated > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
        } finally {
            try{
                db.endTransaction();
            } catch (Exception e) {

            }
        }
        return rowsUpdated;
    }

    /**
     * Fetched once through DatabaseHelper.getDatabaseHelper and kept for the provider's lifetime.
     */
    private SQLiteOpenHelper getDatabaseHelper() {
        if (dbHelper == null) {
            dbHelper = DatabaseHelper.getDatabaseHelper(getContext());
        }
        return dbHelper;
    }

    /**
     * Opened on first use and reused by every method; getWritableDatabase may create or upgrade
     * the database on the calling thread.
     */
    private SQLiteDatabase getDB() {
        if (database == null) {
            database = getDatabaseHelper()
                    .getWritableDatabase();
        }
        return database;
    }

    /**
     * Unlike update, an error is logged and rethrown after the rollback, so the public delete
     * sends no notification and the caller sees the exception.
     */
    int delete(SQLiteDatabase db, Uri uri, String selection, String[] selectionArgs) {
        db.beginTransaction();
        int deleteCount;
        try {
            deleteCount = database.delete(
                    "media", selection, selectionArgs);
            db.setTransactionSuccessful();
        } catch (RuntimeException e) {
            Log.e("Provider_", "Error in transaction", e);
            throw e;
        } finally {
            db.endTransaction();
        }
        return deleteCount;
    }

    /**
     * Looks up the file path and MIME type of the row whose _id equals resourceName. With no match
     * the cursor stays before the first row and getString throws, which serve turns into 404; the
     * finally block closes the cursor either way.
     */
    Pair<File, String> queryFile(String resourceName){
        final String[] projection = {
                "_data", // File path
                "mime_type" // MimeType
        };
        SQLiteDatabase db = getDB();
        String whereClause = "_id = ?";
        String[] selectionArgs = {resourceName};
        Cursor cur = db.query("media", projection, whereClause,
                selectionArgs, null, null, null);
        try {
            cur.getCount();
            cur.moveToFirst();
            return new Pair<File, String>(new File(cur.getString(0)), cur.getString(1));
        } finally {
            cur.close();
        }

    }

    /**
     * Sums _size over rows not flagged missing, counting deleted rows too, unlike the counters
     * above.
     */
    public long getVaultFileSize(){
        String[] projection = {"sum(_size)"};
        SQLiteDatabase db = getDB();
        Cursor cur = db.query("Media", projection,  "is_missing=0",
                null, null, null, null);
        cur.moveToFirst();
        long result = cur.getLong(0);
        cur.close();
        return result;
    }
}
