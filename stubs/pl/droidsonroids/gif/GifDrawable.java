// Stand-in for the project's fork of android-gif-drawable (the published library needs a native
// library that cannot load on a JVM): an animated GIF as a Drawable, decoded with Android's own
// decoders. Frames are drawn by android.graphics.Movie; where the platform has no Movie decoder
// (as under Robolectric) by the AnimatedImageDrawable that ImageDecoder gives, or else the
// drawable shows the first frame, decoded by BitmapFactory. The frame count, delays and size are
// read from the GIF's own blocks.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class GifDrawable extends Drawable {

    // Browsers show a frame with no delay (or 10 ms) for 100 ms.
    private static final int MIN_DELAY_MS = 10;
    private static final int DEFAULT_DELAY_MS = 100;

    private static volatile BitmapProvider sBitmapProvider;

    private final int mWidth;
    private final int mHeight;
    // How long each frame shows, in ms.
    private final int[] mFrameDelays;
    // The Movie time that selects each frame: the end of the frame in the GIF's own timeline.
    private final int[] mMovieTimes;
    private final int mDuration;
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);

    private Movie mMovie;
    // Draws the frames where there is no Movie decoder; it keeps its own time.
    private AnimatedImageDrawable mAnimation;
    private Bitmap mBuffer;
    private Canvas mBufferCanvas;
    private int mCurrentFrame;
    private long mNextFrameTime;
    private boolean mIsRunning = true;

    private final Runnable mAdvance = new Runnable() {
        @Override
        public void run() {
            if (!mIsRunning || mBuffer == null) return;
            mCurrentFrame = (mCurrentFrame + 1) % mFrameDelays.length;
            renderFrame();
            mNextFrameTime = SystemClock.uptimeMillis() + mFrameDelays[mCurrentFrame];
            invalidateSelf();
        }
    };

    /**
     * The bitmaps that hold the current frame come from this provider (while one is set).
     */
    public static void setBitmapProvider(BitmapProvider bitmapProvider) {
        sBitmapProvider = bitmapProvider;
    }

    /**
     * Decodes the GIF that starts byteOffset bytes into the file; bytes after the GIF's trailer
     * are ignored. The animation runs from the first frame once the drawable is drawn.
     *
     * @throws IOException when the file cannot be read or holds no GIF
     */
    public GifDrawable(File file, long byteOffset) throws IOException {
        byte[] data = readFile(file, byteOffset);
        if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
            throw new IOException("Not a GIF: " + file);
        }
        mWidth = readShort(data, 6);
        mHeight = readShort(data, 8);

        int[] rawDelays = readFrameDelays(data);
        if (rawDelays.length == 0) {
            throw new IOException("GIF without frames: " + file);
        }
        mFrameDelays = new int[rawDelays.length];
        mMovieTimes = new int[rawDelays.length];
        int duration = 0;
        int movieTime = 0;
        for (int i = 0; i < rawDelays.length; i++) {
            mFrameDelays[i] = rawDelays[i] <= MIN_DELAY_MS ? DEFAULT_DELAY_MS : rawDelays[i];
            duration += mFrameDelays[i];
            movieTime += rawDelays[i];
            mMovieTimes[i] = movieTime;
        }
        mDuration = duration;

        mBuffer = obtainBuffer(mWidth, mHeight);
        mBufferCanvas = new Canvas(mBuffer);
        mMovie = Movie.decodeByteArray(data, 0, data.length);
        Drawable decoded = mMovie == null ? ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(data))) : null;
        if (decoded instanceof AnimatedImageDrawable) {
            mAnimation = (AnimatedImageDrawable) decoded;
            mAnimation.setBounds(0, 0, mWidth, mHeight);
            mAnimation.start();
        }
        if (mMovie != null || mAnimation != null) {
            renderFrame();
        } else {
            Bitmap firstFrame = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (firstFrame == null) {
                throw new IOException("Cannot decode GIF: " + file);
            }
            mBufferCanvas.drawBitmap(firstFrame, 0, 0, null);
            firstFrame.recycle();
        }
        mNextFrameTime = SystemClock.uptimeMillis() + mFrameDelays[0];
    }

    private static Bitmap obtainBuffer(int width, int height) {
        BitmapProvider provider = sBitmapProvider;
        Bitmap buffer = provider != null ? provider.getBitmap(width, height, Bitmap.Config.ARGB_8888) : null;
        if (buffer == null) {
            buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        buffer.eraseColor(Color.TRANSPARENT);
        return buffer;
    }

    private static byte[] readFile(File file, long byteOffset) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            long skipped = 0;
            while (skipped < byteOffset) {
                long n = in.skip(byteOffset - skipped);
                if (n <= 0) throw new IOException("File shorter than its header: " + file);
                skipped += n;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    /**
     * Walks the GIF's blocks and returns each image's delay in ms, from the graphic control
     * extension before it (0 without one). A truncated file gives the frames read so far.
     */
    private static int[] readFrameDelays(byte[] data) {
        ArrayList<Integer> delays = new ArrayList<Integer>();
        int pos = 10;
        int packed = data[pos] & 0xff;
        pos += 3;
        if ((packed & 0x80) != 0) {
            pos += 3 * (1 << ((packed & 7) + 1));
        }
        int delay = 0;
        while (pos < data.length) {
            int block = data[pos++] & 0xff;
            if (block == 0x21) {
                if (pos >= data.length) break;
                int label = data[pos++] & 0xff;
                if (label == 0xF9 && pos + 4 < data.length) {
                    delay = readShort(data, pos + 2) * 10;
                }
                pos = skipSubBlocks(data, pos);
            } else if (block == 0x2C) {
                if (pos + 9 > data.length) break;
                int imagePacked = data[pos + 8] & 0xff;
                pos += 9;
                if ((imagePacked & 0x80) != 0) {
                    pos += 3 * (1 << ((imagePacked & 7) + 1));
                }
                pos += 1; // LZW minimum code size
                if (pos > data.length) break;
                pos = skipSubBlocks(data, pos);
                delays.add(delay);
                delay = 0;
            } else {
                // 0x3B is the trailer; anything else means the data is damaged.
                break;
            }
        }
        int[] result = new int[delays.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = delays.get(i);
        }
        return result;
    }

    private static int skipSubBlocks(byte[] data, int pos) {
        while (pos < data.length) {
            int size = data[pos++] & 0xff;
            if (size == 0) break;
            pos += size;
        }
        return pos;
    }

    private void renderFrame() {
        if (mMovie == null && mAnimation == null) return;
        mBuffer.eraseColor(Color.TRANSPARENT);
        if (mAnimation != null) {
            mAnimation.draw(mBufferCanvas);
            return;
        }
        mMovie.setTime(mMovieTimes[mCurrentFrame]);
        mMovie.draw(mBufferCanvas, 0, 0);
    }

    private boolean isAnimated() {
        return (mMovie != null || mAnimation != null) && mFrameDelays.length > 1;
    }

    /**
     * Resumes the animation from the frame shown.
     */
    public void start() {
        if (mIsRunning) return;
        mIsRunning = true;
        mNextFrameTime = SystemClock.uptimeMillis() + mFrameDelays[mCurrentFrame];
        invalidateSelf();
    }

    /**
     * Stops the animation at the frame shown.
     */
    public void pause() {
        mIsRunning = false;
        unscheduleSelf(mAdvance);
    }

    /**
     * Goes back to the first frame; a running animation plays on from there.
     */
    public void reset() {
        unscheduleSelf(mAdvance);
        mCurrentFrame = 0;
        if (mBuffer != null) renderFrame();
        mNextFrameTime = SystemClock.uptimeMillis() + mFrameDelays[0];
        invalidateSelf();
    }

    /**
     * One loop of the animation in ms: the sum of the frame delays.
     */
    public int getDuration() {
        return mDuration;
    }

    /**
     * The bitmap that holds the current frame; null after shutdown.
     */
    public Bitmap getBuffer() {
        return mBuffer;
    }

    /**
     * Bytes held by the frame bitmap.
     */
    public long getAllocationByteCount() {
        return mBuffer != null ? mBuffer.getAllocationByteCount() : 0;
    }

    /**
     * Stops for good and lets go of the decoder and the frame bitmap without recycling it, so
     * that whoever took getBuffer() may reuse it. Nothing is drawn afterwards.
     */
    public void shutdown() {
        mIsRunning = false;
        unscheduleSelf(mAdvance);
        mMovie = null;
        mAnimation = null;
        mBuffer = null;
        mBufferCanvas = null;
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBuffer == null) return;
        canvas.drawBitmap(mBuffer, null, getBounds(), mPaint);
        if (mIsRunning && isAnimated()) {
            // Scheduling again replaces the pending frame, so every draw keeps one frame queued.
            unscheduleSelf(mAdvance);
            scheduleSelf(mAdvance, mNextFrameTime);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return mWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mHeight;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
