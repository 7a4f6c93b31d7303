/*
 * Runs the store through app start and each purchase entry point in one test. It first writes a
 * cached inventory holding a backup subscription, starts the launcher with no password set and
 * waits until the cache is rewritten without that purchase, showing that start-up replaces the
 * cache with what the store reports. It then opens the main screen from the launcher's intent and
 * walks three gates in turn: the upgrade screen, disable ads and the camera item's upsell. After
 * each, nothing is bought and the gate stays as before.
 */
package com.zaldavio.store;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;

import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.views.sales.UpgradeScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Duration;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J38: the inventory is refreshed at start and kept for later runs. J39: every purchase flow runs
 * and, unpaid, leaves its gate closed.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreJobsTest {

    @Test
    public void startRefreshesTheInventoryAndUnpaidPurchasesLeaveEveryGateClosed() throws Exception {
        TestHost.setUp();
        Application app = RuntimeEnvironment.getApplication();
        // An earlier run kept a subscription that the store no longer reports.
        File cache = new File(app.getCacheDir(), "inv");
        String sku = Store.ITEM_BACKUP_SUBSCRIPTION_4.sku;
        Inventory kept = new Inventory();
        // Only productId is in the purchase JSON, which is all hasPurchase needs to match the sku.
        kept.addPurchase(new Purchase("subs", "{\"productId\":\"" + sku + "\"}", ""));
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cache))) {
            out.writeObject(kept);
        }

        Login login = Robolectric.buildActivity(Login.class).setup().get(); // no password: straight in
        // Reads fail while the file is missing or half written and count as not yet; the wait ends
        // once the stored inventory lacks the sku.
        waitFor("the refreshed inventory", () -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(cache))) {
                return !((Inventory) in.readObject()).hasPurchase(sku);
            } catch (java.io.IOException | ClassNotFoundException e) {
                return false; // not written yet
            }
        });
        assertFalse(Store.hasPurchasedSomething());

        // Built from the intent the launcher recorded, as the host would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        Menu menu = main.getToolbar().getMenu();
        // Lets pending main-screen work run before menu actions are performed.
        idle();
        menu.performIdentifierAction(R.id.upgrade, 0); // the backup subscription, monthly and annual
        ViewGroup content = main.findViewById(android.R.id.content);
        // The upgrade screen is the last view added to the content frame.
        UpgradeScreen upgrade = (UpgradeScreen) content.getChildAt(content.getChildCount() - 1);
        upgrade.findViewById(R.id.upgrade).performClick();
        upgrade.findViewById(R.id.upgrade_annual).performClick();
        idle();
        // Both buy buttons leave the screen attached and the subscription absent; only No thanks
        // removes it.
        assertNotNull(upgrade.getParent());
        assertFalse(Store.hasBackupSubscription(main));
        upgrade.findViewById(R.id.no_thanks).performClick();
        assertNull(upgrade.getParent());

        menu.performIdentifierAction(R.id.disable_ads, 0);
        idle();
        // After the disable-ads flow, ads are still on and the menu item is still offered.
        assertTrue(Store.shouldShowAds());
        assertTrue(menu.findItem(R.id.disable_ads).isVisible());

        // The camera's gate in the menu: its upsell's Buy runs the purchase; unpaid, the gate stays closed.
        shadowOf(main).clearNextStartedActivities();
        // The picture item's upsell is registered as dialog 0 of the main activity.
        menu.performIdentifierAction(R.id.picture_sub, 0);
        idle();
        TestHost.dialog(AlertDialog.class, main.getResources().getStringArray(R.array.upsell_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Buy dismisses the upsell after starting the purchase flow.
        assertFalse(shadowOf(main).getDialogById(0).isShowing());
        menu.performIdentifierAction(R.id.picture_sub, 0);
        idle();
        // Tapping the item again shows the upsell again and starts no activity for a result, so
        // the camera stays gated.
        assertTrue(shadowOf(main).getDialogById(0).isShowing());
        assertNull(shadowOf(main).peekNextStartedActivityForResult());
        assertFalse(Store.hasPurchasedSomething());
    }

    private static void idle() {
        // Advances the main looper by 500 ms of simulated time, so delayed posts run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }
}
