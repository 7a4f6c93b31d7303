/*
 * Tests the Vaults screen through its real views under Robolectric. Each test logs in through the
 * launcher first, then seeds sub-vaults either directly in Settings or by hiding a generated image
 * into a vault id, and opens the screen once its list shows the expected number of rows. Actions
 * go through the floating button, the empty screen's help button, options menu items and a per-row
 * context menu whose entries are picked by index: 0 opens, 1 changes the password, 2 merges and 3
 * deletes. Results are read from the latest toast, the vault map in Settings and the provider's
 * row count per vault.
 */
package com.zaldavio.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.store.Store;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.mediahandlers.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.idle;
import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static com.zaldavio.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J30: the Vaults screen, where sub-vaults are listed, added, opened, re-passworded, merged and deleted. */
@RunWith(RobolectricTestRunner.class)
public class VaultsSettingsTest {
    /**
     * Read once after login; hideInto and itemsIn use its content resolver and the tests use its
     * strings.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Must come first: it resets storage and waits out the login's scan, which could otherwise
        // change vault contents while a test runs.
        logIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** An image hidden into the vault, as the Hide job leaves it. */
    private void hideInto(final int vault, String name) throws Exception {
        // A real file under DCIM gives MediaItem something to move into the vault.
        File file = TestHost.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/" + name));
        // Counted before hiding so the wait below ends on exactly one new row, e.g. 0 then 1 for
        // the first image hidden into vault 5 and 1 then 2 for the second.
        final int count = itemsIn(vault);
        new MediaItem(file).vault(app.getContentResolver(), vault, null);
        // The hidden file reaches the vault's provider rows only through this import, so the wait
        // polls until the count has grown.
        Scanners.importVaultIntoProvider(app);
        waitFor(() -> itemsIn(vault) == count + 1);
    }

    private int itemsIn(int vault) {
        // Only the number of rows is needed, so the cursor is closed at once.
        Cursor cursor = ContentManager.queryVault(app, null, vault, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private VaultsSettingsActivity openVaults(final int rows) throws Exception {
        final VaultsSettingsActivity vaults = open(VaultsSettingsActivity.class);
        // Rows are filled after the screen starts, so this polls the ListView's laid-out children
        // rather than the adapter; the assertion repeats the check so a wrong count reports
        // expected and actual.
        waitFor(() -> list(vaults).getChildCount() == rows);
        assertEquals(rows, list(vaults).getChildCount());
        return vaults;
    }

    private static ListView list(VaultsSettingsActivity vaults) {
        return (ListView) vaults.findViewById(R.id.list_view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Types into the open password dialog and presses Save. */
    private static void enterPassword(String password) throws InterruptedException {
        // The dialog is found by its title, and its whole content view is the password field.
        AlertDialog dialog = dialog(AlertDialog.class, RuntimeEnvironment.getApplication().getString(R.string.dialog_set_password));
        ((EditText) shadowOf(dialog).getView()).setText(password);
        // press settles, so the save and its toast are done before the caller asserts.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** The upsell dialog, under one of its titles. */
    private AlertDialog upsell() throws InterruptedException {
        // The upsell appears under one of several titles, so every candidate is passed to the
        // lookup.
        return dialog(AlertDialog.class, app.getResources().getStringArray(R.array.upsell_title));
    }

    /** Taps a row and picks an entry of its context menu. */
    private static void choose(VaultsSettingsActivity vaults, int row, int menuIndex) throws InterruptedException {
        ListView list = list(vaults);
        // A tap on a row opens a list dialog titled with the menu_open string; idle lets it show
        // before it is looked up.
        list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
        idle();
        shadowOf(dialog(AlertDialog.class, vaults.getString(R.string.menu_open))).clickOnItem(menuIndex);
        // Lets the picked action run, whether it starts an activity or opens a further dialog.
        idle();
    }

    /** Rows show each vault's password and item count; a vault with no password is flagged. */
    @Test
    public void listShowsVaultsWithCounts() throws Exception {
        // Vault 3 gets a password but no items; vault 5 gets two items but no password, so the
        // expected rows are abc with 0 items, then an empty title with 2.
        addVault(3, "abc");
        hideInto(5, "a.jpg");
        hideInto(5, "b.jpg");
        VaultsSettingsActivity vaults = openVaults(2);

        View first = list(vaults).getChildAt(0);
        assertEquals("abc", text(first, R.id.title));
        assertEquals("0", text(first, R.id.item_count));
        // The error mark stays hidden on a row with a password; on the passwordless row tapping it
        // explains the problem as a toast.
        assertEquals(View.GONE, first.findViewById(R.id.error).getVisibility());
        View second = list(vaults).getChildAt(1);
        assertEquals("", text(second, R.id.title));
        assertEquals("2", text(second, R.id.item_count));
        second.findViewById(R.id.error).performClick();
        assertEquals(app.getString(R.string.vaults_toast_cannot_empty_pass), ShadowToast.getTextOfLatestToast());
    }

    /** The empty screen's button adds vault 1; the new password must be usable. */
    @Test
    public void addVaultChecksThePassword() throws Exception {
        // With the main password main, MAIN is expected to be rejected below, so the comparison
        // does not depend on case.
        Settings.setPassword("main");
        addVault(2, "taken");
        // Lets both saves finish before the screen reads the vaults, so it starts with one row for
        // vault 2.
        settle();
        VaultsSettingsActivity vaults = openVaults(1);

        // After each rejected entry a password dialog must still be found by its title for the
        // next try.
        vaults.findViewById(R.id.fab).performClick();
        enterPassword("");
        assertEquals(app.getString(R.string.vaults_toast_cannot_empty_pass), ShadowToast.getTextOfLatestToast());
        enterPassword("a\nb");
        assertEquals(app.getString(R.string.vaults_toast_cannot_contain_line_break), ShadowToast.getTextOfLatestToast());
        enterPassword("MAIN");
        assertEquals(app.getString(R.string.vaults_toast_cannot_same_pass), ShadowToast.getTextOfLatestToast());
        // Rejected with the same message as the main password: the password of another vault
        // counts too.
        enterPassword("taken");
        assertEquals(app.getString(R.string.vaults_toast_cannot_same_pass), ShadowToast.getTextOfLatestToast());
        enterPassword("new one");
        assertEquals(app.getString(R.string.vaults_toast_created), ShadowToast.getTextOfLatestToast());

        // The new vault gets id 1 while 2 is taken, and vault 2 keeps its password.
        assertEquals("new one", Settings.getVaults().get(1));
        assertEquals("taken", Settings.getVaults().get(2));
        // The list refreshes after the save; the new vault's row comes first, ahead of vault 2.
        idle();
        assertEquals(2, list(vaults).getChildCount());
        assertEquals("new one", text(list(vaults).getChildAt(0), R.id.title));
    }

    /** The menu's Add vault is a purchase: unpaid, a second vault brings the upsell dialog instead. */
    @Test
    public void menuAddVaultNeedsThePurchase() throws Exception {
        VaultsSettingsActivity vaults = openVaults(0);
        assertEquals(View.VISIBLE, vaults.findViewById(R.id.empty).getVisibility());
        // The first vault is added from the empty screen's help button without any purchase.
        vaults.findViewById(R.id.help_add_vault_button).performClick();
        enterPassword("first");
        assertEquals(1, Settings.getVaults().size());

        // With one vault already present, the menu's Add vault brings the upsell; upsell() finds
        // no dialog otherwise, and the vault count stays 1.
        shadowOf(vaults).clickMenuItem(R.id.add_vault);
        upsell();
        assertEquals(1, Settings.getVaults().size());
    }

    /** Buy in that upsell runs the purchase flow; unpaid, Add vault stays gated. */
    @Test
    public void upsellBuyLeavesAddVaultGated() throws Exception {
        addVault(1, "first");
        VaultsSettingsActivity vaults = openVaults(1);
        shadowOf(vaults).clickMenuItem(R.id.add_vault);
        AlertDialog upsell = upsell();
        // The positive button is Buy; no purchase completes here, so unlimited vaults stay
        // unowned.
        press(upsell, AlertDialog.BUTTON_POSITIVE);
        assertFalse(Store.hasUnlimitedVaults(vaults));

        shadowOf(vaults).clickMenuItem(R.id.add_vault);
        // A second Add vault shows a new upsell dialog rather than adding a vault, so the gate is
        // still closed.
        assertNotSame(upsell, upsell());
        assertEquals(1, Settings.getVaults().size());
    }

    /** Open enters the vault without its password; Change password replaces it. */
    @Test
    public void openAndChangePassword() throws Exception {
        addVault(4, "old");
        VaultsSettingsActivity vaults = openVaults(1);

        // Open starts MainActivity and switches the current collection to 4 without asking for the
        // vault's password.
        choose(vaults, 0, 0);
        Intent main = shadowOf(vaults).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(4, Settings.getCurrentCollectionId());

        Settings.setCurrentCollectionId(0);
        choose(vaults, 0, 1);
        enterPassword("fresh");
        assertEquals(app.getString(R.string.vaults_toast_updated), ShadowToast.getTextOfLatestToast());
        // The new password replaces the old one for id 4, and a password lookup now resolves it to
        // 4.
        assertEquals("fresh", Settings.getVaults().get(4));
        assertEquals(4, Settings.getCollectionIdFromPassword("fresh"));
    }

    /** Merge moves a vault's items into the main vault; Delete removes them with the vault. */
    @Test
    public void mergeAndDelete() throws Exception {
        // Vault 2 gets one item and vault 3 gets two, so a merge and a delete give different
        // counts in vault 0.
        addVault(2, "two");
        addVault(3, "three");
        hideInto(2, "m.jpg");
        hideInto(3, "d1.jpg");
        hideInto(3, "d2.jpg");
        final VaultsSettingsActivity vaults = openVaults(2);

        // The first row is vault 2; its merge confirmation is found by its message rather than a
        // title.
        choose(vaults, 0, 2);
        press(dialog(AlertDialog.class, app.getString(R.string.vaults_dialog_merge_vault_message)), AlertDialog.BUTTON_POSITIVE);
        // The merge runs in the background; once vault 2 is gone from Settings, its one item is
        // counted in vault 0.
        waitFor(() -> Settings.getVaults().get(2) == null);
        assertEquals(0, itemsIn(2));
        assertEquals(1, itemsIn(0));

        // The list refreshes later; its one remaining row must carry vault id 3 as its tag before
        // that row is used.
        waitFor(() -> list(vaults).getChildCount() == 1 && list(vaults).getChildAt(0).getTag().equals(3));
        choose(vaults, 0, 3);
        press(dialog(AlertDialog.class, app.getString(R.string.vaults_dialog_delete_vault_title)), AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> Settings.getVaults().get(3) == null);
        assertEquals(0, itemsIn(3));
        // Vault 0 still holds only the merged item, so Delete drops vault 3's two items instead of
        // moving them.
        assertEquals(1, itemsIn(0));
        assertTrue(Settings.getVaults().size() == 0);
    }
}
