package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.data.AlbumThumbnailManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J20 on vault items: rotate, rename by the title, album cover, share, set as, move, unhide, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerActionsJobTest {

    @Test
    public void viewerActions() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"), new File(TRIP, "t.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 3, 0);

        // Rotate: the row holds the item's absolute orientation; the next item starts from its own.
        showItem(vault, "a.jpg");
        viewer.rotate.performClick();
        viewer.rotate.performClick();
        waitFor("the rotation", () -> vaultRow("a.jpg").mOrientation == 180);
        showItem(vault, "b.jpg");
        viewer.rotate.performClick();
        waitFor("the rotation", () -> vaultRow("b.jpg").mOrientation == 90);
        assertEquals(180, vaultRow("a.jpg").mOrientation);

        // Rename by tapping the title.
        vault.getSupportActionBar().getCustomView().performClick();
        AlertDialog dialog = dialog(AlertDialog.class, vault.getString(R.string.rename) + " b.jpg");
        EditText name = (EditText) shadowOf(dialog).getView();
        assertEquals("b", name.getText().toString());
        name.setText("holiday");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the new name", () -> "holiday.jpg".equals(subtitle(vault)) && vaultRow("holiday.jpg") != null);
        assertNull(vaultRow("b.jpg"));

        // The album cover: set, then the menu offers to unset it.
        clickMenu(vault, R.id.setAlbumCover);
        waitFor("the cover", () -> viewer.getCurrentMediaItem().getFile()
                .equals(AlbumThumbnailManager.getThumbnail(0, vault.getAlbumsList().get(0).bucketId)));
        vault.invalidateOptionsMenu();
        waitFor("the menu", () -> vault.getString(R.string.unset_thumbnail).equals(
                vault.getToolbar().getMenu().findItem(R.id.setAlbumCover).getTitle().toString()));

        // Share and Set as hand other apps a plain copy of the vaulted picture.
        vault.findViewById(R.id.share).performClick();
        waitFor("the share chooser", () -> shadowOf(vault).peekNextStartedActivity() != null);
        Intent send = shadowOf(vault).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        clickMenu(vault, R.id.setAs);
        waitFor("the set-as chooser", () -> shadowOf(vault).peekNextStartedActivity() != null);
        Intent attach = shadowOf(vault).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());

        // Move: the picker offers the other album; the item's restore folder becomes it.
        vault.findViewById(R.id.move).performClick();
        AlertDialog picker = dialog(AlertDialog.class, vault.getString(R.string.dialog_title_move_selected));
        assertEquals("Trip", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        waitFor("the move", () -> vaultRow("holiday.jpg").mRestorePath.endsWith("Pictures/Trip/holiday.jpg")
                && viewer.getCurrentMediaItem().mRestorePath.endsWith("Pictures/Trip/holiday.jpg"));

        // Unhide (one storage, so no question): the file leaves the vault for that folder.
        File data = viewer.getCurrentMediaItem().getFile();
        setUpHost();
        clickMenu(vault, R.id.unhide);
        waitFor("the unhide", () -> vaultRow("holiday.jpg") == null && !data.exists());
        File storage = android.os.Environment.getExternalStorageDirectory();
        assertTrue(Files.walk(storage.toPath()).anyMatch(f -> f.toString().endsWith("Pictures/Trip/holiday.jpg")));
        waitFor("the gallery's item", () -> AlbumsTestHost.galleryList().stream().anyMatch(item -> item.getName().equals("holiday.jpg")));

        // Delete: the file and its row go; the viewer shows what is left.
        waitFor("the viewer's items", () -> ZoomPagerFragment.publicAdapter.getCount() == 2);
        File deleted = viewer.getCurrentMediaItem().getFile();
        clickMenu(vault, R.id.delete);
        waitFor("the delete", () -> vaultRows().size() == 1 && ZoomPagerFragment.publicAdapter.getCount() == 1);
        waitFor("the deleted item's file to go", () -> !deleted.exists()); // the cleanup thread removes it
    }
}
