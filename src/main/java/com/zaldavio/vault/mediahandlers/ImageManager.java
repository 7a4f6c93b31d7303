/*
 * Turns photo and video files into scaled bitmaps for ImageViews, backed by an in-memory cache of
 * drawables and an on-disk cache of JPEG files, and on KitKat and above reuses the memory of
 * evicted bitmaps. The static entry points each build a Loader with a target box, scaling style,
 * pixel format and task priority. Loader.loadImage looks up the memory cache under the disk-cache
 * path, shows a placeholder, then queues a background task that reads the disk copy or decodes,
 * scales and saves the source, and posts the result to the UI thread. Bitmaps evicted from the
 * memory cache go into bitmapsForReuse, which feeds decode targets and GIF frame buffers. All of
 * this shares static state: the cache, the pool, the current thumbnail and screen sizes,
 * per-thread decode buffers and a lock that lets one thread at a time run the retry paths.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.gallery3d.common.BitmapUtils;
import com.github.droidfu.App;
import com.zaldavio.lightspeed.Exceptions;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.FileHelper.InputStreamHolder;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager.PriorityRunnable;
import com.zaldavio.vault.zoom.ImageZoomView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import pl.droidsonroids.gif.BitmapProvider;
import pl.droidsonroids.gif.GifDrawable;

/**
 * Every member is static, so the class groups the shared cache, the reuse pool, the entry points
 * and the nested Loader.
 */
public class ImageManager {

    /**
     * Overlay that addVideoIcon draws, scaled and centred, over video thumbnails; decoded from app
     * resources when the class loads.
     */
    public static final Bitmap videoBitmap = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.video);
    public static final Bitmap bitmapTrans = BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.blank);
    /**
     * 1x1 dark grey bitmap returned by loadImage(Options) when the source cannot be read;
     * saveThumbnail refuses to write it, so it never reaches the disk cache.
     */
    public static final Bitmap bitmapBlank = Bitmap.createBitmap(new int[]{0xff222222}, 1, 1, Bitmap.Config.RGB_565);
    /**
     * Milliseconds passed to TransitionDrawable.startTransition when the decoded image fades in
     * over the placeholder.
     */
    private static final int FADE_IN_TIME = 250;
    /**
     * Byte budget shared by the memory cache and the reuse pool: memory class in MiB converted to
     * bytes, shifted right by 1 above 128 MiB or by 2 otherwise, plus one more on KitKat and
     * above. Example: a 64 MiB class on KitKat gives 64 MiB >> 3 = 8 MiB; 256 MiB on KitKat gives
     * 256 MiB >> 2 = 64 MiB.
     */
    private static final int cacheSizeMax = App.getMemoryClass() * 1024 * 1024
            >> ((App.getMemoryClass() > 128 ? 1 : 2) + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 1 : 0));

    /**
     * Turns a size and pixel format into a byte requirement, 4 bytes per pixel for ARGB_8888, 1
     * for ALPHA_8 and 2 for anything else; e.g. 100x50 in RGB_565 asks for 10,000 bytes.
     */
    public static Bitmap getEvictedBitmap(int width, int height, Config inPreferredConfig) {
        // bytes per pixel, defaulting to 2
        int pixelByteSize = 2;
        if (inPreferredConfig == Config.ARGB_8888)
            pixelByteSize = 4;
        else if (inPreferredConfig == Config.ALPHA_8)
            pixelByteSize = 1;
        int bitsize = width * height * pixelByteSize;
        return getEvictedBitmap(bitsize);
    }

    /**
     * Removes and returns the first pooled bitmap, in list order, whose allocation holds at least
     * byteRequirement bytes; this is the first fit, not the smallest. Returns null below KitKat or
     * when no pooled bitmap is big enough, so callers then decode into a fresh allocation.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Bitmap getEvictedBitmap(int byteRequirement) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Locking the synchronized list itself uses the same monitor as its own methods, so
            // the fill-and-scan below cannot interleave with adds and removes from other threads.
            synchronized (bitmapsForReuse) {
                // An empty pool is first filled with square RGB_565 bitmaps of about 1/100 of the
                // budget each. With an 8 MiB budget, bm_length is 83,886, each bitmap is 204x204
                // (83,232 bytes) and the loop adds 100 of them.
                if (bitmapsForReuse.size() == 0) {
                    Config config = Bitmap.Config.RGB_565;
                    int limit = cacheSizeMax;
                    int bm_length = limit / (100);
                    int size = 0;
                    int width = (int) Math.sqrt(bm_length / (config == Config.ARGB_8888 ? 4 : 2));
                    while (size < limit - bm_length) {
                        bitmapsForReuse.add(Bitmap.createBitmap(width, width, config));
                        size += bm_length;
                    }
                }
                for (int i = 0; i < bitmapsForReuse.size(); i++) {
                    Bitmap candidate = bitmapsForReuse.get(i);
                    // getAllocationByteCount is the full backing allocation, which may be larger
                    // than the bitmap's current width and height use, so a reconfigured bitmap can
                    // still serve a larger request.
                    if (candidate.getAllocationByteCount() >= byteRequirement) {
                        // Removing by object takes the bitmap out of the pool so the same memory
                        // cannot be handed out twice.
                        bitmapsForReuse.remove(candidate);
                        return candidate;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Memory cache keyed by the disk-cache path from getCachedFilePath, measured in bytes by
     * sizeOf against cacheSizeMax.
     */
    public static final LruCache cache = new LruCache(cacheSizeMax) {
        @Override
        protected void entryRemoved(boolean evicted, String key, Drawable oldValue, Drawable newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // Only true evictions on KitKat and above feed the pool, not replacements or explicit
            // removals, and only for keys without a ':'.
            if (evicted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !key.contains(":")) {
                if (oldValue instanceof BitmapDrawable) {
                    Bitmap bitmap = ((BitmapDrawable) oldValue).getBitmap();
                    // The evicted drawable's bitmap becomes a decode target for later loads via
                    // getEvictedBitmap.
                    bitmapsForReuse.add(bitmap);
                } else if (oldValue instanceof GifDrawable) {
                    GifDrawable gifDrawable = (GifDrawable) oldValue;
                    // A GIF's frame buffer goes to the pool and the GIF is shut down so it stops
                    // writing into that buffer.
                    bitmapsForReuse.add(gifDrawable.getBuffer());
                    gifDrawable.shutdown();
                }
            }
        }

        @Override
        public synchronized Drawable put(String key, Drawable value) {
            if (value instanceof BitmapDrawable) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) value;
                if (bitmapsForReuse.contains(bitmapDrawable.getBitmap())) {
                    bitmapsForReuse.remove(bitmapDrawable.getBitmap());
                    DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did 7");
                }
            } else if (value instanceof TransitionDrawable) {
                DebugLog.log(DebugLog.Tag.DECODING, "this really shouldn't happen, but it did");
            } else if (!(value instanceof GifDrawable)) {
                DebugLog.log(DebugLog.Tag.DECODING, "this really really shouldn't happen, but it did");
            }
            return super.put(key, value);
        }

        @Override
        @SuppressLint("NewApi")
        protected int sizeOf(String key, Drawable value) {
            int allocationByteCount = 1;
            if (value instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) value).getBitmap();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    allocationByteCount = bitmap.getAllocationByteCount();
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                    allocationByteCount = bitmap.getByteCount();
                } else {
                    allocationByteCount = bitmap.getRowBytes() * bitmap.getHeight();
                }
            } else if (value instanceof GifDrawable) {
                allocationByteCount = (int) ((GifDrawable) value).getAllocationByteCount();
            }
            return allocationByteCount;
        }
    };

    /**
     * Pool of bitmaps whose memory can be decoded into again. It wraps an ArrayList whose add
     * enforces the cacheSizeMax budget; the synchronized wrapper runs that add under the list's
     * lock.
     */
    public static final List<Bitmap> bitmapsForReuse = Collections.synchronizedList(new ArrayList<Bitmap>(100) {
        final Comparator<Bitmap> bitmapComparator = new Comparator<Bitmap>() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public int compare(Bitmap lhs, Bitmap rhs) {
                // Orders bitmaps by allocation size for the binarySearch in add.
                return lhs.getAllocationByteCount() - rhs.getAllocationByteCount();
            }
        };

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        public boolean add(Bitmap bitmap) {
            // Before appending, bitmaps are dropped until the pool plus the new bitmap fits
            // cacheSizeMax or the pool is empty. The pool and the memory cache can therefore each
            // hold up to that budget.
            if (bitmap != null) {
                // Example: with an 8 MiB budget, 7.9 MiB already pooled and a 200 KiB bitmap
                // arriving, purgeEnds runs until pool plus newcomer fit or the pool is empty.
                // Appends go to the end, so the pool is not kept sorted by size.
                while (!isEmpty() && cacheSizeMax < allocationSize() + bitmap.getAllocationByteCount()) {
                    purgeEnds();
                }
                return super.add(bitmap);
            } else {
                // A null bitmap skips the budget loop; a miss from binarySearch is negative and is
                // clamped to index 0.
                int indexToInsert = Math.max(Collections.binarySearch(this, bitmap, bitmapComparator), 0);
                add(indexToInsert, bitmap);
                return true;
            }
        }

        // Each call drops two entries: the one at index 0 and the one at the end, if one is left.
        private void purgeEnds() {
            // Index 0 holds the earliest appended bitmap and the end the latest, so each call
            // drops the oldest and the newest.
            remove(0);
            if (!isEmpty())
                remove(size() - 1);
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        private synchronized int allocationSize() {
            int i = 0;
            for (Bitmap bitmap : this) {
                i += bitmap.getAllocationByteCount();
            }
            return i;
        }
    });

    /**
     * The instance initializer registers this provider with GifDrawable as the class loads, so GIF
     * frame buffers come from the pool when one is big enough.
     */
    public static final BitmapProvider gifBitmapProvider = new BitmapProvider() {
        {
            GifDrawable.setBitmapProvider(this);
        }

        @SuppressLint("NewApi")
        @Override
        public Bitmap getBitmap(int width, int height, Config config) {
            Bitmap bitmap = getEvictedBitmap(width, height, config);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, config);
            } else {
                // reconfigure can reuse the larger allocation for the requested size because
                // getEvictedBitmap only returns bitmaps with at least the needed bytes.
                bitmap.reconfigure(width, height, config);
            }
            return bitmap;
        }
    };

    // Fade in the bitmap only on Gingerbread and above.
    private static boolean mFadeInBitmap = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    /**
     * Target side for full-screen loads; getImageFull overwrites it with the longer display side
     * and falls back to the last value, 600 at first, if measuring fails.
     */
    private static float screenSize = 600;
    /**
     * Thumbnail side; getImageThumbnail sets it to the width of the last measured view, and
     * getImageFull uses it to build a key for the thumbnail's memory-cache entry.
     */
    private static float thumbSize = 100;
    /**
     * Shared placeholder in the same grey as bitmapBlank.
     */
    private static ColorDrawable greyDrawable = new ColorDrawable(0xff222222);

    /**
     * Values for Loader.scalingStyle, read both by setScalingOptions to pick the decode
     * subsampling and by scaleImage for the resize after decoding; they also form the last
     * character of the cache file name.
     */
    final static class Scale {
        final static int INSIDE_EDGE = 0;
        final static int PIXEL_COUNT = 1;
        final static int CROP_SQUARE = 2;
        final static int OUTSIDE_EDGE = 3;
    }

    /**
     * Builds a thumbnail-sized Loader only to look up its memory-cache entry, then loads the image
     * at screen size with OUTSIDE_EDGE, ARGB_8888, no video overlay, priority 8 and a progress
     * indicator. Returns loadImage's answer: true when the full image was already in the memory
     * cache and was shown at once.
     */
    public static boolean getImageFull(MediaItemDetails mid, ImageView v) {
        Loader thumbnailLoader = new ImageManager.Loader(thumbSize, thumbSize, mid.mOrientation, mid, ImageManager.Scale.INSIDE_EDGE, Bitmap.Config.RGB_565, true, PriorityRunnable.VISIBLETHUMBNAILGroup);
        try {
            // The context cast to Activity can fail; the exception is caught and the previous
            // screenSize is kept.
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) v.getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenSize = Math.max(metrics.heightPixels, metrics.widthPixels);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Loader l = new Loader(screenSize, screenSize, 0, mid, ImageManager.Scale.OUTSIDE_EDGE, Bitmap.Config.ARGB_8888, false, 8);
        Drawable thumbnailDrawable = thumbnailLoader.getMemCachedBitmap();
        boolean orientationHack = (mid.mOrientation == 0);
        // The cached thumbnail becomes the fade-in background only for orientation 0; otherwise
        // the load fades from black. Its key uses thumbSize for both sides with INSIDE_EDGE, which
        // matches what getImageThumbnail caches for a square view.
        if (thumbnailDrawable != null && orientationHack && v != null) {
            return l.loadImage(v, thumbnailDrawable, true);
        } else {
            return l.loadImage(v, new ColorDrawable(Color.BLACK), true);
        }
    }

    /**
     * A measured view gets a CROP_SQUARE image exactly its size with a grey placeholder; an
     * unmeasured view takes the thumbnail path, which waits for layout.
     */
    public static void getImagePixelforPixel(MediaItem mi, ImageView v) {
        MediaItemDetails mid = MediaItemDetails.getFromMediaItem(mi);

        // The product is zero when either side is zero, i.e. the view has not been laid out.
        if ((v.getWidth() * v.getHeight()) > 0) {
            Loader l = new Loader(v.getWidth(), v.getHeight(), mid.mOrientation, mid, ImageManager.Scale.CROP_SQUARE, Bitmap.Config.RGB_565, true, PriorityRunnable.VISIBLETHUMBNAILGroup);
            l.loadImage(v, new ColorDrawable(0xff222222));
        } else {
            getImageThumbnail(mid, v, PriorityRunnable.VISIBLETHUMBNAILGroup);
        }
    }

    /**
     * Handles three cases: no view loads a thumbSize square into the cache only, a measured view
     * loads at its own size and records its width in thumbSize, and an unmeasured view waits for
     * layout on a background task.
     */
    public static void getImageThumbnail(final MediaItemDetails mi, final ImageView v, final int priority) {
        if (v == null) {
            // loadImage with a null view goes to ensureCached, so the placeholder argument is not
            // used.
            Loader l = new Loader(thumbSize, thumbSize, mi.mOrientation, mi, ImageManager.Scale.INSIDE_EDGE, Bitmap.Config.RGB_565, true, priority);
            l.loadImage(v, ImageManager.greyDrawable);
        } else if ((v.getWidth() * v.getHeight()) != 0) {
            thumbSize = v.getWidth();
            Loader l = new Loader(v.getWidth(), v.getHeight(), mi.mOrientation, mi, ImageManager.Scale.INSIDE_EDGE, Bitmap.Config.RGB_565, true, priority);
            l.loadImage(v, ImageManager.greyDrawable);
        } else {
            // The view has no size yet; wait for layout before loading.
            PriorityRunnable task = new PriorityRunnable(PriorityRunnable.UIGroup, null) {

                @Override
                public void execute() {
                    int i = 0;
                    while (true) {
                        // Checks at most 10 times with 50 ms sleeps, about half a second, then
                        // returns without loading anything.
                        if (i++ >= 10) {
                            return;
                        }
                        if ((v.getWidth() * v.getHeight()) != 0) {
                            break;
                        }

                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Loader creation and view access move back to the view's thread through post.
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            thumbSize = v.getWidth();
                            // When the view sits two levels inside a MediaItemView, the load runs
                            // only if that item still equals mi, because the view may have been
                            // rebound to another item during the wait.
                            if (v.getParent().getParent() instanceof MediaItemView) {
                                MediaItemView view = (MediaItemView) v.getParent().getParent();
                                if (view.getItem().equals(mi)){
                                    Loader l = new Loader(v.getWidth(), v.getHeight(), mi.mOrientation, mi, ImageManager.Scale.INSIDE_EDGE, Bitmap.Config.RGB_565, true, priority);
                                    l.loadImage(v, greyDrawable);
                                }
                            } else {
                                Loader l = new Loader(v.getWidth(), v.getHeight(), mi.mOrientation, mi, ImageManager.Scale.INSIDE_EDGE, Bitmap.Config.RGB_565, true, priority);
                                l.loadImage(v, greyDrawable);
                            }
                        }
                    });
                }
            };
            ThreadedBackgroundProcessManager.addTask(task);
        }
    }

    @SuppressLint("NewApi")
    private static final Options createLoadingCacheOptions() {
        Options o = new Options();
        o.inPreferredConfig = Config.RGB_565;
        o.inSampleSize = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            o.inPreferQualityOverSpeed = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            o.inMutable = true;
        }
        return o;
    }

    /**
     * Bitmap.getConfig returns null for formats it cannot describe; this treats them as ARGB_8888.
     */
    private static Config getConfig(Bitmap bitmap) {
        Config config = bitmap.getConfig();
        if (config == null) {
            config = Config.ARGB_8888;
        }
        return config;
    }

    /**
     * Writes the bitmap as a JPEG at quality 80 and returns whether compress succeeded; any
     * exception is logged and yields false. The shared blank bitmap is never saved.
     */
    static boolean saveThumbnail(Bitmap thumbnail, File saveTo) {
        boolean saved = false;
        if (!bitmapBlank.equals(thumbnail)) {
            saveTo.getParentFile().mkdirs();
            try {
                // The existing file is deleted first because loadImage(Options) leaves empty or
                // one- and two-byte marker files at this path.
                saveTo.delete();
                FileHelper.OutputStreamHolder fos = new FileHelper.OutputStreamHolder(new File(saveTo.getPath()), true, null);
                saved = thumbnail.compress(Bitmap.CompressFormat.JPEG, 80, fos.getBufferedOutputStream());
                fos.close();
            } catch (Exception e) {
                Log.e("img", "saveThumbnail error", e);
            }
        }
        return saved;
    }

    /**
     * One load request: target box, rotation, scaling style, pixel format, overlay flag and
     * priority. These fix the disk-cache path that also serves as the memory-cache key, and the
     * loader holds its view only weakly.
     */
    private static class Loader {

        final float maxWidth;
        final float maxHeight;
        final float rotate;
        final int scalingStyle;
        private static final String VIDEO_THUMBNAIL_VERSION_TAG = "v1";
        /**
         * Filled from Settings the first time any loader builds a path, then shared by all
         * loaders.
         */
        private static File cacheDir = null;
        /**
         * Not final because getScaledImage drops it to RGB_565 for its single retry, and later
         * work on this loader keeps that value.
         */
        Config config;

        /**
         * Priority for the background PriorityRunnable; the five-argument constructor leaves it at
         * 0.
         */
        private int priority;

        /**
         * Draws videoBitmap centred over the thumbnail, scaled by the smaller of the width and
         * height ratios. Example: a 200x100 thumbnail and a 50x50 icon give ratios 4 and 2, so a
         * 100x100 overlay at offset (50, 0). Returns null when either bitmap is null or a Canvas
         * cannot be made on the input.
         */
        private static Bitmap addVideoIcon(Bitmap bImage) {
            if (bImage != null && videoBitmap != null) {
                Canvas c = null;
                try {
                    c = new Canvas(bImage);
                } catch (Exception e) {
                    bImage = null;
                }
                if (c != null) {
                    // Use the smaller ratio so the icon fits inside the thumbnail.
                    float primaryRatio = (float) (c.getWidth()) / (float) (videoBitmap.getWidth());
                    float secondaryRatio = (float) (c.getHeight()) / (float) (videoBitmap.getHeight());
                    if (!(secondaryRatio > primaryRatio)) {
                        primaryRatio = secondaryRatio;
                    }

                    int overlayWidth = (int) (videoBitmap.getWidth() * primaryRatio);
                    int overlayHeight = (int) (videoBitmap.getHeight() * primaryRatio);

                    // Half the leftover space on each axis, which centres the overlay.
                    int offsetWidth = (c.getWidth() - overlayWidth) >> 1;
                    int offsetHeight = (c.getHeight() - overlayHeight) >> 1;

                    Rect extent = new Rect(offsetWidth, offsetHeight, overlayWidth + offsetWidth, overlayHeight + offsetHeight);
                    Rect fullbitmap = new Rect(0, 0, videoBitmap.getWidth(), videoBitmap.getHeight());
                    c.drawBitmap(videoBitmap, fullbitmap, extent, null);
                } else {
                    bImage = null;
                }
            } else {
                bImage = null;
            }
            return bImage;
        }

        /**
         * Removes the view found by the loading indicator's id from the image view's parent,
         * undoing setProgressBar.
         */
        private static void removeProgressBar(ImageView imageView) {
            if (imageView.getParent() instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) (imageView.getParent());
                if (vg != null) {
                    View v = vg.findViewById(R.id.imageLoadingView);
                    if (v != null) {
                        vg.removeView(v);
                    }
                }
            }
        }

        /**
         * Inflating with the parent as root attaches the indicator to that RelativeLayout, where
         * removeProgressBar finds it by id; GIF items get no indicator.
         */
        private void setProgressBar(ImageView imageView) {
            if (imageView.getParent() instanceof RelativeLayout && !makeFrom.isGif()) {
                RelativeLayout parent = (RelativeLayout) (imageView.getParent());
                View.inflate(imageView.getContext(), R.layout.loading, parent);
            }
        }


        /**
         * The placeholder this loader put in its view; getImageView compares the view's current
         * drawable with it to detect that someone else has since set the view.
         */
        private WeakReference<Drawable> mAsyncDrawable = new WeakReference<>(null);
        private File cachedFile = null;
        /**
         * Placeholder kept as the first layer of the fade-in TransitionDrawable in setImageBitmap.
         */
        private WeakReference<Drawable> backgroundDrawableRef = new WeakReference<>(null);
        /**
         * Weak so that queued tasks do not keep a discarded view alive.
         */
        WeakReference<ImageView> view;
        /**
         * Holds -1 when free, otherwise the id of the thread running a retry branch in
         * loadImage(Options); taken with compareAndSet and released only by its owner.
         */
        private static final AtomicLong singleThreadedLoadingThreadId = new AtomicLong(-1);
        /**
         * Per-thread 64 KiB decode buffers keyed by thread id, reused as inTempStorage.
         */
        private static final ConcurrentHashMap<Long, byte[]> decoderTempStorageArrays = new ConcurrentHashMap<>();
        final MediaItemDetails makeFrom;
        /**
         * Source dimensions from the bounds decode in getOptionsFromFile; they stay 0 until that
         * runs, which setImageDrawable checks before handing sizes to a zoom view.
         */
        private int fullWidth, fullHeight;
        private boolean addOverlays = true;
        /**
         * Memoized by getCachedFilePath; the fields it is built from are final, so it never
         * changes.
         */
        private String cachedFilePath;

        /**
         * Leaves the format at ARGB_8888, overlays on and priority 0.
         */
        public Loader(float maxWidth, float maxHeight, float rotate, MediaItemDetails makeFrom, int scalingStyle) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.rotate = rotate;
            this.makeFrom = makeFrom;
            this.scalingStyle = scalingStyle;
            this.config = Config.ARGB_8888;
        }


        public Loader(float maxWidth, float maxHeight, float rotate, MediaItemDetails makeFrom, int scalingStyle, Config config, boolean addOverlays, int priority) {
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
            this.rotate = rotate;
            this.makeFrom = makeFrom;
            this.scalingStyle = scalingStyle;
            this.config = config;
            this.addOverlays = addOverlays;
            this.priority = priority;
        }

        /**
         * Same as the three-argument form without a progress indicator.
         */
        public void loadImage(ImageView imageView, Drawable loadingDrawable) {
            loadImage(imageView, loadingDrawable, false);
        }

        /**
         * Load an image asynchronously into an image view. If the image is
         * already in the memory cache, it will be loaded immediately into the image view.
         * Otherwise it will be loaded in the background.
         *
         * @param imageView          The imageview to load the image in
         * @param backgroundDrawable The drawable to load behind the image, usually a fade in drawable
         * @param showIndeterminate  Whether to show a loading indicator while loading
         * @return true if image was loaded immediately, false if image will be loaded later
         */
        public boolean loadImage(ImageView imageView, Drawable backgroundDrawable, boolean showIndeterminate) {
            // Replaced on each call, so the loader works for the view passed last.
            view = new WeakReference<>(imageView);
            // The key is the disk-cache path, so requests for the same source, date, box and style
            // share one entry.
            Drawable bd = cache.get(this.getCachedFilePath());
            if (bd != null) {
                if (imageView != null) {
                    removeProgressBar(imageView);
                    setImageDrawable(imageView, bd);
                }
                return true;
            } else {
                if (imageView != null) {
                    if (showIndeterminate) {
                        setProgressBar(imageView);
                    }

                    backgroundDrawableRef = new WeakReference<>(backgroundDrawable);
                    mAsyncDrawable = new WeakReference<>(backgroundDrawable);
                    backgroundDrawable.setBounds(backgroundDrawable.getBounds());
                    // Putting the placeholder in the view makes its drawable equal mAsyncDrawable,
                    // which getImageView relies on when the background task finishes.
                    imageView.setImageDrawable(backgroundDrawable);

                    loadInBackground();
                } else {
                    // With no view the result only goes into the memory cache.
                    ensureCached();
                }
                return false;
            }
        }

        private Drawable getMemCachedBitmap() {
            return cache.get(this.getCachedFilePath());
        }

        private void ensureCached() {
            // Runs getBitmapDrawable at priority 5 and caches the result if there is one.
            PriorityRunnable backgroundTask = new PriorityRunnable(5, getCachedFilePath()) {
                @Override
                public void execute() {
                    Drawable b = getBitmapDrawable();
                    if (b != null)
                        cache.put(getCachedFilePath(), b);
                }
            };
            ThreadedBackgroundProcessManager.addTask(backgroundTask);
        }


        private File getCachedFile() {
            if (cachedFile == null) {
                cachedFile = new File(this.getCachedFilePath());
            }
            return cachedFile;
        }

        /**
         * Builds cacheDir/folder/name, where name joins in base 36 the source file's hash, the
         * modification date padded to two characters, the box width and height, then the style
         * digit, and folder is the last two characters of the date part. Example: date 1000, box
         * 100x100, INSIDE_EDGE gives date part "rs", sizes "2s" and "2s", suffix "0", folder "rs".
         */
        private String getCachedFilePath() {
            if (cachedFilePath == null) {
                StringBuilder name = new StringBuilder(32);
                name.append(Integer.toString(makeFrom.mFile.hashCode(), 36));
                String dateModifiedPart = Long.toString((makeFrom.mDateModified), 36);
                if (makeFrom.mDateModified < 10) {
                    dateModifiedPart = "0" + dateModifiedPart; //Keep at least two characters for the folder name
                }
                name.append(dateModifiedPart);
                name.append(Integer.toString((int) (maxWidth), 36));
                name.append(Integer.toString((int) (maxHeight), 36));
                name.append(scalingStyle);
                String folderName = dateModifiedPart.substring(dateModifiedPart.length() - 2, dateModifiedPart.length());

                if (cacheDir == null) {
                    cacheDir = Settings.getCacheLocation(App.getContext());
                }
                cachedFilePath = cacheDir.getPath() + File.separatorChar + folderName + File.separatorChar + name;
            }
            return cachedFilePath;
        }

        /**
         * Names a file directly in the cache location from the absolute path's hash, the date,
         * thumbSize in base 36 and a trailing "2"; because it reads thumbSize when called, the
         * name follows the latest measured thumbnail width.
         */
        private File getCachedThumbnailFile() {
            StringBuilder nameBuilder = new StringBuilder(32);
            nameBuilder.append(Integer.toString(makeFrom.getFilePath().getAbsolutePath().hashCode(), 36));
            nameBuilder.append(Long.toString((makeFrom.mDateModified), 36));
            nameBuilder.append(Integer.toString((int) Math.sqrt(thumbSize * thumbSize), 36));
            nameBuilder.append("2");
            String name = nameBuilder.toString();
            return new File(Settings.getCacheLocation(App.getContext()), name);
        }

        /**
         * Reads the source bounds, sets subsampling and density scaling from them, then decodes;
         * returns null when the bounds read fails.
         */
        private Bitmap getImageBitmap() {
            Bitmap bImage = null;

            BitmapFactory.Options o = getOptionsFromFile();

            if (o != null) {
                setScalingOptions(o);
                bImage = loadImage(o);
            }
            return bImage;
        }

        /**
         * Returns the view only while it is alive and still shows this loader's placeholder; null
         * means the view was dropped or has since been given another drawable, and callers then
         * skip the view.
         */
        private ImageView getImageView() {
            ImageView holderView = view.get();
            if (holderView == null || holderView.getDrawable() != mAsyncDrawable.get()) {
                holderView = null;    //We are unbound here.
            }
            return holderView;
        }

        /**
         * Bounds-only decode of the source, storing fullWidth and fullHeight as a side effect. Out
         * of memory clears thumbnails and returns null, as does an IOException.
         */
        private Options getOptionsFromFile() {
            Options o = new Options();
            o.inJustDecodeBounds = true;

            try {
                File file = makeFrom.getFile();
                if (file == null) {
                    return null;
                }
                InputStreamHolder isz = InputStreamHolder.getInputstreamHolder(file);
                BitmapFactory.decodeStream(isz.in, null, o);
                isz.close();
                o.inPreferredConfig = config;
                fullHeight = o.outHeight;
                fullWidth = o.outWidth;
            } catch (OutOfMemoryError e) {
                o = null;
                Exceptions.clearThumbnails();
            } catch (IOException e) {
                o = null;
            }
            return o;
        }


        /**
         * Bounds decode of the disk-cache JPEG; the options come back with inJustDecodeBounds off,
         * and loadCached uses their outWidth and outHeight to size a reusable bitmap.
         */
        private Options getOptionsFromCache() {
            Options o = new Options();
            o.inJustDecodeBounds = true;
            o.inTempStorage = getTempStorage(Thread.currentThread().getId());
            try {
                File toLoad = getCachedFile();
                if (toLoad == null) {
                    return null;
                }
                InputStreamHolder isz = InputStreamHolder.getInputstreamHolder(toLoad);
                BitmapFactory.decodeStream(isz.in, null, o);
                isz.close();
                o.inPreferredConfig = config;
            } catch (OutOfMemoryError e) {
                Exceptions.clearThumbnails();
                return null;
            } catch (IOException e) {
                return null;
            }
            o.inJustDecodeBounds = false;
            return o;
        }

        /**
         * Gets a video frame or a decoded image, then resizes it with scaleImage. If the result is
         * null the whole chain runs once more in RGB_565; the video icon is drawn in the branch
         * that does not retry, so after a retry the inner call adds it.
         */
        private Bitmap getScaledImage(boolean retryOnFailure) {
            Bitmap bImage = null;
            if (makeFrom.isVideo()) {
                bImage = getVideoBitmap();
            } else {

                bImage = getImageBitmap();
            }

            if (bImage != null) {
                bImage = scaleImage(bImage);
            }

            if (bImage == null && retryOnFailure) {
                //If decoding failed, retry once with a smaller pixel format.
                config = Config.RGB_565;
                bImage = getScaledImage(false);
            } else {
                //add videoBitmap overlay
                if (makeFrom.isVideo() && addOverlays) {
                    bImage = addVideoIcon(bImage);
                }
            }
            return bImage;
        }

        private Bitmap getVideoBitmap() {
            return getVideoBitmap(true);
        }

        /**
         * Uses BitmapUtils to grab a video frame and shrinks it so its longer side fits the longer
         * side of the box; when no frame comes back, a grey bitmap of the box size stands in. Out
         * of memory clears thumbnails and tries once more, then gives null.
         */
        private Bitmap getVideoBitmap(boolean retry) {
            Bitmap bitmap;
            try {
                Bitmap out = BitmapUtils.createVideoThumbnail(makeFrom.getFile().getAbsolutePath());
                if (out == null) {
                    bitmap = Bitmap.createBitmap((int) maxWidth, (int) maxHeight, Config.RGB_565);
                    bitmap.eraseColor(0xff222222);
                } else {
                    bitmap = BitmapUtils.resizeDownBySideLength(out, (int) Math.max(maxWidth, maxHeight), false);
                }
            } catch (OutOfMemoryError e) {
                if (retry) {
                    Exceptions.clearThumbnails();
                    bitmap = getVideoBitmap(false);
                } else {
                    bitmap = null;
                }
            }
            return bitmap;
        }

        @Nullable
        private Bitmap loadCached() {
            File cachedFile = this.getCachedFile();
            return loadCached(cachedFile);
        }

        @Nullable
        private Bitmap loadCached(File cacheFile) {
            return loadCached(cacheFile, true);
        }

        /**
         * Decodes the disk-cache JPEG in RGB_565 without subsampling, into a pooled bitmap on
         * KitKat and above. Files of 6 bytes or less are skipped, which excludes the empty and
         * one- or two-byte markers left by loadImage(Options). Exceptions give null; out of memory
         * clears thumbnails and retries once.
         */
        @Nullable
        private Bitmap loadCached(File cacheFile, boolean retry) {
            Bitmap b = null;
            try {
                if (cacheFile.length() > 6) {
                    InputStreamHolder is = InputStreamHolder.getInputstreamHolder(cacheFile);
                    Options o = getOptionsFromCache();
                    if (o == null) {
                        o = createLoadingCacheOptions();
                    } else {
                        // Whatever format was requested, the disk copy is decoded as RGB_565; the
                        // settings match createLoadingCacheOptions.
                        o.inPreferredConfig = Config.RGB_565;
                        o.inSampleSize = 1;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                            o.inPreferQualityOverSpeed = false;
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            o.inMutable = true;
                        }
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && o != null) {
                        // The byte estimate follows the loader's config, not the RGB_565 decode;
                        // e.g. a 200x150 cached JPEG asks the pool for 120,000 bytes under
                        // ARGB_8888 and 60,000 otherwise.
                        int bytesForPixel = (config == Config.ARGB_8888) ? 4 : 2;
                        int dstBytes = o.outHeight * o.outWidth * bytesForPixel;

                        Bitmap reusable = getEvictedBitmap(dstBytes);
                        o.inBitmap = reusable;
                    }

                    long threadId = Thread.currentThread().getId();
                    byte[] decoderTempStorage = getTempStorage(threadId);
                    o.inTempStorage = decoderTempStorage;
                    b = BitmapFactory.decodeStream(is.in, null, o);
                    is.close();
                    // Every read that gets past decoding stamps the file with the current time.
                    cacheFile.setLastModified(System.currentTimeMillis());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e) {
                Exceptions.clearThumbnails();
                if (retry) {
                    b = loadCached(cacheFile, false);
                }
            }

            return b;
        }

        /**
         * Decodes the source and uses the disk-cache file's existence and length to count
         * attempts: a new file means a plain decode into a pooled bitmap; an existing empty file
         * means one more plain decode under the single-thread lock; a length of 1 or 2 means
         * building the bitmap through ImageBlockManager under the lock. Longer files decode
         * nothing. Each retry appends one zero byte, so the next attempt moves to the following
         * branch.
         */
        private Bitmap loadImage(Options o) {
            Bitmap bImage = null;
            o.inJustDecodeBounds = false;
            o.inMutable = true;

            long threadId = Thread.currentThread().getId();
            try {
                byte[] decoderTempStorage = getTempStorage(threadId);

                o.inTempStorage = decoderTempStorage;
                File toLoad = this.makeFrom.getFile();
                if (toLoad != null) {
                    InputStreamHolder isz = InputStreamHolder.getInputstreamHolder(toLoad);

                    File cachedFile = getCachedFile();
                    cachedFile.getParentFile().mkdirs();

                    // Decoder density scale divided by the sample size, the factor the decoder
                    // applies overall. When setScalingOptions left both densities at 0 the
                    // division is 0/0, NaN, which the next test turns into 1.
                    float scale = (float) o.inTargetDensity / o.inDensity / Math.max(1, o.inSampleSize);
                    if (!(scale >= 0)) {
                        scale = 1;
                    }

                    // Example: a 4000x3000 source with inSampleSize 8, inDensity 4000 and
                    // inTargetDensity 2133 gives scale 0.0667 and an expected 266x200 bitmap, the
                    // size requested from the pool.
                    int width = (int) (fullWidth * scale);
                    int height = (int) (fullHeight * scale);

                    // createNewFile succeeds only for the caller that creates the file, so just
                    // one thread takes the first-attempt path for a given key.
                    if (cachedFile.createNewFile()) {
                        Bitmap reusable = getEvictedBitmap(width, height, Config.ARGB_8888);
                        o.inBitmap = reusable;
                        try {
                            // An unsuitable inBitmap makes decodeStream throw
                            // IllegalArgumentException, so it is dropped and decoding is tried
                            // again.
                            bImage = BitmapFactory.decodeStream(isz.in, null, o);
                        } catch (IllegalArgumentException e) {
                            o.inBitmap = null;
                            bImage = BitmapFactory.decodeStream(isz.in, null, o);
                        }
                    } else {
                        long cachedFileLen = cachedFile.length();
                        if (cachedFileLen < 1) {
                            // Spins with 100 ms sleeps until it swaps -1 for its own id, so only
                            // one thread at a time runs a retry branch.
                            while (!singleThreadedLoadingThreadId.compareAndSet(-1, threadId)) {
                                Thread.sleep(100);
                            }

                            FileOutputStream fos = new FileOutputStream(cachedFile, true);
                            // Grows the marker from 0 to 1 byte, so a later attempt on this key
                            // takes the ImageBlockManager branch.
                            fos.write(0x00);
                            fos.close();

                            Bitmap reusable = getEvictedBitmap(width, height, Config.ARGB_8888);
                            o.inBitmap = reusable;
                            try {
                                bImage = BitmapFactory.decodeStream(isz.in, null, o);
                            } catch (IllegalArgumentException e) {
                                o.inBitmap = null;
                                bImage = BitmapFactory.decodeStream(isz.in, null, o);
                            }

                        } else if (cachedFileLen <= 2) {
                            while (!singleThreadedLoadingThreadId.compareAndSet(-1, threadId)) {
                                Thread.sleep(100);
                            }

                            FileOutputStream fos = new FileOutputStream(cachedFile, true);
                            fos.write(0x00);
                            fos.close();

                            // Zero sizes, which occur when bounds were never read, fall back to
                            // 100 pixels per side.
                            if (width == 0) {
                                width = 100;
                            }
                            if (height == 0) {
                                height = 100;
                            }

                            bImage = Bitmap.createBitmap(width, height, config);
                            ImageBlockManager.loadIntoBitmap(bImage, this.makeFrom);
                        }
                    }
                    isz.close();
                    // The lock is released before the early return so other threads are not left
                    // spinning.
                    if (bImage == null) {
                        singleThreadedLoadingThreadId.compareAndSet(threadId, -1);
                        return bImage;
                    }

                    // DENSITY_NONE keeps the drawable from being scaled again by screen density
                    // when drawn.
                    bImage.setDensity(Bitmap.DENSITY_NONE);
                }
            } catch (OutOfMemoryError e) {
                bImage = null;
                Exceptions.clearThumbnails();
                long cachedFileLength = cachedFile.length();
                if (cachedFileLength == 0) {
                    cachedFile.delete();
                } else {
                    try {
                        long startingLength = cachedFile.length();
                        FileOutputStream fos = new FileOutputStream(cachedFile);
                        FileChannel fc = fos.getChannel();
                        fc.truncate(cachedFileLength - 1);
                        fc.close();
                        fos.close();
                        long endingLength = cachedFile.length();
                        DebugLog.log(DebugLog.Tag.ZOOM, "file grew " + (endingLength - startingLength) + " bytes");
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }

                }
            } catch (IOException e) {
                //The source could not be read; return the blank bitmap.
                bImage = ImageManager.bitmapBlank;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // compareAndSet with this thread's id releases the lock only if this thread holds it.
            singleThreadedLoadingThreadId.compareAndSet(threadId, -1);
            return bImage;
        }

        /**
         * Each thread reads and writes only its own key, so the unsynchronized get-then-put cannot
         * hand two threads the same 65,536-byte buffer.
         */
        private byte[] getTempStorage(long threadId) {
            byte[] decoderTempStorage = decoderTempStorageArrays.get(threadId);
            if (decoderTempStorage == null) {
                decoderTempStorage = new byte[16 * 1024 * 4];
                decoderTempStorageArrays.put(threadId, decoderTempStorage);
            }
            return decoderTempStorage;
        }

        /**
         * The task does nothing if the view has been rebound by the time it runs, and checks the
         * memory cache again because another task may have filled it while this one waited.
         */
        private void loadInBackground() {
            PriorityRunnable backgroundTask = new PriorityRunnable(priority, getCachedFilePath()) {
                @Override
                public void execute() {
                    if (getImageView() != null) {
                        Drawable bd = cache.get(getCachedFilePath());
                        if (bd == null) {
                            bd = getBitmapDrawable();
                        }
                        setImageInView(bd);
                    }
                }
            };
            ThreadedBackgroundProcessManager.addTask(backgroundTask);
        }

        /**
         * With an attached view (non-null handler) the drawable is marked, cached and posted for
         * display; with no view or a detached one it is only cached. A null drawable is ignored.
         */
        private void setImageInView(Drawable bd) {
            ImageView holderView = getImageView();
            if (bd != null) {
                if (holderView != null && holderView.getHandler() != null) {
                    bd.setCallback(DoNotEvictMarker.marker);    //Mark the drawable so the cache won't evict it while it is shown
                    cache.put(getCachedFilePath(), bd);
                    setImageBitmap();
                } else if (holderView == null || holderView.getHandler() == null) {
                    cache.put(getCachedFilePath(), bd);
                }
            }
        }

        /**
         * Saves the scaled bitmap at the disk-cache path, replacing any marker file there.
         */
        private void makeCached(Bitmap bImage) {
            File cacheFile = getCachedFile();
            saveThumbnail(bImage, cacheFile);
        }

        private Bitmap scaleImage(Bitmap bImage) {
            return scaleImage(bImage, true);
        }

        /**
         * Resizes after the decode's own subsampling, catching out of memory and runtime errors
         * and trying once more before giving null. INSIDE_EDGE uses the larger ratio so the
         * shorter side fills the box, OUTSIDE_EDGE the smaller so the whole image fits,
         * PIXEL_COUNT caps the pixel count, and CROP_SQUARE crops the centre to a maxWidth square;
         * texture limits apply to the first two.
         */
        private Bitmap scaleImage(Bitmap bImage, boolean retry) {
            try {
                int originalHeight = bImage.getHeight();
                int originalWidth = bImage.getWidth();
                float maxDimension = Settings.getTextureSizeLimit();

                switch (scalingStyle) {
                    case Scale.INSIDE_EDGE:
                        // use largest ratio as normalizing ratio
                        float ratio = Math.max(maxWidth / originalWidth, maxHeight / originalHeight);

                        //Protect against resizing bitmaps so large they can't be drawn
                        float theoreticalSize = Math.max(originalWidth, originalHeight) * ratio;
                        if (theoreticalSize > maxDimension) {
                            ratio = Math.min(maxDimension / originalWidth, maxDimension / originalHeight);
                        }
                        bImage = scaleImage(bImage, ratio);
                        break;
                    case Scale.PIXEL_COUNT:
                        // used to scale an image to a maximum number of pixels
                        float maxPixels = maxWidth * maxHeight;
                        // Square root because pixel count scales with the square of the side
                        // ratio; capped at 1 so this style never enlarges.
                        double change = Math.min(Math.sqrt(maxPixels / ((float) originalWidth * originalHeight)), 1.0);

                        //Protect against resizing bitmaps so large they can't be drawn
                        float longestSide = Math.max(originalWidth, originalHeight);
                        change = Math.min(longestSide * change, maxDimension) / longestSide;

                        bImage = scaleImage(bImage, change);
                        break;
                    case Scale.CROP_SQUARE:
                        bImage = BitmapUtils.resizeDownAndCropCenter(bImage, (int) maxWidth, true);
                        break;
                    case Scale.OUTSIDE_EDGE:
                        // used to scale an image to the smallest bounding box
                        float boxRatio = Math.min(maxWidth / originalWidth, maxHeight / originalHeight);
                        bImage = scaleImage(bImage, boxRatio);
                        break;
                }
            } catch (OutOfMemoryError e) {
                Exceptions.clearThumbnails();
                if (retry) {
                    bImage = scaleImage(bImage, false);
                } else {
                    bImage = null;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                if (retry) {
                    bImage = scaleImage(bImage, false);
                } else {
                    bImage = null;
                }
            }

            return bImage;
        }

        @SuppressLint("DefaultLocale")
        private Bitmap scaleImage(Bitmap bImage, double normalizing) {
            if (normalizing < 1) {
                Matrix matrix = new Matrix();
                matrix.setScale((float) normalizing, (float) normalizing);

                bImage = Bitmap.createBitmap(bImage, 0, 0, bImage.getWidth(), bImage.getHeight(), matrix, true // filter
                );
            }

            return bImage;
        }

        /**
         * Posts to the main thread and reads the drawable back from the memory cache when it runs,
         * so an entry evicted in the meantime shows nothing. The view must still be bound and
         * attached; the bitmap is pulled from the pool before display, and unless the view is an
         * ImageZoomView or the device predates Gingerbread, it fades in over the placeholder.
         */
        private void setImageBitmap() {
            MainActivity.getActivityHandler().post(new Runnable() {
                @Override
                public void run() {

                    Drawable drawable = cache.get(getCachedFilePath());
                    if (drawable != null) {

                        ImageView imageView = Loader.this.getImageView();
                        if (imageView != null && imageView.getHandler() != null) {

                            removeProgressBar(imageView);

                            if (drawable instanceof BitmapDrawable) {
                                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                                bitmap.setDensity(Bitmap.DENSITY_NONE);
                                if (bitmapsForReuse.contains(bitmap)) {
                                    bitmapsForReuse.remove(bitmap);
                                    DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did");
                                }
                            }

                            if (mFadeInBitmap && !(imageView instanceof ImageZoomView)) {
                                Drawable backgroundDrawable = backgroundDrawableRef.get();
                                if (backgroundDrawable instanceof BitmapDrawable){
                                    Bitmap b = ((BitmapDrawable) backgroundDrawable).getBitmap();
                                    b.setDensity(Bitmap.DENSITY_NONE);
                                }
                                if (backgroundDrawable != null) {
                                    Drawable[] layers = new Drawable[]{
                                            backgroundDrawable, drawable
                                    };

                                    TransitionDrawable transitionDrawable = new TransitionDrawable(layers);
                                    setImageDrawable(imageView, transitionDrawable);
                                    // The transition runs from layer 0, the placeholder, to layer
                                    // 1, the loaded image.
                                    transitionDrawable.startTransition(FADE_IN_TIME);
                                } else {
                                    setImageDrawable(imageView, drawable);
                                }
                            } else {
                                setImageDrawable(imageView, drawable);
                            }
                        }
                    }
                }
            });
        }

        /**
         * Sets the drawable in three ways by view type. An ImageZoomView also gets the
         * orientation, the item and the source size, fetched in the background if unknown. A
         * RotatableImageView is skipped if its MediaItemView now holds another item and is rotated
         * afterwards. In the last two cases any bitmap about to be shown, including those inside a
         * TransitionDrawable, is removed from the pool.
         */
        private void setImageDrawable(ImageView imageView, Drawable bDrawable) {
            if (imageView != null && bDrawable != null) {
                if (imageView instanceof ImageZoomView) {
                    final ImageZoomView imageZoomView = (ImageZoomView) imageView;


                    // This is false only when the item is a GIF and the zoom view already shows a
                    // GifDrawable, so a static image never replaces a running animation.
                    boolean useGif = !(imageZoomView.getMediaItem().isGif() && imageZoomView.getDrawable() instanceof GifDrawable);

                    if (useGif) {
                        imageZoomView.setImageDrawable(bDrawable, makeFrom.mOrientation);
                        imageZoomView.setMediaItem(makeFrom);
                        // Sizes are still 0 when the image came from the memory or disk cache
                        // without reading the source's bounds.
                        if ((fullHeight * fullWidth) == 0) {
                            PriorityRunnable backgroundTask = new PriorityRunnable(PriorityRunnable.ZOOMGROUP, getCachedFilePath()) {
                                @Override
                                public void execute() {
                                    // Called only for its side effect of setting fullWidth and
                                    // fullHeight, which are then handed to the view on its own
                                    // thread.
                                    getOptionsFromFile();
                                    imageZoomView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            imageZoomView.setImageSize(fullWidth, fullHeight);
                                        }
                                    });
                                }
                            };
                            ThreadedBackgroundProcessManager.addTask(backgroundTask);
                        } else {
                            imageZoomView.setImageSize(fullWidth, fullHeight);
                        }
                    }
                } else if (imageView instanceof RotatableImageView) {
                    //First, check to make sure we are still associated with this view.
                    ViewParent parent = imageView.getParent();
                    if (parent != null) {
                        parent = parent.getParent();
                        if (parent instanceof MediaItemView) {
                            MediaItemView itemView = (MediaItemView) parent;
                            if (!itemView.getItem().equals(makeFrom)) {
                                //Looks like there is a new MediaItem associated with this view.
                                return;
                            }
                        }
                    }

                    if (bDrawable instanceof BitmapDrawable) {
                        BitmapDrawable bdr = (BitmapDrawable) bDrawable;
                        if (ImageManager.bitmapsForReuse.contains(bdr.getBitmap())) {
                            ImageManager.bitmapsForReuse.remove(bdr.getBitmap());
                            DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did 3");
                        }
                    } else if (bDrawable instanceof TransitionDrawable) {
                        TransitionDrawable transition = (TransitionDrawable) bDrawable;
                        for (int i = 0; i < transition.getNumberOfLayers(); i++) {
                            Drawable drawable = transition.getDrawable(i);
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bdr = (BitmapDrawable) drawable;
                                if (ImageManager.bitmapsForReuse.contains(bdr.getBitmap())) {
                                    ImageManager.bitmapsForReuse.remove(bdr.getBitmap());
                                    DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did 4");
                                }
                            }
                        }
                    }
                    imageView.setImageDrawable(bDrawable);
                    ((RotatableImageView) imageView).rotate(rotate);
                } else {
                    if (bDrawable instanceof BitmapDrawable) {
                        BitmapDrawable bdr = (BitmapDrawable) bDrawable;
                        if (ImageManager.bitmapsForReuse.contains(bdr.getBitmap())) {
                            ImageManager.bitmapsForReuse.remove(bdr.getBitmap());
                            DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did 5");
                        }
                    } else if (bDrawable instanceof TransitionDrawable) {
                        TransitionDrawable transition = (TransitionDrawable) bDrawable;
                        for (int i = 0; i < transition.getNumberOfLayers(); i++) {
                            Drawable drawable = transition.getDrawable(i);
                            if (drawable instanceof BitmapDrawable) {
                                BitmapDrawable bdr = (BitmapDrawable) drawable;
                                if (ImageManager.bitmapsForReuse.contains(bdr.getBitmap())) {
                                    ImageManager.bitmapsForReuse.remove(bdr.getBitmap());
                                    DebugLog.log(DebugLog.Tag.DECODING, "this shouldn't happen, but it did 6");
                                }
                            }
                        }
                    }
                    imageView.setImageDrawable(bDrawable);
                }
            }
        }

        /**
         * Sets inSampleSize to the largest power of two not above 1/ratio, and when shrinking sets
         * inDensity and inTargetDensity so the decoder scales the rest of the way. Example: a
         * 4000x3000 source, a 200x200 INSIDE_EDGE box and a texture limit that does not bind give
         * ratio 0.0667, sample 8, inDensity 4000 and inTargetDensity 2133, about 266x200 in the
         * end.
         */
        private void setScalingOptions(@NonNull Options o) {
            // Figure out how much to scale down by
            double ratio = 1;

            switch (scalingStyle) {
                case Scale.INSIDE_EDGE:
                // CROP_SQUARE shares INSIDE_EDGE's larger ratio so the shorter side still covers
                // the square that scaleImage crops.
                case Scale.CROP_SQUARE:
                    // use largest ratio as normalizing ratio
                    ratio = Math.max(maxWidth / o.outWidth, maxHeight / o.outHeight);
                    break;
                case Scale.PIXEL_COUNT:
                    // used to scale an image to a maximum number of pixels
                    float maxPixels = maxWidth * maxHeight;
                    double currentPixels = (double) o.outWidth * o.outHeight;
                    ratio = Math.sqrt(maxPixels / currentPixels);
                    break;
                case Scale.OUTSIDE_EDGE:
                    // used to scale an image to the smallest bounding box
                    ratio = Math.min(maxWidth / o.outWidth, maxHeight / o.outHeight);
                    break;
            }
            //e.g. image original size is 100, desired size is 90 -> ratio = .9
            //sample size must be integer, so sample roughly.
            int largestAxis = Math.max(o.outWidth, o.outHeight);
            // A cropped square's side comes from the shorter source side, so that side is checked
            // against the texture limit; other styles check the longest side.
            if(scalingStyle == Scale.CROP_SQUARE){
                int nativeSideLength = Math.min(o.outWidth, o.outHeight);
                ratio = Math.min(ratio, Settings.getTextureSizeLimit() / nativeSideLength);
            } else {
                ratio = Math.min(ratio, Settings.getTextureSizeLimit() / largestAxis);
            }

            // When ratio is at least 1 this yields 1 or 0, and BitmapFactory treats any sample
            // size of 1 or less as no subsampling.
            o.inSampleSize = Integer.highestOneBit((int) (1/ratio));

            // Densities stay at 0 when not shrinking, which loadImage(Options) detects through its
            // NaN check.
            if(ratio < 1){
                o.inDensity = largestAxis;
                o.inTargetDensity = (int) (largestAxis * ratio * o.inSampleSize);
            }

        }

          /*
           * From the data members, this will fetch a BitmapDrawable. It does not put this BitmapDrawable
           * in the memory cache before returning it.
           */
        Drawable getBitmapDrawable() {
            // Tries the memory cache, then the disk copy when the file is longer than 1 byte, then
            // a fresh decode that also writes the disk copy.
            Drawable bmd = getMemCachedBitmap();
            if (bmd == null) {
                Bitmap b = null;
                File cf = getCachedFile();

                if (cf.length() > 1) {
                    b = loadCached();
                }
                if (b == null) {
                    b = makeCachedImage();
                }

                if (b != null) {        //Here we know we are dealing with a Bitmap.  So we should safely set density to none.
                    b.setDensity(Bitmap.DENSITY_NONE);
                    bmd = new BitmapDrawable(App.getContext().getResources(), b);
                }
            }

            return bmd;
        }

        /**
         * Decodes and scales with one retry in RGB_565, and saves only a non-null result to disk.
         */
        private Bitmap makeCachedImage() {
            Bitmap b = getScaledImage(true);
            if (b != null) {
                makeCached(b);
            }
            return b;
        }

        final static int imageOfDoomExtraRetries = 1;
    }
}
