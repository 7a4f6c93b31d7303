/*
 * Hides gallery items from an album opened through the vault's View gallery item, and checks that
 * each background thread survives. Seven Camera images are set up; one is hidden first, then the
 * rest through select all. Moving files and thumbnail work run on other threads, so results are
 * awaited by polling file existence, adapter counts and thread stacks. Exceptions from any thread
 * are gathered by a default handler and must be empty at the end.
 */
package com.zaldavio.vault.mediahandlers;

import android.widget.AbsListView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;

/** J14: gallery items picked in an album and hidden move into the vault and leave the gallery; no thread dies. */
@RunWith(RobolectricTestRunner.class)
public class HideFromGalleryJobTest {

    @Test
    public void hiddenItemsMoveIntoTheVault() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The collected throwables let the last assertion report a background thread that died.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e)); // this class's JVM ends with it
        File[] images = new File[7];
        for (int i = 0; i < images.length; i++) {
            images[i] = new File(CAMERA, i + ".jpg");
        }
        MainActivity vault = startVault(images);
        clickMenu(vault, R.id.view_gallery);
        MainActivity gallery = (MainActivity) follow(vault);
        AlbumViewerFragment album = openAlbum(gallery, 0);
        AbsListView grid = cells(gallery, R.id.grid_view, images.length);
        // Read before hiding, since the cell's item leaves the grid afterwards.
        File picked = new File(CAMERA, shown(grid).get(0));

        longPress(grid, 0);
        assertEquals(gallery.getString(R.string.menu_hide), album.actionMode.getMenu().findItem(R.id.hide).getTitle());
        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);

        waitFor("the file to leave the gallery", () -> !picked.exists());
        // Seven files minus the one hidden leaves six.
        assertEquals(6, Arrays.stream(images).filter(File::exists).count());
        waitFor("the gallery album to shrink", () -> grid.getAdapter().getCount() == 6);
        // The vault now shows one album, Camera, holding one item; name and size are joined into
        // one string for a single check.
        assertEquals("Camera 1", albums(vault, 1).get(0).getName() + " " + vault.getAlbumsList().get(0).getSize());

        // Hiding the rest empties the list under the thumbnail prefetches that its cells queued.
        longPress(grid, 0);
        gallery.findViewById(R.id.select_all).performClick();
        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);
        waitFor("the album to leave the gallery", () -> Arrays.stream(images).noneMatch(File::exists));
        // A backgroundProcess thread counts as idle once its stack shows it blocked in
        // PriorityBlockingQueue.take, so the wait ends only when queued tasks have run out.
        waitFor("the background tasks to end", () -> Thread.getAllStackTraces().entrySet().stream()
                .filter(t -> t.getKey().getName().equals("backgroundProcess"))
                .allMatch(t -> Arrays.toString(t.getValue()).contains("PriorityBlockingQueue.take")));
        // The message names the check; the list's text is "[]" only when no throwable was
        // collected.
        assertEquals("no thread died", "[]", crashes.toString());
    }
}
