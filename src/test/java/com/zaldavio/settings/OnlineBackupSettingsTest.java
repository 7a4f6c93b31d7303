/*
 * Robolectric tests of OnlineBackupSettingsActivity, run after SettingsTestSupport's logIn. One
 * test checks the order in which the back button closes the two overlays and then the screen. The
 * other follows the Back up now item as the network, battery state and sync broadcasts change. The
 * overlay helper finds an overlay by type among the screen's content children.
 */
package com.zaldavio.settings;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import com.velrenix.SyncStatusBroadcastReceiver;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.views.sales.UpgradeScreen;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import static com.zaldavio.lightspeed.AreaATestSupport.idle;
import static com.zaldavio.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33: the Online backup screen's overlays and Back up now status (OnlineBackupJobsTest runs the
 * sign-in, a real sync and the sign-out).
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBackupSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        logIn();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Only direct children of the content view are checked. The first child of the given type is
     * returned, or null when there is none.
     */
    private static View overlay(OnlineBackupSettingsActivity screen, Class<?> type) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (type.isInstance(content.getChildAt(i))) {
                return content.getChildAt(i);
            }
        }
        return null;
    }

    /** Back closes the setup and upgrade overlays first, and only then the screen. */
    @Test
    public void backClosesOverlaysFirst() throws Exception {
        OnlineBackupSettingsActivity screen = open(OnlineBackupSettingsActivity.class);
        // The sign-in item opens the setup overlay, and the limit item then opens the upgrade
        // overlay on top of it.
        tap(screen, "sync_login_out");
        tap(screen, "backup_limit");
        assertNotNull(overlay(screen, SyncSetupScreen.class));
        assertNotNull(overlay(screen, UpgradeScreen.class));

        // The upgrade overlay, added last, goes first, while the setup overlay stays.
        screen.onBackPressed();
        assertNull(overlay(screen, UpgradeScreen.class));
        assertNotNull(overlay(screen, SyncSetupScreen.class));
        screen.onBackPressed();
        assertNull(overlay(screen, SyncSetupScreen.class));
        // Closing the last overlay does not finish the screen. Only the third back press does.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** Back up now waits for Wi-Fi and charge, shows the progress, and comes back when a run is called off. */
    @Test
    public void backUpNowFollowsTheSyncStatus() throws Exception {
        Settings.setDriveAccount("user@example.com");
        ActivityController<OnlineBackupSettingsActivity> controller =
                Robolectric.buildActivity(OnlineBackupSettingsActivity.class).setup();
        OnlineBackupSettingsActivity screen = controller.get();
        Preference backUpNow = screen.findPreference("sync_now");
        // With an account set but no active Wi-Fi network, the item starts disabled and waiting
        // for Wi-Fi.
        assertEquals(app.getString(R.string.pref_sync_waiting_for_wifi_title), backUpNow.getTitle());
        assertFalse(backUpNow.isEnabled());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Pausing and resuming makes the screen read the connection again, so the item now waits
        // for charge.
        controller.pause().resume();
        assertEquals(app.getString(R.string.pref_sync_waiting_for_charge_title), backUpNow.getTitle());

        // A sticky broadcast stays available after it is sent, so the screen reads this 80 of 100
        // level when it resumes.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        controller.pause().resume();
        assertEquals(app.getString(R.string.pref_sync_now_title), backUpNow.getTitle());

        tap(screen, "sync_now");
        assertEquals(app.getString(R.string.syncing), backUpNow.getTitle());
        assertFalse(backUpNow.isEnabled());
        SyncStatusBroadcastReceiver.broadcastUpdate(app, 1, 5, 1);
        // Lets the main looper deliver the broadcast before the summary is checked.
        idle();
        // The update was sent as 1, 5, 1. The expected text is the uploading_files plural for 5
        // with arguments 2 and 5, so the leading 1 is shown as 2.
        assertEquals(app.getResources().getQuantityString(R.plurals.uploading_files, 5, 2, 5), backUpNow.getSummary());

        // A run called off (no subscription, no connection ...) gives the item back.
        SyncStatusBroadcastReceiver.broadcastSyncCanceled(app);
        idle();
        // Cancelling restores the title and enables the item again.
        assertEquals(app.getString(R.string.pref_sync_now_title), backUpNow.getTitle());
        assertTrue(backUpNow.isEnabled());
    }
}
