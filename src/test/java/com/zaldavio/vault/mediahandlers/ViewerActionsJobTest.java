package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.data.AlbumThumbnailManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J20 on vault items: rotate, rename by the title, set and unset the album cover, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActionsJobTest {

    @Test
    public void rotateRenameCoverAndDelete() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        String first = subtitle(vault), second = first.equals("a.jpg") ? "b.jpg" : "a.jpg";

        // Rotate twice: the row holds the item's absolute orientation. The next item starts from its own.
        viewer.rotate.performClick();
        viewer.rotate.performClick();
        waitFor("the rotation", () -> vaultRow(first).mOrientation == 180);
        viewer.pager.setCurrentItem(1, false);
        waitFor("the next item", () -> second.equals(subtitle(vault)));
        viewer.rotate.performClick();
        waitFor("the rotation", () -> vaultRow(second).mOrientation == 90);
        assertEquals(180, vaultRow(first).mOrientation);

        // Rename by tapping the title; the subtitle follows and the file keeps its place in the vault.
        vault.getSupportActionBar().getCustomView().performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals(second.replace(".jpg", ""), name.getText().toString());
        name.setText("holiday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> "holiday.jpg".equals(subtitle(vault)) && vaultRow("holiday.jpg") != null);
        assertNull(vaultRow(second));

        // The album cover: set, then the menu offers to unset it.
        clickMenu(vault, R.id.setAlbumCover);
        waitFor("the cover", () -> viewer.getCurrentMediaItem().getFile()
                .equals(AlbumThumbnailManager.getThumbnail(0, viewer.getCurrentMediaItem().mBucketId)));
        vault.invalidateOptionsMenu();
        waitFor("the menu", () -> vault.getString(R.string.unset_thumbnail).equals(
                vault.getToolbar().getMenu().findItem(R.id.setAlbumCover).getTitle().toString()));

        // Delete: the file and its row go, the viewer shows the other item.
        File data = viewer.getCurrentMediaItem().getFile();
        clickMenu(vault, R.id.delete);
        waitFor("the delete", () -> vaultRows().size() == 1 && first.equals(subtitle(vault)));
        assertFalse(data.exists());
        assertEquals(1, ZoomPagerFragment.publicAdapter.getCount());
    }
}
