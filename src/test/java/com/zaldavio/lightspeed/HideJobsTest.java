/*
 * Robolectric tests of hiding gallery files into a vault and sharing them back out. Each test
 * starts from DataTestSupport.freshVault and one camera image added to this test's external
 * storage. The hide helper sets the current collection, then calls HideService.hideAndQueue with
 * the MediaStore rows for the files. The failure counts come back at once, while the gallery row's
 * removal and the new vault row land later, so checks on those rows go through waitFor. The @After
 * step waits until no app thread is left, so work from one test cannot reach the next test's
 * provider.
 */
package com.zaldavio.lightspeed;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;

import com.zaldavio.TestHost;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.zaldavio.lightspeed.DataTestSupport.galleryItems;
import static com.zaldavio.lightspeed.DataTestSupport.vaultFiles;
import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J14 (service part): gallery items are hidden into the current vault by HideService. */
@RunWith(RobolectricTestRunner.class)
public class HideJobsTest {
    private Application app;
    private ContentResolver cr;
    private File photo;

    /**
     * JUnit runs this after failing tests too, so a hide or scan still writing never carries over
     * into the next test's fresh vault.
     */
    @After
    public void tearDown() throws Exception {
        DataTestSupport.waitForWorkers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        DataTestSupport.freshVault(app);
        // The photo sits under DCIM/Camera; the vault row's path is later checked to keep this
        // same relative location.
        photo = TestHost.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg"));
    }

    /**
     * The target vault is read from Settings when the hide runs, so it is set first; for example,
     * hide(3, photo) expects the row to appear in vault 3.
     */
    private HideService.HideFailures hide(int collection, File... files) {
        Settings.setCurrentCollectionId(collection);
        // The hide action (DatabaseWorker.hideMultiple) calls this on its own thread.
        return HideService.hideAndQueue(app, galleryItems(cr, files), StaticProgressDialog.build(false, "hiding"));
    }

    @Test
    public void hidingMovesGalleryImageIntoCurrentVault() throws Exception {
        byte[] original = Files.readAllBytes(photo.toPath());

        HideService.HideFailures failures = hide(3, photo);

        assertEquals(0, failures.failedToCopy);
        assertEquals(0, failures.failedToDelete);
        assertTrue(failures.failedOutOfSpaceFiles.isEmpty());
        assertFalse(photo.exists());
        // The file is already gone on return, but the gallery row's removal and the vault row's
        // insert happen asynchronously, so both are polled together before the plain asserts.
        waitFor(() -> galleryItems(cr, photo).isEmpty() && vaultFiles(app, 3).size() == 1);
        assertTrue(galleryItems(cr, photo).isEmpty());
        assertEquals(1, vaultFiles(app, 3).size());
        Cursor c = ContentManager.queryVault(app, null, 3, null, null);
        c.moveToFirst();
        assertTrue(c.getString(c.getColumnIndex("path")).endsWith("/DCIM/Camera/IMG_1.jpg"));
        c.close();
        File vaultFile = new File(vaultFiles(app, 3).get(0));
        // The copy lives directly in the vault data folder and not under a sub path taken from its
        // gallery location.
        assertEquals(Settings.getVaultDataFile(app), vaultFile.getParentFile());
        byte[] stored = Files.readAllBytes(vaultFile.toPath());
        // Stored layout: an 8-byte "obscured" header, then the original bytes unchanged; anything
        // the file holds past them is not compared.
        assertArrayEquals("obscured".getBytes(), Arrays.copyOf(stored, 8));
        assertArrayEquals(original, Arrays.copyOfRange(stored, 8, 8 + original.length));
    }

    /** Each login starts a scan, which may import the vault while a hide is still writing an item there. */
    @Test
    public void aScanImportingWhileAnItemIsWrittenLeavesItInTheVault() throws Exception {
        MediaItem item = MediaItem.buildFromDetails(galleryItems(cr, photo).get(0));
        Thread scan = new Thread(() -> Scanners.importVaultIntoProvider(app));

        // The scan thread is started from inside the progress callback at 100 percent, so it runs
        // while vault() is between the copy and the trailer. The NEW check stops start() from
        // being called twice, which would throw, if 100 is reported again.
        MediaItem.ResultCode result = item.vault(cr, 0, percent -> {
            if (percent == 100 && scan.getState() == Thread.State.NEW) { // the contents copied, not yet the trailer
                scan.start();
                try {
                    // The join is bounded: if the scan waits on the hide, vault() can still go on
                    // after one second instead of the test hanging.
                    scan.join(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        // Waits for the scan to end fully, so its import has either happened or not before
        // anything is checked.
        scan.join();

        assertEquals(MediaItem.ResultCode.SUCCESS, result);
        waitFor("the item's row", () -> vaultFiles(app, 0).size() == 1);
        // There must be exactly one row, and it must name the file vault() wrote: no duplicate
        // from the scan and no row lost to it.
        assertEquals(item.getFilePath().getPath(), vaultFiles(app, 0).get(0));
    }

    @Test
    public void hidingWithoutSpaceLeavesTheOriginalInTheGallery() throws Exception {
        // Registers 100 blocks, 0 free and 0 available for external storage, so the space check
        // fails for the photo.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);

        HideService.HideFailures failures = hide(0, photo);

        assertEquals(1, failures.failedOutOfSpaceFiles.size());
        // The out-of-space file also counts in failedToDelete, since its original is left in
        // place.
        assertEquals(1, failures.failedToDelete);
        assertTrue(photo.exists());
        // Nothing is meant to change, so there is no condition to poll; a fixed pause gives
        // background work time to run before the checks that the gallery row stays and the vault
        // stays empty.
        Thread.sleep(1500);
        assertEquals(1, galleryItems(cr, photo).size());
        assertEquals(0, vaultFiles(app, 0).size());
    }

    @Test
    public void sharingGivesAPlainCopyOfVaultItemsAndGalleryFilesAsTheyAre() throws Exception {
        // Read before hiding, because hiding removes the file.
        byte[] original = Files.readAllBytes(photo.toPath());
        hide(0, photo);
        waitFor(() -> vaultFiles(app, 0).size() == 1);
        File shown = TestHost.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_2.JPG"));
        ArrayList<MediaItemDetails> items = galleryItems(cr, shown);
        Cursor c = ContentManager.queryVault(app, null, 0, null, null);
        c.moveToFirst();
        // The vault row uses the two-argument getFromCursor, whereas gallery rows also pass the
        // MediaStore Uri.
        items.add(MediaItemDetails.getFromCursor(c, new DatabaseHelper.MediaColumnIndex(c)));
        c.close();

        // The activity reference is empty; only the returned file list is checked, in the same
        // order as items.
        ArrayList<File> shared = HideService.shareFiles(items, new WeakReference<AppCompatActivity>(null),
                StaticProgressDialog.build(false, "sharing"));

        assertEquals(shown, shared.get(0));
        File copy = shared.get(1);
        assertEquals(Settings.getShareLocation(app), copy.getParentFile());
        // The shared copy starts with the original bytes and no vault header; only that prefix is
        // compared.
        assertArrayEquals(original, Arrays.copyOf(Files.readAllBytes(copy.toPath()), original.length));
    }
}
