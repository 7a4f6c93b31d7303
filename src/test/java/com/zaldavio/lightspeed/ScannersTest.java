/*
 * Robolectric tests that set up a vault state, run Scanners.runScanners, and check the vault's
 * rows and files and the related folders afterwards. Each test builds its state by hiding a
 * gallery image through HideService, deleting rows, renaming files, or placing files in the
 * capture, share or download folders. Scanning and hiding run in the background, so each test
 * polls with waitFor until the expected result appears. Every test starts from
 * DataTestSupport.freshVault, and tearDown waits on DataTestSupport's workers before the next test
 * begins.
 */
package com.zaldavio.lightspeed;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.zaldavio.TestHost;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;

import static com.zaldavio.lightspeed.DataTestSupport.galleryItems;
import static com.zaldavio.lightspeed.DataTestSupport.vaultFiles;
import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: the scanners import, repair, clean up and move the vault. */
@RunWith(RobolectricTestRunner.class)
public class ScannersTest {
    private Application app;
    private ContentResolver cr;
    /**
     * Robolectric's emulated external storage root. Every test file is created somewhere beneath
     * it.
     */
    private File ext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        ext = Environment.getExternalStorageDirectory();
        // Runs before each test, so no test depends on a vault state left by an earlier one.
        DataTestSupport.freshVault(app);
    }

    @After
    public void tearDown() throws Exception {
        // Lets the background work a test started finish before the next test's setUp runs.
        DataTestSupport.waitForWorkers();
    }

    /** A gallery image hidden into the vault, as the hide action does; returns its vault file. */
    private File hide(int collection) throws Exception {
        File photo = TestHost.addImage(new File(ext, "DCIM/Camera/a.jpg"));
        // The collection must be current before hiding, because the caller then waits on
        // vaultFiles for this same collection.
        Settings.setCurrentCollectionId(collection);
        HideService.hideAndQueue(app, galleryItems(cr, photo), StaticProgressDialog.build(false, "hiding"));
        // Hiding is asynchronous. The wait ends at exactly one file, so get(0) below is the file
        // just hidden.
        waitFor(() -> vaultFiles(app, collection).size() == 1);
        return new File(vaultFiles(app, collection).get(0));
    }

    private int allRows() {
        // With no projection or selection, the count covers every row the provider returns, in any
        // collection.
        Cursor c = cr.query(Provider.getContentUri(), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void scanImportsVaultFilesTheDatabaseLost() throws Exception {
        File vaultFile = hide(2);
        // A null selection deletes every row. The vault file stays on disk with no row, so the
        // scan must import it again.
        cr.delete(Provider.getContentUri(), null, null);

        Scanners.runScanners(app, true);
        waitFor(() -> vaultFiles(app, 2).size() == 1);

        // The flag must be back to false once the scan has finished its import.
        assertFalse(Scanners.isScanning.get());
        // The imported row keeps the file's existing path, so the file was neither moved nor
        // copied.
        assertEquals(vaultFile.getAbsolutePath(), vaultFiles(app, 2).get(0));
    }

    @Test
    public void scanRemovesRowsWhoseVaultFileIsGone() throws Exception {
        // Deleting the file leaves a row with nothing behind it. The scan must drop that row and
        // leave the provider empty.
        assertTrue(hide(0).delete());
        Scanners.runScanners(app, true);
        waitFor(() -> allRows() == 0);

        assertEquals(0, allRows());
    }

    @Test
    public void shareCopiesOlderThanFiveMinutesGoNowAndAgainByAlarm() throws Exception {
        File share = Settings.getShareLocation(app);
        share.mkdirs();
        File old = new File(share, "old.jpg");
        File recent = new File(share, "recent.jpg");
        assertTrue(old.createNewFile() && recent.createNewFile());
        // Backdating by 6 * 60 * 1000 = 360000 ms puts the file past five minutes. The other file
        // keeps the current time.
        old.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);
        // Nothing runs while an unhide is under way.
        HideService.haltService.set(true);
        // With haltService set, this scan leaves the old share copy in place, as the following
        // assertion checks.
        Scanners.runScanners(app, true);
        // Cleared so the HideService run started later in this test is not held up.
        HideService.haltService.set(false);
        assertTrue(old.exists());
        // Taken before scheduling, so it is a lower bound for the alarm's trigger time.
        long now = System.currentTimeMillis();

        // DatabaseWorker after a share.
        HideService.setToLaunchLater(app, 300000);

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        // 300000 ms is five minutes, so the alarm cannot fire before now plus five minutes.
        assertTrue(alarm.getTriggerAtMs() >= now + 300000);
        assertEquals(HideService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // setToLaunchLater also starts HideService right away, besides scheduling the alarm.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HideService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run a started service by itself. Creating it from the captured
        // intent performs the cleanup, which removes the six-minute-old copy and keeps the recent
        // one.
        Robolectric.buildService(HideService.class, started).create();
        waitFor(() -> !old.exists());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }

    @Test
    public void scanVaultsCapturedMediaIntoMainVault() throws Exception {
        // The current collection is 4, yet the assertions expect the captured file in collection 0
        // and nothing in 4.
        Settings.setCurrentCollectionId(4);
        File captured = new File(Settings.getCaptureLocation(app), "IMG_2.jpg");
        captured.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(captured)) {
            // 500 zero bytes give the captured file a body.
            out.write(new byte[500]);
        }

        Scanners.runScanners(app, true);
        waitFor(() -> vaultFiles(app, 0).size() == 1);

        // The file leaves the capture folder, so it was moved rather than copied.
        assertFalse(captured.exists());
        assertEquals(1, vaultFiles(app, 0).size());
        assertEquals(0, vaultFiles(app, 4).size());
    }

    @Test
    public void scanGivesExtensionlessVaultFileItsName() throws Exception {
        File vaultFile = hide(0);
        File bare = new File(vaultFile.getParentFile(), "broken");
        assertTrue(vaultFile.renameTo(bare));
        ContentValues cv = new ContentValues();
        cv.put("_data", bare.getAbsolutePath());
        // Only one row exists, so an update count of 1 confirms that this row now points at the
        // extensionless file.
        assertEquals(1, cr.update(Provider.getContentUri(), cv, null, null));

        Scanners.runScanners(app, true);
        // The count is already 1 before the scan, so the wait also requires the ".vdata" ending
        // that the repair restores.
        waitFor(() -> vaultFiles(app, 0).size() == 1 && vaultFiles(app, 0).get(0).endsWith(".vdata"));

        assertFalse(bare.exists());
        assertEquals(1, vaultFiles(app, 0).size());
        String fixed = vaultFiles(app, 0).get(0);
        assertTrue(fixed.endsWith(".vdata"));
        assertTrue(new File(fixed).exists());
    }

    @Test
    public void pendingVaultMoveTakesTheFilesToTheNewLocation() throws Exception {
        File vaultFile = hide(0);
        File target = new File(ext, "other/Documents/Vaulty");
        Settings.setVaultFolderBeingMovedTo(target);
        // The pending move is read back asynchronously. Scanning before it is visible would not
        // perform the move.
        waitFor(() -> Settings.getVaultFolderBeingMovedTo() != null);

        // MediaSettingsActivity.scan after the location dialog: no validation.
        Scanners.runScanners(app, false);
        waitFor(() -> vaultFiles(app, 0).size() == 1);

        // The files are expected under a "data" folder inside the target, under the same file
        // name.
        File moved = new File(target, "data/" + vaultFile.getName());
        assertTrue(moved.exists());
        assertFalse(vaultFile.exists());
        // The vault location setting changes to the target only together with the files.
        assertEquals(target.getAbsolutePath(), Settings.getVaultyLocation());
        assertEquals(moved.getAbsolutePath(), vaultFiles(app, 0).get(0));
    }

    @Test
    public void aVaultMoveThatCannotMoveItsFilesKeepsTheOldLocation() throws Exception {
        File vaultFile = hide(0);
        String location = Settings.getVaultyLocation();
        File target = new File(ext, "other/Vaulty");
        target.mkdirs();
        // "data" in the new location is a file, so no vault file can move there
        assertTrue(new File(target, "data").createNewFile());
        // The move is requested even though no file can go there.
        Settings.setVaultFolderBeingMovedTo(target);
        waitFor(() -> Settings.getVaultFolderBeingMovedTo() != null);

        Scanners.runScanners(app, false);
        waitFor(() -> vaultFiles(app, 0).size() == 1);

        assertTrue(vaultFile.exists());
        // A failed move leaves the location setting, the file and its row as they were.
        assertEquals(location, Settings.getVaultyLocation());
        assertEquals(vaultFile.getAbsolutePath(), vaultFiles(app, 0).get(0));
    }

    @Test
    public void aStrayVaultFileNamedLikeOneInTheVaultIsImportedBesideIt() throws Exception {
        File vaultFile = hide(0);
        File stray = new File(ext, "Download/" + vaultFile.getName());
        stray.getParentFile().mkdirs();
        java.nio.file.Files.copy(vaultFile.toPath(), stray.toPath());
        // Registering the copy with the media store stub is what puts it in front of the scan.
        com.zaldavio.stubs.MediaStoreProvider.addFile(cr, stray, "application/octet-stream");

        Scanners.runScanners(app, true);
        // The stray copy becomes a second item instead of replacing the first. Both paths exist
        // afterwards, so neither file overwrote the other.
        waitFor(() -> vaultFiles(app, 0).size() == 2);

        assertFalse(stray.exists());
        assertEquals(2, vaultFiles(app, 0).size());
        for (String path : vaultFiles(app, 0)) {
            assertTrue(new File(path).exists());
        }
    }
}
