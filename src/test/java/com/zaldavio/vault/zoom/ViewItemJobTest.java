package com.zaldavio.vault.zoom;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.ZoomPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: an item fitted to the screen; double-tap and pinch zoom, pan, swipe to the next; a tap toggles the bars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewItemJobTest {

    @Test
    public void viewZoomSwipeAndToggleBars() throws Exception {
        MainActivity vault = startVault();
        addPicture(new File(CAMERA, "a.jpg"), 1600, 1200);
        addPicture(new File(CAMERA, "b.jpg"), 1200, 1200);
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        ImageZoomView image = image();
        waitFor("the full image", () -> image.getDrawable() instanceof BitmapDrawable
                && Math.max(image.getBitmapWidth(), image.getBitmapHeight()) > 300);
        String first = subtitle(vault);
        // Fitted: the whole picture on screen, touching two edges.
        float fit = matrix(image)[0];
        assertEquals(Math.min(image.getWidth() / image.getBitmapWidth(),
                image.getHeight() / image.getBitmapHeight()), fit, 0.001f);

        // Double tap: about 2.09x in; again: back to fit.
        doubleTap(image);
        assertEquals(2.086f, matrix(image)[0] / fit, 0.01f);
        assertTrue(ZoomPagerFragment.publicAdapter.isZoomedIn());
        doubleTap(image);
        assertEquals(fit, matrix(image)[0], 0.001f);

        // Pinch: fingers twice as far apart zoom twice.
        long t = SystemClock.uptimeMillis();
        float cx = image.getWidth() / 2f, cy = image.getHeight() / 2f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        image.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, 50, cx, cy));
        image.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, 50, cx, cy));
        image.dispatchTouchEvent(fingers(t + 30, MotionEvent.ACTION_MOVE, 2, 100, cx, cy));
        image.dispatchTouchEvent(fingers(t + 40, MotionEvent.ACTION_POINTER_UP | second, 2, 100, cx, cy));
        image.dispatchTouchEvent(fingers(t + 50, MotionEvent.ACTION_UP, 1, 100, cx, cy));
        assertEquals(2f, matrix(image)[0] / fit, 0.01f);

        // Zoomed, a swipe pans the image and the page stays; at fit it turns the page.
        View pager = vault.findViewById(R.id.pager);
        float x = matrix(image)[2];
        swipe(pager, pager.getWidth() - 40, 40);
        assertTrue(matrix(image)[2] < x);
        assertEquals(first, subtitle(vault));
        doubleTap(image);
        assertFalse(ZoomPagerFragment.publicAdapter.isZoomedIn());
        swipe(pager, pager.getWidth() - 20, 20);
        String next = first.equals("a.jpg") ? "b.jpg" : "a.jpg";
        waitFor("the next item", () -> next.equals(subtitle(vault)));

        // That one zooms too: of the two, one is square (never turned to fit) and one is not.
        ImageZoomView other = image();
        waitFor("its full image", () -> other.getBitmapWidth() > 300);
        float otherFit = matrix(other)[0];
        doubleTap(other);
        assertEquals(2.086f, matrix(other)[0] / otherFit, 0.01f);

        // A single tap hides the bars, another shows them.
        View toolbar = vault.getToolbar();
        View lowerBar = vault.findViewById(R.id.customSplitActionBar);
        tapAt(image(), SystemClock.uptimeMillis(), 100, 100);
        waitFor("the bars to hide", () -> toolbar.getVisibility() == View.GONE && lowerBar.getVisibility() == View.GONE);
        tapAt(image(), SystemClock.uptimeMillis(), 100, 100);
        waitFor("the bars to show", () -> toolbar.getVisibility() == View.VISIBLE && lowerBar.getVisibility() == View.VISIBLE);
    }

    private static float[] matrix(ImageZoomView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values;
    }

    private static void doubleTap(View view) throws InterruptedException {
        long t = SystemClock.uptimeMillis() + 1000;
        tapAt(view, t, 100, 100);
        tapAt(view, t + 150, 100, 100);
        waitFor("the UI", () -> true);
    }

    /** One finger drag in 100 ms; the zoom view times moves by the wall clock, so real time passes too. */
    private static void swipe(View view, float x0, float x1) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, t, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            touch(view, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y);
        }
        touch(view, t + 110, MotionEvent.ACTION_UP, x1, y);
        waitFor("the UI", () -> true);
    }

    /** One or two fingers, half apart to each side of (cx, cy). */
    private static MotionEvent fingers(long time, int action, int count, float half, float cx, float cy) {
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? cx - half : cx + half;
            coords[i].y = cy;
        }
        return MotionEvent.obtain(time, time, action, count, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0);
    }
}
