/*
 * Defines and manages the SQLite schema for the single Media table in media.db. makeTables and
 * dropTables each run their DDL inside a transaction. The open-helper callbacks call them on
 * create, on downgrade and on upgrade from versions 1 to 5, each time leaving an empty table.
 * getDatabaseHelper opens the database once so those callbacks run before the helper is returned.
 * MediaColumnIndex resolves column positions from a cursor over this table.
 */
package com.zaldavio.vault.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "media.db";
	/**
	 * Raising this triggers onUpgrade, but the switch there only rebuilds for old versions 1 to 5,
	 * so an oldVersion of 6 hits no case and keeps the table as is.
	 */
	private static final int DATABASE_VERSION = 6;
	public static final String tableName = "Media";
	public static final String DB_PATH = "path";
	public static final String DB_COLLECTION = "collection";
	public static final String DB_URI = "uri";
	public static final String DB_HASH = "hash";
	public static final String DB_VERSION_ID = "version_id";
	public static final String DB_EXTENSION = "extension";
	public static final String DB_IS_DELETED = "is_deleted";
	public static final String DB_IS_SYNCED = "is_SYNCED";
	public static final String DB_IS_MISSING = "is_missing";
	
	private static void makeTables(SQLiteDatabase db) {
	    // Each column is appended with a trailing comma and space, and the replace below collapses
	    // the final ", );" to ");", so columns can be added or reordered without treating the last
	    // one specially.
	    String createString = "CREATE TABLE IF NOT EXISTS " + tableName + " ";
	    createString += "(_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
	    createString += DB_PATH + " TEXT NOT NULL, ";
	    createString += DB_URI + " TEXT, ";
	    createString += DB_HASH + " BLOB, ";
	    createString += DB_COLLECTION + " INTEGER, ";
	    createString += DB_VERSION_ID + " INTEGER DEFAULT (0), ";
	    createString += DB_EXTENSION + " TEXT, ";
	    createString += DB_IS_DELETED + " INTEGER DEFAULT (0), ";
	    createString += DB_IS_SYNCED + " INTEGER DEFAULT (0), ";
	    createString += DB_IS_MISSING + " INTEGER DEFAULT (0), ";
	    // A second row with the same _data aborts and rolls back the whole enclosing transaction,
	    // not just the one statement.
	    createString += "_data TEXT UNIQUE ON CONFLICT ROLLBACK, ";
	    createString += "title TEXT COLLATE NOCASE, ";
	    createString += "mime_type TEXT, ";
	    createString += "_size INTEGER, ";
	    createString += "_display_name TEXT COLLATE NOCASE, ";
	    createString += "date_added INTEGER, "; 
	    createString += "date_modified INTEGER, "; 
	    createString += "datetaken INTEGER, "; 
	    createString += "description TEXT COLLATE NOCASE, ";
	    createString += "isprivate INTEGER, "; 
	    createString += "latitude DOUBLE, "; 
	    createString += "longitude DOUBLE, "; 
	    createString += "mini_thumb_magic INTEGER, "; 
	    createString += "orientation INTEGER, "; 
	    createString += "bucket_id INTEGER, "; 
	    createString += "album TEXT COLLATE NOCASE, ";
	    createString += "artist TEXT COLLATE NOCASE, ";
	    createString += "bookmark INTEGER, "; 
	    createString += "duration INTEGER, "; 
	    createString += "language TEXT COLLATE NOCASE, ";
	    createString += "resolution TEXT COLLATE NOCASE, ";
	    createString += "tags TEXT COLLATE NOCASE, ";
	    createString += ");";
	    createString = createString.replace(", );", ");");
	    
	    // endTransaction in finally commits only if setTransactionSuccessful was reached; if
	    // execSQL throws, the DDL is rolled back and the exception still propagates.
	    try {
	    	db.beginTransaction();
	    	db.execSQL(createString);
	    	db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
	}
	
	private static void dropTables(SQLiteDatabase db) {
		String dropString = "DROP TABLE IF EXISTS " + tableName;
	    
	    try {
	    	db.beginTransaction();
	    	db.execSQL(dropString);
	    	db.setTransactionSuccessful();
	    } finally {
	    	db.endTransaction();
	    }
	}

	protected static DatabaseHelper getDatabaseHelper(Context context) {
		DatabaseHelper databaseHelper = new DatabaseHelper(context);
		
		// Make sure we actually open the database, retrying on failure.
		SQLiteDatabase db = null;
		boolean success = false;
		int count = 0;
		do {
			try {
				db = databaseHelper.getWritableDatabase();
				success = true;
			} catch (Exception e) {
				count++;
				SystemClock.sleep(250);
			}
			// We go 10 times, then we just open the database again.
			if (count > 9) {
				db = databaseHelper.getWritableDatabase();
			}
		} while (!success);
		// The handle is closed at once: opening only served to make onCreate, onUpgrade or
		// onDowngrade run now, and callers reopen through the returned helper.
		db.close();
		return databaseHelper;
	}
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		makeTables(db);
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any downgrade discards every row by rebuilding the table from scratch.
		dropTables(db);
		makeTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Old versions 1 to 5 drop and recreate the table, erasing all rows; any other old version
		// falls through with no schema change.
		switch(oldVersion) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
			dropTables(db);
			makeTables(db);
			break;
		}
	}

	// Class to hold column indexes.
	public static class MediaColumnIndex {
		public final int _ID;
		public final int DISPLAY_NAME;
		public final int DATA;
		public final int DATE_ADDED;
		public final int DATE_MODIFIED;
		public final int DATE_TAKEN;
		public final int TITLE;
		public final int SIZE;
		public final int MIME_TYPE;
		public final int PATH;
		public final int COLLECTION;
		public final int ORIENTATION;
		public final int URI;
		public final int HASH;
		public final int VERSION_ID;
		public final int BUCKET_ID;
		public final int IS_DELETED;
		public final int IS_SYNCED;
		public final int IS_MISSING;
		
		/**
		 * getColumnIndex gives -1 for a name absent from the cursor's projection, so with a
		 * partial projection the fields for unrequested columns hold -1.
		 */
		public MediaColumnIndex(Cursor c) {
			_ID = c.getColumnIndex("_id");
			DISPLAY_NAME = c.getColumnIndex("_display_name");
			DATA = c.getColumnIndex("_data");
			DATE_ADDED = c.getColumnIndex("date_added");
			DATE_MODIFIED = c.getColumnIndex("date_modified");
			DATE_TAKEN = c.getColumnIndex("datetaken");
			TITLE = c.getColumnIndex("title");
			SIZE = c.getColumnIndex("_size");
			MIME_TYPE = c.getColumnIndex("mime_type");
			PATH = c.getColumnIndex(DatabaseHelper.DB_PATH);
			COLLECTION = c.getColumnIndex(DatabaseHelper.DB_COLLECTION);
			ORIENTATION = c.getColumnIndex("orientation");
			URI = c.getColumnIndex(DatabaseHelper.DB_URI);
			HASH = c.getColumnIndex(DatabaseHelper.DB_HASH);
			VERSION_ID = c.getColumnIndex(DatabaseHelper.DB_VERSION_ID);
			BUCKET_ID = c.getColumnIndex("bucket_id");
			IS_DELETED = c.getColumnIndex(DatabaseHelper.DB_IS_DELETED);
			IS_SYNCED = c.getColumnIndex(DatabaseHelper.DB_IS_SYNCED);
			IS_MISSING = c.getColumnIndex(DatabaseHelper.DB_IS_MISSING);
		}
	}
}
