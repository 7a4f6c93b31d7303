/*
 * Decodes parts of an image with BitmapRegionDecoder, so that only one region at a time is
 * decoded. getImageBlock builds a Loader, whose constructor at once queues a ZOOMGROUP task. That
 * task walks a rectangle of tile coordinates, takes each tile from ImageManager.cache or decodes
 * and caches it, and posts it to the ImageZoomView. loadIntoBitmap instead fills a caller-sized
 * bitmap on the calling thread, decoding nine regions and scaling each into place.
 */
package com.zaldavio.vault.mediahandlers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.github.droidfu.App;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.zoom.ImageZoomView;

import java.io.IOException;
import java.io.InputStream;

@SuppressWarnings("ConstantConditions")
public class ImageBlockManager {
    public static void getImageBlock(MediaItemDetails mediaItem, ImageZoomView imageZoomView, int x1, int y1, int x2, int y2, int blockSize, int sampleSize) {
        new Loader(mediaItem, imageZoomView, x1, y1, x2, y2, blockSize, sampleSize);
    }

    public static void loadIntoBitmap(Bitmap output, MediaItemDetails mediaItem) {
        /* Draws the whole image, decoded as a 3x3 grid of regions, into the output bitmap.
         * Runs synchronously. */
        Canvas canvas = new Canvas(output);
        try {
            InputStream in = FileHelper.InputStreamHolder.getInputstreamHolder(mediaItem.getFile()).in;
            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Integer division picks the subsampling: a 4000-pixel-wide image drawn into a
            // 1000-pixel bitmap gives 4. A source narrower than the output gives 0, which
            // BitmapFactory treats as 1.
            options.inSampleSize = decoder.getWidth() / output.getWidth();
            Rect rect = new Rect();
            RectF rectF = new RectF();
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            for (int y = 0; y < 3; y++) {
                for (int x = 0; x < 3; x++) {
                    // Region edges come from integer division, so neighbouring cells meet with no
                    // gap: a width of 4000 gives columns 0–1333, 1333–2666 and 2666–4000.
                    rect.set(decoder.getWidth() * x / 3, decoder.getHeight() * y / 3, decoder.getWidth() * (x + 1) / 3, decoder.getHeight() * (y + 1) / 3);
                    Bitmap bitmap = decoder.decodeRegion(rect, options);
                    // The source rect is reset to the decoded bitmap's own size because
                    // subsampling made the bitmap smaller than the region; drawBitmap then
                    // stretches it into the matching third of the output.
                    rect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    rectF.set(output.getWidth() * x / 3, output.getHeight() * y / 3, output.getWidth() * (x + 1) / 3, output.getHeight() * (y + 1) / 3);
                    canvas.drawBitmap(bitmap, rect, rectF, p);
                }
            }
            decoder.recycle();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one tile request, with its values fixed at construction and read later by the
     * background task.
     */
    private static class Loader {
        private final MediaItemDetails mMediaItem;
        private final ImageZoomView imageZoomView;
        private final int x1;
        private final int y1;
        private final int x2;
        private final int y2;
        private final int mBlockSize;
        private final int sampleSize;

        /**
         * x1..x2 and y1..y2 are tile indices, with the upper bounds exclusive. mBlockSize is the
         * tile edge after decoding, and sampleSize is the decode subsampling.
         */
        public Loader(MediaItemDetails mMediaItem, ImageZoomView imageZoomView, int x1, int y1, int x2, int y2, int mBlockSize, int sampleSize) {
            this.mMediaItem = mMediaItem;
            this.imageZoomView = imageZoomView;
            this.x1 = x1;
            this.x2 = x2;
            this.y1 = y1;
            this.y2 = y2;
            this.mBlockSize = mBlockSize;
            this.sampleSize = sampleSize;
            // Constructing a Loader is enough to start the work, which is why getImageBlock keeps
            // no reference to the instance.
            loadInBackground();
        }

        private void loadInBackground() {
            ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.ZOOMGROUP, null) {
                @Override
                public void execute() {
                    try {
                        InputStream in = FileHelper.InputStreamHolder.getInputstreamHolder(mMediaItem.getFile()).in;
                        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(in, false);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = sampleSize;
                        for (int y = y1; y < y2; y++) {
                            final int yOut = y;
                            for (int x = x1; x < x2; x++) {
                                final int xOut = x;
                                Drawable drawable = ImageManager.cache.get(getCacheName(x, y));
                                Bitmap cachedBitmap = null;
                                if (drawable != null) {
                                    cachedBitmap = ((BitmapDrawable) drawable).getBitmap();
                                }
                                if (cachedBitmap == null) {
                                    // Each tile spans mBlockSize*sampleSize source pixels. With a
                                    // block size of 256 and a sample size of 4, tile (2,1) reads
                                    // the source rect 2048,1024 to 3072,2048 and decodes it to
                                    // roughly 256 pixels square.
                                    int cropSize = mBlockSize * sampleSize;
                                    Rect rect = new Rect(cropSize * x, cropSize * y, cropSize * (x + 1), cropSize * (y + 1));
                                    Bitmap bitmap = decoder.decodeRegion(rect, options);
                                    if (bitmap != null) {
                                        ImageManager.cache.put(getCacheName(x, y), new BitmapDrawable(App.getContext().getResources(), bitmap));
                                        // setImageBlock runs through post so the view is touched
                                        // on its own thread; xOut and yOut are final copies
                                        // because the loop variables cannot be captured by the
                                        // Runnable.
                                        imageZoomView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                imageZoomView.setImageBlock(bitmap, xOut, yOut, sampleSize);
                                            }
                                        });
                                    } else {
                                        Log.d("zoomDecode", "something went wrong");
                                    }
                                } else {
                                    final Bitmap finalCachedBitmap = cachedBitmap;
                                    imageZoomView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageZoomView.setImageBlock(finalCachedBitmap, xOut, yOut, sampleSize);
                                        }
                                    });
                                }
                            }
                        }
                        // The decoder and the stream are released once every tile in the range has
                        // been handled.
                        decoder.recycle();
                        in.close();
                    } catch (IOException e) {
                    }
                }
            });
        }

        /**
         * The key includes the path, the tile coordinates and the sample size, so the same tile at
         * different zoom levels gets separate cache entries.
         */
        private String getCacheName(int x, int y) {
            return mMediaItem.getFile().getAbsolutePath() + ":" + x + "-" + y + "@" + sampleSize;
        }
    }
}
