package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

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

/** J20 on a vault item: share, set as, move to another album, unhide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerSendJobTest {

    @Test
    public void shareSetAsMoveAndUnhide() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(TRIP, "t.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        showItem(vault, "a.jpg");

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
        assertNotNull(BitmapFactory.decodeFile(attach.getData().getPath()));

        // Move: the album picker offers the other album; the item's restore folder becomes it.
        vault.findViewById(R.id.move).performClick();
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Trip", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(1);
        waitFor("the move", () -> vaultRow("a.jpg").mRestorePath.endsWith("Pictures/Trip/a.jpg")
                && viewer.getCurrentMediaItem().mRestorePath.endsWith("Pictures/Trip/a.jpg"));

        // Unhide (one storage: no question asked): the file leaves the vault for that folder.
        File data = viewer.getCurrentMediaItem().getFile();
        setUpHost();
        clickMenu(vault, R.id.unhide);
        waitFor("the unhide", () -> vaultRow("a.jpg") == null);
        assertFalse(data.exists());
        File storage = android.os.Environment.getExternalStorageDirectory();
        assertTrue(java.nio.file.Files.walk(storage.toPath())
                .anyMatch(f -> f.toString().endsWith("Pictures/Trip/a.jpg")));
    }
}
