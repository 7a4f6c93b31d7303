/*
 * Checks the quick hide path from an empty vault: the Hide button starts a gallery activity whose
 * album opens already in select mode. The gallery is built from the intent the vault started, one
 * item is picked and hidden, and select mode must survive a stop and restart. Back then leaves
 * select mode, and the vault is checked to have received the item.
 */
package com.zaldavio.vault.mediahandlers;

import android.view.View;
import android.widget.AbsListView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J15: from the empty vault, Hide opens the gallery locked in select mode; the picked items are hidden. */
@RunWith(RobolectricTestRunner.class)
public class QuickHideJobTest {

    @Test
    public void quickHideFromTheEmptyVault() throws Exception {
        File a = new File(CAMERA, "a.jpg");
        File b = new File(CAMERA, "b.jpg");
        MainActivity vault = startVault(a, b);
        View hideButton = vault.findViewById(R.id.hideButton);
        waitFor("the empty vault's Hide button", hideButton::isShown); // once the albums loader has found none
        hideButton.performClick();
        waitFor("the gallery", () -> shadowOf(vault).peekNextStartedActivity() != null);
        // Built from the very intent the vault started, so the gallery gets whatever the Hide
        // button put in it.
        ActivityController<MainActivity> gallery = Robolectric.buildActivity(MainActivity.class,
                shadowOf(vault).getNextStartedActivity()).setup();
        MainActivity quickHide = gallery.get();
        assertEquals("Hide", title(quickHide, R.id.title));

        AlbumViewerFragment album = openAlbum(quickHide, 0);
        // The action mode is active as soon as the album opens, with no long press, while the
        // bottom edit bar stays hidden.
        assertNotNull(album.actionMode);
        assertEquals(View.GONE, quickHide.findViewById(R.id.bottom_edit_mode_action_menu).getVisibility());
        AbsListView grid = cells(quickHide, R.id.grid_view, 2);
        // Checkboxes show at once, so a single tap selects an item.
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.check_box).getVisibility());
        File picked = new File(CAMERA, shown(grid).get(0));
        tap(grid, 0);

        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);
        waitFor("the hidden file to leave the gallery", () -> !picked.exists());
        // Select mode stays on after hiding, unlike in other albums.
        assertTrue(AlbumViewerFragment.isInEditMode);

        // Leaving the screen (home key) and coming back keeps the locked select mode.
        gallery.pause().stop();
        gallery.restart().resume();
        waitFor("the UI", () -> true);
        // The same fragment instance is still shown after the restart.
        assertSame(album, quickHide.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
        assertNotNull(album.actionMode);

        quickHide.onBackPressed();
        waitFor("the gallery albums", () -> quickHide.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Back both leaves select mode and pops the album.
        assertFalse(AlbumViewerFragment.isInEditMode);
        // The vault now has one album holding the one hidden item.
        assertEquals(1, albums(vault, 1).get(0).getSize());
    }
}
