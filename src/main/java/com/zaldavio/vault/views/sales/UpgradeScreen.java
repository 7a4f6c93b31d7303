/*
 * Builds a full-screen upgrade offer, either the plain one or the end-of-trial variant, and lays
 * it over the activity's content. show and showEndTrialIfNeeded create the screen with a
 * back-press observable, and the screen registers with it so the back key closes it. setup then
 * reads catalog entries and tag-manager flags to choose which item each button buys and which
 * prices it shows. remove is the shared exit: it records that the end-of-trial offer was
 * dismissed, detaches the view and unregisters from the observable.
 */
package com.zaldavio.vault.views.sales;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.store.StoreAnalytics;
import com.zaldavio.tagmanger.TagManagerHelper;

import java.text.NumberFormat;

public class UpgradeScreen extends ScrollView implements MainActivity.OnBackListener {
    private OnBackPressedObservable onBackPressedObservable;
    /**
     * When true, the headline text, the purchase labels and remove() all switch to their
     * end-of-trial behavior.
     */
    private boolean endTrial;

    public UpgradeScreen(Context context) {
        super(context);
        setup(context);
    }

    public UpgradeScreen(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    public UpgradeScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public UpgradeScreen(Context context, OnBackPressedObservable onBackPressedObservable,
                         boolean endTrial) {
        super(context);
        this.onBackPressedObservable = onBackPressedObservable;
        this.endTrial = endTrial;
        // Registration happens before setup, so the finished screen already receives back presses;
        // remove() undoes it.
        onBackPressedObservable.registerOnBackListener(this);
        setup(context);
    }

    public static void show(Activity context, OnBackPressedObservable onBackPressedObservable) {
        show(context, onBackPressedObservable, false);
    }

    private static void show(Activity context, OnBackPressedObservable onBackPressedObservable,
                             boolean endTrial) {
        UpgradeScreen upgradeScreen =
                new UpgradeScreen(context, onBackPressedObservable, endTrial);
        upgradeScreen.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        context.addContentView(upgradeScreen,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Shows the end-of-trial offer only when four conditions hold: a trial was started (start time
     * above zero), it is no longer active, its offer was never dismissed, and no backup
     * subscription is owned. The screen is posted to the UI thread, so true means it was
     * scheduled, not that it is already on screen.
     */
    public static boolean showEndTrialIfNeeded(final Activity context,
                                               final OnBackPressedObservable onBackPressedObservable) {
        boolean shown;
        if (Settings.getBackupTrialStartTime() > 0
                && !Settings.isBackupTrialActive()
                && !Settings.getTrialEndViewDismissed()
                && !Store.hasBackupSubscription(context)) {
            context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    show(context, onBackPressedObservable, true);
                }
            });
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    private void setup(final Context context) {
        inflate(context, R.layout.page_upgrade, this);
        setLayoutParams(
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        final Button upgrade = (Button) findViewById(R.id.upgrade);
        final Button annualUpgrade = (Button) findViewById(R.id.upgrade_annual);
        final Store.CatalogEntry subscriptionItem =
                Store.getItem(Store.ITEM_BACKUP_SUBSCRIPTION_10.sku);
        final Store.CatalogEntry annualSubscriptionItem =
                TagManagerHelper.getAnnualSubscriptionItem();
        // When this flag is true the main button buys the monthly item; otherwise it buys the
        // annual item.
        final boolean upgradeMonthEnabled =
                TagManagerHelper.getBooleanBlocking("upgrade_month_enabled_2", 0,
                        true);
        // Feeds only the purchase and impression labels, for example "End Trial - 14 days" when
        // the value is 14.
        final long trialLengthInDays =
                TagManagerHelper.getLongBlocking("days_full_trial", 0, -1);

        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The Runnable handed to the store closes this screen through remove(). The
                // context is cast to both Activity and BillingResultObserver, so it must be both.
                Store.buyItem((Activity) context,
                        upgradeMonthEnabled ? subscriptionItem : annualSubscriptionItem,
                        !endTrial ? "Upgrade" : "End Trial - " + trialLengthInDays + " days",
                        new Runnable() {
                            @Override public void run() {
                                remove();
                            }
                        }, (BillingResultObserver) context);
            }
        });
        annualUpgrade.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Store.buyItem((Activity) context, annualSubscriptionItem,
                        !endTrial ? "Upgrade" : "End Trial - " + trialLengthInDays + " days",
                        new Runnable() {
                            @Override public void run() {
                                remove();
                            }
                        }, (BillingResultObserver) context);
            }
        });
        // The impression is always recorded against the monthly item, whichever item the buttons
        // end up buying.
        StoreAnalytics.trackItemImpression(context, subscriptionItem,
                (!endTrial) ? "Upgrade" : "End Trial - " + trialLengthInDays + " days");

        if (endTrial) {
            ((TextView) findViewById(R.id.upgrade_headline)).setText(R.string.thanks_for_trying);
            ((TextView) findViewById(R.id.upgrade_description)).setText(
                    R.string.upgrade_today_continue);
        }

        upgrade.setText(context.getString(R.string.n_per_month, subscriptionItem.priceFormatted));

        if (TagManagerHelper.getBooleanBlocking("upgrade_annual_enabled", 0,
                false)) {
            // Converts micros to a monthly figure: an annual price of 60,000,000 micros is 60.0
            // per year, so 5.0 per month, formatted in the default locale's currency.
            double annualPriceMonthlyD =
                    annualSubscriptionItem.priceMicros / 1000000D / 12.0D;
            String annualPriceMonthly =
                    NumberFormat.getCurrencyInstance().format(annualPriceMonthlyD);
            findViewById(R.id.annually_text).setVisibility(VISIBLE);
            if (upgradeMonthEnabled) {
                TextView saveAnnually = (TextView) findViewById(R.id.save_annually);
                // Savings relative to the monthly price, truncated by the int cast: 5.0 per month
                // against a 10,000,000-micro monthly price gives (1 − 0.5) × 100 = 50.
                int savingsPercent = (int) ((1.0D - annualPriceMonthlyD / (
                        subscriptionItem.priceMicros / 1000000D)) * 100D);
                saveAnnually.setText(context.getString(R.string.save_percent, savingsPercent));
                findViewById(R.id.annual).setVisibility(VISIBLE);
                annualUpgrade.setText(context.getString(R.string.n_per_month, annualPriceMonthly));
            } else {
                // With the monthly option off, the main button buys the annual item, so its label
                // shows the annual price per month and the separate annual row is not revealed.
                upgrade.setText(context.getString(R.string.n_per_month, annualPriceMonthly));
            }

        }

        findViewById(R.id.no_thanks).setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                remove();
            }
        });
    }

    /**
     * Must run while the screen is attached and the observable is still set. It clears that
     * reference, so it is a one-time teardown. Marking the end-of-trial view dismissed keeps
     * showEndTrialIfNeeded from offering it again.
     */
    private void remove() {
        if (endTrial) {
            Settings.setTrialEndViewDismissed();
        }
        ((ViewGroup) getParent()).removeView(UpgradeScreen.this);
        onBackPressedObservable.removeOnBackClickListener(this);
        onBackPressedObservable = null;
    }

    /**
     * Back closes the screen through the same teardown as the decline button, and the method
     * returns true.
     */
    @Override public boolean onBackPressed() {
        remove();
        return true;
    }
}
