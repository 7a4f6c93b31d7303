package com.zaldavio.lightspeed;

import com.zaldavio.vault.mediahandlers.ImageManager;

/**
 * The app's own exceptions, and the memory relief used when an OutOfMemoryError is caught.
 */
public class Exceptions {

    /**
     * Thrown when the destination has too little free space for a copy or move. It is checked but
     * deliberately not an IOException, so callers can tell it apart from a failed read or write.
     */
    public static class NoSpaceLeft extends Exception {
        public NoSpaceLeft() {
            super("not enough space left on the destination");
        }
    }

    /**
     * Frees the thumbnail bitmaps that ImageManager keeps for reuse, so the retry that follows an
     * OutOfMemoryError has room to allocate.
     */
    public static void clearThumbnails() {
        synchronized (ImageManager.bitmapsForReuse) {
            ImageManager.bitmapsForReuse.clear();
        }
        System.gc();
    }
}
