/*
 * Reads remotely configured values from the Google Tag Manager container held by
 * ContainerHolderSingleton. The blocking getters poll for the container up to a wait time and fall
 * back to the caller's default when none is ready or only the default container is loaded; the
 * item getters use them to choose store SKUs. The listener path instead answers at once if a
 * container exists, or queues the listener in a shared static list until processQueuedRequests is
 * called once the container is available.
 */
package com.zaldavio.tagmanger;

import com.google.android.gms.tagmanager.Container;
import com.google.android.gms.tagmanager.ContainerHolder;
import com.zaldavio.store.Store;

import java.util.ArrayList;

public class TagManagerHelper {

    /**
     * Listeners waiting for a container; filled by getValue and drained by processQueuedRequests.
     */
    private static ArrayList<ResultListener> queuedRequests = new ArrayList<>();

    public static Store.CatalogEntry getSubscriptionItem() {
        // A wait time of 0 checks the container once without sleeping, so the built-in SKU is used
        // whenever the container is not loaded yet.
        String subscriptionSku = getStringBlocking(TagManagerKeys.SUBSCRIPTION_SKU_2, 0, Store.ITEM_BACKUP_SUBSCRIPTION_4.sku);
        // An empty SKU from the container also falls back to the built-in SKU before the catalog
        // lookup.
        if(subscriptionSku.equals("")) {
            subscriptionSku = Store.ITEM_BACKUP_SUBSCRIPTION_4.sku;
        }

        return Store.getItem(subscriptionSku);
    }

    public static Store.CatalogEntry getAnnualSubscriptionItem() {
        String subscriptionSku = getStringBlocking(TagManagerKeys.ANNUAL_SUBSCRIPTION_SKU_2, 0, Store.ITEM_BACKUP_SUBSCRIPTION_ANNUAL_4.sku);
        if(subscriptionSku.equals("")) {
            subscriptionSku = Store.ITEM_BACKUP_SUBSCRIPTION_ANNUAL_4.sku;
        }

        return Store.getItem(subscriptionSku);
    }

    public static Store.CatalogEntry getDisableAdsItem() {
        String disableAdsSku = getStringBlocking(TagManagerKeys.DISABLE_ADS_SKU, 0, Store.ITEM_DISABLE_ADS_4.sku);
        if(disableAdsSku.equals("")) {
            disableAdsSku = Store.ITEM_DISABLE_ADS_4.sku;
        }

        return Store.getItem(disableAdsSku);
    }

    /**
     * Gets values from google tagmanager.
     * if tagmanager fails to fetch within waitTime, the default value is returned
     * @param key tagmanager key to get
     * @param waitTime milliseconds to wait for a tagmanager value
     * @param defaultValue value to return if tag manager doesn't get anything
     * @return value if tagmanager set it, default value otherwise
     */
    public static long getLongBlocking(String key, long waitTime, long defaultValue) {
        Container c = getContainerBlocking(waitTime);
        // Once a non-default container is present its value is returned as is; defaultValue is not
        // used for a key the container lacks.
        if(c == null || c.isDefault()) {return defaultValue;}

        return c.getLong(key);
    }

    public static String getStringBlocking(String key, long waitTime, String defaultValue) {
        Container c = getContainerBlocking(waitTime);
        if(c == null || c.isDefault()) {return defaultValue;}
        return c.getString(key);
    }

    public static boolean getBooleanBlocking(String key, long waitTime, boolean defaultValue) {
        Container c = getContainerBlocking(waitTime);
        if(c == null || c.isDefault()) {return defaultValue;}
        return c.getBoolean(key);
    }

    public static double getDoubleBlocking(String key, long waitTime, double defaultValue) {
        Container c = getContainerBlocking(waitTime);
        if(c == null || c.isDefault()) {return defaultValue;}
        return c.getDouble(key);
    }

    private static Container getContainerBlocking(long waitTime) {
        Container c;
        // Polls every 100 ms while the container is missing and time remains: a waitTime of 250
        // sleeps three times, about 300 ms, before giving up, and an interrupt does not end the
        // wait early.
        while((c = getContainer()) == null && waitTime > 0) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            waitTime -= 100;
        }
        return c;
    }

    /**
     * Answers the listener synchronously on the calling thread when a container exists; otherwise
     * the listener waits in queuedRequests.
     */
    public static void getValue(ResultListener resultListener) {
        Container c = getContainer();
        if(c == null) {
            queuedRequests.add(resultListener);
        } else {
            returnResult(resultListener, c);
        }
    }

    private static void returnResult(ResultListener resultListener, Container c) {
        // Dispatch compares the listener's Class token, so only String, Long, Boolean and Double
        // listeners get a value; any other type throws.
        if(resultListener.getType() == String.class) {
            resultListener.onResult(c.getString(resultListener.key));
        } else if (resultListener.getType() == Long.class) {
            resultListener.onResult(c.getLong(resultListener.key));
        } else if (resultListener.getType() == Boolean.class) {
            resultListener.onResult(c.getBoolean(resultListener.key));
        } else if (resultListener.getType() == Double.class) {
            resultListener.onResult(c.getDouble(resultListener.key));
        } else {
            throw new IllegalArgumentException("does not support " + resultListener.getType().getName() +
            ". supported types are String, Long, Boolean, and Double.");
        }
    }

    private static Container getContainer() {
        ContainerHolder ch = ContainerHolderSingleton.getContainerHolder();
        if(ch == null) return null;
        return ch.getContainer();
    }

    public static void processQueuedRequests() {
        Container c = getContainer();
        if(c != null) {
            // If a listener throws here the clear below is not reached, so the whole list,
            // answered listeners included, stays queued.
            for(ResultListener resultListener : queuedRequests) {
                returnResult(resultListener, c);
            }
            queuedRequests.clear();
        }
    }

    /**
     * A pending request for one key, whose type chooses which container getter answers it in
     * returnResult.
     */
    public static abstract class ResultListener<T> {

        public final Class<T> type;
        public final String key;

        public ResultListener(Class<T> type, String tagManagerKey) {
            this.type = type;
            this.key = tagManagerKey;
        }

        public Class<T> getType() {
            return type;
        }

        public abstract void onResult(T result);
    }

}
