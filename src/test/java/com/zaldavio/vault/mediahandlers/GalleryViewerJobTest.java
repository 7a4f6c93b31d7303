package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 on gallery items: the viewer offers Hide (not Unhide); rename renames the file itself; Hide vaults it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryViewerJobTest {

    @Test
    public void renameAndHideFromTheGallery() throws Exception {
        MainActivity vault = startVault(new File(TRIP, "a.jpg"), new File(TRIP, "b.jpg"));
        clickMenu(vault, R.id.view_gallery);
        MainActivity gallery = (MainActivity) follow(vault);
        openAlbum(gallery);
        ZoomPagerFragment viewer = openItem(gallery, 2, 0);
        String name = subtitle(gallery);
        gallery.invalidateOptionsMenu();
        waitFor("the menu", () -> gallery.getToolbar().getMenu().findItem(R.id.hide).isVisible());
        assertFalse(gallery.getToolbar().getMenu().findItem(R.id.unhide).isVisible());

        // Rename: the file on the storage gets the new name.
        gallery.getSupportActionBar().getCustomView().performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the renamed file", () -> new File(TRIP, "renamed.jpg").exists());
        assertFalse(new File(TRIP, name).exists());
        waitFor("the new name", () -> "renamed.jpg".equals(subtitle(gallery)));

        // Hide: the item leaves the storage for the vault.
        clickMenu(gallery, R.id.hide);
        waitFor("the hidden item", () -> vaultRow("renamed.jpg") != null);
        assertFalse(new File(TRIP, "renamed.jpg").exists());
        assertTrue(viewer.getCurrentMediaItem() != null);
    }
}
