/*
 * Builds the slideshow preference screen from a resource and wires up three of its entries.
 * Clicking the randomize or default-player entry bumps the synced settings version. The
 * slide-duration entry opens a seek-bar dialog that saves 1 to 15 seconds and refreshes the
 * entry's summary. onCreate stops early when LoginActivity.checkSetUp fails. Every resume after
 * the first re-checks vault access through isResuming, and onPause records the last-open time
 * unless that check set loggingOut. The static scan helper does not depend on this screen and only
 * starts the media scanners.
 */
package com.zaldavio.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.widget.SeekBar;

import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

/**
 * Settings screen for the slideshow.
 */ 
public class SlideshowSettingsActivity extends AnalyticsTrackedPreferenceActivity {

	/**
	 * Reset to false in onCreate and set to true at the end of onResume, so the access check is
	 * skipped for the resume that directly follows creation.
	 */
	private boolean isResuming = false;
	/**
	 * Holds the result of Settings.checkVaultAccess from the latest non-first resume; when true,
	 * onPause skips recording the last-open time.
	 */
	private boolean loggingOut = false;
	/**
	 * Dialog opened by selectSlideshowSlideDuration; the seek-bar listener retitles it as the
	 * thumb moves.
	 */
	AlertDialog ad;

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Timing starts before the setup check, so it runs even when onCreate returns early.
		AnalyticsAppSpeed.startTiming(AnalyticsAppSpeed.KEY_CUSTOM_VAULT_LOCATION);
		if (!LoginActivity.checkSetUp(this)) {
			return;
		}
		
		// Preferences must be inflated before the setup methods below, since each one finds its
		// entry by key.
		addPreferencesFromResource(R.layout.settings_slideshow);
		setupSlideshowDurationPreference();
		setupRandomizeSlideshowPreference();
		setupUseDefaultMediaPlayerPreference();

		isResuming = false;
	}

	/**
	 * Starts a media rescan. Before KitKat it first broadcasts a media-mounted intent for the
	 * external storage root. It then clears the full-scan completion status and runs the scanners
	 * asynchronously, passing the validation flag through.
	 */
	public static void scan(Activity activityContext, boolean validateVaultLocation) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			activityContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"
							+ Environment.getExternalStorageDirectory())));
		}

		// The completion status is cleared before the asynchronous scanners are launched, not
		// after.
		Settings.resetFullScanCompletionStatus();

		Scanners.runScannersAsync(activityContext, validateVaultLocation);
	}

	/**
	 * Returning false leaves the click unconsumed for further handling; the listener's only effect
	 * is to bump the synced settings version.
	 */
	private void setupRandomizeSlideshowPreference() {
		findPreference(VaultyPreferences.RANDOMIZE_SLIDESHOW)
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								Settings.incrementSyncedSettingsVersion(true);
								return false;
							}
						});
	}

	private void setupUseDefaultMediaPlayerPreference() {
		findPreference(VaultyPreferences.USE_DEFAULT_MEDIA_PLAYER)
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								Settings.incrementSyncedSettingsVersion(true);
								return false;
							}
						});
	}

	/**
	 * Returns true so the click counts as handled once the duration dialog is shown.
	 */
	private void setupSlideshowDurationPreference() {
		findPreference(VaultyPreferences.SLIDESHOW_SLIDE_DURATION)
				.setOnPreferenceClickListener(
						new Preference.OnPreferenceClickListener() {
							@Override
							public boolean onPreferenceClick(Preference preference) {
								selectSlideshowSlideDuration();
								return true;
							}
						});
	}

	@Override
	public void onPause() {
		super.onPause();
		// loggingOut comes from the access check in onResume.
		if (!loggingOut) {
			Settings.setLastOpen(getApplicationContext());
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// Skipped on the first resume after onCreate; every later resume re-checks access to the
		// main vault collection.
		if (isResuming) {
			loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
		}

		// Refreshed on each resume so the summary shows the stored duration.
		updateSlideDurationPreferenceSummary();
		StaticProgressDialog.onResume(this);
		isResuming = true;
	}

	/**
	 * Seek-bar progress is one less than the number of seconds, so a stored 5 seconds starts the
	 * thumb at 4, and saving at progress 9 stores 10 seconds.
	 */
	private void selectSlideshowSlideDuration() {
		int currentDelay = Settings.getSlideshowSlideDurationSecs();
		final SeekBar seeker = new SeekBar(this);
		// Progress 0..14 maps to 1..15 seconds per slide
		seeker.setMax(14);
		// SeekBar clamps progress to 0..14, so a stored value outside 1..15 shows at the nearest
		// end.
		seeker.setProgress(currentDelay - 1);
		
		SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Live title while dragging; progress 0 reads as 1 second.
				String title = (progress + 1) + " " + getString(R.string.settings_slideshow_seconds_per_slide);
				ad.setTitle(title);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		};
		seeker.setOnSeekBarChangeListener(seekListener);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(currentDelay + " " + getString(R.string.settings_slideshow_seconds_per_slide));
		builder.setView(seeker);
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int delay = seeker.getProgress() + 1;
						Settings.setSlideshowSlideDurationSecs(delay, true);
						// The summary uses the value just chosen rather than re-reading it from
						// Settings.
						updateSlideDurationPreferenceSummary(delay);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		// show() returns the dialog, which is kept in ad so the seek-bar listener can change its
		// title.
		ad = builder.show();
	}

	private void updateSlideDurationPreferenceSummary() {
		updateSlideDurationPreferenceSummary(Settings.getSlideshowSlideDurationSecs());
	}

	/**
	 * Same text format as the dialog title: the seconds, then the per-slide label.
	 */
	private void updateSlideDurationPreferenceSummary(int delaySecs) {
		String summary = delaySecs + " " + getString(R.string.settings_slideshow_seconds_per_slide);
		findPreference(VaultyPreferences.SLIDESHOW_SLIDE_DURATION).setSummary(summary);
	}
}
