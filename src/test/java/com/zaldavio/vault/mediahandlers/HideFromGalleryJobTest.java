package com.zaldavio.vault.mediahandlers;

import android.widget.AbsListView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J14: gallery items picked in an album and hidden move into the vault and leave the gallery. */
@RunWith(RobolectricTestRunner.class)
public class HideFromGalleryJobTest {

    @Test
    public void hiddenItemsMoveIntoTheVault() throws Exception {
        File a = new File(CAMERA, "a.jpg");
        File b = new File(CAMERA, "b.jpg");
        MainActivity vault = startVault(a, b);
        clickMenu(vault, R.id.view_gallery);
        MainActivity gallery = (MainActivity) follow(vault);
        AlbumViewerFragment album = openAlbum(gallery, 0);
        AbsListView grid = cells(gallery, R.id.grid_view, 2);
        File picked = new File(CAMERA, shown(grid).get(0));
        File other = picked.equals(a) ? b : a;

        longPress(grid, 0);
        assertEquals(gallery.getString(R.string.menu_hide), album.actionMode.getMenu().findItem(R.id.hide).getTitle());
        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);

        waitFor("the file to leave the gallery", () -> !picked.exists());
        assertTrue(other.exists());
        waitFor("the gallery album to shrink", () -> grid.getAdapter().getCount() == 1);
        assertEquals("Camera 1", albums(vault, 1).get(0).getName() + " " + vault.getAlbumsList().get(0).getSize());
    }
}
