/*
 * Robolectric tests of the launcher's login screen: PIN and text passwords, sub vaults, the front
 * camera and stock search after a wrong password, recovery by security question, the relock after
 * a timeout, and a settings screen reached without a login. Each test resets settings; userWith
 * then stores a password, a login type and one sub vault 7 with its own password, and startLogin
 * builds a fresh Login activity. openedVault reads the intent the login started and returns its
 * collection extra, so each attempt is judged by which vault it opened, if any.
 */
package com.zaldavio.lightspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.camera.CameraPreview;
import com.zaldavio.settings.SecuritySettingsActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.welcome.SetPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.zaldavio.lightspeed.AreaATestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J2-J6: the launcher's login screen and what it opens (J1, the first start: WelcomeWizardJobTest). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    /**
     * The login type the PIN tests pass to Settings.setPasswordType; the text-password tests pass
     * 524289 instead.
     */
    private static final int PIN = 524290;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        prefs = freshSettings();
    }

    /** A user who went through the wizard: password, login type, and sub vault 7. */
    private void userWith(String password, int loginType, String subVaultPassword) throws Exception {
        Settings.setPassword(password);
        Settings.setPasswordType(loginType);
        Settings.setDoFirstRunWizard(false);
        settle();
        // Written straight into prefs after settle(), as one string: sub vault id 7, a newline,
        // then that vault's password; commit() writes it synchronously.
        prefs.edit().putString("vaults", "7\n" + subVaultPassword).commit();
    }

    private Activity startLogin() {
        Activity login = Robolectric.buildActivity(Login.class).setup().get();
        idle();
        return login;
    }

    /** The vault the login opened, or null when it opened none. */
    private static Integer openedVault(Activity login) {
        // Null means the login started nothing, as after a wrong password or while a main PIN
        // still waits for Enter.
        Intent next = shadowOf(login).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The default is -2, so a missing extra cannot pass for vault 0 or 7.
        return next.getIntExtra("extra_collection_id", -2);
    }

    @Test
    public void pinOpensMainOrSubVaultAndWrongPinClearsPad() throws Exception {
        userWith("1234", PIN, "5678");

        Activity login = startLogin();
        // The main PIN opens vault 0 as soon as it is typed, with no Enter.
        typePin(login.findViewById(R.id.pinView), "1234");
        assertEquals(Integer.valueOf(0), openedVault(login));

        login = startLogin();
        typePin(login.findViewById(R.id.pinView), "5678");
        // A sub vault PIN needs Enter, and it also sets the current collection to 7.
        pressPinEnter((ViewGroup) login.findViewById(R.id.pinView));
        assertEquals(Integer.valueOf(7), openedVault(login));
        assertEquals(7, Settings.getCurrentCollectionId());

        login = startLogin();
        typePin(login.findViewById(R.id.pinView), "999");
        pressPinEnter((ViewGroup) login.findViewById(R.id.pinView));
        assertNull(openedVault(login));
        // A wrong PIN empties the hidden field that the pad types into.
        assertEquals("", ((EditText) login.findViewById(R.id.passwordHidden)).getText().toString());
    }

    /** A PIN that an older version stored as an unsalted MD5 hash still opens the vault; it is then stored salted. */
    @Test
    public void pinStoredByAnOlderVersionOpensVaultAndIsStoredAgainSalted() throws Exception {
        userWith("0000", PIN, "5678");
        String md5 = "gdyb21LQTcIANtvYMT7QVQ=="; // MD5 of "1234", in the form older versions stored
        prefs.edit().putString("password_hash", md5).commit();

        Activity login = startLogin();
        typePin(login.findViewById(R.id.pinView), "1234");
        assertEquals(Integer.valueOf(0), openedVault(login));
        // The stored hash is rewritten off the test thread, so it is polled until it differs from
        // the old value.
        TestHost.waitFor("the salted hash", () -> !md5.equals(prefs.getString("password_hash", md5)));
        assertTrue(Settings.isPassword("1234"));
        // The 0000 password from userWith no longer matches, since its hash was overwritten in
        // prefs.
        assertFalse(Settings.isPassword("0000"));
    }

    /** Typing the main PIN logs in at once, unless a sub vault PIN goes on from it. */
    @Test
    public void mainPinThatStartsASubVaultPinWaitsForEnter() throws Exception {
        // The sub vault PIN 1234 begins with the main PIN 12, so after typing 12 the login cannot
        // yet tell the two apart.
        userWith("12", PIN, "1234");

        Activity login = startLogin();
        typePin(login.findViewById(R.id.pinView), "12");
        // Nothing opens after 12 alone; Enter then settles it as the main vault.
        assertNull(openedVault(login));
        pressPinEnter((ViewGroup) login.findViewById(R.id.pinView));
        assertEquals(Integer.valueOf(0), openedVault(login));
    }

    @Test
    public void textPasswordOpensMainOrSubVaultAndWrongOneClearsField() throws Exception {
        userWith("Secret", 524289, "other");

        Activity login = startLogin();
        EditText field = (EditText) login.findViewById(R.id.passwordHidden);
        View button = login.findViewById(R.id.loginButton);
        // The button stays disabled while the field is empty.
        assertFalse(button.isEnabled());
        // This differs from the stored Secret only in letter case, and it still opens vault 0.
        field.setText("SECRET");
        assertTrue(button.isEnabled());
        button.performClick();
        assertEquals(Integer.valueOf(0), openedVault(login));

        login = startLogin();
        field = (EditText) login.findViewById(R.id.passwordHidden);
        field.setText("other");
        // A key down alone does not log in; the matching key up does, and opens sub vault 7.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertNull(openedVault(login));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertEquals(Integer.valueOf(7), openedVault(login));

        login = startLogin();
        field = (EditText) login.findViewById(R.id.passwordHidden);
        field.setText("wrong");
        login.findViewById(R.id.loginButton).performClick();
        assertNull(openedVault(login));
        assertEquals("", field.getText().toString());
        // A wrong password empties the field, which disables the button again.
        assertFalse(login.findViewById(R.id.loginButton).isEnabled());
    }

    /** PRO build: the front camera is opened, then the browser searches the typed text as a stock. */
    @Test
    public void wrongPasswordOpensCameraThenFinanceSearch() throws Exception {
        userWith("secret", 524289, "other");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // A front-facing camera at id 0 and the camera permission let the wrong-password path open
        // the camera.
        ShadowCamera.addCameraInfo(0, front);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);

        Activity login = startLogin();
        // In this build the field's hint asks for a stock symbol.
        assertEquals(app.getString(R.string.stock_symbol),
                ((EditText) login.findViewById(R.id.passwordHidden)).getHint().toString());
        ((EditText) login.findViewById(R.id.passwordHidden)).setText("GOOG 1");
        login.findViewById(R.id.loginButton).performClick();

        FrameLayout preview = (FrameLayout) login.findViewById(R.id.camera_preview);
        assertTrue(preview.getChildAt(0) instanceof CameraPreview);
        // Right after the click only the camera preview is shown, and no activity has been started
        // yet.
        assertNull(shadowOf(login).getNextStartedActivity());
        // Two seconds on the main looper's clock lets the delayed search start.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        idle();
        // The preview is out of sight: the password form keeps its room on screen.
        assertTrue(login.findViewById(R.id.passwordFragmentHolder).getHeight() > 0);

        assertEquals(app.getString(R.string.toast_fetching_stock), ShadowToast.getTextOfLatestToast());
        Intent browser = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The typed text becomes the search query with its space percent-encoded, and the login
        // screen stays open.
        assertEquals("https://www.google.com/finance?q=GOOG%201", browser.getDataString());
        assertFalse(login.isFinishing());
    }

    private AlertDialog openRecovery(Activity login) throws InterruptedException {
        login.findViewById(R.id.forgot_password_button).performClick();
        idle();
        // The recovery dialog is found by its reset_password title.
        return TestHost.dialog(AlertDialog.class, app.getString(R.string.reset_password));
    }

    private static EditText answerField(AlertDialog dialog) {
        // The answer goes into the first EditText in the dialog's view tree.
        return findFirst(dialog.getWindow().getDecorView(), EditText.class);
    }

    @Test
    public void rightSecurityAnswerClearsPasswordAndOpensSetPassword() throws Exception {
        userWith("secret", 524289, "other");
        Settings.setSecurityQuestion("First pet?", "Rex");
        settle();

        Activity login = startLogin();
        AlertDialog dialog = openRecovery(login);
        assertTrue(findByText(dialog.getWindow().getDecorView(), "First pet?") != null);
        // Letter case differs from the stored Rex, yet the answer is accepted.
        answerField(dialog).setText("rEX");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(app.getString(R.string.password_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(SetPasswordActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The password is cleared, not merely bypassed: the user is sent to SetPasswordActivity
        // and the login finishes.
        assertFalse(Settings.isPasswordSet());
    }

    @Test
    public void wrongSecurityAnswerKeepsPasswordAndMissingQuestionSaysNotSet() throws Exception {
        userWith("secret", 524289, "other");
        Activity login = startLogin();
        login.findViewById(R.id.forgot_password_button).performClick();
        idle();
        // With no security question set, asking for recovery only shows a toast and opens no
        // dialog.
        assertEquals(app.getString(R.string.not_set), ShadowToast.getTextOfLatestToast());

        Settings.setSecurityQuestion("First pet?", "Rex");
        settle();
        // A long click on the title is a second way into the same recovery dialog.
        login.findViewById(R.id.title).performLongClick();
        idle();
        AlertDialog dialog = TestHost.dialog(AlertDialog.class, app.getString(R.string.reset_password));
        answerField(dialog).setText("Max");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(app.getString(R.string.walkthrough_security_answer_incorrect),
                ShadowToast.getTextOfLatestToast());
        // A wrong answer keeps the password as it was and starts nothing.
        assertTrue(Settings.isPassword("secret"));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** J6: back in the vault after the timeout, the login screen is started again. */
    @Test
    public void comingBackAfterTimeoutAsksForPasswordAgain() throws Exception {
        userWith("secret", 524289, "other");
        Activity login = startLogin();
        ((EditText) login.findViewById(R.id.passwordHidden)).setText("secret");
        login.findViewById(R.id.loginButton).performClick();
        Intent vault = shadowOf(login).getNextStartedActivity();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, vault).setup();
        // MainActivity is stopped first, so that restarting it goes through its return path.
        main.pause().stop();
        settle();
        // last_open is set one minute in the past, which counts as timed out here.
        prefs.edit().putLong("last_open", System.currentTimeMillis() - 60000).commit();
        main.restart().start().resume();
        idle();

        // On return the vault starts LoginActivity again.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** A settings screen opened in a process that never passed the login sends the user there. */
    @Test
    public void settingsScreenAfterRestartGoesBackToLogin() {
        // The screen is built directly, as after a process restart, without going through Login.
        Activity security = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();

        assertEquals(app.getString(R.string.toast_app_restarting), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(security).getNextStartedActivity().getComponent().getClassName());
        // It shows the restarting toast, sends the user to LoginActivity and finishes itself.
        assertTrue(security.isFinishing());
    }
}
