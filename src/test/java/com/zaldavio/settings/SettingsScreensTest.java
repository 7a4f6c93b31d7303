/*
 * Robolectric tests of the settings screens, each run after logIn. They use the
 * SettingsTestSupport helpers open, tap, nextScreen, press and addVault. Each test opens a screen,
 * taps preferences by key, and checks the activities started, the dialogs and toasts shown, and
 * the values Settings holds afterwards. settle is called after Settings is written, before the
 * value is read back or the screen is resumed.
 */
package com.zaldavio.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.SeekBar;

import com.github.droidfu.App;
import com.zaldavio.help.HelpServiceHelper;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.welcome.SetPasswordActivity;
import com.zaldavio.vault.welcome.SyncSetupActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static com.zaldavio.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J28, J29, J32, J34: the settings screens reached from the vault's Settings menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        logIn();
        app = RuntimeEnvironment.getApplication();
    }

    /** J28: the root shows the version and opens each sub-screen. */
    @Test
    public void rootShowsVersionAndOpensEachScreen() throws Exception {
        final SettingsActivity root = open(SettingsActivity.class);
        // The version item's summary must equal App.getVersionName().
        assertEquals(App.getVersionName(), root.findPreference("version").getSummary());

        // Each tap is checked before the next one, so each nextScreen sees only the activity that
        // tap started.
        tap(root, "security");
        assertEquals(SecuritySettingsActivity.class.getName(), nextScreen(root));
        tap(root, "vaults");
        assertEquals(VaultsSettingsActivity.class.getName(), nextScreen(root));
        tap(root, "media");
        assertEquals(MediaSettingsActivity.class.getName(), nextScreen(root));
        tap(root, "about");
        assertEquals(AboutSettingsActivity.class.getName(), nextScreen(root));

        // Without a backup subscription, Online backup leads to the setup and sales flow.
        tap(root, "sync");
        // The Online backup item starts its activity asynchronously. peek waits without taking the
        // intent, leaving it for nextScreen.
        waitFor(() -> shadowOf(root).peekNextStartedActivity() != null);
        assertEquals(SyncSetupActivity.class.getName(), nextScreen(root));
    }

    /** J29: without a password only "Set password" works; once one is set, the options open up. */
    @Test
    public void securityOptionsFollowThePassword() throws Exception {
        // The controller is kept so the screen can be paused and resumed after the password
        // changes.
        ActivityController<SecuritySettingsActivity> controller =
                Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        SecuritySettingsActivity security = controller.get();
        Preference setPass = security.findPreference("set_pass");
        assertEquals(app.getString(R.string.pref_set_login), setPass.getTitle());
        // With no password set, the three options that depend on it are disabled.
        assertFalse(security.findPreference("timeout").isEnabled());
        assertFalse(security.findPreference("hide_pass").isEnabled());
        assertFalse(security.findPreference("ask_pass_hiding_items").isEnabled());

        tap(security, "set_pass");
        assertEquals(SetPasswordActivity.class.getName(), nextScreen(security));

        // The wizard sets a password; back on the screen the item offers to change it.
        Settings.setPassword("1234");
        // Lets the password write land before the resume reads it.
        settle();
        // Resuming refreshes the item's title and enables the options.
        controller.pause().resume();
        assertEquals(app.getString(R.string.pref_change_password_security_question), setPass.getTitle());
        assertTrue(security.findPreference("timeout").isEnabled());
        assertTrue(security.findPreference("hide_pass").isEnabled());
        assertTrue(security.findPreference("ask_pass_hiding_items").isEnabled());
    }

    /** J29: lock timeout, hide password and ask-when-hiding are stored and counted for settings sync. */
    @Test
    public void securityOptionsAreStoredAndSynced() throws Exception {
        Settings.setPassword("1234");
        settle();
        // Read before the three changes, each of which must raise the version by at least one.
        int version = Settings.getSyncedSettingsVersion();
        SecuritySettingsActivity security = open(SecuritySettingsActivity.class);

        tap(security, "timeout");
        // The timeout list's second entry, which the next assertion expects to store 30000 ms.
        shadowOf(dialog(AlertDialog.class, app.getString(R.string.pref_timeout_title))).clickOnItem(1);
        settle();
        assertEquals(30000, Settings.getTimeout());

        tap(security, "hide_pass");
        assertFalse(Settings.getHidePassword());
        tap(security, "ask_pass_hiding_items");
        assertTrue(Settings.getAskPassHidingItems());
        assertTrue(Settings.getSyncedSettingsVersion() >= version + 3);
    }

    /** J29: with a sub-vault, asking when hiding is always on, so the option is gone. */
    @Test
    public void askWhenHidingIsForcedBySubVaults() throws Exception {
        addVault(3, "555");
        SecuritySettingsActivity security = open(SecuritySettingsActivity.class);

        assertNull(security.findPreference("ask_pass_hiding_items"));
        // With a sub-vault present, the option is removed while the setting itself reads true.
        assertTrue(Settings.getAskPassHidingItems());
    }

    /** J29: once the last sub-vault is deleted, the screen shows the option again. */
    @Test
    public void askWhenHidingComesBackWithoutSubVaults() throws Exception {
        addVault(3, "555");
        ActivityController<SecuritySettingsActivity> controller =
                Robolectric.buildActivity(SecuritySettingsActivity.class).setup();
        // The vaults are cleared while the screen stays open, so only the resume can bring the
        // option back.
        Settings.setVaults(new SparseArray<String>());
        controller.pause().resume();

        assertTrue(controller.get().findPreference("ask_pass_hiding_items") != null);
    }

    /** J32: slide duration through its slider dialog, random order and the other toggles. */
    @Test
    public void slideshowSettings() throws Exception {
        SlideshowSettingsActivity slideshow = open(SlideshowSettingsActivity.class);
        String perSlide = " " + app.getString(R.string.settings_slideshow_seconds_per_slide);
        // The summary shows a 5-second default.
        assertEquals("5" + perSlide, slideshow.findPreference("slideshow_speed").getSummary());

        tap(slideshow, "slideshow_speed");
        AlertDialog dialog = dialog(AlertDialog.class, "5" + perSlide);
        SeekBar seekBar = (SeekBar) shadowOf(dialog).getView();
        // Progress 9 shows 10 seconds, and the dialog title follows the slider before anything is
        // saved.
        seekBar.setProgress(9);
        assertEquals("10" + perSlide, shadowOf(dialog).getTitle().toString());
        // The positive button stores 10 seconds and updates the item's summary.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(10, Settings.getSlideshowSlideDurationSecs());
        assertEquals("10" + perSlide, slideshow.findPreference("slideshow_speed").getSummary());

        tap(slideshow, "randomize_slideshow");
        tap(slideshow, "fit_to_screen_slideshow");
        tap(slideshow, "play_videos_in_slideshow");
        tap(slideshow, "use_default_media_player");
        // A single tap on each toggle leaves the first three on and the default player off.
        assertTrue(Settings.getRandomizeSlideshow());
        assertTrue(Settings.getFitToScreenSlideshow());
        assertTrue(Settings.getPlayVideosInSlideshow());
        assertFalse(Settings.getUseDefaultMediaPlayer());
    }

    /** J34: more apps and request feature open the browser; email us needs more than 10 characters. */
    @Test
    public void aboutLinksAndEmail() throws Exception {
        AboutSettingsActivity about = open(AboutSettingsActivity.class);
        tap(about, "more_apps");
        Intent moreApps = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, moreApps.getAction());
        assertTrue(moreApps.getDataString().startsWith("https://play.google.com/store/apps/developer"));
        tap(about, "request_feature");
        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

        tap(about, "email_us");
        AlertDialog dialog = dialog(AlertDialog.class, app.getString(R.string.dialog_send_email_title));
        ((EditText) shadowOf(dialog).getView()).setText("too short");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.toast_send_email_empty), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(about).getNextStartedActivity());
        AlertDialog again = dialog(AlertDialog.class, app.getString(R.string.dialog_send_email_title));
        assertNotSame(dialog, again);

        ((EditText) shadowOf(again).getView()).setText("The slideshow stops after a video.");
        press(again, AlertDialog.BUTTON_POSITIVE);
        // The email is wrapped in a chooser intent, so it is read from EXTRA_INTENT.
        Intent chooser = shadowOf(about).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body.startsWith("The slideshow stops after a video."));
        // The body begins with the user's text and also carries a version line.
        assertTrue(body.contains("Version: " + App.getVersionName()));
    }

    /** J34: Help opens the help centre, then adds diagnostics; no purchase is reported as backup. */
    @Test
    public void helpOpensHelpCentreWithDiagnostics() throws Exception {
        AboutSettingsActivity about = open(AboutSettingsActivity.class);
        // viewHelp opens the browser at once. The diagnostics in HelpServiceHelper.customData are
        // filled in afterwards.
        AboutSettingsActivity.viewHelp(about);

        assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());
        // "Last Sync" is added before the purchases, so its presence shows the thread has gotten
        // that far.
        waitFor(() -> HelpServiceHelper.customData.containsKey("Last Sync"));
        // purchases are listed after the last sync, by the same thread: none are listed once it has ended
        waitFor("the diagnostics thread's end", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains(AboutSettingsActivity.class.getName())));
        // With no purchases and no sub-vaults, the diagnostics report no backup and zero sub-vault
        // passwords, and leave out the purchased items key.
        assertEquals("No", HelpServiceHelper.customData.get("Has Backup"));
        assertEquals("0", HelpServiceHelper.customData.get("Subvault Passwords"));
        assertEquals("No recorded sync on this device", HelpServiceHelper.customData.get("Last Sync"));
        assertFalse(HelpServiceHelper.customData.containsKey("Purchased Items"));
    }
}
