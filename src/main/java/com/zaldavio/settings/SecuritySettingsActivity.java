/*
 * Shows the security settings: setting or changing the password, the timeout, hiding the password
 * and asking for it when hiding items. onResume relabels the password entry and enables the
 * dependent options only while a password is set; each change to those options increments the
 * synced settings version. Long presses on list rows are passed to any row item that handles them.
 * As in the other settings screens, the activity finishes itself when a collection other than the
 * main vault is current.
 */
package com.zaldavio.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.welcome.SetPasswordActivity;

public class SecuritySettingsActivity extends AnalyticsTrackedPreferenceActivity {

	// Debugging
	private final static String tag = "Vaulty-VaultySecurityOptions";

	private SharedPreferences preferences;
	private Preference preferenceItem;
	/**
	 * Holds the ask-on-hiding preference while it is off the screen, so a later resume can add it
	 * back.
	 */
	private Preference removedPassHiding;

	/**
	 * Only set_pass is reported as handled. For hide_pass and ask_pass_hiding_items it returns
	 * false, so the framework's remaining click handling still runs.
	 */
	private final OnPreferenceClickListener onPreferenceClickListener = new OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			String theKey = preference.getKey();

			Analytics.trackEvent(getLocalClassName(), "click", preference.getKey(), 0);
			boolean handled = false;
			if (theKey.equals("set_pass")) {
				setPassword(SecuritySettingsActivity.this);
				// startActivity returns before the password screen runs, so this reads the stored
				// "password" as it was before; onResume sets the title again on return.
				if (!preferences.getString("password", "").equals("")) {
					preferenceItem = findPreference("set_pass");
					preferenceItem.setTitle(getString(R.string.pref_change_password_security_question));
				}
				handled = true;
			}
			else if (theKey.equals("hide_pass")) {
				Settings.incrementSyncedSettingsVersion(true);
			}
			else if (theKey.equals("ask_pass_hiding_items")) {
				Settings.incrementSyncedSettingsVersion(true);
			}
			return handled;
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
			
			preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			addPreferencesFromResource(R.layout.settings_security);
			findPreference("set_pass").setOnPreferenceClickListener(onPreferenceClickListener);
			
			isResuming = false;
			ListView list = getListView();
			// Looks up the adapter item at the pressed position and hands the press to it if it
			// implements View.OnLongClickListener; otherwise false leaves the press unhandled.
			list.setOnItemLongClickListener(new OnItemLongClickListener() {
				/**
				 * Forwards long clicks to list items that handle them.
				 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView , android.view.View, int, long)
				 */
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Get the ListView and the selected Item
					ListView listView = (ListView) parent;
					ListAdapter listAdapter = listView.getAdapter();
					Object obj = listAdapter.getItem(position);

					if (obj != null && obj instanceof View.OnLongClickListener) {
						View.OnLongClickListener longListener =
							(View.OnLongClickListener) obj;
						return longListener.onLongClick(view);
					}
					return false;
				}
			});
		}
		
	}

	public void onPause() {
		super.onPause();
		
		preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

		if (!loggingOut) {
			Settings.setLastOpen(this.getApplicationContext());
		}
	}

	public void onResume() {
		super.onResume();
		
		if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
			loggingOut = true;
			finish();
		}
		else {
			// The access check runs only on resumes after the first, and its result decides
			// whether the next onPause records a last-open time.
			if (isResuming) {
				loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
			}
	
			boolean isPasswordSet = Settings.isPasswordSet();

			if (!isPasswordSet) {
				findPreference("set_pass").setTitle(
				                getString(R.string.pref_set_login));
				findPreference("set_pass").setSummary(
				                          getString(R.string.pref_set_password_security_question));
			}
			else {
				findPreference("set_pass").setTitle(
				                getString(R.string.pref_change_password_security_question));
				findPreference("set_pass").setSummary(null);
			}
			Preference timeoutPreference = findPreference("timeout"); 
			// Reattached on every resume. Returning true lets the new timeout value be saved after
			// the synced settings version is incremented.
			timeoutPreference.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					Settings.incrementSyncedSettingsVersion(true);
					return true;
				}
			});	
			timeoutPreference.setEnabled(isPasswordSet);
			
			Preference hidePasswordPreference = this.findPreference("hide_pass");
			hidePasswordPreference.setEnabled(isPasswordSet);
			hidePasswordPreference.setOnPreferenceClickListener(onPreferenceClickListener);
			
			// With at least one vault, the ask-on-hiding option is removed. The null check covers
			// a removal made on an earlier resume; once no vault is left, the option comes back.
			if (Settings.getVaults().size() > 0) {
				Preference passHiding = this.getPreferenceScreen().findPreference("ask_pass_hiding_items");
				if (passHiding != null) {
					removedPassHiding = passHiding;
					this.getPreferenceScreen().removePreference(passHiding);
				}
			}
			else {
				// The cached entry is added back only once, and clearing the field keeps later
				// resumes from adding it twice.
				if (removedPassHiding != null) {
					this.getPreferenceScreen().addPreference(removedPassHiding);
					removedPassHiding = null;
				}
				Preference preference = this.findPreference("ask_pass_hiding_items");
				preference.setEnabled(isPasswordSet);
				preference.setOnPreferenceClickListener(onPreferenceClickListener);
			}
			isResuming = true;
		}
	}


	/**
	 * Opens the password screen from the given context; nothing waits for its result.
	 */
	public void setPassword(Context context) {
		context.startActivity(new Intent(context, SetPasswordActivity.class));
	}
}
