/*
 * A single end-to-end Robolectric test of the online backup settings. It signs in through the
 * backup setup overlay, backs up now through a sync the host runs, reopens the screen, signs out,
 * and signs in with a second account. app, ACCOUNT, drive, hide, row and runSync come from
 * SyncHost. The helpers signIn, pref and click all work on the activity field, so that field must
 * point at the screen currently shown and is reassigned when the screen is built again.
 */
package com.zaldavio.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.graphics.Color;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.DriveScopes;
import com.velrenix.SyncHost;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.data.Provider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33 (backup part) and J35 (overlay): in the online backup settings, sign in through the backup
 * setup overlay, back up now with its status, sign out, and sign in with another account.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBackupJobsTest extends SyncHost {
    /**
     * The second account. Its fixed token lets the last step check which credentials reached
     * Drive.
     */
    private static final Account OTHER = new Account("other@example.com", "com.google");

    /**
     * Shared with the helpers. It is replaced when the screen is opened again.
     */
    private OnlineBackupSettingsActivity activity;

    @Test
    public void signInBackUpNowSignOutAndSwitchAccount() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(OTHER);
        // Gives OTHER a stored token for the Drive scope. The closing loop expects "Bearer
        // token-2" on every Drive request made after the switch.
        AccountManager.get(app).setAuthToken(OTHER, "oauth2:" + DriveScopes.DRIVE, "token-2");
        Settings.setDriveAccount(""); // no account chosen yet
        java.io.File item = hide("a.jpg", Color.RED);
        Robolectric.buildActivity(LoginActivity.class).setup(); // no password: straight in
        ActivityController<OnlineBackupSettingsActivity> controller =
                Robolectric.buildActivity(OnlineBackupSettingsActivity.class).setup();
        activity = controller.get();
        // The summary is filled asynchronously. "0 / 100" is what it shows before any item is
        // backed up.
        waitFor(() -> "0 / 100".equals(pref("backup_limit").getSummary()));
        assertEquals("Backup Limit - tap to upgrade", pref("backup_limit").getTitle());
        assertNull(pref("trial_upgrade"));
        assertEquals(activity.getString(R.string.pref_sync_login_title), pref("sync_login_out").getTitle());

        // The assertions that follow expect the first list entry to be ACCOUNT.
        signIn(0);
        settle();
        // Signing in is expected to have started the backup trial.
        assertTrue(Settings.getBackupTrialStartTime() > 0);
        activity.findViewById(R.id.wifi_mobile).performClick();
        waitFor(() -> !Settings.getSyncRequireWifi());
        activity.findViewById(R.id.done).performClick();
        // Pressing done removes the overlay, so its list view is no longer found.
        assertNull(activity.findViewById(R.id.list));
        // Pausing and resuming makes the screen rebuild the sign-in item's title and summary.
        controller.pause().resume();
        assertEquals(activity.getString(R.string.pref_sync_logout_title), pref("sync_login_out").getTitle());
        assertEquals("Using " + ACCOUNT.name, pref("sync_login_out").getSummary());

        String authority = Provider.getProviderAuthority(app);
        // Recorded before the tap, so the next check can require exactly one more sync request.
        int requests = ShadowContentResolver.getStatus(ACCOUNT, authority, true).syncRequests;
        click("sync_now");
        assertEquals(activity.getString(R.string.syncing), pref("sync_now").getTitle());
        assertFalse(pref("sync_now").isEnabled());
        assertTrue(ContentResolver.getSyncAutomatically(ACCOUNT, authority));
        assertEquals(requests + 1, ShadowContentResolver.getStatus(ACCOUNT, authority).syncRequests);
        runSync(ACCOUNT); // the host runs the requested sync
        // The wait covers both the item being enabled again and the item's row holding "1" in
        // column index 1.
        waitFor(() -> pref("sync_now").isEnabled() && "1".equals(row(item)[1]));
        assertEquals(activity.getString(R.string.pref_sync_now_title), pref("sync_now").getTitle());
        assertTrue(drive.byTitle(item.getName()) != null);
        // A fresh screen recomputes the summaries. After one backup, the limit item shows the
        // count "1" under a new title, and the trial item appears.
        activity = Robolectric.buildActivity(OnlineBackupSettingsActivity.class).setup().get(); // opened again
        waitFor(() -> "1".equals(pref("backup_limit").getSummary()));
        assertEquals("Items Backed Up", pref("backup_limit").getTitle());
        assertTrue(pref("trial_upgrade").getSummary().toString().endsWith("days left in trial"));

        // The same item signs out when an account is set: the account is cleared and automatic
        // sync is turned off.
        click("sync_login_out");
        assertEquals("", Settings.getDriveAccount());
        assertFalse(ContentResolver.getSyncAutomatically(ACCOUNT, authority));
        assertEquals(activity.getString(R.string.pref_sync_login_title), pref("sync_login_out").getTitle());

        // Signed in again with the other account, the backup goes to that account's Drive.
        int calls = drive.auth.size();
        signIn(1);
        runSync(OTHER);
        assertTrue(drive.auth.size() > calls);
        for (String auth : drive.auth.subList(calls, drive.auth.size())) {
            assertEquals("Bearer token-2", auth);
        }
    }

    /** Opens the backup setup overlay from the sign-in item and taps an account in its list. */
    private void signIn(int position) throws Exception {
        click("sync_login_out");
        // The overlay is added asynchronously, so the list is looked up only after it appears.
        waitFor(() -> activity.findViewById(R.id.list) != null); // the backup setup overlay
        ListView list = activity.findViewById(R.id.list);
        String name = (String) list.getAdapter().getItem(position);
        // performItemClick needs a row view, so the adapter builds one for this position. The
        // position is also passed as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // The overlay confirms the choice by showing "Sync with " followed by the chosen name.
        waitFor(() -> ("Sync with " + name).equals(((TextView) activity.findViewById(R.id.account)).getText().toString()));
        assertEquals(name, Settings.getDriveAccount());
    }

    private Preference pref(String key) {
        return activity.findPreference(key);
    }

    /** Taps a preference in the screen's list, as a finger does. */
    private void click(String key) throws Exception {
        ListView list = activity.getListView();
        waitFor(() -> list.getAdapter() != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on object identity with the screen's Preference, so the adapter row found
            // holds that exact item.
            if (list.getAdapter().getItem(i) == pref(key)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        // Reached only when no row in the list holds the key's preference.
        fail(key);
    }
}
