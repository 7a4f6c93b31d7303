/*
 * Runs the backup-setup page of a pager: the user picks an account from a list or declines backup,
 * and the pager's forward controls stay hidden until one of those succeeds. Picking an account
 * stores it, starts sync setup and launches an authorization check. The check's two callbacks are
 * kept in runAfter, and it runs under a progress dialog that cancels the check if dismissed. On
 * success the page swaps the account list for a Wi-Fi versus Wi-Fi-and-mobile choice and starts
 * the backup trial. onPagedTo must run before either path finishes, because both paths use the
 * pager reference it stores.
 */
package com.zaldavio.vault.views.syncsetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.velrenix.SyncAdapter;
import com.velrenix.drive.DriveHelper;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.views.FancyPagerScreen;

public class SyncSetupPage implements FancyPagerScreen.PrettyPage, FancyPagerScreen.Transformer {
    private ListView listView;
    private ViewGroup accountSetHolder;
    private ProgressDialog progressDialog;
    private FancyPagerScreen fancyPagerScreen;
    private AsyncTask asyncTask;
    /**
     * The first runnable completes setup for the chosen account; the second closes the dialog and
     * shows an error toast. onActivityResult reuses the first when consent comes back OK.
     */
    private Pair<Runnable, Runnable> runAfter;
    private AccountAdapter accountAdapter;

    private ViewGroup settingsSetHolder;
    private TextView account;
    private ViewGroup wifiOnly;
    private ViewGroup wifiMobile;
    private ImageView wifiOnlyImage;
    private ImageView wifiMobileImage;
    /**
     * Starts true so the forward controls are hidden. Only a successful authorization or a
     * confirmed decline clears it, and onPagedTo reads it.
     */
    private boolean locked = true;

    /**
     * Switches from the account list to the sync-condition panel, shows the stored Wi-Fi
     * preference as selected, then unlocks forward navigation. It also starts the backup trial and
     * clears the flag that SyncSetupScreen.showIfNeeded checks.
     */
    private void prepareSettingsStep(String name) {
        accountSetHolder.setVisibility(View.GONE);
        settingsSetHolder.setVisibility(View.VISIBLE);
        account.setText("Sync with " + name);
        setSyncConditionSelection(Settings.getSyncRequireWifi());
        fancyPagerScreen.enableNextStep();
        locked = false;
        Settings.startBackupTrial();
        Settings.setShowOldUserBackupSetupScreen(false);
    }

    /**
     * Saves the choice first, then sets the two images as a mutually exclusive pair: true selects
     * the Wi-Fi-only image and deselects the Wi-Fi-and-mobile one, and false does the reverse.
     */
    private void setSyncConditionSelection(boolean requireWifi) {
        Settings.setSyncRequireWifi(requireWifi);
        wifiOnlyImage.setImageResource(
                requireWifi ? R.drawable.sync_wifi_selected : R.drawable.sync_wifi_unselected);
        wifiMobileImage.setImageResource(requireWifi ? R.drawable.sync_wifi_and_mobile_unselected
                : R.drawable.sync_wifi_and_mobile_selected);
    }

    private View.OnClickListener onWifiOnlyClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            setSyncConditionSelection(true);
        }
    };

    private View.OnClickListener onWifiMobileClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            setSyncConditionSelection(false);
        }
    };

    private AdapterView.OnItemClickListener onItemClickListener =
            new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position,
                                        long id) {
                    // The account is saved before authorization, so it stays stored even if the
                    // check fails or is cancelled.
                    final String name = accountAdapter.getItem(position);
                    Settings.setDriveAccount(name);
                    SyncAdapter.setupAsync(view.getContext());
                    // The pair is stored in runAfter as it is built, so a later consent result can
                    // reach the success path.
                    asyncTask = DriveHelper.getValidateAuthorizationAsyncTask(
                            (Activity) view.getContext(), name,
                            runAfter = new Pair<>(new Runnable() {
                                @Override public void run() {
                                    prepareSettingsStep(name);
                                    Analytics.trackEvent("Sales", "authorized", "backup", 0);
                                    progressDialog.cancel();
                                }
                            }, new Runnable() {
                                @Override public void run() {
                                    progressDialog.cancel();
                                    Toast.makeText(view.getContext(), R.string.toast_auth_io_error,
                                            Toast.LENGTH_LONG).show();
                                }
                            })
                    );
                    // Each tap replaces the asyncTask, runAfter and progressDialog fields, so the
                    // callbacks and the cancel listener act on the most recent attempt.
                    asyncTask.execute(new Void[0]);

                    progressDialog = new ProgressDialog(view.getContext());
                    progressDialog.setMessage(
                            view.getContext().getString(R.string.setting_account));
                    progressDialog.setIndeterminate(true);
                    // Any cancel of the dialog, including the ones the callbacks make, cancels the
                    // task with interruption allowed.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            if (asyncTask != null) {
                                asyncTask.cancel(true);
                            }
                        }
                    });
                    progressDialog.show();
                }
            };

    /**
     * Asks for confirmation; confirming clears the account, unlocks the page and presses whichever
     * of next or done is visible.
     */
    private View.OnClickListener onNoBackupClickListener = new View.OnClickListener() {
        @Override public void onClick(final View v) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext())
                    .setTitle(R.string.verify_dont_backup_title)
                    .setMessage(R.string.verify_dont_backup_message)
                    .setPositiveButton(R.string.confirm_no_backup,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Settings.clearDriveAccount(v.getContext());
                                    fancyPagerScreen.enableNextStep();
                                    locked = false;
                                    // Next is checked first, so when both buttons are visible the
                                    // confirmation moves forward rather than finishing.
                                    if (fancyPagerScreen.next.getVisibility() == View.VISIBLE) {
                                        fancyPagerScreen.next.performClick();
                                    } else if (fancyPagerScreen.done.getVisibility()
                                            == View.VISIBLE){
                                        fancyPagerScreen.done.performClick();
                                    }

                                    Analytics.trackEvent("Sales", "authorized", "no backup", 0);
                                }
                            })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            // Showing a dialog for an activity that is already finishing can fail because its
            // window is going away, so the dialog is built but not shown then.
            if (!((Activity) v.getContext()).isFinishing()) {
                dialog.show();
            }
        }
    };

    /**
     * Returns a color resource id, not a color value. The tag-manager flag picks the blue or black
     * background, with black as the fallback.
     */
    @Override public int getBackgroundColor(Context context) {
        return TagManagerHelper.getBooleanBlocking("setup_sync_blue_background",
                0, false) ?
                android.R.color.holo_blue_dark : android.R.color.black;
    }

    @Override public View getView(Activity context, ViewGroup viewGroup) {
        View view = context.getLayoutInflater().inflate(R.layout.page_sync_setup, viewGroup, false);
        // Both the illustration and the explanatory text come from tag-manager values; the
        // fallbacks hide the image and use the built-in string.
        view.findViewById(R.id.image).setVisibility(
                TagManagerHelper.getBooleanBlocking("setup_sync_show_image", 0,
                        false) ?
                        TextView.VISIBLE : TextView.GONE);

        ((TextView) view.findViewById(R.id.explain)).setText(
                TagManagerHelper.getStringBlocking("setup_sync_description", 0,
                        context.getString(R.string.explain_drive_backup)));

        accountSetHolder = (ViewGroup) view.findViewById(R.id.account_set_holder);
        listView = (ListView) view.findViewById(R.id.list);
        // The account list is read once when the view is built, so accounts added later do not
        // appear until getView runs again.
        accountAdapter = new AccountAdapter(context, SyncAdapter.getAccounts(context));
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(onItemClickListener);
        view.findViewById(R.id.no_backup).setOnClickListener(onNoBackupClickListener);

        settingsSetHolder = (ViewGroup) view.findViewById(R.id.setting_set_holder);
        account = (TextView) view.findViewById(R.id.account);
        wifiOnly = (ViewGroup) view.findViewById(R.id.wifi);
        wifiMobile = (ViewGroup) view.findViewById(R.id.wifi_mobile);
        wifiOnly.setOnClickListener(onWifiOnlyClickListener);
        wifiMobile.setOnClickListener(onWifiMobileClickListener);
        wifiOnlyImage = (ImageView) view.findViewById(R.id.wifi_image);
        wifiMobileImage = (ImageView) view.findViewById(R.id.wifi_mobile_image);

        return view;
    }

    /**
     * Stores the pager for later callbacks and shows the forward controls only once the page is
     * unlocked. INVISIBLE rather than GONE keeps their space in the layout.
     */
    @Override public void onPagedTo(FancyPagerScreen fancyPagerScreen) {
        this.fancyPagerScreen = fancyPagerScreen;
        fancyPagerScreen.forwardControls.setVisibility(locked ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The consent screen's answer, when the token needed the user's consent: OK runs what a direct
     * token runs for the stored account; cancel closes the progress dialog.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the authorization request code is handled, and runAfter must have been set by an
        // earlier account tap. Any other result code leaves the dialog as it is.
        if (requestCode == DriveHelper.REQUEST_CODE_GET_AUTHORIZATION && resultCode == Activity.RESULT_OK) {
            runAfter.first.run();
        } else if (requestCode == DriveHelper.REQUEST_CODE_GET_AUTHORIZATION && resultCode == Activity.RESULT_CANCELED) {
            progressDialog.cancel();
        }
    }

    @Override public void transform(float position) {

    }

    /**
     * Backs the account ListView with a plain array of account names, one row per name.
     */
    private class AccountAdapter extends BaseAdapter {
        final String[] accounts;
        final LayoutInflater layoutInflater;

        AccountAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        @Override
        public String getItem(int position) {
            return accounts[position];
        }

        /**
         * Ids come from the name's hashCode, so names with equal hashes share an id.
         */
        @Override
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, and the row layout's root must be a TextView because convertView
            // is cast to one directly.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_sync_account,
                        parent, false);
            }
            TextView label = (TextView) convertView;
            label.setText(getItem(position));
            return convertView;
        }
    }
}
