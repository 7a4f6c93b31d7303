package com.velrenix;

import android.graphics.Color;

import com.google.api.services.drive.model.File;
import com.velrenix.drive.FakeDrive;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.data.VdataTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J36: sync runs against the Drive fake, started as the sync manager starts them. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest extends SyncHost {

    @Test
    public void syncUploadsAppliesChangesBothWaysAndRestores() throws Exception {
        java.io.File a = hide("a.jpg", Color.RED);
        java.io.File b = hide("b.jpg", Color.BLUE);
        byte[] movie = new byte[6 << 20];  // a video over 5 MiB: the Drive client sends it by resumable upload
        new Random(1).nextBytes(movie);
        java.io.File c = hide("c.mp4", movie, "video/mp4");
        java.io.File d = hide("d.jpg", Color.YELLOW);
        byte[] cBytes = Files.readAllBytes(c.toPath());

        runSync(ACCOUNT);

        File uploaded = drive.byTitle(a.getName());
        assertTrue(Arrays.equals(Files.readAllBytes(a.toPath()), drive.content(uploaded)));
        assertEquals(row(a)[0], new VdataTag(uploaded.getDescription()).getRestorePath());
        waitFor(() -> "1".equals(row(a)[1]) && "1".equals(row(d)[1]));
        assertEquals(5, (int) statuses.get(0));
        assertTrue(statuses.contains(1));
        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        assertTrue(Settings.getLastSync() > 0);

        ContentManager.delete(cr, Provider.getContentUri(app), item(a).getId());  // deleted here
        drive.trash(drive.byTitle(b.getName()));                          // deleted on another device
        item(c).changeCollectionId(cr, 2);                                        // moved to vault 2 here
        drive.update(drive.byTitle(d.getName()), new VdataTag(row(d)[0], 0, 90, 1).getBase64String()); // rotated elsewhere
        runSync(ACCOUNT);

        assertTrue(FakeDrive.trashed(drive.byTitle(a.getName())));
        waitFor(() -> "1".equals(row(b)[2]) && !b.exists());
        VdataTag cTag = new VdataTag(drive.byTitle(c.getName()).getDescription());
        assertEquals(2, (int) cTag.getCollectionId());
        assertEquals(1, (int) cTag.getVersionId());
        waitFor(() -> item(d).getOrientation() == 90);
        assertEquals(1, item(d).getVersionId());

        // The vault is emptied, as on a new device: the items still live on Drive come back.
        for (java.io.File f : new java.io.File[]{a, b, c, d}) f.delete();
        cr.delete(Provider.getContentUri(app), null, null);
        runSync(ACCOUNT);

        waitFor(() -> row(c) != null && row(d) != null);
        assertTrue(Arrays.equals(cBytes, Files.readAllBytes(c.toPath())));
        assertEquals(2, item(c).getCollectionId());
        assertEquals(90, item(d).getOrientation());
        assertFalse(a.exists() || b.exists()); // deleted here and on Drive: not restored
        assertEquals(6, drive.files.size()); // the two folders and the four items: none went up twice
    }

    /** A Drive file too large for the room left here is skipped; the changes listed after it are still applied. */
    @Test
    public void fileTooLargeToStoreLeavesLaterChangesApplied() throws Exception {
        java.io.File[] items = {hide("a.jpg", Color.RED), hide("b.jpg", Color.BLUE), hide("c.jpg", Color.GREEN)};
        drive.add("x.vdata", new VdataTag("DCIM/x.jpg", 0, 0, 0).getBase64String(), jpeg(Color.BLACK)).setFileSize(1L << 50);
        runSync(ACCOUNT);
        for (java.io.File f : items) { // rotated on another device
            drive.update(drive.byTitle(f.getName()), new VdataTag(row(f)[0], 0, 90, 1).getBase64String());
        }
        runSync(ACCOUNT);

        assertEquals(0, (int) statuses.get(statuses.size() - 1));
        assertEquals(90, item(items[2]).getOrientation());
    }
}
