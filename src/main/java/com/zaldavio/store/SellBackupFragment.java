/*
 * Subscription sales page shown inside WelcomeActivity. It hides the action bar, shows the trial
 * length and the formatted price, and offers a subscribe button that starts a purchase through
 * Store. While the view exists, a Timer steps a ViewAnimator through five statistic cards every
 * five seconds, and onDestroyView cancels it. The price is refreshed on every resume because it is
 * only known once the store has loaded the subscription's price.
 */
package com.zaldavio.store;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.google.android.gms.tagmanager.Container;
import com.zaldavio.lightspeed.R;
import com.zaldavio.store.views.ScareStatsView;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.welcome.WelcomeActivity;
import com.zaldavio.vault.welcome.pages.SyncSelectPlanFragment;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives trial, price and purchase handling on top of the plan-selection page it extends.
 */
public class SellBackupFragment extends SyncSelectPlanFragment {

    Button subscribeButton;
    /**
     * Read from TagManagerHelper each time the view is created.
     */
    Store.CatalogEntry subscription;
    /** Cycles the stats while the view exists; cancelled when the view is destroyed. */
    private Timer statsTimer;

    public static SellBackupFragment newInstance(int totalPages, int currentPage, boolean isSettingUp) {
        SellBackupFragment fragment = new SellBackupFragment();
        Bundle args = buildBundle(R.string.online_backup, totalPages, currentPage, isSettingUp);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a WelcomeActivity, since its support action bar is hidden here.
        WelcomeActivity welcomeActivity = (WelcomeActivity) getActivity();
        welcomeActivity.getSupportActionBar().hide();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_subscribe, container, false);
        subscription = TagManagerHelper.getSubscriptionItem();
        // With a trial of, say, 7 days, the subtitle is filled from n_days_trial with 7. With 0 it
        // keeps the layout text.
        if (subscription.daysTrial > 0) {
            ((TextView) view.findViewById(R.id.subtitle)).setText(String.format(getActivity().getString(R.string.n_days_trial), subscription.daysTrial));
        }

        subscribeButton = (Button) view.findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The host activity must implement BillingResultObserver. The label passed to the
                // purchase is "Welcome" during setup and "Backup Settings" otherwise.
                Store.buyItem(getActivity(), subscription, settingUp ? "Welcome" : "Backup Settings", (BillingResultObserver) getActivity());
            }
        });
        // getView() returns null until onCreateView has returned, so the price is shown by the
        // call in onResume.
        updatePrice();

        setupSwitcher(view);
        return view;
    }

    private void setText(ViewGroup view, Container container, int viewId, String resourceName) {
        String text = container.getString(resourceName);
        if (!"".equals(text)) {
            TextView textView = (TextView) view.findViewById(viewId);
            textView.setText(text);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // Registers this page with the host activity.
        super.onAttach(activity);
        ((WelcomeActivity) activity).setSyncSelectPlanFragment(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        updatePrice();
    }

    @Override
    public void onDestroyView() {
        // Stops the ticks so nothing more is posted to a destroyed view. The timer is created in
        // setupSwitcher during onCreateView.
        statsTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void updatePrice() {
        ViewGroup v = (ViewGroup) getView();
        // Until the store has a formatted price, the button keeps its layout text.
        if (v != null && subscription.priceFormatted != null) {
            Button subscribeButton = (Button) v.findViewById(R.id.subscribeButton);
            subscribeButton.setText(subscription.priceFormatted);
        }
    }

    private void setupSwitcher(View view) {
        final ViewAnimator statsSwitcher = (ViewAnimator) view.findViewById(R.id.statsSwitcher);
        // Cards are shown in the order they are added.
        statsSwitcher.addView(new ScareStatsView(getActivity(), "113 phones", "are lost or stolen every minute."));
        statsSwitcher.addView(new ScareStatsView(getActivity(), "70 million", "phones lost each year, with only 7% recovered."));
        statsSwitcher.addView(new ScareStatsView(getActivity(), "43%", "of data lost is due to hardware failure."));
        statsSwitcher.addView(new ScareStatsView(getActivity(), "1 in 5", "people feel they have had their privacy violated on their phone."));
        statsSwitcher.addView(new ScareStatsView(getActivity(), "96%", "of lost smartphones are accessed by the finders of the devices."));
        statsSwitcher.setInAnimation(getActivity(), R.anim.fade_in);
        statsSwitcher.setOutAnimation(getActivity(), R.anim.fade_out);

        // Cycle through the stats every five seconds
        (statsTimer = new Timer()).schedule(new TimerTask() {
            // The first tick comes after 5000 ms, and later ticks follow every 5000 ms on the
            // Timer's own thread.
            @Override
            public void run() {
                // showNext must run on the UI thread, hence the post. After the fifth card it
                // wraps back to the first.
                statsSwitcher.post(new Runnable() {
                    @Override
                    public void run() {
                        statsSwitcher.showNext();
                    }
                });
            }
        }, 5000, 5000);
    }
}
