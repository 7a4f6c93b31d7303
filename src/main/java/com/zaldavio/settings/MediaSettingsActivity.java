/*
 * Backs the media settings screen: media scanning, the all-items album and default player options,
 * the vault storage location and the default unvault mount. onCreate wires each preference after
 * checkSetUp passes; the vault location entry only gets its click listener and is enabled once a
 * background task has filled the mounts list, which both the location dialog and the unvault mount
 * dialog receive. A timing measurement starts in onCreate and is stopped each time the location
 * summary is refreshed. onResume closes the screen when the current collection is not the main
 * vault and rechecks vault access on later resumes, and onPause records the last-open time unless
 * that close was flagged.
 */
package com.zaldavio.settings;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.views.dialogs.SelectUnvaultMountDialogBuilder;
import com.zaldavio.vault.views.dialogs.SelectVaultLocationDialog;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class MediaSettingsActivity extends AnalyticsTrackedPreferenceActivity {
	private static final String tag = "Vaulty-VaultyOptions";

    /**
     * Writable vault locations loaded by setupVaultLocationPreference's background task; it stays
     * null until that task has run.
     */
    ArrayList<File> mounts;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Started before the setup check; updateVaultLocationPreference stops it, first from
        // setupVaultLocationPreference and again after each location dialog closes.
        AnalyticsAppSpeed.startTiming(AnalyticsAppSpeed.KEY_CUSTOM_VAULT_LOCATION);
		if(LoginActivity.checkSetUp(this)) {
			addPreferencesFromResource(R.layout.settings_media);
            setupScanPreference();
            setupShowAllItemsAlbumPreference();
            setupVaultLocationPreference();
            setupDefaultUnvaultMountPreference();
            setupUseDefaultMediaPlayerPreference();
            isResuming = false;
		}
	}

// Scan
    public static void scan(Activity activityContext, boolean validateVaultLocation){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            // Trigger a scan
            activityContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
        Settings.resetFullScanCompletionStatus();
        Scanners.runScannersAsync(activityContext, validateVaultLocation);
    }
    /**
     * The list long-press handler is installed along with the scan click handler; clicking scan
     * validates the vault location.
     */
    private void setupScanPreference() {
        setupScanLongpress();
        Preference scanPreference = findPreference("scan");
        scanPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
                scan(MediaSettingsActivity.this, true);
                return true;
            }
        });
    }
  /**
   * Forwards a long press on a list row to the row's adapter item when that item implements
   * View.OnLongClickListener. It returns true only when the item reports the press handled, so
   * other rows keep the default behaviour.
   */
  private void setupScanLongpress(){
      ListView lv = getListView();
      lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
          @Override
          public boolean onItemLongClick(AdapterView<?> parent, View view,
                                         int position, long id) {
                  ListView lv = (ListView) parent;
                ListAdapter la = lv.getAdapter();
                Object o = la.getItem(position);
                if (o != null && o instanceof View.OnLongClickListener) {
                    View.OnLongClickListener olc = (View.OnLongClickListener) o;
                    boolean handled = olc.onLongClick(view);
                    if (handled)
                        return true;
                }
                return false;
          }
      });
  }

// Default Unvault Mount
  private void setupDefaultUnvaultMountPreference(){
	  // With exactly one writable mount there is nothing to choose, so the preference is removed;
	  // zero or two or more mounts keep it and wire its dialog.
	  Preference defaultUnvaultMountPreference = findPreference("default_unvault_mount");
      if(Storage.getWritableMountFiles(this).size() == 1){
          getPreferenceScreen().removePreference(defaultUnvaultMountPreference);
      } else {
          setupDefaultUnvaultMountPreference(defaultUnvaultMountPreference);
      }
  }


// Show all items album
    private void setupShowAllItemsAlbumPreference(){
        Preference showAllItemsAlbum = findPreference("show_all_items_album");
        showAllItemsAlbum.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Folders are refreshed because the album list depends on this option, and the
                // synced settings version is bumped. Returning false lets the preference's own
                // click handling run.
                ContentManager.refreshFolders();
                Settings.incrementSyncedSettingsVersion(true);
                return false;
            }
        });
    }


// Use default media player
    private void setupUseDefaultMediaPlayerPreference(){
        Preference useDefaultMediaPlayer = findPreference("use_default_media_player");
        useDefaultMediaPlayer.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Bumps the synced settings version; returning false lets the preference's own
                // click handling run.
                Settings.incrementSyncedSettingsVersion(true);
                return false;
            }
        });
    }

  /**
   * Same roles as in the About screen: isResuming skips the access check on the first resume, and
   * loggingOut stops onPause from writing the last-open time.
   */
  private boolean isResuming = false;
  private boolean loggingOut = false;

  public void onPause(){
    super.onPause();
    if(!loggingOut)
        Settings.setLastOpen(getApplicationContext());
      }
  public void onResume(){
    super.onResume();
    if(Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID){
      loggingOut = true;
      finish();
    } else {
      if(isResuming)
        loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
      StaticProgressDialog.onResume(this);
      isResuming = true;
    }
  }

// Vault Location
    private void selectVaultLocation() {
        // The dialog gets the shared mounts list, and closing it refreshes the location summary.
        new SelectVaultLocationDialog(this, mounts){

            @Override
            public void onDismissDialog(DialogInterface dialog) {
                updateVaultLocationPreference();
            }
        }.show();
    }

    private void updateVaultLocationPreference() {
        // While a move is pending the summary shows the destination folder's path; otherwise it
        // shows the current vault location.
        File vaultFolderBeingMovedTo = Settings.getVaultFolderBeingMovedTo();
        Preference vaultLocationPreference = findPreference("vault_location");
        if(vaultFolderBeingMovedTo != null) {
            vaultLocationPreference.setSummary(vaultFolderBeingMovedTo.getPath());
        } else {
            vaultLocationPreference.setSummary(Settings.getVaultyLocation());
        }
        AnalyticsAppSpeed.stopTiming(MediaSettingsActivity.this, AnalyticsAppSpeed.KEY_CUSTOM_VAULT_LOCATION);
    }

    private void setupVaultLocationPreference() {
        // Runs in the UI priority group of the background task manager: it clears the storage
        // cache, reloads writable vault locations and returns early when there are none, leaving
        // the preference without a click listener. Otherwise it computes the vault size, then on
        // the UI thread attaches the listener and sets the title, enabled and selectable state.
        ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(
                ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null){
            @Override
            public void execute() {
                Storage.clearCache();
                mounts = Storage.getWritableVaultFiles(MediaSettingsActivity.this);
                if(mounts.size() <= 0)
                    return;

                MediaItem.calculateVaultSize(MediaSettingsActivity.this);

                final Preference vaultLocation = findPreference("vault_location");
                Context context = vaultLocation.getContext();
                if(context instanceof Activity){
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            vaultLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                                public boolean onPreferenceClick(Preference preference) {
                                    selectVaultLocation();
                                    return true;
                                }
                            });
                            vaultLocation.setTitle(R.string.pref_vault_location);
                            vaultLocation.setEnabled(true);
                            vaultLocation.setSelectable(true);
                        }
                    });
                }
            }
        });
        // The summary is filled right away, without waiting for the background task.
        updateVaultLocationPreference();
    }


    /**
     * Clicking opens the unvault mount dialog with Save and Clear buttons over the shared mounts
     * list; closing it rereads the default unvault path from Settings into the summary, which is
     * also set once here.
     */
    private void setupDefaultUnvaultMountPreference(Preference unvaultMountPreference){

          unvaultMountPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
              @Override
              public boolean onPreferenceClick(Preference preference) {
                  new SelectUnvaultMountDialogBuilder(MediaSettingsActivity.this, mounts, R.string.save, R.string.clear, false){
                      @Override
                      public void unvault(File mount) {
                          // Not applicable
                      }

                      @Override
                      public void onDismissDialog(DialogInterface dialog) {
                          Preference defaultUnvaultMountPreference = findPreference("default_unvault_mount");
                          defaultUnvaultMountPreference.setSummary(Settings.getDefaultUnvaultMountPath());
                      }
                  }.show();
                  return true;
              }
          });
          unvaultMountPreference.setSummary(Settings.getDefaultUnvaultMountPath());
    }
}
