/*
 * Exercises the albums screen's toolbar menu and its camera items on an empty vault. Upgrade and
 * Online backup add views over the content that back removes, while Settings and Help start
 * activities read off the shadow's started queue. The camera items first show upsell dialogs; once
 * the backup trial is running, the picture item starts an image capture whose output file is
 * created and returned so the vault imports it. The started-activity queue is drained at two
 * points so that each later check reads only the launch it caused.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.SettingsActivity;
import com.zaldavio.store.Store;
import com.zaldavio.vault.views.sales.UpgradeScreen;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17: the albums screen's menu: Upgrade, Online backup, Settings, Help, Disable ads (unpaid).
 * J16: Camera takes a picture into the vault only with the purchase or the trial, else upsells 0 and 2.
 */
@RunWith(RobolectricTestRunner.class)
public class MenusJobTest {

    @Test
    public void albumsMenuAndCamera() throws Exception {
        MainActivity vault = startVault();
        ShadowActivity host = shadowOf(vault);
        host.clearNextStartedActivities(); // the launcher's own start

        clickMenu(vault, R.id.upgrade);
        // Upgrade is a view laid over the content, not an activity, so it is found as the last
        // content child.
        assertTrue(overlay(vault) instanceof UpgradeScreen);
        vault.onBackPressed();
        assertFalse(overlay(vault) instanceof UpgradeScreen);
        clickMenu(vault, R.id.online_backup);
        assertTrue(overlay(vault) instanceof SyncSetupScreen);
        vault.onBackPressed();
        assertFalse(overlay(vault) instanceof SyncSetupScreen);

        clickMenu(vault, R.id.settings);
        assertEquals(SettingsActivity.class.getName(), host.getNextStartedActivity().getComponent().getClassName());
        clickMenu(vault, R.id.help);
        assertEquals(Intent.ACTION_VIEW, host.getNextStartedActivity().getAction());
        // Without a purchase the menu offers Disable Ads.
        assertEquals("Disable Ads", vault.getToolbar().getMenu().findItem(R.id.disable_ads).getTitle());
        clickMenu(vault, R.id.disable_ads);
        // Ads stay on after the click because nothing was bought.
        assertTrue(Store.shouldShowAds());
        // The menu is rebuilt, and the item is clicked a second time on the new menu.
        vault.invalidateOptionsMenu();
        clickMenu(vault, R.id.disable_ads);

        while (host.getNextStartedActivityForResult() != null) {
            host.getNextStartedActivity();
        }
        clickMenu(vault, R.id.picture_sub);
        // Without a purchase or trial, the picture item shows dialog 0 and the video item dialog
        // 2, and no capture is started.
        assertTrue(host.getDialogById(0).isShowing());
        clickMenu(vault, R.id.video);
        assertTrue(host.getDialogById(2).isShowing());
        assertNull(host.peekNextStartedActivityForResult());

        Settings.startBackupTrial();
        // Starting the trial takes effect asynchronously, so it is awaited before the camera is
        // tried again.
        waitFor("the trial", Settings::isTrialActive);
        clickMenu(vault, R.id.picture_sub);
        Intent capture = host.peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        File photo; // the app's file Uri, turned into the media provider's as the host does for an app targeting below 30
        // Querying the DATA column resolves the EXTRA_OUTPUT uri to the file path the camera would
        // write.
        try (Cursor c = vault.getContentResolver().query((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT),
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            c.moveToFirst();
            photo = new File(c.getString(0));
        }
        // The photo goes to the configured capture location.
        assertEquals(Settings.getCaptureLocation(vault), photo.getParentFile());
        // The image is created at that path before the result arrives, as a camera app would have
        // done.
        TestHost.addImage(photo);
        host.receiveResult(capture, Activity.RESULT_OK, null);
        waitFor("the toast", () -> vault.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));
        // The captured photo forms a single album holding one item.
        assertEquals(1, albums(vault, 1).get(0).getSize());
    }

    /** The last view laid over the screen's content. */
    private static View overlay(MainActivity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // The last child is the most recently added overlay.
        return content.getChildAt(content.getChildCount() - 1);
    }
}
