/*
 * Lists the device accounts that SyncAdapter offers for backup and lets the user pick one or
 * decline backup. Picking an account stores it, starts sync setup and runs a Drive authorization
 * check under a progress dialog; success moves to the sync settings page, failure closes the
 * dialog with a toast. A Drive authorization result reaching the activity is forwarded here as
 * well: OK advances, cancel closes the dialog. Declining backup, once confirmed, clears the
 * account and either moves to the upgrade progress page during first setup or closes the activity.
 */
package com.zaldavio.vault.welcome.pages;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.velrenix.SyncAdapter;
import com.velrenix.drive.DriveHelper;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SelectSyncLoginFragment extends PageFragment {
    private ListView listView;
    public static final String TAG = "SelectSyncLoginFragment";

    public static SelectSyncLoginFragment newInstance(int totalPages,
                                                      int currentPage) {
        SelectSyncLoginFragment f = new SelectSyncLoginFragment();


        f.setArguments(buildBundle(R.string.account_login, totalPages, currentPage, true));
        return f;
    }

    /**
     * Both success paths end here, from the async task and from a forwarded activity result; the
     * dialog is closed first so it is not left over the next page.
     */
    private void nextPage() {
        cancelDialog();
        ((WelcomeActivity) getActivity()).stepFragment(SyncSettingsFragment.newInstance(totalPages, currentPage + 1), "SyncSettingsFragment", true);
    }

    /**
     * Created anew on each account pick and null until the first one, which cancelDialog allows
     * for.
     */
    private ProgressDialog progressDialog;

    /**
     * Held so that canceling the dialog can cancel the running check.
     */
    private AsyncTask asyncTask;

    private void cancelDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves the dialog showing.
        if (resultCode == Activity.RESULT_OK) {
            nextPage();
        } else if (resultCode == Activity.RESULT_CANCELED) {
            cancelDialog();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_sync_select_login, container, false);

        listView = (ListView) rootView.findViewById(R.id.list);
        // The account names are fixed when the view is created; the list does not refresh while
        // the page stays up.
        accountAdapter = new AccountAdapter(getActivity(), SyncAdapter.getAccounts(getActivity()));
        listView.setAdapter(accountAdapter);
        listView.setOnItemClickListener(onItemClickListener);

        rootView.findViewById(R.id.noBackup).setOnClickListener(onNoBackupClickListener);

        return rootView;
    }

    /**
     * Shows the action bar on attach, so the host must be an AppCompatActivity with an action bar
     * set.
     */
    @Override
    public void onAttach(Activity activity) {
        ((AppCompatActivity) activity).getSupportActionBar().show();
        super.onAttach(activity);
    }

    /**
     * Maps the array of account names to one text row each; the row layout's root must be a
     * TextView, since getView casts it.
     */
    private class AccountAdapter extends BaseAdapter {
        final String[] accounts;
        final LayoutInflater layoutInflater;

        AccountAdapter(Context context, String[] accounts) {
            this.accounts = accounts;
            this.layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return accounts.length;
        }

        @Override
        public String getItem(int position) {
            return accounts[position];
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the name's hash, so two equal names share an id.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused and only their text is replaced.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_item_sync_account, parent, false);
            }

            final TextView textView = (TextView) convertView;
            textView.setText(getItem(position));


            return convertView;
        }
    }

    private AccountAdapter accountAdapter;

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String account = SelectSyncLoginFragment.this.accountAdapter.getItem(position);
            // The account is saved before validation, so it stays set even if the check fails.
            Settings.setDriveAccount(account);

            SyncAdapter.setupAsync(SelectSyncLoginFragment.this.getActivity());
            // The Pair holds the success runnable first and the failure runnable second.
            asyncTask = DriveHelper.getValidateAuthorizationAsyncTask(SelectSyncLoginFragment.this.getActivity(), account, new Pair(new Runnable() {
                @Override
                public void run() {
                    SelectSyncLoginFragment.this.nextPage();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SelectSyncLoginFragment.this.cancelDialog();
                    Toast.makeText(SelectSyncLoginFragment.this.getActivity(), R.string.toast_auth_io_error, Toast.LENGTH_LONG).show();
                }
            }));
            // An empty Void array is passed because the task takes no parameters.
            asyncTask.execute(new Void[0]);

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.setting_account));
            progressDialog.setIndeterminate(true);
            // Canceling the dialog, by the user or through cancelDialog, also cancels the task,
            // interrupting it if it is still running.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    if (SelectSyncLoginFragment.this.asyncTask != null) {
                        SelectSyncLoginFragment.this.asyncTask.cancel(true);
                    }
                }
            });
            progressDialog.show();
        }
    };


    private View.OnClickListener onNewAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AccountManager accountMgr = AccountManager.get(SelectSyncLoginFragment.this.getActivity());
            accountMgr.addAccount("com.google", "ah", null, new Bundle(), SelectSyncLoginFragment.this.getActivity(), new AccountManagerCallback<Bundle>() {
                public void run(AccountManagerFuture<Bundle> future) {

                }
            }, null);
        }
    };

    /**
     * Asks for confirmation before declining backup; the cancel button only dismisses the dialog.
     */
    private View.OnClickListener onNoBackupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.verify_dont_backup_title)
                    .setMessage(R.string.verify_dont_backup_message)
                    .setPositiveButton(R.string.confirm_no_backup,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Settings.clearDriveAccount(getActivity());
                                    // Example: with totalPages 2 in first setup, the upgrade
                                    // progress page is built with index 1.
                                    if (SelectSyncLoginFragment.this.settingUp) {
                                        ((WelcomeActivity) getActivity())
                                                .stepFragment(UpgradeProgressFragment
                                                                .newInstance(totalPages
                                                                        - 1),
                                                        "UpgradeProgressFragment");
                                    } else {
                                        getActivity().finish();
                                    }

                                }
                            })


                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {

                                }
                            });

            // Showing a dialog over a finishing activity can fail to attach to its window, so the
            // dialog is skipped then.
            if (!getActivity().isFinishing()) {
                alert.show();
            }
        }
    };
}
