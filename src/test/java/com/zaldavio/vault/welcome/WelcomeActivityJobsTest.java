/*
 * Robolectric tests that drive two wizards page by page: the password-change wizard
 * (SetPasswordActivity) and the sync-setup wizard (SyncSetupActivity). setUp resets the host and
 * the settings, touches the provider and billing, and loads an empty inventory, so every test
 * starts without a backup subscription unless it loads an owned purchase itself. The helpers treat
 * whichever fragment fills fragmentContainer as the current step and look up views only inside it.
 * After each click or PIN entry they call settle, so the assertions that follow read the step the
 * action produced. Some results are saved on worker threads, so those tests poll with waitFor
 * rather than asserting at once.
 */
package com.zaldavio.vault.welcome;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.google.api.services.drive.DriveScopes;
import com.velrenix.drive.FakeDrive;
import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingController;
import com.zaldavio.store.Store;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.welcome.pages.PageFragment;
import com.zaldavio.vault.welcome.pages.SelectLoginTypeFragment;
import com.zaldavio.vault.welcome.pages.SelectSyncLoginFragment;
import com.zaldavio.vault.welcome.pages.SetPasswordFragment;
import com.zaldavio.vault.welcome.pages.SetPasswordRecoveryFragment;
import com.zaldavio.vault.welcome.pages.SyncSelectPlanFragment;
import com.zaldavio.vault.welcome.pages.SyncSettingsFragment;
import com.zaldavio.vault.welcome.pages.VerifyExistingPasswordFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8 (SetPasswordActivity) and J35 (SyncSetupActivity): the page-by-page wizards. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityJobsTest {
    /**
     * The password-type value stored for a PIN login; changePinToTextPassword expects 524289
     * instead once a text password has been chosen.
     */
    private static final int PIN = 524290;
    private Application app;
    private WelcomeActivity activity;

    /**
     * Runs before every test, so state left by an earlier test (password, drive account,
     * inventory) is replaced before the next wizard starts.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        freshSettings();
        Provider.getContentUri(app);
        BillingController.updateInventoryAsync(app);
        Store.hasBackupSubscription(app);
        // An empty inventory means Store sees no backup subscription, which is why the sync wizard
        // opens on the sales page by default.
        Store.loadInventory(new Inventory());
    }

    /**
     * setup() takes the activity through create, start and resume, and idle() follows so the first
     * page fragment is attached before page() is read.
     */
    private void start(Class<? extends WelcomeActivity> wizard) {
        activity = Robolectric.buildActivity(wizard).setup().get();
        idle();
    }

    /**
     * Returns null when no fragment is in the container; tests identify the wizard step by this
     * fragment's class.
     */
    private Fragment page() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * The lookup is scoped to the current page's view, so an id such as R.id.error resolves to the
     * control on the step now showing, not one left on an earlier step.
     */
    private View view(int id) {
        return page().getView().findViewById(id);
    }

    private void click(int id) throws InterruptedException {
        view(id).performClick();
        settle();
    }

    /**
     * The digits go into the PIN pad inside the current page, and then its enter key submits them
     * as a single entry.
     */
    private void enterPin(String pin) throws InterruptedException {
        ViewGroup pad = (ViewGroup) view(R.id.pinView);
        typePin(pad, pin);
        pressPinEnter(pad);
        settle();
    }

    /**
     * The set page asks for a password and then its confirmation, so the tests call this twice
     * with the same text to move past it.
     */
    private void enterText(String password) throws InterruptedException {
        ((EditText) view(R.id.password)).setText(password);
        click(R.id.setButton);
    }

    private void setRecovery(String question, String answer) throws InterruptedException {
        ((EditText) view(R.id.question)).setText(question);
        ((EditText) view(R.id.answer)).setText(answer);
        click(R.id.setButton);
    }

    @Test
    public void changePinToTextPassword() throws Exception {
        Settings.setPassword("1234");
        Settings.setPasswordType(PIN);
        settle();
        start(SetPasswordActivity.class);
        assertTrue(page() instanceof VerifyExistingPasswordFragment);

        // A wrong PIN keeps the wizard on the verify page and shows the incorrect-password
        // message; only the stored "1234" moves it on to choosing a login type.
        enterPin("9999");
        assertEquals(app.getString(R.string.incorrect_password_entered), ((TextView) view(R.id.error)).getText().toString());
        assertTrue(page() instanceof VerifyExistingPasswordFragment);
        enterPin("1234");
        assertTrue(page() instanceof SelectLoginTypeFragment);

        click(R.id.textPassword);
        // "new one" followed by "other" fails as a mismatch, and an empty entry fails as empty;
        // only the final matching pair reaches the recovery page.
        enterText("new one");
        enterText("other");
        assertEquals(app.getString(R.string.set_password_mismatch_error), ((TextView) view(R.id.error)).getText().toString());
        enterText("");
        assertEquals(app.getString(R.string.error_password_empty), ((TextView) view(R.id.error)).getText().toString());
        enterText("new one");
        enterText("new one");
        setRecovery("First pet?", "Rex");

        // Saving the recovery question ends the wizard, but the saves themselves finish later,
        // hence the polling below.
        assertTrue(activity.isFinishing());
        waitFor("the new password", () -> Settings.isPassword("new one")); // saved on a worker thread
        assertFalse(Settings.isPassword("1234"));
        assertEquals(524289, Settings.getPasswordType(app));
        waitFor("the recovery question", () -> "First pet?".equals(Settings.getSecurityQuestion())); // saved on a worker thread
    }

    /** A password page made outside the setup leads to this wizard's last step; Done there needs an answer. */
    @Test
    public void passwordPageOutsideSetupLeadsToLastStepWhoseDoneNeedsAnAnswer() throws Exception {
        start(SetPasswordActivity.class);
        // Puts a set-password page in directly, outside the normal flow; the recovery page it
        // leads to must carry 3 pages in total, current page 2, and the not-setting-up flag.
        activity.stepFragment(SetPasswordFragment.newInstance(3, 1, false), SetPasswordFragment.TAG);
        settle();
        enterText("new one");
        enterText("new one");
        assertTrue(page() instanceof SetPasswordRecoveryFragment);
        assertEquals(3, page().getArguments().getInt(PageFragment.EXTRA_TOTAL_PAGES));
        assertEquals(2, page().getArguments().getInt(PageFragment.EXTRA_CURRENT_PAGE));
        assertFalse(page().getArguments().getBoolean(PageFragment.EXTRA_SETTING_UP));

        ((EditText) view(R.id.question)).setText("First pet?");
        ((EditText) view(R.id.answer)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        settle();
        assertTrue(page() instanceof SetPasswordRecoveryFragment);
        assertFalse(activity.isFinishing());
        assertEquals("", Settings.getSecurityQuestion());
    }

    /** After a recovery and a new password, the next start asks for that password. */
    @Test
    public void passwordSetAfterRecoveryIsAskedAtNextStart() throws Exception {
        Settings.setPassword("old");
        // The stored answer is "Rex" and the dialog receives "rex"; the rest of the test builds
        // the password wizard from the intent Login starts after that answer.
        Settings.setSecurityQuestion("First pet?", "Rex");
        Settings.setDoFirstRunWizard(false);
        settle();
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgot_password_button).performClick();
        idle();
        AlertDialog dialog = TestHost.dialog(AlertDialog.class, login.getString(R.string.reset_password));
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText("rex");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent next = shadowOf(login).getNextStartedActivity();
        activity = Robolectric.buildActivity(SetPasswordActivity.class, next).setup().get();
        idle();

        // A reset skips the existing-password check, because the old password is the one that was
        // forgotten, so the first step is choosing a login type.
        assertTrue(page() instanceof SelectLoginTypeFragment);
        click(R.id.pinPassword);
        enterPin("2468");
        enterPin("2468");
        setRecovery("Street?", "Elm");
        assertTrue(activity.isFinishing());

        // A fresh Login that starts no other activity and shows the PIN pad proves the new PIN is
        // what the next start asks for.
        login = Robolectric.buildActivity(Login.class).setup().get();
        idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.pinView).isShown());
        assertTrue(Settings.isPassword("2468"));
    }

    /** Without a backup subscription the wizard starts on the sales page; the purchase fails. */
    @Test
    public void unpaidUserGetsSalesPageNotAccounts() throws Exception {
        // A Google account exists, yet without a subscription the account list (R.id.list) is
        // never shown.
        shadowOf(AccountManager.get(app)).addAccount(new Account("me@example.com", "com.google"));
        start(SyncSetupActivity.class);

        assertTrue(page() instanceof SyncSelectPlanFragment);
        assertNull(activity.findViewById(R.id.list));
        click(R.id.subscribeButton);

        // With the empty inventory the purchase does not complete, so the page, the subscription
        // state and the activity all stay as they were.
        assertTrue(page() instanceof SyncSelectPlanFragment);
        assertFalse(Store.hasBackupSubscription(app));
        assertFalse(activity.isFinishing());
    }

    /** The sales page's stats stop cycling with its screen: their timer thread ends. */
    @Test
    public void salesPageTimerEndsWithItsScreen() throws Exception {
        // Threads that existed before the activity was built are recorded so that only timers it
        // creates are checked; java.util.Timer threads are named "Timer-" plus a number by
        // default.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<SyncSetupActivity> controller = Robolectric.buildActivity(SyncSetupActivity.class).setup();
        idle();
        List<Thread> timers = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("Timer-") && !before.contains(t)).collect(Collectors.toList());
        assertFalse(timers.isEmpty());
        // Destroying the screen must stop its timers; each gets up to 10 seconds to end before the
        // test fails.
        controller.pause().stop().destroy();
        for (Thread timer : timers) {
            timer.join(10000);
            assertFalse(timer.isAlive());
        }
    }

    /** A subscriber's "No backup", then Cancel, keeps the account chosen before. */
    @Test
    public void noBackupCancelledKeepsTheAccount() throws Exception {
        Inventory owned = new Inventory();
        // A purchase of the backup subscription product makes the wizard open on the account list
        // instead of the sales page.
        owned.addPurchase(new Purchase("subs", "{\"productId\":\"backup_subscription_4\"}", ""));
        Store.loadInventory(owned);
        Settings.setDriveAccount("me@example.com");
        start(SyncSetupActivity.class);
        assertTrue(page() instanceof SelectSyncLoginFragment);
        click(R.id.noBackup);
        // The negative (Cancel) button dismisses the don't-back-up confirmation, so the account
        // chosen earlier must stay set.
        TestHost.dialog(AlertDialog.class, app.getString(R.string.verify_dont_backup_title))
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertEquals("me@example.com", Settings.getDriveAccount());
    }

    /** A subscriber picks an account, Wi-Fi only, and the wizard ends at the login screen. */
    @Test
    public void subscriberChoosesAccountAndWifiThenBackToLogin() throws Exception {
        Inventory owned = new Inventory();
        owned.addPurchase(new Purchase("subs", "{\"productId\":\"backup_subscription_4\"}", ""));
        Store.loadInventory(owned);
        Account account = new Account("me@example.com", "com.google");
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The account has a token already set for the full Drive scope.
        AccountManager.get(app).setAuthToken(account, "oauth2:" + DriveScopes.DRIVE, "token-1");
        // A scan still running when the upgrade page comes up (one that an earlier test's login started, say)
        // can end without telling the page, which then never opens the login screen: the scans end first.
        waitFor(() -> !Scanners.isScanning.get());
        Scanners.runScanners(app, true);
        // Starting from false means the Wi-Fi-only choice has to be written by the save, not just
        // left over from before.
        Settings.setSyncRequireWifi(false); // chosen before: the save below has to change it
        settle();
        // The fake Drive is stopped in finally, so it ends even when an assertion fails.
        FakeDrive drive = new FakeDrive();
        try {
            start(SyncSetupActivity.class);
            assertTrue(page() instanceof SelectSyncLoginFragment);

            ListView list = (ListView) view(R.id.list);
            // Clicks the first row with a view built from the list's own adapter; choosing it
            // stores the account and leads on to the sync settings page.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            waitFor(() -> page() instanceof SyncSettingsFragment);
            assertEquals("me@example.com", Settings.getDriveAccount());

            ((RadioButton) view(R.id.wifiOnly)).setChecked(true);
            click(R.id.save);
            waitFor("Wi-Fi only", Settings::getSyncRequireWifi); // saved on a worker thread
            waitFor(activity::isFinishing);

            assertTrue(activity.isFinishing());
            // After saving, the wizard hands control to the login screen, checked by the class of
            // the next started activity.
            assertEquals(LoginActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        } finally {
            drive.stop();
        }
    }
}
