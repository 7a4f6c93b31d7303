package com.zaldavio.store;

import android.app.Activity;
import android.content.Context;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.zaldavio.lightspeed.Keys;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.helpers.DebugLog;

import java.util.Arrays;

/**
 * The items on sale, what the user owns of them, and the purchase flow. Ownership and prices come
 * from the inventory that BillingController loads; a purchase made in this process marks its entry
 * owned at once.
 *
 * A backup subscription unlocks every paid feature (backup without limit, camera, slideshow, more
 * vaults). Any purchase removes the ads.
 */
public class Store {
    private static final int PURCHASE_REQUEST_CODE = 10001;
    private static final String SKU_PREFIX_DISABLE_ADS = "disable_ads";
    private static final String SKU_PART_ANNUAL = "annual";

    public static class CatalogEntry {
        public final String sku;
        /**
         * String resource with the item's name.
         */
        public final int nameId;
        /**
         * A subscription is bought through the subscription flow; anything else is a one-time
         * purchase.
         */
        public final boolean subscription;
        public final boolean yearly;
        /**
         * Days of free trial the store grants before the first charge; 0 for none.
         */
        public final int daysTrial;

        // Filled by loadPrices once the store has sent the item's details; priceFormatted and
        // currency stay null (and priceMicros 0) until then.
        public volatile String priceFormatted;
        public volatile long priceMicros;
        public volatile String currency;

        /**
         * The purchase when the user owns the item, otherwise null.
         */
        public volatile Purchase purchase;

        CatalogEntry(String sku, int nameId, boolean subscription, boolean yearly, int daysTrial) {
            this.sku = sku;
            this.nameId = nameId;
            this.subscription = subscription;
            this.yearly = yearly;
            this.daysTrial = daysTrial;
        }
    }

    public static final CatalogEntry ITEM_BACKUP_SUBSCRIPTION_4 =
            new CatalogEntry("backup_subscription_4", R.string.store_item_backup_subscription, true, false, 7);
    public static final CatalogEntry ITEM_BACKUP_SUBSCRIPTION_10 =
            new CatalogEntry("backup_subscription_10", R.string.store_item_backup_subscription, true, false, 7);
    public static final CatalogEntry ITEM_BACKUP_SUBSCRIPTION_ANNUAL_4 =
            new CatalogEntry("backup_subscription_annual_4", R.string.store_item_backup_subscription_annual, true, true, 7);
    public static final CatalogEntry ITEM_DISABLE_ADS_4 =
            new CatalogEntry("disable_ads_4", R.string.store_item_disable_ads, false, false, 0);

    /**
     * Every known item; BillingController asks the store about each of these SKUs. getItem adds
     * any other SKU it is asked for.
     */
    public static volatile CatalogEntry[] mItemCatalog = {
            ITEM_BACKUP_SUBSCRIPTION_4,
            ITEM_BACKUP_SUBSCRIPTION_10,
            ITEM_BACKUP_SUBSCRIPTION_ANNUAL_4,
            ITEM_DISABLE_ADS_4
    };

    /**
     * The catalogue entry for a SKU. A SKU not in the catalogue (one named by the Tag Manager
     * container) gets a new entry, typed by the catalogue's naming: "disable_ads..." is a one-time
     * purchase, anything else a backup subscription, yearly when the name holds "annual".
     */
    public static synchronized CatalogEntry getItem(String sku) {
        for (CatalogEntry entry : mItemCatalog) {
            if (entry.sku.equals(sku)) {
                return entry;
            }
        }
        CatalogEntry entry;
        if (sku.startsWith(SKU_PREFIX_DISABLE_ADS)) {
            entry = new CatalogEntry(sku, R.string.store_item_disable_ads, false, false, 0);
        } else if (sku.contains(SKU_PART_ANNUAL)) {
            entry = new CatalogEntry(sku, R.string.store_item_backup_subscription_annual, true, true, 0);
        } else {
            entry = new CatalogEntry(sku, R.string.store_item_backup_subscription, true, false, 0);
        }
        CatalogEntry[] catalog = Arrays.copyOf(mItemCatalog, mItemCatalog.length + 1);
        catalog[catalog.length - 1] = entry;
        mItemCatalog = catalog;
        return entry;
    }

    /**
     * Blocks up to about 2 seconds while no inventory is loaded, so call it off the UI thread
     * where possible.
     */
    public static boolean hasBackupSubscription(Context context) {
        waitForInventory();
        for (CatalogEntry entry : mItemCatalog) {
            if (entry.subscription && entry.purchase != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasCamera(Context context) {
        return hasBackupSubscription(context);
    }

    public static boolean hasSlideShow(Context context) {
        return hasBackupSubscription(context);
    }

    public static boolean hasUnlimitedVaults(Context context) {
        return hasBackupSubscription(context);
    }

    public static boolean hasPurchasedSomething() {
        waitForInventory();
        for (CatalogEntry entry : mItemCatalog) {
            if (entry.purchase != null) {
                return true;
            }
        }
        return false;
    }

    public static boolean shouldShowAds() {
        return !hasPurchasedSomething();
    }

    /**
     * Takes ownership from a loaded inventory (BillingController's live query or its cached copy),
     * then the prices it carries.
     */
    public static void loadInventory(Inventory inventory) {
        for (CatalogEntry entry : mItemCatalog) {
            entry.purchase = inventory.getPurchase(entry.sku);
        }
        loadPrices(inventory);
    }

    /**
     * Entries the inventory has no details for keep the prices they had.
     */
    public static void loadPrices(Inventory inventory) {
        for (CatalogEntry entry : mItemCatalog) {
            SkuDetails details = inventory.getSkuDetails(entry.sku);
            if (details != null) {
                entry.priceMicros = details.getPriceAmountMicros();
                entry.currency = details.getPriceCurrencyCode();
                entry.priceFormatted = details.getPrice();
            }
        }
    }

    public static void buyItem(Activity activity, CatalogEntry entry, String source, BillingResultObserver observer) {
        buyItem(activity, entry, source, null, observer);
    }

    /**
     * Runs the store's purchase flow for entry. The observer (normally the activity) gets the
     * billing helper so it can pass the purchase screen's result back to it. On a successful
     * purchase the entry becomes owned and onBought (may be null) runs on the UI thread; a failed
     * or cancelled purchase changes nothing. source names the screen the purchase started from,
     * for analytics.
     */
    public static void buyItem(final Activity activity, final CatalogEntry entry, final String source,
                               final Runnable onBought, BillingResultObserver observer) {
        // The store analytics need the price's currency, known only once prices are loaded.
        if (entry.currency != null) {
            StoreAnalytics.trackBuyClick(activity, entry, source);
        }

        final IabHelper iabHelper = new IabHelper(activity, Keys.BASE64_PUBLIC_KEY);
        observer.setIabHelper(iabHelper);

        final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                iabHelper.dispose();
                if (result.isFailure() || purchase == null) {
                    DebugLog.log(DebugLog.Tag.BILLING, "purchase of " + entry.sku + " failed: " + result);
                    return;
                }
                DebugLog.log(DebugLog.Tag.BILLING, "purchased " + entry.sku);
                entry.purchase = purchase;
                if (entry.currency != null) {
                    if (entry.subscription) {
                        StoreAnalytics.trackSubscription(activity, entry, source);
                    } else {
                        StoreAnalytics.trackPurchase(activity, entry, source);
                    }
                }
                if (onBought != null) {
                    activity.runOnUiThread(onBought);
                }
            }
        };

        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (result.isFailure()) {
                    DebugLog.log(DebugLog.Tag.BILLING, "purchase setup failed: " + result);
                    iabHelper.dispose();
                    return;
                }
                if (entry.subscription) {
                    iabHelper.launchSubscriptionPurchaseFlow(activity, entry.sku, PURCHASE_REQUEST_CODE,
                            purchaseFinishedListener, "");
                } else {
                    iabHelper.launchPurchaseFlow(activity, entry.sku, PURCHASE_REQUEST_CODE,
                            purchaseFinishedListener, "");
                }
            }
        });
    }

    /**
     * Waits (through BillingController.owns, at most about 2 seconds) until an inventory is
     * loaded; loadInventory has then filled each entry's purchase. A purchase made in this
     * process is on its entry as well.
     */
    private static void waitForInventory() {
        BillingController.owns(ITEM_BACKUP_SUBSCRIPTION_4.sku);
    }
}
