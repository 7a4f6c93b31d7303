/*
 * Backs the About settings screen and the static helpers it and other callers use: opening a
 * feature-request page, composing a support email with device details and log attachments, sharing
 * the app's store link and opening help. One click listener routes the three preferences by key,
 * and the email entry opens a text dialog that reopens itself until the message is long enough,
 * then calls sendEmailWithInfo. viewHelp opens the help center and then starts a thread that
 * pushes vault, account, sync and purchase statistics into HelpServiceHelper, whose customData map
 * sendEmailWithInfo copies into the email body. onResume closes the screen when the current
 * collection is not the main vault; onPause records the last-open time unless that close was
 * flagged.
 */
package com.zaldavio.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.text.InputType;
import android.text.format.DateUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.android.easytracker.AnalyticsTrackedPreferenceActivity;
import com.velrenix.drive.DriveHelper;
import com.example.android.trivialdrivesample.util.Purchase;
import com.github.droidfu.App;
import com.zaldavio.help.HelpServiceHelper;
import com.zaldavio.lightspeed.LoginActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.store.Store;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.helpers.LogFileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.util.ArrayList;

public class AboutSettingsActivity extends AnalyticsTrackedPreferenceActivity {

	/**
	 * Hands a fixed web address to whichever app handles ACTION_VIEW.
	 */
	public static void requestFeature(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/moderator/#15/e=1db68d&t=1db68d.40"));
		context.startActivity(intent);
	}

  /**
   * The body is the user's message, blank lines, a prompt string, then one "Label: value" line per
   * build field and per customData entry, so statistics gathered earlier by addDiagnosticInfo are
   * included. Each log file is attached only when its helper returns a non-null file, so the list
   * can hold zero, one or two URIs.
   */
  public static void sendEmailWithInfo(Context context, String emailMessage) {
      // Text body
      String text = emailMessage + "\n\n\n";
      text += context.getString(R.string.email_write_above) + "\n";
      text += "Version: " + App.getVersionName() + "\n";
      text += "Android Version: " + android.os.Build.VERSION.RELEASE + "\n";
      text += "Device: " + android.os.Build.MODEL + "\n";
      text += "Manufacturer: " + android.os.Build.MANUFACTURER + "\n";
      text += "Brand: " + android.os.Build.BRAND + "\n";
      // Lines come out in the map's key order.
      for (String key : HelpServiceHelper.customData.keySet()) {
        text += key + ": " + HelpServiceHelper.customData.get(key) + "\n";
      }

      // ACTION_SEND_MULTIPLE is used because EXTRA_STREAM below carries a list of URIs rather than
      // a single one.
      Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
      String[] email = new String[] { "support@vaultapp.example" };
      emailIntent.setType("plain/text");
      emailIntent.putExtra(Intent.EXTRA_EMAIL, email);
      emailIntent.putExtra(Intent.EXTRA_SUBJECT, context
              .getString(R.string.application_name));
      emailIntent.putExtra(Intent.EXTRA_TEXT, text);
      
      ArrayList<Uri> attachments = new ArrayList<Uri>();
      File file = LogFileHelper.getExternalLogFileToEmail(context);
      if(file != null)
    	  attachments.add(Uri.fromFile(file));
      
      file = LogFileHelper.getInternalLogFileToEmail(context);
      if(file != null)
    	  attachments.add(Uri.fromFile(file));
      
      // The list is attached even when both log helpers returned null and it is empty.
      emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);

      context.startActivity(Intent.createChooser(emailIntent, "Send Mail..."));
  }

  /**
   * The shared text is a store link built from this app's package name, so it follows whatever
   * package the running build is installed as.
   */
  public static void shareVaulty(Context context) {
      Intent myIntent = new Intent(Intent.ACTION_SEND);
      myIntent.setType("text/plain");

      String body = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
      String sub = "Check out this app";
      myIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
      myIntent.putExtra(Intent.EXTRA_TEXT, body);
      context.startActivity(Intent.createChooser(myIntent, "Share " +
    		  context.getResources().getText(R.string.application_name)));
  }

  public static void viewHelp(Context context) {
      HelpServiceHelper.showHelpCenter(context);
      addDiagnosticInfo(context);
  }

  /**
   * Runs on a new thread so vault counting, account lookup and store queries don't block the
   * caller; each statistic is pushed with addCustomData as soon as it is ready.
   */
  private static void addDiagnosticInfo(final Context context) {
      new Thread(new Runnable(){
          @Override
          public void run() {
              // Gives this background thread a Looper before any of the helpers below run on it.
              Looper.prepare();

              // Calculate stats
              HelpServiceHelper.addCustomData("Vaulted Items", "" + ContentManager.getVaultSize(context));
              HelpServiceHelper.addCustomData("Subvault Passwords", "" + Settings.getVaults().size());
              // The vault count arrives through the listener, so it may be added after the entries
              // that follow in this method.
              ContentManager.loadVaultIds(context, 12,
                      new Loader.OnLoadCompleteListener<Cursor>(){
                          @Override
                          public void onLoadComplete(Loader<Cursor> loader, Cursor data) {
                              HelpServiceHelper.addCustomData("Vaults", "" + data.getCount());
                          }
                      });
              String[] accounts = DriveHelper.getAccounts(context);
              String accountsStr = "";
              // Each account gets its own line; the one equal to the backup account is prefixed
              // "Backup Account - ", the others "- ". With accounts a and b, b being the backup
              // one, the value is "\n- a\nBackup Account - b".
              for(String account : accounts){
                  accountsStr += "\n" + (account.equals(Settings.getDriveAccount()) ? "Backup Account - " : "- ") + account;
              }
              HelpServiceHelper.addCustomData("Device Accounts", accountsStr);
              HelpServiceHelper.addCustomData("Has Backup", Store.hasBackupSubscription(context) ? "Yes" : "No");

              // Sync dates
              long lastSync = Settings.getLastSync();
              // A value of zero or below means no sync was recorded; otherwise it is shown as a
              // numeric date with year and time.
              String lastSyncStr = lastSync > 0 ?
                      DateUtils.formatDateTime(context, lastSync, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE)
                      : "No recorded sync on this device";
              HelpServiceHelper.addCustomData("Last Sync", lastSyncStr);

              // Purchased items
              String purchases = "";
              // Only entries holding a purchase are listed, each as its sku, then a state name
              // when the state is above 0 (state 0 adds no suffix), then purchase time and order
              // id on indented lines.
              for(Store.CatalogEntry catalogItem : Store.mItemCatalog){
                  if(catalogItem.purchase != null) {
                      purchases += "\n\t" + catalogItem.sku
                              + (catalogItem.purchase.getPurchaseState() > 0 ? " - " + Purchase.PURCHASE_STATES[catalogItem.purchase.getPurchaseState()] : "")
                              + "\n\t\t" + DateUtils.formatDateTime(context, catalogItem.purchase.getPurchaseTime(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_NUMERIC_DATE)
                              + "\n\t\t" + catalogItem.purchase.getOrderId();
                  }
              }
              // The entry is left out entirely when no catalog item has a purchase.
              if(!purchases.isEmpty())
                  HelpServiceHelper.addCustomData("Purchased Items", purchases);
          }
      }).start();
  }

  
  /**
   * Send only emails when the text is longer than ten characters: "Help me" (7) shows a toast,
   * dismisses and opens a fresh, empty dialog through this same method, while "Help me now" (11)
   * is sent. Cancel just closes the dialog.
   */
  public static void writeEmailDialog(final Context context) {
      AlertDialog.Builder dialog = new AlertDialog.Builder(context);
      dialog.setTitle(R.string.dialog_send_email_title);
      final EditText editText = new EditText(context);
      // Keeps the EditText's existing input type bits and adds sentence capitalisation.
      editText.setInputType(editText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      editText.setLines(5);
      dialog.setView(editText);
      dialog.setPositiveButton(R.string.dialog_send_email_send,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String emailMessage = editText.getText().toString();
                if(emailMessage.length() > 10)
                    sendEmailWithInfo(context, emailMessage);
                else {
                  Toast.makeText(context, R.string.toast_send_email_empty, Toast.LENGTH_LONG).show();
                  dialog.dismiss();
                  writeEmailDialog(context);
                }
            }
          }
      );
      dialog.setNegativeButton(R.string.cancel, null);
      dialog.show();

      // Query removable mounts in the background
      new Thread(new Runnable(){
          @Override
          public void run() {
                  Storage.getRemovableMounts(true);
          }}
      ).start();
  }
  
	/**
	 * Shared by the three About preferences: every click is logged with the preference key, then
	 * dispatched on that key. Returning true marks the click handled; "email_us" and any other key
	 * return false.
	 */
	Preference.OnPreferenceClickListener onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		public boolean onPreferenceClick(Preference preference) {
			String theKey = preference.getKey();
			Analytics.trackEvent(getPackageName(), "click", preference.getKey(), 0);
			if (theKey.equals("more_apps")) {
				Intent viewAllApps = new Intent(Intent.ACTION_VIEW);
				viewAllApps.setData(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
				// NO_HISTORY keeps the store page off this task's back stack once the user leaves
				// it.
				viewAllApps.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				startActivity(viewAllApps);
				return true;
			} else if (theKey.equals("email_us")) {
				writeEmailDialog(AboutSettingsActivity.this);
				return false;
			} else if (theKey.equals("request_feature")) {
				requestFeature(AboutSettingsActivity.this);
				return true;
			} else {
				return false;
			}
		}
	};
	
	/**
	 * Preferences are only built when checkSetUp passes, otherwise the screen stays empty. Each
	 * key looked up must exist in settings_about, or the setter on the null result throws.
	 * isResuming is cleared so the first onResume skips the access check.
	 */
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (LoginActivity.checkSetUp(this)) {
			addPreferencesFromResource(R.layout.settings_about);

			Preference morePreference = findPreference("more_apps");
			morePreference.setOnPreferenceClickListener(onPreferenceClickListener);

			Preference emailPreference = findPreference("email_us");
			emailPreference.setOnPreferenceClickListener(onPreferenceClickListener);

			Preference requestFeaturePreference = findPreference("request_feature");
			requestFeaturePreference.setOnPreferenceClickListener(onPreferenceClickListener);
      isResuming = false;
		}
	}

  /**
   * isResuming stays false until the first onResume finishes; loggingOut is set when the screen
   * closes for a collection switch or when checkVaultAccess returns true, and it stops onPause
   * from writing the last-open time.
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
    // Any collection other than the main vault closes this screen.
    if(Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID){
      loggingOut = true;
      finish();
    } else {
      // The first resume after onCreate skips the check; later resumes store checkVaultAccess's
      // result in loggingOut.
      if(isResuming)
        loggingOut = Settings.checkVaultAccess(this, Settings.MAIN_VAULT_COLLECTION_ID);
      StaticProgressDialog.onResume(this);
      isResuming = true;
    }
  }
}
