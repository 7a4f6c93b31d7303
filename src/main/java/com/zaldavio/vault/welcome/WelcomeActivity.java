/*
 * Hosts the welcome wizard: one fragment container whose pages are swapped by stepFragment, under
 * a toolbar that starts hidden. onCreate asks for a billing inventory update, builds the layout
 * and calls showFirstPage, which subclasses override to start other flows. The inventory callback
 * loads store prices and shortens the step counts when a backup subscription exists. A Drive
 * authorization result is passed to the page on screen and, on success, starts sync setup on a
 * background thread. openVaulty ends the wizard, clearing first-run flags and opening the login
 * screen only while this activity is in the foreground.
 */
package com.zaldavio.vault.welcome;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.velrenix.SyncAdapter;
import com.velrenix.drive.DriveHelper;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.lightspeed.AbstractBillingAppCompatActivity;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingController;
import com.zaldavio.store.Store;
import com.zaldavio.vault.views.VaultToolbar;
import com.zaldavio.vault.welcome.pages.SetPasswordFragment;
import com.zaldavio.vault.welcome.pages.SyncSelectPlanFragment;
import com.zaldavio.vault.welcome.pages.SyncSettingsFragment;
import com.zaldavio.vault.welcome.pages.UpgradeProgressFragment;

public class WelcomeActivity extends AbstractBillingAppCompatActivity implements IabHelper.QueryInventoryFinishedListener {
    /**
     * The step counts are static and mutable, shared by every instance; onQueryInventoryFinished
     * decrements them, so each successful query with a backup subscription lowers them again for
     * the rest of the process.
     */
    public static int STEPS_WITH_PASSWORD = 4;
    public static int STEPS_NO_PASSWORD = 2;
    public static int STEPS_ALREADY_HAS_PASSWORD = 1;
    private int totalPages = STEPS_WITH_PASSWORD;
    /**
     * True between onResume and onPause; openVaulty starts the login screen only while it holds.
     */
    private boolean visible = false;
    private SyncSelectPlanFragment syncSelectPlanFragment;
    private VaultToolbar toolbar;
    private boolean subscribing = false;

    public static void showKeyboard(final Activity activity, final View view) {
        // Posts the request on the view 200 ms later instead of showing the keyboard at once;
        // before Honeycomb the soft input is toggled rather than shown for the view.
        view.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                } else {
                    inputManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        }, 200);

    }

    public static void hideKeyboard(final Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            inputManager.hideSoftInputFromWindow(activity.getWindow().getCurrentFocus().getWindowToken(), 0);
        } else {
            // Without a focused view there is no window token to hide from, so nothing is done.
            if (activity.getCurrentFocus() != null) {
                inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result,
                                         Inventory inventory) {
        if (!result.isFailure()) {
            // Example: with STEPS_WITH_PASSWORD 4, STEPS_NO_PASSWORD 2 and totalPages 4, a
            // subscription turns them into 3, 1 and 3.
            if (Store.hasBackupSubscription(this)) {
                STEPS_NO_PASSWORD--;
                STEPS_WITH_PASSWORD--;
                totalPages--;
            }
            Store.loadPrices(inventory);
            // The plan page, if one was set through setSyncSelectPlanFragment and is still
            // attached, redraws its prices from the newly loaded ones.
            if (syncSelectPlanFragment != null && syncSelectPlanFragment.isAdded()) {
                syncSelectPlanFragment.updatePrice();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        visible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        // Prices may have loaded while the activity was paused, so the plan page is refreshed on
        // every return.
        if (syncSelectPlanFragment != null && syncSelectPlanFragment.isAdded()) {
            syncSelectPlanFragment.updatePrice();
        }
        AnalyticsAppSpeed.stopTiming(this, AnalyticsAppSpeed.KEY_START_SETUP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        BillingController.updateInventoryAsync(this);
        setContentView(R.layout.activity_welcome);
        toolbar = (VaultToolbar) findViewById(R.id.toolbar);
        // A failure to install the toolbar as action bar is swallowed; the toolbar calls that
        // follow still run.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable t) {

        }

        toolbar.enableCustomView();
        toolbar.hide();


        // Runs after the toolbar is installed, so overrides such as SetPasswordActivity's can use
        // getSupportActionBar.
        showFirstPage();
        // Any back-stack change, pop or push, hides the progress bar and clears the toolbar
        // subtitle.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                setSupportProgressBarVisibility(false);
                toolbar.setSubtitle("");
            }
        });
    }

    public void showFirstPage() {
        stepFragment(SetPasswordFragment.newInstance(0, 0), "SetPasswordFragment", false);
    }

    /**
     * Shadowed by the requestCode parameter of onActivityResult, which reaches this constant
     * through the class name.
     */
    final protected static int requestCode = DriveHelper.REQUEST_CODE_GET_AUTHORIZATION;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == WelcomeActivity.requestCode) {
            // The page on screen gets the result first, so a page such as SelectSyncLoginFragment
            // can step forward or close its dialog.
            Fragment fragment = getCurrentFragment();
            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
            if (resultCode == RESULT_OK) {
                // Sync setup, result handling and authorization run off the UI thread in this
                // order; the page step below does not wait for them.
                new Thread(new Runnable() {
                    public void run() {
                        SyncAdapter.setup(WelcomeActivity.this);
                        SyncAdapter.onActivityForResult(WelcomeActivity.this, requestCode, resultCode, data);
                        SyncAdapter.initiateAuthorization(WelcomeActivity.this);
                    }
                }).start();

                if (subscribing) {
                    // Example: with totalPages 2 in the subscribed sync flow, the settings page
                    // gets total 2 and current page 1, the last index.
                    stepFragment(SyncSettingsFragment.newInstance(totalPages, totalPages - 1), "SyncSettingsFragment");
                }
            }
        }
    }

    public void setTotalPages(int n) {
        totalPages = n;
    }


    /**
     * Forward steps slide in and join the back stack, so Back returns to the earlier page; other
     * steps fade and replace the page without a back-stack entry. Committing with state loss
     * allowed lets a step made after the state was saved still apply, though it may be lost on
     * restore.
     */
    public void stepFragment(Fragment fragment, String tag, boolean forward) {
        FragmentTransaction trans = getSupportFragmentManager()
                .beginTransaction();

        if (forward) {
            trans.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right, R.anim.slide_in_left,
                    R.anim.slide_out_left);
            trans.addToBackStack(null);
        } else {
            trans.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
        }

        trans.replace(R.id.fragmentContainer, fragment, tag);

        trans.commitAllowingStateLoss();
    }

    public void stepFragment(Fragment fragment, String tag) {
        stepFragment(fragment, tag, true);
    }

    public void setSubscribing() {
        subscribing = true;
    }

    /**
     * Finishes in every case; a call made while the activity is paused just closes the wizard
     * without starting the login screen.
     */
    public void openVaulty() {
        Settings.updateVersionNumber();
        Settings.setShowOldUserBackupSetupScreen(false);
        Settings.setDoFirstRunWizard(false);
        if (visible) {
            startActivity(new Intent(WelcomeActivity.this,
                    LoginActivity.class));
        }
        finish();
    }


    /**
     * Always pushes the progress page through the forward step, built with page index 0.
     */
    public void displayUpgradeProgress(int currentPage, boolean addToStack) {
        stepFragment(UpgradeProgressFragment.newInstance(0), "UpgradeProgressFragment");
    }


    public void setSyncSelectPlanFragment(SyncSelectPlanFragment syncSelectPlanFragment) {
        this.syncSelectPlanFragment = syncSelectPlanFragment;
    }

    @Nullable
    private Fragment getCurrentFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        int index = fragmentManager.getBackStackEntryCount() - 1;
        Fragment result = null;
        try {
            // an empty back stack, or an entry without a name, falls through to the page shown
            // in the container
            if (index >= 0) {
                result = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(index).getName());
            }
        } catch (NullPointerException e) {
        }
        if (result == null) {
            result = fragmentManager.findFragmentById(R.id.fragmentContainer);
        }
        return result;
    }
}
