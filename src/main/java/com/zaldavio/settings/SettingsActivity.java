/*
 * Top-level settings menu that opens one sub-screen per entry and shows the app version. The
 * security, vaults, media and about entries open their screens directly. The sync entry first
 * checks for a backup subscription on a worker thread, then picks between the backup settings
 * screen and the sync setup flow. Resume and pause follow the same collection and access rules as
 * the sub-screens, and on resume a static progress dialog helper also receives the activity.
 */
package com.zaldavio.settings;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.github.droidfu.App;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;
import com.zaldavio.vault.welcome.SyncSetupActivity;

public class SettingsActivity extends AnalyticsTrackedPreferenceActivity {

	/**
	 * Each plain navigation listener logs the click under the package name and returns true,
	 * marking the click as consumed.
	 */
	private final OnPreferenceClickListener onSecurityPreferenceClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			startActivity(new Intent(SettingsActivity.this, SecuritySettingsActivity.class));
			return true;
		}
	};
	private final OnPreferenceClickListener onVaultsPreferenceClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			startActivity(new Intent(SettingsActivity.this, VaultsSettingsActivity.class));
			return true;
		}
	};
	private final OnPreferenceClickListener onMediaPreferenceClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			startActivity(new Intent(SettingsActivity.this, MediaSettingsActivity.class));
			return true;
		}
	};

	private final OnPreferenceClickListener onAboutPreferenceClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			startActivity(new Intent(SettingsActivity.this, AboutSettingsActivity.class));
			return true;
		}
	};

	/**
	 * Returns true at once. The target screen is started later on the main thread, after the
	 * subscription check finishes on the worker thread.
	 */
	private final OnPreferenceClickListener onSyncPreferenceClickListener = new OnPreferenceClickListener() {
		
		public boolean onPreferenceClick(Preference preference) {
			
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			Thread thread = new Thread(new Runnable(){

				@Override
				public void run() {
					final boolean hasBackupSubscription = Store.hasBackupSubscription(SettingsActivity.this);
					SettingsActivity.this.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							
							// Subscribers go straight to backup settings; others reach them only
							// if the "enable_free_sync" flag is true, and otherwise get the sync
							// setup flow. The flag lookup runs inside this main-thread runnable.
							startActivity(new Intent(SettingsActivity.this, hasBackupSubscription
									? OnlineBackupSettingsActivity.class
									: TagManagerHelper.getBooleanBlocking("enable_free_sync", 0L, false)
									? OnlineBackupSettingsActivity.class
									: SyncSetupActivity.class));
						}
					});
				}
			});
			thread.start();
			
			return true;
		}
	};

	private boolean isResuming = false;
	private boolean loggingOut = false;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LoginActivity.checkSetUp(this)) {
			
			addPreferencesFromResource(R.layout.settings);
			
			// The version name becomes the summary of the "version" entry.
			findPreferenceHideWarning("version").setSummary(App.getVersionName());
			findSetOnPreferenceClickListener("sync",  onSyncPreferenceClickListener);
			findSetOnPreferenceClickListener("security",  onSecurityPreferenceClickListener);
			findSetOnPreferenceClickListener("vaults",    onVaultsPreferenceClickListener);
			findSetOnPreferenceClickListener("media",     onMediaPreferenceClickListener);
			findSetOnPreferenceClickListener("about",     onAboutPreferenceClickListener);

			isResuming = false;
		}
	}


	public void onPause() {
		super.onPause();
		
		if (!loggingOut) {
			Settings.setLastOpen(this.getApplicationContext());
		}
	}

	public void onResume() {
		super.onResume();
		
		// Finishes when a collection other than the main vault is current and marks loggingOut so
		// onPause skips recording a last-open time. Later resumes take loggingOut from the vault
		// access check.
		if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
			loggingOut = true;
			finish();
		}
		else {
			if (isResuming) {
				loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
			}
			StaticProgressDialog.onResume(this);

			isResuming = true;
		}
	}

	/**
	 * Returns the plain findPreference result, which is null if the key is missing.
	 */
	private Preference findPreferenceHideWarning(String pref) {
		return findPreference(pref);
	}

	/**
	 * Looks up a preference by key and attaches the listener. The key must exist in the loaded
	 * resource, since a null result makes the setter call throw a NullPointerException.
	 */
	private void findSetOnPreferenceClickListener(String pref,
			OnPreferenceClickListener onPreferenceClickListener) {
		Preference preference = findPreference(pref);
		preference.setOnPreferenceClickListener(onPreferenceClickListener);
	}
}
