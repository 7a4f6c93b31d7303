/*
 * Tests the first-run wizard that the vault screen lays over its albums. Each test goes through
 * Login, follows the intent it starts into MainActivity, and finds the wizard by walking the decor
 * view. Helpers then step through the terms, backup and password pages, running posted work after
 * every click. The cases cover a text password and a PIN with recovery, Back handling, choosing a
 * Drive account with and without a consent screen, a failed sign-in, and later starts after the
 * wizard. Every helper relies on firstStart having set main and screen first.
 */
package com.zaldavio.vault.views.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.api.services.drive.DriveScopes;
import com.velrenix.drive.DriveHelper;
import com.velrenix.drive.FakeDrive;
import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1 (end), J7 and J35 (overlay): the first-run wizard laid over vault 0. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeWizardJobTest {
    /**
     * Set in setUp and used to read strings and reach AccountManager.
     */
    private Application app;
    /**
     * main and screen are replaced on every firstStart; screen is null when no wizard was laid
     * over the vault.
     */
    private MainActivity main;
    private WelcomePagerScreen screen;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        freshSettings();
    }

    /** The launcher on a first start opens vault 0, where the wizard is laid over the albums. */
    private void firstStart() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        Intent vault = shadowOf(login).getNextStartedActivity();
        // The default of -2 tells a missing extra apart from any real id; 0 means vault 0 opened
        // directly, with no password step.
        assertEquals(0, vault.getIntExtra("extra_collection_id", -2)); // no password yet: straight in
        main = Robolectric.buildActivity(MainActivity.class, vault).setup().get();
        // Runs posted work so that the overlay is attached before the view tree is searched.
        idle();
        screen = find(main.getWindow().getDecorView());
    }

    /**
     * Depth-first search of the view tree that returns the first WelcomePagerScreen it meets, or
     * null if there is none.
     */
    private static WelcomePagerScreen find(View view) {
        if (view instanceof WelcomePagerScreen) {
            return (WelcomePagerScreen) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WelcomePagerScreen found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Each click is followed by idle, so the page change or dialog it posts has happened before
     * the next assertion.
     */
    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Page 0 is the terms page, where the forward button reads "Accept"; pressing it must move the
     * pager to page 1, the backup page.
     */
    private void acceptTerms() {
        assertEquals("Accept", screen.next.getText().toString());
        screen.next.performClick();
        idle();
        assertEquals(1, screen.pager.getCurrentItem());
    }

    /**
     * "Don't back up" asks for confirmation; the positive button confirms and moves the pager to
     * page 2, the password page.
     */
    private void skipBackup() throws InterruptedException {
        click(R.id.no_backup);
        TestHost.dialog(AlertDialog.class, app.getString(R.string.verify_dont_backup_title))
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, screen.pager.getCurrentItem());
    }

    @Test
    public void wizardSetsTextPasswordAndRecoveryThenCloses() throws Exception {
        firstStart();
        assertTrue(screen.isShown());
        acceptTerms();
        assertEquals("Next", screen.next.getText().toString());
        // The forward controls stay hidden on the backup page until an account is chosen; test 800
        // shows them once one is.
        assertEquals(View.INVISIBLE, screen.forwardControls.getVisibility());
        skipBackup();
        // Declining backup leaves the Drive account empty.
        assertEquals("", Settings.getDriveAccount());

        click(R.id.textPassword);
        EditText field = (EditText) view(R.id.text_password_hidden);
        assertTrue(field.isShown());
        field.setText("Open Sesame");
        // The first entry turns the title into the verify prompt; the same text entered a second
        // time advances to the recovery step.
        click(R.id.set_password);
        assertEquals(app.getString(R.string.verify_password), ((TextView) view(R.id.set_title)).getText().toString());
        field.setText("Open Sesame");
        click(R.id.set_password);
        assertTrue(view(R.id.set_recovery_step).isShown());

        ((EditText) view(R.id.recovery_question)).setText("First pet?");
        // The recovery button stays disabled until both the question and the answer hold text.
        assertFalse(view(R.id.set_recovery).isEnabled());
        ((EditText) view(R.id.recovery_answer)).setText("Rex");
        assertTrue(view(R.id.set_recovery).isEnabled());
        click(R.id.set_recovery);
        // Lets the overlay close and the settings save before they are read.
        settle();

        assertNull(screen.getParent());
        assertFalse(Settings.getDoFirstRunWizard());
        // The check passes with the lower-cased form of the typed text.
        assertTrue(Settings.isPassword("open sesame"));
        // The recorded password type differs between a text password and a PIN; compare 524290 in
        // the PIN test.
        assertEquals(524289, Settings.getPasswordType(app));
        assertEquals("First pet?", Settings.getSecurityQuestion());
    }

    /** A PIN entered twice differently starts over; shown digits go to the field that shows. */
    @Test
    public void pinMismatchStartsOverAndShownPinGetsTheDigits() throws Exception {
        firstStart();
        acceptTerms();
        skipBackup();
        click(R.id.pinPassword);
        ViewGroup pad = (ViewGroup) view(R.id.pin_view);

        // Two different PINs entered in turn produce the mismatch error and restart the entry.
        typePin(pad, "1111");
        pressPinEnter(pad);
        typePin(pad, "2222");
        pressPinEnter(pad);
        assertEquals(app.getString(R.string.set_pin_mismatch_error), ((TextView) view(R.id.error)).getText().toString());
        assertTrue(view(R.id.error).isShown());

        ((CheckBox) view(R.id.hide_password)).setChecked(true);
        ((CheckBox) view(R.id.hide_password)).setChecked(false);
        EditText shown = (EditText) view(R.id.pin_password);
        assertTrue(shown.isShown());
        typePin(pad, "3579");
        assertEquals("3579", shown.getText().toString());
        pressPinEnter(pad);
        typePin(pad, "3579");
        pressPinEnter(pad);
        assertTrue(view(R.id.set_recovery_step).isShown());
        settle();
        assertEquals(524290, Settings.getPasswordType(app));
    }

    /** The device Back key pages back; on the first page the vault screen handles it. */
    @Test
    public void backKeyPagesBackThenLeavesToActivity() {
        firstStart();
        acceptTerms();
        // On page 1, Back returns to page 0 without finishing; a second Back on page 0 falls
        // through to the activity, which finishes.
        main.onBackPressed();
        idle();
        assertEquals(0, screen.pager.getCurrentItem());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** J35: an account with a token is authorised; the Wi-Fi choice is saved at once. */
    @Test
    public void choosingAuthorisedAccountShowsSyncChoice() throws Exception {
        // The fake Drive is stopped in finally, so it does not outlive the test even when an
        // assertion fails.
        FakeDrive drive = new FakeDrive();
        try {
            Account account = addAccount();
            // A stored token for the Drive scope lets the account be authorised without a consent
            // screen.
            AccountManager.get(app).setAuthToken(account, "oauth2:" + DriveScopes.DRIVE, "token-1");
            firstStart();
            acceptTerms();

            pickAccount(0);
            // Authorisation completes asynchronously, so the test polls until the sync choice
            // shows.
            waitFor(() -> view(R.id.setting_set_holder).isShown());

            assertEquals("Sync with me@example.com", ((TextView) view(R.id.account)).getText().toString());
            assertEquals(View.VISIBLE, screen.forwardControls.getVisibility());
            assertEquals("me@example.com", Settings.getDriveAccount());
            // Each network choice is saved as soon as it is clicked, without pressing Next.
            click(R.id.wifi);
            settle();
            assertTrue(Settings.getSyncRequireWifi());
            click(R.id.wifi_mobile);
            settle();
            assertFalse(Settings.getSyncRequireWifi());
            screen.next.performClick();
            idle();
            assertEquals(2, screen.pager.getCurrentItem());
        } finally {
            drive.stop();
        }
    }

    /** J35: an account that needs the user's consent is authorised once the consent screen returns OK. */
    @Test
    public void consentGrantedShowsSyncChoiceAndStartsTrial() throws Exception {
        FakeDrive drive = new FakeDrive();
        try {
            Account account = addAccount();
            // With an authenticator registered and no token yet, picking the account starts a
            // consent screen for a result.
            shadowOf(AccountManager.get(app)).addAuthenticator("com.google"); // asks the user while it holds no token
            firstStart();
            acceptTerms();

            pickAccount(0);
            waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(DriveHelper.REQUEST_CODE_GET_AUTHORIZATION, consent.requestCode);
            assertFalse(view(R.id.setting_set_holder).isShown());
            // The token is stored before the result is delivered, so the attempt that follows
            // RESULT_OK finds it.
            AccountManager.get(app).setAuthToken(account, "oauth2:" + DriveScopes.DRIVE, "token-1"); // the user grants access
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
            settle();

            assertEquals("Sync with me@example.com", ((TextView) view(R.id.account)).getText().toString());
            assertEquals(View.VISIBLE, screen.forwardControls.getVisibility());
            // Granting consent also records a start time for the backup trial.
            assertTrue(Settings.getBackupTrialStartTime() > 0);
        } finally {
            drive.stop();
        }
    }

    /** A wizard ended with "Don't back up" lays no overlay over the vault at the next start. */
    @Test
    public void nextStartAfterNoBackupShowsNoOverlay() throws Exception {
        firstStart();
        acceptTerms();
        skipBackup();
        click(R.id.noPassword);
        settle();
        assertNull(screen.getParent());

        // A second firstStart in the same test builds a fresh Login and MainActivity from the
        // saved settings; no pager view means no overlay.
        firstStart();
        assertNull(main.findViewById(R.id.pager));
    }

    /** An account whose sign-in fails leaves the page locked, with the error toast. */
    @Test
    public void accountThatCannotSignInKeepsPageLocked() throws Exception {
        // The account has neither a token nor an authenticator, so sign-in fails with the I/O
        // error toast.
        addAccount();
        firstStart();
        acceptTerms();

        pickAccount(0);
        waitFor(() -> app.getString(R.string.toast_auth_io_error).equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(app.getString(R.string.toast_auth_io_error), ShadowToast.getTextOfLatestToast());
        assertFalse(view(R.id.setting_set_holder).isShown());
        assertEquals(View.INVISIBLE, screen.forwardControls.getVisibility());
    }

    /** An earlier version's user with an account set gets the backup setup; "Don't back up", then Cancel, keeps it. */
    @Test
    public void noBackupCancelledKeepsTheAccount() throws Exception {
        // The wizard is marked done while an account is set, so the backup setup appears directly
        // on main and the test finds its button there rather than through screen.
        Settings.setDoFirstRunWizard(false);
        Settings.setDriveAccount("me@example.com");
        settle();
        firstStart();
        main.findViewById(R.id.no_backup).performClick();
        TestHost.dialog(AlertDialog.class, app.getString(R.string.verify_dont_backup_title))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("me@example.com", Settings.getDriveAccount());
    }

    /** A Google account on the device, as the host's account settings hold it. */
    private Account addAccount() {
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        return account;
    }

    /**
     * The row view comes from the adapter rather than from the list's children, so the click does
     * not depend on the list having laid out its rows.
     */
    private void pickAccount(int position) {
        ListView list = (ListView) view(R.id.list);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        idle();
    }
}
