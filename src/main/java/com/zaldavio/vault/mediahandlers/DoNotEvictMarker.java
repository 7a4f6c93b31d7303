package com.zaldavio.vault.mediahandlers;

import android.graphics.drawable.Drawable;

/**
 * A drawable whose callback is this marker is on screen, and LruCache keeps it when trimming.
 * The marker itself ignores the drawable's requests.
 */
public class DoNotEvictMarker {
    public static final Drawable.Callback marker = new Drawable.Callback() {
        @Override
        public void invalidateDrawable(Drawable who) {
        }

        @Override
        public void scheduleDrawable(Drawable who, Runnable what, long when) {
        }

        @Override
        public void unscheduleDrawable(Drawable who, Runnable what) {
        }
    };
}
