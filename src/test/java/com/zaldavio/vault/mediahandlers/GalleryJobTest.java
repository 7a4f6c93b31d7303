/*
 * Checks the gallery mode of MainActivity that the vault's View gallery menu item starts. Three
 * device images in two albums are set up, the started activity is followed, and its collection id,
 * title, up arrow and hidden menu items are checked. The test then opens the Trip album, confirms
 * that its one item is not vaulted, and deletes it through the action mode. It waits for the
 * emptied album to be popped before Up finishes the activity.
 */
package com.zaldavio.vault.mediahandlers;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.widget.AbsListView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J13: "View gallery" shows the device's albums and their items (J12 Delete in the gallery too). */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {

    @Test
    public void galleryShowsTheDevicesAlbums() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"),
                new File(TRIP, "c.jpg"));
        clickMenu(vault, R.id.view_gallery);
        MainActivity gallery = (MainActivity) follow(vault);
        assertEquals(-1, gallery.getCollectionId());
        assertEquals(gallery.getString(R.string.gallery), title(gallery, R.id.title));
        assertTrue((gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Menu menu = gallery.getToolbar().getMenu();
        // The toolbar menu fills in asynchronously, so visibility is checked only once the hide
        // item exists.
        waitFor("the menu", () -> menu.findItem(R.id.hide) != null);
        assertFalse(menu.findItem(R.id.hide).isVisible());
        assertFalse(menu.findItem(R.id.view_gallery).isVisible());
        assertFalse(menu.findItem(R.id.camera).isVisible());

        AbsListView albums = cells(gallery, R.id.grid_view, 3);
        // The first cell is the all-items entry, counting all three images.
        assertEquals("All items 3", shown(albums).get(0));
        // Trip's position is found by its label, the album name followed by its item count.
        int trip = shown(albums).indexOf("Trip 1");

        AlbumViewerFragment album = openAlbum(gallery, trip);
        AbsListView items = cells(gallery, R.id.grid_view, 1);
        assertEquals(Arrays.asList("c.jpg"), shown(items));
        // Gallery items are device files, not vaulted ones.
        assertFalse(((MediaItemView) items.getChildAt(0)).getItem().isVaulted());

        // Delete in the gallery removes the file itself; the emptied album closes.
        File c = new File(TRIP, "c.jpg");
        longPress(items, 0);
        album.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Delete in the gallery removes the file from storage itself.
        waitFor("the deleted file", () -> !c.exists());
        waitFor("the albums", () -> gallery.getSupportFragmentManager().getBackStackEntryCount() == 0);
        clickUp(gallery);
        // Up from the gallery's album list finishes the activity.
        assertTrue(gallery.isFinishing());
    }
}
