package com.zaldavio.vault.mediahandlers;

import android.graphics.drawable.Drawable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Memory cache of drawables by key, bounded by the total of sizeOf over its entries. When a put
 * goes over the bound, the least recently used entries are evicted first, except drawables marked
 * with DoNotEvictMarker, which stay while they are shown.
 */
public class LruCache {
    /**
     * In access order, so iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, Drawable> map = new LinkedHashMap<String, Drawable>(0, 0.75f, true);
    private final int maxSize;
    private int size;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    /**
     * Returns the cached drawable and makes it the most recently used, or null.
     */
    public Drawable get(String key) {
        synchronized (this) {
            return map.get(key);
        }
    }

    /**
     * Caches value under key, then trims the cache to its bound. Returns the drawable it replaced,
     * or null.
     */
    public Drawable put(String key, Drawable value) {
        Drawable previous;
        synchronized (this) {
            size += sizeOf(key, value);
            previous = map.put(key, value);
            if (previous != null) {
                size -= sizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }

        trimToSize();
        return previous;
    }

    private void trimToSize() {
        while (true) {
            String key;
            Drawable value;
            synchronized (this) {
                if (size <= maxSize) {
                    break;
                }

                Map.Entry<String, Drawable> toEvict = null;
                for (Map.Entry<String, Drawable> entry : map.entrySet()) {
                    if (entry.getValue().getCallback() != DoNotEvictMarker.marker) {
                        toEvict = entry;
                        break;
                    }
                }
                // Everything left is on screen.
                if (toEvict == null) {
                    break;
                }

                key = toEvict.getKey();
                value = toEvict.getValue();
                map.remove(key);
                size -= sizeOf(key, value);
            }

            entryRemoved(true, key, value, null);
        }
    }

    /**
     * Called when an entry leaves the cache: evicted is true when it was dropped to make room, and
     * false when a put replaced it with newValue.
     */
    protected void entryRemoved(boolean evicted, String key, Drawable oldValue, Drawable newValue) {
    }

    /**
     * The size of one entry in the units of maxSize. Each entry counts as 1 unless overridden.
     */
    protected int sizeOf(String key, Drawable value) {
        return 1;
    }
}
