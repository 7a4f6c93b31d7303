/*
 * Reports store activity to two analytics services at once: each public track method logs a
 * Crashlytics Answers event and then sends a Google Analytics enhanced-ecommerce hit through the
 * tracker from Analytics.getTracker. Every reported price is the catalog price converted from
 * micros and scaled by PUBLISHER_SHARE, so revenue figures are the publisher's share rather than
 * the list price. Subscription purchases also derive a billing month from the order ID suffix, and
 * refunds drop that suffix. The nested UserType and BackupStatus classes turn Store and Settings
 * state into fixed label strings.
 */
package com.zaldavio.store;

import android.content.Context;

import com.android.easytracker.Analytics;
import com.crashlytics.android.answers.AddToCartEvent;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.crashlytics.android.answers.StartCheckoutEvent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.zaldavio.settings.Settings;

import java.math.BigDecimal;
import java.util.Currency;

public class StoreAnalytics {
    private static String CATEGORY_STORE = "Store";
    /**
     * Fraction of the list price counted as revenue; with priceMicros 2,990,000 the reported price
     * is 2.99 × 0.7 = 2.093.
     */
    private static final double PUBLISHER_SHARE = 0.7;

    public static void trackRefund(Context context, Store.CatalogEntry entry){
        // The transaction ID is the order ID up to the first "..", so an order ID "A..3" is
        // refunded as "A"; an ID without ".." is used whole.
        ProductAction action = new ProductAction("refund").setTransactionId(entry.purchase.getOrderId().split("\\.\\.")[0]);
        HitBuilders.EventBuilder builder =
                new HitBuilders.EventBuilder()
                        .setProductAction(action)
                        .setNonInteraction(true)
                        .setCategory("Ecommerce")
                        .setAction("Refund");
        Tracker tracker = Analytics.getTracker(context);
        // The screen name is set on the tracker before send, so this non-interaction refund hit is
        // recorded under "refund".
        tracker.setScreenName("refund");
        tracker.send(builder.build());
    }

    /**
     * Builds the single-unit product shared by the click, subscription and purchase hits; the SKU
     * serves as both ID and name, and the price is the publisher share computed the same way as in
     * the Answers events.
     */
    private static Product getProduct(Store.CatalogEntry entry) {
        return new Product()
                .setId(entry.sku)
                .setName(entry.sku)
                .setPrice((entry.priceMicros / 1000000d) * PUBLISHER_SHARE)
                .setQuantity(1);
    }

    public static void trackItemImpression(Context context, Store.CatalogEntry entry, String name) {
        AddToCartEvent event = new AddToCartEvent()
                .putItemPrice(BigDecimal.valueOf((entry.priceMicros / 1000000d) * PUBLISHER_SHARE))
                .putItemName(context.getString(entry.nameId))
                .putItemType("Subscription")
                .putItemId(entry.sku);
        // Currency is attached only when the entry has one; otherwise the Answers event goes out
        // without a currency.
        if(entry.currency != null) event.putCurrency(Currency.getInstance(entry.currency));
        Answers.getInstance().logAddToCart(event);
        // This product carries only ID and display name, with no price, and is added as an
        // impression in the "Upgrade Screen" list of a screen view hit.
        Product prod = new Product()
                .setId(entry.sku)
                .setName(context.getString(entry.nameId));
        HitBuilders.ScreenViewBuilder builder =
                new HitBuilders.ScreenViewBuilder()
                        .addImpression(prod, "Upgrade Screen");
        Tracker tracker = Analytics.getTracker(context);
        tracker.setScreenName(name);
        tracker.send(builder.build());
    }

    public static void trackBuyClick(Context context, Store.CatalogEntry entry, String name){
        // Logged as a checkout start for one item at the publisher-share price.
        Answers.getInstance().logStartCheckout(new StartCheckoutEvent()
                .putTotalPrice(BigDecimal.valueOf((entry.priceMicros / 1000000d) * PUBLISHER_SHARE))
                .putCurrency(Currency.getInstance(entry.currency))
                .putItemCount(1));
        Product prod = getProduct(entry);
        // A click action tagged with the "Buy Button" list, sent together with the product on a
        // screen view under the caller's screen name.
        ProductAction pa = new ProductAction(ProductAction.ACTION_CLICK)
                .setProductActionList("Buy Button");
        HitBuilders.ScreenViewBuilder builder =
                new HitBuilders.ScreenViewBuilder()
                        .addProduct(prod)
                        .setProductAction(pa);
        Tracker tracker = Analytics.getTracker(context);
        tracker.setScreenName(name);
        tracker.send(builder.build());
    }

    public static void trackSubscription(Context context, Store.CatalogEntry entry, String name) {
        Answers.getInstance().logPurchase(new PurchaseEvent()
                .putItemPrice(BigDecimal.valueOf((entry.priceMicros / 1000000d) * PUBLISHER_SHARE))
                .putCurrency(Currency.getInstance(entry.currency))
                .putItemName(context.getString(entry.nameId))
                .putItemType("Subscription")
                .putItemId(entry.sku)
                .putSuccess(true));

        // The full order ID, suffix included, is the transaction ID, so IDs differing only in the
        // ".." suffix count as separate transactions.
        String transactionId = entry.purchase.getOrderId();
        Product prod = getProduct(entry);
        // The number after ".." becomes the variant plus 2: "A..0" gives "Month 2" and "A..4"
        // gives "Month 6"; with no ".." the variant is "Month 1". A non-numeric suffix makes new
        // Integer throw NumberFormatException.
        String[] months = transactionId.split("\\.\\.");
        if(months.length > 1) {
            prod.setVariant("Month " + (new Integer(months[1]) + 2));
        } else {
            prod.setVariant("Month 1");
        }

        // Revenue equals the single item's publisher-share price, and the caller's name becomes
        // the affiliation rather than the screen name.
        ProductAction pa = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionRevenue((entry.priceMicros / 1000000d) * PUBLISHER_SHARE)
                .setTransactionAffiliation(name);
        HitBuilders.ScreenViewBuilder builder =
                new HitBuilders.ScreenViewBuilder()
                        .addProduct(prod)
                        .setProductAction(pa);
        Tracker tracker = Analytics.getTracker(context);
        // Sets the "&cu" currency parameter on the tracker before sending, so the transaction
        // revenue is read in the entry's currency; the value stays set on that tracker for later
        // hits.
        tracker.set("&cu", entry.currency);
        tracker.setScreenName("transaction");
        tracker.send(builder.build());
    }

    /**
     * Same flow as trackSubscription for one-time items, except the SKU is the Answers item name,
     * the type is "In App Purchase" and no month variant is set.
     */
    public static void trackPurchase(Context context, Store.CatalogEntry entry, String name) {
        Answers.getInstance().logPurchase(new PurchaseEvent()
                        .putItemPrice(BigDecimal.valueOf((entry.priceMicros / 1000000d) * PUBLISHER_SHARE))
                        .putCurrency(Currency.getInstance(entry.currency))
                        .putItemName(entry.sku)
                        .putItemType("In App Purchase")
                        .putItemId(entry.sku)
                        .putSuccess(true));

        String transactionId = entry.purchase.getOrderId();
        Product prod = getProduct(entry);
        ProductAction pa = new ProductAction(ProductAction.ACTION_PURCHASE)
                .setTransactionId(transactionId)
                .setTransactionRevenue((entry.priceMicros / 1000000d) * PUBLISHER_SHARE)
                .setTransactionAffiliation(name);
        HitBuilders.ScreenViewBuilder builder =
                new HitBuilders.ScreenViewBuilder()
                        .addProduct(prod)
                        .setProductAction(pa);
        Tracker tracker = Analytics.getTracker(context);
        tracker.set("&cu", entry.currency);
        tracker.setScreenName("transaction");
        tracker.send(builder.build());
    }

    /**
     * Labels describing a user's payment state.
     */
    public static class UserType {
        public static final String FREE = "free";
        public static final String TRIAL = "in trial";
        public static final String PAID = "paid";
        public static final String SUBSCRIBED = "subscribed";

        public static String getUserType(Context context) {
            // Checked in priority order: a backup subscription wins over any other purchase, which
            // wins over an active trial, so a subscriber who is also in trial is reported as
            // "subscribed".
            return Store.hasBackupSubscription(context) ? SUBSCRIBED :
                    Store.hasPurchasedSomething() ? PAID :
                            Settings.isTrialActive() ? TRIAL : FREE;
        }
    }

    public static class BackupStatus {
        public static final String HAS_BACKUP = "has backup";
        public static final String NO_BACKUP = "no backup";

        /**
         * Reflects only the backup subscription; other purchases still give "no backup".
         */
        public static String getBackupStatus(Context context) {
            return Store.hasBackupSubscription(context) ? HAS_BACKUP : NO_BACKUP;
        }
    }

}
