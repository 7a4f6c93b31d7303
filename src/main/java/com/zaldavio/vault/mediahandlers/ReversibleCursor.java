/*
 * A cursor wrapper that can present the wrapped cursor's rows in reverse order. When the reversed
 * flag is set, each movement call is sent to its mirror (next to previous, first to last, offsets
 * negated), the first/last and before/after checks are swapped, and positions are mapped both ways
 * by count minus position minus one. Callers therefore see rows from index 0 upward while the
 * underlying cursor walks from its end backward. The title is only held and returned.
 */
package com.zaldavio.vault.mediahandlers;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * ReversibleCursor is a CursorWrapper for iterating over a cursor in reverse
 *
 */
public class ReversibleCursor extends CursorWrapper {
    private String title = "";
    /**
     * Fixed at construction; the wrapper never changes direction afterwards.
     */
    private boolean reversed = false;

    public ReversibleCursor(Cursor cursor, String title, boolean reversed) {
        super(cursor);
        this.title = title;
        this.reversed = reversed;
    }

    /**
     * Wraps without reversal, keeping the empty title.
     */
    public ReversibleCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public int getPosition() {
        // Mirrors the underlying index, e.g. with 10 rows an underlying position 2 is reported as
        // 7.
        int position = super.getPosition();
        if (reversed) {
            position = getCount() - position - 1;

        }

        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isAfterLast() {
        if (reversed) {
            // Walking backward runs off the front of the underlying cursor, so that is the
            // reversed "after last".
            return super.isBeforeFirst();
        } else {
            return super.isAfterLast();
        }
    }

    @Override
    public boolean isBeforeFirst() {
        if (reversed) {
            return super.isAfterLast();
        } else {
            return super.isBeforeFirst();
        }
    }

    @Override
    public boolean isFirst() {
        if (reversed) {
            return super.isLast();
        } else {
            return super.isFirst();
        }
    }

    @Override
    public boolean isLast() {
        if (reversed) {
            return super.isFirst();
        } else {
            return super.isLast();
        }
    }

    @Override
    public boolean move(int offset) {

        // A forward step in reversed order is a backward step underneath, e.g. move(2) becomes
        // move(-2).
        return super.move(reversed ? offset * -1 : offset);
    }

    @Override
    public boolean moveToFirst() {
        if (reversed) {
            return super.moveToLast();
        } else {
            return super.moveToFirst();
        }
    }

    @Override
    public boolean moveToLast() {
        if (reversed) {
            return super.moveToFirst();
        } else {
            return super.moveToLast();
        }
    }

    @Override
    public boolean moveToNext() {
        if (reversed) {
            return super.moveToPrevious();
        } else {
            return super.moveToNext();
        }
    }

    @Override
    public boolean moveToPosition(int position) {

        // Maps the requested index the same way getPosition maps back, e.g. with 10 rows position
        // 0 moves the underlying cursor to 9.
        return super.moveToPosition(reversed ? (getCount() - position - 1) : position);
    }

    @Override
    public boolean moveToPrevious() {
        if (reversed) {
            return super.moveToNext();
        } else {
            return super.moveToPrevious();
        }
    }

}
