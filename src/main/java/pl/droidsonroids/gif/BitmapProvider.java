package pl.droidsonroids.gif;

import android.graphics.Bitmap;

/**
 * A minimal utility interface that supplies bitmaps on demand.
 */
public interface BitmapProvider {

    /**
     * Returns a {@link Bitmap} for the requested size and config.
     *
     * @param minWidth          the requested width of the bitmap
     * @param minHeight         the requested height of the bitmap
     * @param suggestedConfig   desired bitmap config
     * @return a bitmap for the requested size
     */
    Bitmap getBitmap(int minWidth, int minHeight, Bitmap.Config suggestedConfig);
}
