package com.zaldavio.vault.zoom;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.ZoomPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J19: view an item fitted to the screen, zoom it, swipe to the next, tap to toggle the bars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewItemJobTest {

    private static int tiles(ImageZoomView image) {
        int n = 0;
        for (java.lang.ref.WeakReference<android.graphics.Bitmap>[][] level : image.mImageBlocks) {
            for (java.lang.ref.WeakReference<android.graphics.Bitmap>[] row : level) {
                for (java.lang.ref.WeakReference<android.graphics.Bitmap> tile : row) {
                    n += tile != null && tile.get() != null ? 1 : 0;
                }
            }
        }
        return n;
    }

    private static float translateX(ImageZoomView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return values[2];
    }

    @Test
    public void viewZoomSwipeAndToggleBars() throws Exception {
        MainActivity vault = startVault();
        addPicture(new File(CAMERA, "a.jpg"), 1600, 1200);
        addPicture(new File(CAMERA, "b.jpg"), 1200, 1600);
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        ImageZoomView image = image(viewer);
        waitFor("the full image", () -> image.getDrawable() instanceof BitmapDrawable
                && Math.max(image.getBitmapWidth(), image.getBitmapHeight()) > 300);
        String first = subtitle(vault);
        assertEquals(viewer.getCurrentMediaItem().getName(), first);
        // Fitted: the whole picture is on screen, touching two edges.
        float fit = scale(image);
        assertEquals(Math.min(image.getWidth() / image.getBitmapWidth(),
                image.getHeight() / image.getBitmapHeight()), fit, 0.001f);

        // Double tap zooms in about 2.09x; the pager then leaves swipes to the image. Again: back to fit.
        long t = SystemClock.uptimeMillis();
        tapAt(image, t, 100, 100);
        tapAt(image, t + 150, 100, 100);
        assertEquals(2.086f, scale(image) / fit, 0.01f);
        assertTrue(ZoomPagerFragment.publicAdapter.isZoomedIn());
        t = SystemClock.uptimeMillis() + 1000;
        tapAt(image, t, 100, 100);
        tapAt(image, t + 150, 100, 100);
        assertEquals(fit, scale(image), 0.001f);

        // Pinch: fingers twice as far apart zoom twice; then, settled, the hi-res tiles are decoded.
        pinch(image, 100, 200);
        assertEquals(2f, scale(image) / fit, 0.01f);
        waitFor("the tiles", () -> {
            drawFrame(image);
            return tiles(image) > 0;
        });

        // While zoomed a swipe pans the image and the page stays; at fit it turns the page.
        View pager = vault.findViewById(R.id.pager);
        float x = translateX(image);
        swipe(pager, pager.getWidth() - 40, 40);
        waitFor("the UI", () -> true);
        assertTrue(translateX(image) < x);
        assertEquals(first, subtitle(vault));
        t = SystemClock.uptimeMillis() + 1000;
        tapAt(image, t, 100, 100);
        tapAt(image, t + 150, 100, 100);
        assertFalse(ZoomPagerFragment.publicAdapter.isZoomedIn());
        swipe(pager, pager.getWidth() - 20, 20);
        String next = first.equals("a.jpg") ? "b.jpg" : "a.jpg";
        waitFor("the next item", () -> next.equals(subtitle(vault)));

        // A single tap hides the bars, another shows them.
        View toolbar = vault.getToolbar();
        View lowerBar = vault.findViewById(R.id.customSplitActionBar);
        tapAt(image(viewer), SystemClock.uptimeMillis(), 100, 100);
        waitFor("the bars to hide", () -> toolbar.getVisibility() == View.GONE
                && lowerBar.getVisibility() == View.GONE);
        tapAt(image(viewer), SystemClock.uptimeMillis(), 100, 100);
        waitFor("the bars to show", () -> toolbar.getVisibility() == View.VISIBLE
                && lowerBar.getVisibility() == View.VISIBLE);
    }
}
