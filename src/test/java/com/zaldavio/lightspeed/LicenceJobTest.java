/*
 * Robolectric tests of the licence refusal dialogs that MainActivity shows in the PRO build. setUp
 * resets settings, marks the first-run wizard as done, starts the Login launcher, and builds
 * MainActivity from the intent Login started, so the check runs as on a normal start. Each test
 * finds the dialogs by their text and advances the main looper's clock to step through the timed
 * wait.
 */
package com.zaldavio.lightspeed;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.settings.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static com.zaldavio.lightspeed.AreaATestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J9: in the PRO build the licence check refuses, so the vault screen shows the unlicensed dialogs. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobTest {
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        freshSettings();
        Settings.setDoFirstRunWizard(false); // a user past the first start: the check runs at every start
        settle();
        LoginActivity login = Robolectric.buildActivity(Login.class).setup().get();
        // MainActivity is built from the very intent Login started, extras included, rather than
        // from a hand-made one.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    /** The licence's shown dialog with that title or message. */
    private AlertDialog dialog(int text) throws InterruptedException {
        return TestHost.dialog(AlertDialog.class, app.getString(text));
    }

    @Test
    public void refusedLicenceWaitsSixSecondsThenOffersBuyOrContinue() throws Exception {
        AlertDialog wait = dialog(R.string.unlicensed_dialog_body);
        // Three seconds in, the wait dialog is still up and shows its "Please Wait" title.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(shadowOf(wait).getTitle().toString().startsWith("Please Wait"));
        assertTrue(wait.isShowing());
        // After four more seconds, seven in all, the dialog is gone, so it closes somewhere
        // between three and seven seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(wait.isShowing());

        AlertDialog offer = dialog(R.string.unlicensed_dialog_title);
        assertEquals(app.getString(R.string.continu), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Positive is the buy choice: it starts a view intent for this package's store page, and
        // the vault stays open.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("http://market.android.com/details?id=" + app.getPackageName(), market.getDataString());
        // Buying does not close MainActivity, unlike Close on the wait dialog in the next test.
        assertFalse(main.isFinishing());
    }

    /** During the wait there is no Continue: Close leaves the vault. */
    @Test
    public void closingTheWaitDialogLeavesTheVault() throws Exception {
        AlertDialog wait = dialog(R.string.unlicensed_dialog_body);
        assertEquals(app.getString(R.string.close), wait.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The wait dialog's negative button is Close, not Continue, and clicking it finishes
        // MainActivity.
        wait.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(main.isFinishing());
    }
}
