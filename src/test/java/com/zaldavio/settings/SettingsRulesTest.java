package com.zaldavio.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.settings.views.VaultItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static com.zaldavio.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the settings jobs rest on: who may see the screens, vault passwords, timeout and trial. */
@RunWith(RobolectricTestRunner.class)
public class SettingsRulesTest {

    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        preferences = logIn();
    }

    /** Inside a sub-vault the settings screens close at once, so its user sees no other vault. */
    @Test
    public void screensCloseOutsideTheMainVault() {
        Settings.setCurrentCollectionId(3);
        Class<?>[] screens = {SettingsActivity.class, SecuritySettingsActivity.class, VaultsSettingsActivity.class,
                MediaSettingsActivity.class, AboutSettingsActivity.class, OnlineBackupSettingsActivity.class};
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    /** Coming back to a screen after the lock timeout asks for the password again. */
    @Test
    public void screenLocksAfterTheTimeout() throws Exception {
        Settings.setPassword("1234");
        settle();
        ActivityController<SecuritySettingsActivity> controller =
                Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        controller.pause();
        settle();
        preferences.edit().putLong("last_open", System.currentTimeMillis() - 60000).commit();
        controller.resume();
        assertEquals(LoginActivity.class.getName(), nextScreen(controller.get()));
    }

    /** Vaults without a known password survive a save; vault passwords match exactly, the main one in any case. */
    @Test
    public void vaultPasswords() throws Exception {
        Settings.setPassword("Secret");
        SparseArray<VaultItem> vaults = new SparseArray<>();
        vaults.put(1, new VaultItem(1));
        vaults.put(4, new VaultItem(4, "Abc"));
        Settings.setVaultItems(vaults);
        settle();

        SparseArray<String> stored = Settings.getVaults();
        assertEquals(2, stored.size());
        assertEquals("", stored.get(1));
        assertEquals(4, Settings.getCollectionIdFromPassword("Abc"));
        assertEquals(-1, Settings.getCollectionIdFromPassword("abc"));
        assertEquals(0, Settings.getCollectionIdFromPassword("SECRET"));
        assertTrue(Settings.getAskPassHidingItems());
    }

    @Test
    public void timeoutIsNeverUnderFiveSeconds() throws Exception {
        Settings.setTimeout(1000);
        settle();
        assertEquals(5000, Settings.getTimeout());
        Settings.setTimeout(300000);
        settle();
        assertEquals(300000, Settings.getTimeout());
    }

    /** The backup trial runs once, for its length; starting it again after the end does not reopen it. */
    @Test
    public void backupTrialRunsOnce() throws Exception {
        assertFalse(Settings.isTrialActive());
        Settings.startBackupTrial();
        settle();
        assertTrue(Settings.isTrialActive());
        assertTrue(Settings.getTimeLeftInBackupTrial() > 4 * 86400000L);

        Settings.setBackupTrialStartTime(System.currentTimeMillis() - 6 * 86400000L);
        settle();
        Settings.startBackupTrial();
        settle();
        assertFalse(Settings.isTrialActive());
        assertFalse(Settings.isBackupTrialActive());
    }
}
