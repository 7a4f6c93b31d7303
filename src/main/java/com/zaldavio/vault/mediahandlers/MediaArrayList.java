package com.zaldavio.vault.mediahandlers;

import android.database.DataSetObservable;
import android.database.DataSetObserver;

import java.util.ArrayList;

/**
 * The media items matching a query. The database that built the list refills it after each load
 * and then calls notifyChanged, so adapters and screens register here to follow it.
 */
public class MediaArrayList extends ArrayList<MediaItemDetails> {
    /**
     * The query the list was built from and is rebuilt with.
     */
    public final MediaQuery query;
    /**
     * True once a load has finished for the database behind this list. Written from the
     * database's work thread.
     */
    public volatile boolean loaded;
    private final DataSetObservable observable = new DataSetObservable();

    public MediaArrayList(MediaQuery query) {
        this.query = query;
    }

    /**
     * Registering the same observer twice throws, as with DataSetObservable.
     */
    public void registerObserver(DataSetObserver observer) {
        observable.registerObserver(observer);
    }

    public void unregisterObserver(DataSetObserver observer) {
        observable.unregisterObserver(observer);
    }

    public void notifyChanged() {
        observable.notifyChanged();
    }
}
