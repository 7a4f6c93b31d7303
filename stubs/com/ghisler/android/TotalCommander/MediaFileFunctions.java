// Stand-in for MediaFileFunctions (a third-party helper, not served): writing and deleting files
// that the app may not touch directly, through the media content provider's Files table, which
// deletes a row's file with the row and opens a row's file for writing.
package com.ghisler.android.TotalCommander;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.OutputStream;

public class MediaFileFunctions {

    private static final String DATA = MediaStore.Files.FileColumns.DATA;
    private static final String ID = MediaStore.Files.FileColumns._ID;
    // Ids deleted by one statement; SQLite allows at most 999 parameters.
    private static final int BULK_SIZE = 500;

    private static Uri getFilesUri() {
        return MediaStore.Files.getContentUri("external");
    }

    /**
     * The Files row of the path: the existing one, or a new row with only the path. Null when the
     * provider answers with neither.
     */
    public static Uri getFileUri(ContentResolver cr, String fullname) {
        Uri filesUri = getFilesUri();
        Cursor c = cr.query(filesUri, new String[]{ID}, DATA + "=?", new String[]{fullname}, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return ContentUris.withAppendedId(filesUri, c.getLong(0));
                }
            } finally {
                c.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put(DATA, fullname);
        return cr.insert(filesUri, values);
    }

    /**
     * Deletes the file by deleting its Files row. False when there is no row or the provider
     * refuses.
     */
    public static boolean deleteViaContentProvider(ContentResolver cr, String fullname) {
        Uri uri = getFileUri(cr, fullname);
        if (uri == null) {
            return false;
        }
        try {
            cr.delete(uri, null, null);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Deletes the Files rows with these ids, and with them their files. Returns the number of rows
     * deleted.
     */
    public static int deleteViaContentProviderInBulk(ContentResolver cr, int[] ids) {
        int deleted = 0;
        for (int start = 0; start < ids.length; start += BULK_SIZE) {
            int count = Math.min(BULK_SIZE, ids.length - start);
            StringBuilder selection = new StringBuilder(ID).append(" IN (");
            String[] args = new String[count];
            for (int i = 0; i < count; i++) {
                selection.append(i == 0 ? "?" : ",?");
                args[i] = Integer.toString(ids[start + i]);
            }
            selection.append(')');
            deleted += cr.delete(getFilesUri(), selection.toString(), args);
        }
        return deleted;
    }

    /**
     * A stream that writes the file at the path (made when missing, truncated otherwise) through
     * its Files row. Null when no row could be had.
     */
    public static OutputStream getOutputStreamViaContentProvider(ContentResolver cr, String fullname)
            throws FileNotFoundException {
        Uri uri = getFileUri(cr, fullname);
        if (uri == null) {
            return null;
        }
        return cr.openOutputStream(uri);
    }
}
