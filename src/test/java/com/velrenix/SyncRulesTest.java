/*
 * Checks that a sync run stops when one of its preconditions fails, whether before it starts or
 * while it is downloading, and checks how settings sync behaves. The tests drive the app's
 * SyncAdapter against the HTTP server set up by SyncHost. They observe the statuses it reports,
 * the Authorization headers the server logged and the stored last-sync time. Settings are written
 * on their own thread, so each change is awaited with waitFor before the next step relies on it.
 */
package com.velrenix;

import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.google.api.services.drive.model.File;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.VdataTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J37 (settings sync), and the conditions a sync run rests on: each failing one cancels the run,
 * also in its middle.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncRulesTest extends SyncHost {

    @Test
    public void syncIsCancelledWithoutTouchingDriveWhenConditionsFail() throws Exception {
        // Read before any run, so the final assertion can show that none of the three cancelled
        // runs recorded a sync time.
        long lastSync = Settings.getLastSync();
        // An active, connected mobile-data network, which a Wi-Fi-only sync must refuse.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        runSync(ACCOUNT); // Wi-Fi only (the default), but on mobile data
        // Lifting the Wi-Fi rule leaves the battery as the only failing condition for the second
        // run; waitFor holds the run until the write has landed.
        Settings.setSyncRequireWifi(false);
        waitFor(() -> !Settings.getSyncRequireWifi());
        battery(50, 0);
        runSync(ACCOUNT); // half charged and unplugged
        // Raised from 50 to 51 before the third run, so the battery state differs from the one the
        // second run was refused on and the pending full scan is the condition being tested.
        battery(51, 0);
        Settings.resetFullScanCompletionStatus();
        waitFor(() -> Settings.isFullScanNeeded(app));
        runSync(ACCOUNT); // a full scan pending

        // One status per run, and all three must be 6.
        assertEquals(Arrays.asList(6, 6, 6), statuses);
        // The server logs the Authorization header of every request it gets, so an empty list
        // means no run sent anything to Drive.
        assertTrue(drive.auth.isEmpty());
        assertEquals(lastSync, Settings.getLastSync());
    }

    @Test
    public void connectionLostWhileDownloadingCancelsTheRun() throws Exception {
        long lastSync = Settings.getLastSync();
        // A file only on the remote side, so the run has something to download.
        drive.add("x.vdata", new VdataTag("DCIM/x.jpg", 0, 0, 0).getBase64String(), jpeg(Color.RED));
        // The server calls this while answering the content request and before it sends the bytes.
        // The download is therefore in progress when the network disappears, and the 500 ms pause
        // keeps it open after the loss.
        drive.onDownload = () -> {
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
            SystemClock.sleep(500);
        };
        runSync(ACCOUNT);

        // Only the last reported status is checked, and it must be the same 6 as in the first
        // test.
        assertEquals(6, (int) statuses.get(statuses.size() - 1));
        assertEquals(lastSync, Settings.getLastSync());
    }

    /** A settings sync (as at login) while Drive fails to make the backup folder ends quietly; the next one makes it. */
    @Test
    public void settingsSyncOutlivesDriveFailingToMakeTheFolder() throws Exception {
        // Every POST to the plain files path now gets a 500 with an error body; folder creation
        // goes through that path.
        drive.folderInsertError = 500;
        SyncAdapter.syncSettings(app);
        // Cleared again so the second sync can succeed; the first call must return without
        // throwing for the test to get this far.
        drive.folderInsertError = 0;
        SyncAdapter.syncSettings(app);

        // byTitle returns null unless a file with that title exists, so this proves the second
        // sync made the folder.
        assertTrue(drive.byTitle("Vaulty") != null);
    }

    /** A thread's crash after the sync service has started still reaches the handler set before it. */
    @Test
    public void crashAfterServiceStartReachesTheEarlierHandler() throws Exception {
        // Restored in the finally block, so later tests in the same JVM do not inherit the
        // collecting handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> crashes = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // Creating the service is the step after which the earlier handler must still be
            // reached.
            Robolectric.buildService(SyncService.class).create();
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            thread.start();
            thread.join();
            // Exactly one entry means the crash reached the collecting handler once: neither
            // swallowed nor delivered twice.
            assertEquals(1, crashes.size());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void settingsSyncTakesTheNewerSideAndTheEarliestTrial() throws Exception {
        SettingsTag remote = new SettingsTag("");
        // Version 3 makes the remote side the newer one when synced at login.
        remote.setVersionId(3);
        remote.setSlideshowDuration(9);
        remote.setTrialStartTime(1000L);
        // A null content makes a folder, and the encoded settings are kept in its description.
        File folder = drive.add("Vaulty", remote.getBase64String(), null);

        SyncAdapter.syncSettings(app); // as at login
        waitFor(() -> Settings.getSlideshowSlideDurationSecs() == 9 && Settings.getSyncedSettingsVersion() == 3
                && Settings.getBackupTrialStartTime() == 1000L);

        // Changing a synced setting locally must push it with the version raised from 3 to 4.
        Settings.setSlideshowSlideDurationSecs(4, true); // a synced setting is changed here
        waitFor(() -> new SettingsTag(folder.getDescription()).getVersionId() == 4);
        SettingsTag pushed = new SettingsTag(folder.getDescription());
        assertEquals(4, (int) pushed.getSlideshowDuration());
        // The pushed trial start must still be 1000, the one taken from the remote side.
        assertEquals(1000L, (long) pushed.getTrialStartTime());
    }
}
