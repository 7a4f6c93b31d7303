package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.View;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.SlideshowSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the slideshow is closed without a purchase or trial (upsell 4); with the trial it runs; settings on long press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowJobTest {

    @Test
    public void slideshowGateRunAndStop() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);

        // No purchase, no trial: the upsell; buying through it (unpaid) leaves the gate closed.
        viewer.slideshow.performClick();
        AlertDialog upsell = dialog(AlertDialog.class, vault.getResources().getStringArray(R.array.upsell_title));
        upsell.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the UI", () -> true);
        assertFalse(ZoomPagerFragment.slideShow);

        // Long press: the slideshow settings.
        viewer.slideshow.performLongClick();
        assertEquals(SlideshowSettingsActivity.class.getName(),
                shadowOf(vault).getNextStartedActivity().getComponent().getClassName());

        // With the trial running it starts: notice, bars hidden, screen kept on, the next slide after the duration.
        Settings.startBackupTrial();
        waitFor("the trial", Settings::isTrialActive);
        String first = subtitle(vault);
        viewer.slideshow.performClick();
        assertTrue(ZoomPagerFragment.slideShow);
        assertEquals(vault.getString(R.string.toast_slideshow_settings_notice), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        waitFor("the bars to hide", () -> vault.getToolbar().getVisibility() == View.GONE);
        waitFor("the next slide", () -> !first.equals(subtitle(vault)));

        // A tap stops it and lets the screen sleep again.
        tapAt(image(), SystemClock.uptimeMillis(), 100, 100);
        waitFor("the stop", () -> !ZoomPagerFragment.slideShow);
        assertEquals(vault.getString(R.string.slideshow_stopped), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
