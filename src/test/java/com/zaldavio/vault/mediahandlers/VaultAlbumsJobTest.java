/*
 * Starts the vault on three pictures in two folders, hides them into the vault and checks the
 * albums grid. The empty-state view gives way to rows that read as a summary album plus one per
 * folder, each with its count. Each cover draws its red picture. After the adapter is refreshed,
 * the second cell's item has exactly one observer.
 */
package com.zaldavio.vault.mediahandlers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Arrays;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** J10: the vault shows its albums with their counts and covers, "All items" first. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VaultAlbumsJobTest {

    @Test
    public void vaultShowsItsAlbums() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"),
                new File(TRIP, "c.jpg"));
        // Nothing is hidden yet, so the empty-state holder must show first; the GONE check after
        // hiding proves that hiding changed it.
        waitFor("the empty vault's view", () -> vault.findViewById(R.id.rescan_view_contents_holder).getVisibility() == View.VISIBLE);

        hideGallery(3);
        // Waits for the grid to hold at least three children, one per album row.
        AbsListView grid = cells(vault, R.id.grid_view, 3);
        assertEquals(View.GONE, vault.findViewById(R.id.rescan_view_contents_holder).getVisibility());
        // the importer thread may add the rows in more than one batch
        waitFor("the albums' counts", () -> Arrays.asList("All items 3", "Camera 2", "Trip 1").equals(shown(grid)));
        for (int i = 0; i < 3; i++) {
            AlbumView cover = (AlbumView) grid.getChildAt(i);
            assertNotNull(cover.getItem().getThumbnailSource());
            // Covers load asynchronously, so the centre pixel is polled until its red channel
            // passes 200.
            waitFor("the red picture as cover", () -> Color.red(centre(cover)) > 200);
        }
        // A refresh binds each cover to the album it shows again; it still follows that album's changes.
        ((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
        waitFor("the refresh", () -> !grid.isLayoutRequested());
        // A count of exactly one shows that rebinding the cover left a single registration on its
        // album.
        assertEquals(1, ((AlbumView) grid.getChildAt(1)).getItem().countObservers());
    }

    /**
     * Draws the view into an offscreen bitmap of its own size and returns the middle pixel; for a
     * 100x80 view that is (50, 40). The view must already be laid out, because createBitmap
     * rejects a zero width or height.
     */
    private static int centre(View view) {
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
