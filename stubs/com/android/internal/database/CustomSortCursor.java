// Stand-in for com.android.internal.database.CustomSortCursor (not in any served library, and not
// the platform's hidden SortCursor, which takes one column and sorts ascending only): one cursor
// over cursors that are each already sorted, merged row by row in the order an ORDER BY text gives.
package com.android.internal.database;

import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;

import java.util.ArrayList;

public class CustomSortCursor extends AbstractCursor {

    private final Cursor[] mCursors;
    private final SortKey[] mSortKeys;
    // For each merged row: which child cursor holds it, and at which position.
    private final int[] mRowCursor;
    private final int[] mRowPosition;
    private Cursor mCursor;

    private static class SortKey {
        final int[] columnInCursor;
        final boolean descending;

        SortKey(int[] columnInCursor, boolean descending) {
            this.columnInCursor = columnInCursor;
            this.descending = descending;
        }
    }

    /**
     * @param cursors   cursors with the same columns, each already in sortOrder; null entries are
     *                  skipped
     * @param sortOrder an ORDER BY text such as "date_added DESC, _id": terms separated by commas,
     *                  each a column name with an optional ASC or DESC; a term naming a column the
     *                  cursors lack is ignored. Rows that compare equal keep the order of the
     *                  array.
     */
    public CustomSortCursor(Cursor[] cursors, String sortOrder) {
        mCursors = cursors;
        mSortKeys = parseSortOrder(cursors, sortOrder);

        int total = 0;
        for (Cursor cursor : cursors) {
            if (cursor != null) total += cursor.getCount();
        }
        mRowCursor = new int[total];
        mRowPosition = new int[total];

        int[] next = new int[cursors.length];
        for (int row = 0; row < total; row++) {
            int best = -1;
            for (int i = 0; i < cursors.length; i++) {
                if (cursors[i] == null || next[i] >= cursors[i].getCount()) continue;
                if (best == -1 || compareRows(i, next[i], best, next[best]) < 0) {
                    best = i;
                }
            }
            mRowCursor[row] = best;
            mRowPosition[row] = next[best]++;
        }

        for (Cursor cursor : cursors) {
            if (cursor != null) {
                mCursor = cursor;
                break;
            }
        }
    }

    private static SortKey[] parseSortOrder(Cursor[] cursors, String sortOrder) {
        ArrayList<SortKey> keys = new ArrayList<SortKey>();
        if (sortOrder != null) {
            for (String term : sortOrder.split(",")) {
                String[] words = term.trim().split("\\s+");
                if (words[0].length() == 0) continue;
                String last = words[words.length - 1];
                boolean descending = words.length > 1 && last.equalsIgnoreCase("DESC");
                int[] columns = new int[cursors.length];
                boolean found = false;
                for (int i = 0; i < cursors.length; i++) {
                    columns[i] = cursors[i] == null ? -1 : cursors[i].getColumnIndex(words[0]);
                    found |= columns[i] != -1;
                }
                if (found) {
                    keys.add(new SortKey(columns, descending));
                }
            }
        }
        return keys.toArray(new SortKey[keys.size()]);
    }

    private int compareRows(int cursorA, int positionA, int cursorB, int positionB) {
        Cursor a = mCursors[cursorA];
        Cursor b = mCursors[cursorB];
        a.moveToPosition(positionA);
        b.moveToPosition(positionB);
        for (SortKey key : mSortKeys) {
            int result = compareValues(a, key.columnInCursor[cursorA], b, key.columnInCursor[cursorB]);
            if (result != 0) {
                return key.descending ? -result : result;
            }
        }
        return 0;
    }

    /**
     * SQLite's order: NULL first, then numbers by value, then text, then blobs byte by byte.
     */
    private static int compareValues(Cursor a, int columnA, Cursor b, int columnB) {
        int typeA = columnA == -1 ? FIELD_TYPE_NULL : a.getType(columnA);
        int typeB = columnB == -1 ? FIELD_TYPE_NULL : b.getType(columnB);
        int classA = typeClass(typeA);
        int classB = typeClass(typeB);
        if (classA != classB) {
            return classA < classB ? -1 : 1;
        }
        switch (typeA) {
            case FIELD_TYPE_NULL:
                return 0;
            case FIELD_TYPE_INTEGER:
            case FIELD_TYPE_FLOAT:
                if (typeA == FIELD_TYPE_INTEGER && typeB == FIELD_TYPE_INTEGER) {
                    return Long.compare(a.getLong(columnA), b.getLong(columnB));
                }
                return Double.compare(a.getDouble(columnA), b.getDouble(columnB));
            case FIELD_TYPE_STRING:
                return a.getString(columnA).compareTo(b.getString(columnB));
            default:
                byte[] blobA = a.getBlob(columnA);
                byte[] blobB = b.getBlob(columnB);
                for (int i = 0; i < Math.min(blobA.length, blobB.length); i++) {
                    int result = (blobA[i] & 0xff) - (blobB[i] & 0xff);
                    if (result != 0) return result;
                }
                return blobA.length - blobB.length;
        }
    }

    private static int typeClass(int type) {
        switch (type) {
            case FIELD_TYPE_NULL:
                return 0;
            case FIELD_TYPE_INTEGER:
            case FIELD_TYPE_FLOAT:
                return 1;
            case FIELD_TYPE_STRING:
                return 2;
            default:
                return 3;
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        mCursor = mCursors[mRowCursor[newPosition]];
        return mCursor.moveToPosition(mRowPosition[newPosition]);
    }

    @Override
    public int getCount() {
        return mRowCursor.length;
    }

    @Override
    public String[] getColumnNames() {
        return mCursor != null ? mCursor.getColumnNames() : new String[0];
    }

    @Override
    public String getString(int column) {
        return mCursor.getString(column);
    }

    @Override
    public short getShort(int column) {
        return mCursor.getShort(column);
    }

    @Override
    public int getInt(int column) {
        return mCursor.getInt(column);
    }

    @Override
    public long getLong(int column) {
        return mCursor.getLong(column);
    }

    @Override
    public float getFloat(int column) {
        return mCursor.getFloat(column);
    }

    @Override
    public double getDouble(int column) {
        return mCursor.getDouble(column);
    }

    @Override
    public byte[] getBlob(int column) {
        return mCursor.getBlob(column);
    }

    @Override
    public int getType(int column) {
        return mCursor.getType(column);
    }

    @Override
    public boolean isNull(int column) {
        return mCursor.isNull(column);
    }

    @Override
    public void close() {
        super.close();
        for (Cursor cursor : mCursors) {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    public void registerContentObserver(ContentObserver observer) {
        for (Cursor cursor : mCursors) {
            if (cursor != null) cursor.registerContentObserver(observer);
        }
    }

    @Override
    public void unregisterContentObserver(ContentObserver observer) {
        for (Cursor cursor : mCursors) {
            if (cursor != null) cursor.unregisterContentObserver(observer);
        }
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : mCursors) {
            if (cursor != null) cursor.registerDataSetObserver(observer);
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        for (Cursor cursor : mCursors) {
            if (cursor != null) cursor.unregisterDataSetObserver(observer);
        }
    }
}
