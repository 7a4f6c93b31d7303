package com.zaldavio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.SparseArray;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.AreaATestSupport;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.vault.helpers.Storage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static com.zaldavio.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** Settings screens as the user reaches them: after the login, by tapping their list items. */
class SettingsTestSupport {

    /** Fresh settings, then the launcher's first start, which opens vault 0 and marks the app set up. */
    static SharedPreferences logIn() throws Exception {
        TestHost.setUp();
        SharedPreferences preferences = AreaATestSupport.freshSettings();
        // Each test has its own storage; the process-wide list of vault mounts is never re-read.
        Field vaultMounts = Storage.class.getDeclaredField("mountFilesVaultLocations");
        vaultMounts.setAccessible(true);
        vaultMounts.set(null, null);
        Storage.clearCache();
        Robolectric.buildActivity(Login.class).setup();
        AreaATestSupport.idle();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // The scan that the login started ends first.
        waitFor(() -> !Settings.isFullScanNeeded(RuntimeEnvironment.getApplication()) && !Scanners.isScanning.get());
        return preferences;
    }

    static <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        AreaATestSupport.idle();
        return activity;
    }

    /** Taps the list item of the preference with this key, then waits for the Settings thread to save it. */
    static void tap(PreferenceActivity screen, String key) throws InterruptedException {
        ListView list = screen.getListView();
        int position = positionOf(list, key);
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        AreaATestSupport.settle();
    }

    static void longPress(PreferenceActivity screen, String key) throws InterruptedException {
        ListView list = screen.getListView();
        int position = positionOf(list, key);
        ListAdapter adapter = list.getAdapter();
        list.getOnItemLongClickListener().onItemLongClick(list, adapter.getView(position, null, list),
                position, adapter.getItemId(position));
        AreaATestSupport.settle();
    }

    private static int positionOf(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no item " + key);
    }

    /** Presses a dialog button; the dialog hands the press on through the main looper, then Settings saves. */
    static void press(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        AreaATestSupport.settle();
    }

    /** A sub-vault with this password, stored as the Vaults screen stores it. */
    static void addVault(int id, String password) {
        SparseArray<String> vaults = Settings.getVaults();
        vaults.put(id, password);
        Settings.setVaults(vaults);
    }

    /** The screen the activity opened last, or null. */
    static String nextScreen(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}
