/*
 * Shows the online backup subscription offer and lets the user buy it or decline. The subscription
 * entry comes from TagManagerHelper when the view is created, and its trial days, text overrides
 * and price fill the layout. Buying hands the entry to Store, with the activity as billing
 * observer. Declining asks for confirmation, clears the Drive account, and then either continues
 * to upgrade progress during setup or finishes the activity. onAttach registers the fragment with
 * WelcomeActivity, and updatePrice can be called again once the price is known.
 */
package com.zaldavio.vault.welcome.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.welcome.WelcomeActivity;

public class SyncSelectPlanFragment extends PageFragment {

    public static final String TAG = "SyncSelectPlanFragment";
    /**
     * Set in onCreateView, then read by the subscribe click and by updatePrice.
     */
    Store.CatalogEntry subscription;


    public static SyncSelectPlanFragment newInstance(int totalPages, int currentPage, boolean isSettingUp) {
        SyncSelectPlanFragment syncSelectPlanFragment = new SyncSelectPlanFragment();
        syncSelectPlanFragment.setArguments(buildBundle(R.string.online_backup, totalPages, currentPage, isSettingUp));
        return syncSelectPlanFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        final WelcomeActivity welcomeActivity = (WelcomeActivity) getActivity();
        welcomeActivity.getSupportActionBar().show();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_sync_plan, group, false);
        subscription = TagManagerHelper.getSubscriptionItem();
        // The trial line is filled only for a positive trial length; for example, 7 formats the
        // n_days_trial string with 7.
        if (subscription.daysTrial > 0) {
            TextView trialPeriod = (TextView) view.findViewById(R.id.trial_period);
            trialPeriod.setText(String.format(getActivity().getString(R.string.n_days_trial), subscription.daysTrial));
        }
        // Each of these texts is replaced asynchronously by the named value when that value
        // arrives non-empty. Otherwise the layout's own text stays.
        setText(view, R.id.subscription_title, "subscription_title");
        setText(view, R.id.backup_item_title, "backup_item_title");
        setText(view, R.id.backup_item_description, "backup_item_description");
        setText(view, R.id.features_item_title, "features_item_title");
        setText(view, R.id.features_item_description, "features_item_description");
        final TextView description = (TextView) view.findViewById(R.id.description);
        description.setText(Html.fromHtml(getString(R.string.sync_description)));
        view.findViewById(R.id.subscribe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase source label differs between setup and backup settings. The
                // activity must implement BillingResultObserver for the cast to succeed.
                Store.buyItem(getActivity(), subscription,
                        settingUp ? "Welcome" : "Backup Settings",
                        (BillingResultObserver) getActivity());
            }
        });
        updatePrice();
        view.findViewById(R.id.noSync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.verify_dont_backup_title)
                        .setMessage(R.string.verify_dont_backup_message)
                        .setPositiveButton(R.string.confirm_no_backup, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Settings.clearDriveAccount(getActivity());
                                if(settingUp) {
                                    // During setup, the flow continues at the page before last;
                                    // for example, totalPages 5 gives page 4.
                                    welcomeActivity.stepFragment(UpgradeProgressFragment.newInstance(totalPages - 1),
                                            "UpgradeProgressFragment");
                                } else {
                                    getActivity().finish();
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                // The dialog is skipped while the activity is finishing. The Drive account is
                // cleared only when the user confirms.
                if (!getActivity().isFinishing()) {
                    adb.show();
                }
            }
        });
        return view;
    }

    /**
     * The result is posted to the view, so the TextView is updated on the view's thread. An empty
     * result leaves the existing text in place.
     */
    private void setText(final ViewGroup view, final int viewId, String resourceName) {
        TagManagerHelper.getValue(new TagManagerHelper.ResultListener<String>(String.class, resourceName) {
            @Override
            public void onResult(final String result) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        if(!result.isEmpty()) {
                            TextView textView = (TextView) view.findViewById(viewId);
                            textView.setText(result);
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        // Registers this fragment with the activity, which needs WelcomeActivity as the host.
        super.onAttach(activity);
        ((WelcomeActivity) activity).setSyncSelectPlanFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the price each time the page resumes, because the price may only become known
        // after the view was built.
        updatePrice();
    }

    /**
     * Does nothing until both the view and the formatted price exist. Then it shows the price and
     * reveals the per-month label.
     */
    public void updatePrice() {
        ViewGroup v = (ViewGroup) getView();
        if (v != null && subscription.priceFormatted != null) {
            ((TextView) v.findViewById(R.id.price)).setText(subscription.priceFormatted);
            v.findViewById(R.id.perMo).setVisibility(View.VISIBLE);
        }
    }
}
