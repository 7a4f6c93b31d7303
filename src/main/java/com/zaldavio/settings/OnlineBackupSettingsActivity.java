/*
 * Shows and drives the online backup settings screen: signing in or out, backing up now, the Wi-Fi
 * requirement, settings sync, and the backup limit or trial upgrade entries. A shared click
 * listener routes taps by preference key. A registered sync status receiver and a background
 * thread keep the titles and summaries current. Sign-in setup and upgrade screens are laid over
 * the activity and register on a back-listener stack, so back presses and activity results reach
 * them before the activity handles them. onResume closes the screen whenever a collection other
 * than the main vault is current.
 */
package com.zaldavio.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.text.format.DateUtils;
import android.view.ViewGroup.LayoutParams;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.velrenix.SyncAdapter;
import com.velrenix.SyncStatusBroadcastReceiver;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.lightspeed.R;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.views.FancyPagerScreen;
import com.zaldavio.vault.views.sales.UpgradeScreen;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;

import java.util.Stack;

public class OnlineBackupSettingsActivity extends AnalyticsTrackedPreferenceActivity
		implements OnBackPressedObservable, BillingResultObserver{
	
	// Debugging
	private final static String tag = "Vaulty-VaultyOnlineBackupOptions";
	
	/**
	 * Cached "sync_now" preference, looked up on first use by either updateBackupNowPreferenceItem
	 * or the status receiver.
	 */
	private Preference backupNowPreference;
	/**
	 * Billing helper handed in through setIabHelper; until then purchase results are not forwarded
	 * anywhere.
	 */
	private IabHelper iabHelper;

	/**
	 * One listener for the clickable items here; it picks the action from the preference key.
	 * Returning false tells the framework the click was not consumed, so its remaining click
	 * handling still runs.
	 */
	private final OnPreferenceClickListener onPreferenceClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			String theKey = preference.getKey();

			Analytics.trackEvent(getLocalClassName(), "click", preference.getKey(), 0);
			if (theKey.equals("sync_login_out")) {
				// Signed in: log out and show the signed-out titles at once. Not signed in: lay a
				// full-screen sync setup view over the settings list.
				if (Settings.hasOnlineBackupAccountSet()) {
					SyncAdapter.logout(OnlineBackupSettingsActivity.this);
					updateSyncLoginPreferencesItems(false);
				}
				else {
					addContentView(new SyncSetupScreen(OnlineBackupSettingsActivity.this, OnlineBackupSettingsActivity.this),
							new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
			}
			else if (theKey.equals("sync_now")) {
				// With an account, queue a sync for this app's content provider authority and show
				// the item as syncing and disabled right away; the status receiver later replaces
				// this state. Without an account, the tap opens the same setup view as signing in.
				if (Settings.hasOnlineBackupAccountSet()) {
					SyncAdapter.queueSync(Provider.getProviderAuthority(OnlineBackupSettingsActivity.this));
					Preference backupNow = findPreference("sync_now");
					backupNow.setTitle(R.string.syncing);
					backupNow.setSummary("");
					backupNow.setEnabled(false);
				}
				else {
					addContentView(new SyncSetupScreen(OnlineBackupSettingsActivity.this, OnlineBackupSettingsActivity.this),
							new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
				}
			}
			else if (theKey.equals("backup_limit")) {
				// Both backup_limit and trial_upgrade open the upgrade screen, passing this
				// activity for both arguments.
				UpgradeScreen.show(OnlineBackupSettingsActivity.this, OnlineBackupSettingsActivity.this);
			}
			else if (theKey.equals("trial_upgrade")) {
				UpgradeScreen.show(OnlineBackupSettingsActivity.this, OnlineBackupSettingsActivity.this);
			}
			else if (theKey.equals("sync_require_wifi")) {
				// Both switches are synced settings, so each tap increments the synced settings
				// version.
				Settings.incrementSyncedSettingsVersion(true);
			}
			else if (theKey.equals("enable_settings_sync")) {
				Settings.incrementSyncedSettingsVersion(true);
			}
			return false;
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// iabHelper is null until setIabHelper is called; until then results go only to the
		// superclass and to the sync setup screen laid over this one (its Google consent screen).
		super.onActivityResult(requestCode, resultCode, data);
		if (iabHelper != null) {
			iabHelper.handleActivityResult(requestCode, resultCode, data);
		}
		// Each stacked listener that is a FancyPagerScreen also receives the result, walking the
		// stack from the earliest registered to the latest.
		for (MainActivity.OnBackListener listener : onBackListenerStack) {
			if (listener instanceof FancyPagerScreen) {
				((FancyPagerScreen) listener).onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@Override
	public void setIabHelper(IabHelper iabHelper) {
		this.iabHelper = iabHelper;
	}

	/**
	 * Starts false on each create and turns true after the first onResume, so the vault access
	 * check runs only on later resumes.
	 */
	private boolean isResuming = false;
	/**
	 * Set when the screen closes because another collection is current, or taken from the vault
	 * access check; while true, onPause does not record a last-open time.
	 */
	private boolean loggingOut = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When LoginActivity.checkSetUp fails nothing is set up, including the receiver
		// registration, which is why onDestroy tolerates an unregister failure.
		if (LoginActivity.checkSetUp(this)) {

			addPreferencesFromResource(R.layout.settings_online_backup);
	        
	        findPreference("sync_login_out").setOnPreferenceClickListener(onPreferenceClickListener);
	        findPreference("enable_settings_sync").setOnPreferenceClickListener(onPreferenceClickListener);
	        findPreference("backup_limit").setOnPreferenceClickListener(onPreferenceClickListener);
	        findPreference("trial_upgrade").setOnPreferenceClickListener(onPreferenceClickListener);
	        findPreference("sync_require_wifi").setOnPreferenceClickListener(onPreferenceClickListener);
	        findPreference("backup_limit").setOnPreferenceClickListener(onPreferenceClickListener);
	        updateSyncLoginPreferencesItems(Settings.hasOnlineBackupAccountSet());
	        updateBackupNowPreferenceItem();
			// Stays registered for sync status broadcasts until onDestroy.
			registerReceiver(syncStatusReceiver, new IntentFilter(SyncStatusBroadcastReceiver.ACTION_UPDATE_SYNC_STATUS));
			updateBackupLimitPreferenceItem();
	        
			isResuming = false;
		}
	}

	/**
	 * Runs the subscription, item count and remote value lookups on a worker thread and posts
	 * preference changes back with runOnUiThread, since views may only be touched on the main
	 * thread. Each call starts a new thread, including each sync status broadcast that is not idle
	 * or canceled.
	 */
	private void updateBackupLimitPreferenceItem() {
		final Preference backupLimitPreference = this.findPreference("backup_limit");
		final Activity activity = this;
		Thread thread = new Thread(new Runnable(){

			@Override
			public void run() {
				final boolean hasBackupSubscription = Store.hasBackupSubscription(activity);
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
								
						final Preference trialUpgradePreference = findPreference("trial_upgrade");
						
						// Three cases. No subscription and no active trial: drop the trial entry
						// and ask to upgrade. Subscription: drop the trial entry. Trial only: show
						// the days left. The null checks matter because a removed entry is no
						// longer found by findPreference on later runs.
						if (!hasBackupSubscription && !Settings.isBackupTrialActive()) {
							if (trialUpgradePreference != null) {
								OnlineBackupSettingsActivity.this.getPreferenceScreen().removePreference(
										trialUpgradePreference);
							}
							backupLimitPreference.setTitle("Backup Limit - tap to upgrade");
							backupLimitPreference.setOnPreferenceClickListener(onPreferenceClickListener);
						}
						else {
							backupLimitPreference.setTitle("Items Backed Up");
							if (hasBackupSubscription) {
								if (trialUpgradePreference != null) {
									OnlineBackupSettingsActivity.this.getPreferenceScreen().removePreference(
											trialUpgradePreference);
								}
							}
							else if (trialUpgradePreference != null) {
								// Milliseconds left are divided by one day and one is added: 36
								// hours left gives 129600000 / 86400000 = 1, plus 1, so "2 days
								// left in trial"; exactly 24 hours also shows 2.
								trialUpgradePreference.setSummary(Settings.getTimeLeftInBackupTrial() / 86400000L + 1L
										+ " days left in trial");
							}
						}
					}
				});
				// The count is read on the worker thread. Without a subscription or trial, the
				// summary gains the free limit; for 42 items and a returned limit of 500 it reads
				// "42 / 500". The subscription is queried again here rather than reusing the
				// earlier value.
				int syncedItemTotal = ContentManager.getSyncedItemTotal(OnlineBackupSettingsActivity.this);
				String message = syncedItemTotal + "";
				if (!Store.hasBackupSubscription(OnlineBackupSettingsActivity.this) && !Settings.isBackupTrialActive()) {
					message += " / " + 
						TagManagerHelper.getLongBlocking("items_synced_free", 6000L, 100L);
				}
				final String finalMessage = message;
				OnlineBackupSettingsActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						backupLimitPreference.setSummary(finalMessage);
					}
				});
			}
		});
		thread.start();
	}
	
	/**
	 * Records the last-open time on leaving the screen unless loggingOut is set.
	 */
	public void onPause() {
		super.onPause();
		
		if (!loggingOut) {
			Settings.setLastOpen(this.getApplicationContext());
		}
	}

	/**
	 * Refreshes both item groups on every resume, since account, connection and battery state can
	 * change while the screen is away.
	 */
	public void onResume() {
		super.onResume();
		
		updateSyncLoginPreferencesItems(Settings.hasOnlineBackupAccountSet());
		updateBackupNowPreferenceItem();
		this.findPreference("sync_require_wifi").setPersistent(true);
		
		// Finishes when another collection is current; setting loggingOut first keeps the
		// following onPause from recording a last-open time.
		if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
			loggingOut = true;
			finish();
		}
		else {
			if (isResuming) {
				// The boolean from checkVaultAccess becomes loggingOut, so a true result stops the
				// next onPause from recording a last-open time.
				loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
			}
			isResuming = true;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that was never
		// registered, which happens when onCreate skipped setup.
		try {
			unregisterReceiver(syncStatusReceiver);
		} catch (IllegalArgumentException e) {
			// Do Nothing
		}
	}

	/**
	 * Switches the title between log out and log in and shows the account in the summary. The
	 * Wi-Fi requirement is enabled only while signed in.
	 */
	private void updateSyncLoginPreferencesItems(boolean loggedIn) {
		Preference signInOut = this.findPreference("sync_login_out");
		signInOut.setTitle(loggedIn ? R.string.pref_sync_logout_title
				: R.string.pref_sync_login_title);
		signInOut.setSummary(loggedIn ? "Using " + Settings.getDriveAccount(): "");
		this.findPreference("sync_require_wifi").setEnabled(loggedIn);
	}
	
	/**
	 * With an account, the Wi-Fi check comes before the charge check, so with both unmet the item
	 * reads waiting for Wi-Fi; either one disables it. Without an account the item stays enabled
	 * so a tap can open sync setup. The listener is reattached on each call.
	 */
	private void updateBackupNowPreferenceItem() {
		if (backupNowPreference == null) {
			backupNowPreference = this.findPreference("sync_now");
		}
		backupNowPreference.setOnPreferenceClickListener(onPreferenceClickListener);
		if (Settings.hasOnlineBackupAccountSet()) {
			if (!SyncAdapter.isConnectionAdequate(this)) {
				backupNowPreference.setTitle(R.string.pref_sync_waiting_for_wifi_title);
				backupNowPreference.setEnabled(false);
			}
			else if (!SyncAdapter.isBatteryWellCharged(this)) {
				backupNowPreference.setTitle(R.string.pref_sync_waiting_for_charge_title);
				backupNowPreference.setEnabled(false);
			}
			else {
				backupNowPreference.setTitle(R.string.pref_sync_now_title);
				backupNowPreference.setEnabled(true);
			}
		}
		else {
			backupNowPreference.setTitle(R.string.pref_sync_now_title);
			backupNowPreference.setEnabled(true);
		}
		updateLastSynced();
	}

	/**
	 * A positive last-sync timestamp becomes a relative phrase such as "5 minutes ago" inside the
	 * pref_sync_last_synced string; zero or less clears the summary.
	 */
	private void updateLastSynced() {
		long lastSync = Settings.getLastSync();
		if (lastSync > 0) {
			backupNowPreference.setSummary(getString(
					R.string.pref_sync_last_synced, DateUtils.getRelativeTimeSpanString(lastSync)));
		} else {
			backupNowPreference.setSummary("");
		}
	}
	
	/**
	 * Rewrites the back-up-now item from sync progress broadcasts. It looks the item up itself in
	 * case it was not cached yet, and does nothing if the item is absent.
	 */
	SyncStatusBroadcastReceiver syncStatusReceiver = new SyncStatusBroadcastReceiver() {
		
		@Override
		public void displayUpdate(int statusType, int total, int progress) {
			if (backupNowPreference == null) {
				backupNowPreference = findPreference("sync_now");
			}
			if (backupNowPreference != null) {
				// Status types: 0 idle, 1 uploading, 2 downloading, 5 syncing without progress, 6 canceled
				switch (statusType) {
				// Idle or canceled rebuilds the item and returns, skipping the limit refresh below.
				case UPDATE_SYNC_STATUS_TYPE_SYNCED:
				case UPDATE_SYNC_STATUS_TYPE_CANCELED:
					updateBackupNowPreferenceItem();
					return;
				// Progress is passed as progress + 1 so a zero-based index displays from one:
				// progress 0 of total 5 passes 1 and 5, with total choosing the plural form.
				case UPDATE_SYNC_STATUS_TYPE_UPLOADING :
					backupNowPreference.setEnabled(false);
					backupNowPreference.setTitle(getString(R.string.syncing));
					backupNowPreference.setSummary(getResources().getQuantityString(
							R.plurals.uploading_files, total, progress + 1, total));
					break;
				case UPDATE_SYNC_STATUS_TYPE_DOWNLOADING :
					backupNowPreference.setEnabled(false);
					backupNowPreference.setTitle(getString(R.string.syncing));
					backupNowPreference.setSummary(getResources().getQuantityString(
							R.plurals.downloading_files, total, progress + 1, total));
					break;
				case UPDATE_SYNC_STATUS_TYPE_SYNCING :
					backupNowPreference.setEnabled(false);
					backupNowPreference.setTitle(getString(R.string.syncing));
					backupNowPreference.setSummary("");
					break;
				// Unknown status types leave the item as it is but still refresh the backup limit
				// item below.
				default:
					break;
				}
				updateBackupLimitPreferenceItem();
			}
		}
		
	};

	/**
	 * Overlay views push themselves here through registerOnBackListener; each back press pops the
	 * top one and hands it the press instead of the activity.
	 */
	private Stack<MainActivity.OnBackListener> onBackListenerStack = new Stack<MainActivity.OnBackListener>();

	@Override
	public void onBackPressed() {
		if (!onBackListenerStack.isEmpty()) {
			onBackListenerStack.pop().onBackPressed();
		}
		else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void registerOnBackListener(MainActivity.OnBackListener listener) {
		onBackListenerStack.add(listener);
	}
	
	@Override
	public void removeOnBackClickListener(MainActivity.OnBackListener listener) {
		// Removes the first matching entry wherever it sits in the stack, not only the top one.
		onBackListenerStack.remove(listener);
	}
	
}
