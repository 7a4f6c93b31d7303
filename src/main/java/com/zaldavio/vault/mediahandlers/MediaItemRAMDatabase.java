/*
 * Caches media items in memory as one path-keyed map per provider URI, filled from cursors on a
 * single shared background thread. getMediaItems hands out a filtered, sorted MediaArrayList
 * snapshot and keeps a weak reference to it. Each time a provider's cursor is loaded, every list
 * still reachable is rebuilt from all providers and notified. Between pauseUpdates and
 * resumeUpdates, incoming cursors are held back, the latest per provider, and are replayed on
 * resume.
 */
package com.zaldavio.vault.mediahandlers;

import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.zaldavio.vault.data.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * RAM cache for all media items
 */
public class MediaItemRAMDatabase {
    /**
     * Static, so every instance posts to the same worker thread, which is created on first use.
     */
    private static WorkThread workThread;
    private HashMap<Uri, Cursor> queuedUpdates = new HashMap<Uri, Cursor>();
    private volatile boolean enabled = true;
    /**
     * Each provider's map is replaced whole by loadDataFromCursor, never edited in place.
     */
    private ConcurrentHashMap<Uri, ConcurrentHashMap<String, MediaItemDetails>> mediaSets = new ConcurrentHashMap<Uri, ConcurrentHashMap<String, MediaItemDetails>>();
    /**
     * Entries whose lists have been collected are skipped during updates.
     */
    private List<WeakReference<MediaArrayList>> activeLists = Collections.synchronizedList(new ArrayList<WeakReference<MediaArrayList>>());

    public MediaArrayList getMediaItems(MediaQuery mq){
        MediaArrayList list = new MediaArrayList(mq);
        ArrayList<MediaItemDetails> tempList = new ArrayList<MediaItemDetails>(50000);
        buildList(mq, tempList);
        if(mq.sort != null) Collections.sort(tempList, mq.sort);
        list.addAll(tempList);
        // A list counts as loaded once any provider has delivered data, even if it matched
        // nothing.
        list.loaded = mediaSets.size() != 0;
        activeLists.add(new WeakReference<MediaArrayList>(list));
        return list;
    }

    private void buildList(MediaQuery mq, List<MediaItemDetails> list){
        if(mq.fileNames != null){
            for(ConcurrentHashMap<String, MediaItemDetails> mediaSet : mediaSets.values()){
                for(MediaItemDetails mediaItemDetails : mediaSet.values()){
                    // A name query matches on the last path component of mFile and ignores
                    // collection, bucket and type filter.
                    if(mq.fileNames.contains(mediaItemDetails.getFile().getName())){
                        list.add(mediaItemDetails);
                    }
                }
            }
        }else{

            // In this branch mq.album must be non-null. A bucket id of 0, or none, means any
            // bucket.
            int bucketId = mq.album.bucketId == null ? 0 : mq.album.bucketId;
            int collectionId = mq.collectionId;
            // Only "image" and "video" narrow the type; any other filter value keeps both. For
            // example, filter "video" with bucket 0 keeps every video of the collection across all
            // providers.
            boolean imageOnly = "image".equals(mq.filter);
            boolean videoOnly = "video".equals(mq.filter);

            for (ConcurrentHashMap<String, MediaItemDetails> concurrentHashMap : mediaSets.values()) {
                Collection<MediaItemDetails> values = concurrentHashMap.values();
                for (MediaItemDetails details : values) {
                    if (details.mCollectionId == collectionId && (bucketId == 0 || bucketId == details.mBucketId)) {
                        if (!imageOnly || details.isImage()) {
                            if (!videoOnly || details.isVideo()) {
                                list.add(details);
                            }
                        }
                    }
                }
            }
        }
    }

    private static Handler getHandler(){
        if(workThread == null) {
            workThread = new WorkThread();
        }

        return workThread.handler;
    }


    public void pauseUpdates(){
        enabled = false;
    }

    public void resumeUpdates(){
        enabled = true;
        // enabled is already true here, so each replayed cursor is posted straight to the worker.
        for(Map.Entry<Uri, Cursor> updateEntry : queuedUpdates.entrySet()){
            loadDataFromCursor(updateEntry.getValue(), updateEntry.getKey());
        }
        queuedUpdates.clear();
    }


    public void loadDataFromCursor(final Cursor cursor, final Uri providerUri){
        if(enabled) {
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    ConcurrentHashMap<String, MediaItemDetails> mediaList;
                    // The new map is filled completely before it is published, so readers see
                    // either the old set or the full new one.
                    mediaList = new ConcurrentHashMap<String, MediaItemDetails>();
                    try {
                        fillWindow(cursor, providerUri, mediaList);
                        mediaSets.put(providerUri, mediaList);
                        updateActiveLists();
                    }catch(IllegalStateException e){
                        e.printStackTrace();
                    }catch (StaleDataException e) {
                        e.printStackTrace();
                    }catch (CursorIndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            // Keep the latest cursor per provider until updates resume
            queuedUpdates.put(providerUri, cursor);
        }
    }

    private void updateActiveLists() {
        // Iterating a synchronized list needs its own lock held, or a concurrent add could break
        // the loop.
        synchronized (activeLists) {
            for (WeakReference<MediaArrayList> activeList : activeLists) {
                MediaArrayList mediaArrayList = activeList.get();
                if (mediaArrayList != null) {
                    ArrayList<MediaItemDetails> al = new ArrayList<MediaItemDetails>();
                    buildList(mediaArrayList.query, al);
                    mediaArrayList.loaded = mediaSets.size() != 0;
                    if(mediaArrayList.query.sort != null) Collections.sort(al, mediaArrayList.query.sort);
                    // Each list is refilled with its own query and sort on the worker thread, then
                    // notified so observers can redraw.
                    mediaArrayList.clear();
                    mediaArrayList.addAll(al);
                    mediaArrayList.notifyChanged();
                }
            }
        }
    }

    private void fillWindow(Cursor cursor, Uri providerUri, ConcurrentHashMap<String, MediaItemDetails> mediaList) throws IllegalStateException, StaleDataException{
        // Column positions are resolved once per cursor and reused for every row.
        DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(cursor);
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            try{
                MediaItemDetails mediaItem = MediaItemDetails.getFromCursor(cursor, cIndex, providerUri);
                // Rows with the same path overwrite each other; the last one wins. A row without
                // a path is left out, as the map takes no null key.
                if (mediaItem.mFile != null)
                    mediaList.put(mediaItem.mFile, mediaItem);
            }catch (IllegalStateException e){
                // Only the failing row is skipped; the loop goes on with the next one.
                e.printStackTrace();
            }
            cursor.moveToNext();
        }
    }

    private static class WorkThread extends HandlerThread{
        Handler handler;
        WorkThread(){
            super("MediaItemDatabase");
            // The thread is started before getLooper is called, so the handler has a looper to
            // bind to.
            start();
            handler = new Handler(getLooper());
        }
    }
}
