/*
 * Runs the welcome page flow for setting or changing the vault password outside the first-run
 * wizard. showFirstPage picks the start page from whether a password already exists: with one, a
 * verify-existing-password page in a four-step count; without one, the login-type choice in a
 * three-step count. Coming back to the activity closes it once vault access checks out, and
 * reaching the upgrade step closes it too.
 */
package com.zaldavio.vault.welcome;

import android.os.Bundle;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.welcome.pages.SelectLoginTypeFragment;
import com.zaldavio.vault.welcome.pages.VerifyExistingPasswordFragment;

public class SetPasswordActivity extends WelcomeActivity {
    public static int STEPS_JUST_SET = 3;
    public static int STEPS_VERIFY_SET = 4;

    private boolean isResuming = false;

    private boolean loggingOut = false;

    @Override
    public void onPause() {
        super.onPause();
        if (!loggingOut) {
            Settings.setLastOpen(getApplicationContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first onResume follows onCreate and is skipped; only a later return, after the
        // activity was left, runs the access check.
        if (isResuming) {
            if (Settings.checkVaultAccess(this, Settings.getCurrentCollectionId())) {
                finish();
            }
        }
        isResuming = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        isResuming = false;

    }

    @Override
    public void displayUpgradeProgress(int currentPage, boolean addToStack) {
        // This flow shows no upgrade-progress page. Reaching that step finishes the activity
        // instead, and ends the first-run state that a password recovery sets.
        Settings.setDoFirstRunWizard(false);
        finish();
    }

    @Override
    public void showFirstPage() {
        getSupportActionBar().show();
        if (Settings.isPasswordSet()) {
            setTotalPages(STEPS_VERIFY_SET);
            stepFragment(VerifyExistingPasswordFragment.newInstance(STEPS_VERIFY_SET), "VerifyExistingPasswordFragment", false);

        } else {
            setTotalPages(STEPS_JUST_SET);
            stepFragment(SelectLoginTypeFragment.newInstance(STEPS_JUST_SET, 0, false), "SelectLoginTypeFragment", false);
        }
    }
}
