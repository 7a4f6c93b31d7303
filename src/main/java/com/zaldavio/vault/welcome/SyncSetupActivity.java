/*
 * Runs the welcome page flow for setting up cloud backup sync on its own. Without a backup
 * subscription and with free cloud off, it starts at a plan-selling page in a three-step count,
 * choosing the older plan page or the store's sell-backup page from a remote flag. Otherwise it
 * marks the flow as subscribing and starts at the account choice in a two-step count. The
 * launching intent may name the feature that led here, kept in sourceFeature.
 */
package com.zaldavio.vault.welcome;

import android.content.Intent;
import android.os.Bundle;

import com.zaldavio.lightspeed.Config;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.SellBackupFragment;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.welcome.pages.SelectSyncLoginFragment;
import com.zaldavio.vault.welcome.pages.SyncSelectPlanFragment;

public class SyncSetupActivity extends WelcomeActivity {
    public static final String EXTRA_SOURCE_FEATURE = "extra_source_feature";
    public String sourceFeature = "none";
    public static int STEPS_JUST_SYNC_SUBSCRIBED = 2;
    public static int STEPS_JUST_SYNC = 3;

    private boolean isResuming = false;

    private boolean loggingOut = false;

    @Override
    public void onPause() {
        super.onPause();
        if (!loggingOut) {
            Settings.setLastOpen(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isResuming) {
            if (Settings.checkVaultAccess(this, Settings.getCurrentCollectionId())) {
                finish();
            }
        }
        isResuming = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the base class has handled the result, for every request code and result code
        // alike.
        Settings.setLastOpen(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        isResuming = false;

        if (getIntent().hasExtra(EXTRA_SOURCE_FEATURE)) {
            sourceFeature = getIntent().getStringExtra(EXTRA_SOURCE_FEATURE);

        }
    }

    @Override
    public void showFirstPage() {
        if (!Store.hasBackupSubscription(this) && !Config.ENABLE_FREE_CLOUD) {
            setTotalPages(STEPS_JUST_SYNC);
            if (showOldSubscribePage()) {
                stepFragment(SyncSelectPlanFragment.newInstance(STEPS_JUST_SYNC, 0, false), "SyncSelectPlanFragment", false);
            } else {
                // Both plan pages share the tag SyncSelectPlanFragment, so a lookup by that tag
                // finds whichever of the two was shown.
                stepFragment(SellBackupFragment.newInstance(STEPS_JUST_SYNC, 0, false), "SyncSelectPlanFragment", false);
            }
        } else {
            setTotalPages(STEPS_JUST_SYNC_SUBSCRIBED);
            // With subscribing set, a successful Drive authorization result in WelcomeActivity
            // steps on to the sync settings page.
            setSubscribing();
            stepFragment(SelectSyncLoginFragment.newInstance(STEPS_JUST_SYNC_SUBSCRIBED, 0), "SelectSyncLoginFragment", false);
        }
    }

    private boolean showOldSubscribePage() {
        // Called from showFirstPage, which WelcomeActivity.onCreate runs, so the flag is read
        // while the activity is still being created.
        return TagManagerHelper.getBooleanBlocking("show_old_subscribe_page", 0L, false);
    }
}
