/*
 * Loads the in-app billing inventory once per process and shares it through static state.
 * updateInventoryAsync starts the chain only when no query has succeeded and none is running. A
 * worker thread loads the cached copy if nothing is in memory, then sets up the billing helper. On
 * success a second thread queries the catalog SKUs, updates Store and the static inventory, and
 * writes the cache. Bad-response and remote-exception failures are retried after a delay with
 * separate setup and query budgets. Once a budget runs out, it falls back to the cache and clears
 * the in-progress flag so a later call can try again.
 */
package com.zaldavio.store;

import android.content.Context;
import android.support.annotation.WorkerThread;

import com.example.android.trivialdrivesample.util.IabException;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.zaldavio.vault.helpers.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class BillingController {
    /**
     * Separate budget for setup and for query retries, reset on each new start. It also sets how
     * many times owns polls.
     */
    private static final int RETRIES = 10;
    /**
     * Delay between retries, in milliseconds.
     */
    private static final int RETRY_DELAY = 5000;
    static Inventory inventory = null;
    private static int setupRetries = RETRIES;
    private static int queryRetries = RETRIES;
    static File inventoryCacheFile = null;
    /**
     * volatile because these flags are written on background threads and read on the calling
     * thread.
     */
    private static volatile boolean queriedSuccessfully = false;
    private static volatile boolean queryInProgress = false;

    /**
     * Starts loading the inventory in the background unless it was already loaded or a load is in progress.
     */
    public static void updateInventoryAsync(final Context context) {
        if (!queriedSuccessfully && !queryInProgress) {
            queryInProgress = true;
            setupRetries = RETRIES;
            queryRetries = RETRIES;

            DebugLog.log(DebugLog.Tag.BILLING, "setup started");
            inventoryCacheFile = new File(context.getCacheDir(), "inv");
            updateInventory(context);
        }
    }

    private static void updateInventory(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A fresh helper is created on each setup attempt, and earlier ones are disposed
                // before retrying.
                final IabHelper iabHelper = new IabHelper(context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
                // Loading the cache first lets owns answer from the last saved inventory while the
                // network setup runs.
                if (inventory == null) {
                    loadInventoryCache();
                }

                iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    @Override
                    public void onIabSetupFinished(IabResult result) {
                        DebugLog.log(DebugLog.Tag.BILLING, "setup " + ((result.isSuccess()) ? "success" : "failure"));

                        if (result.isSuccess()) {
                            queryInventoryAsync(iabHelper, context);
                        } else if ((result.getResponse() == IabHelper.IABHELPER_BAD_RESPONSE || result.getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION) && setupRetries-- > 0) {
                            try {
                                Thread.sleep(RETRY_DELAY);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            iabHelper.dispose();
                            // The retry sleeps on the listener's thread and then starts a whole
                            // new setup thread.
                            updateInventory(context);
                        } else {
                            iabHelper.dispose();
                            // Setup gave up, so any saved inventory is used instead.
                            loadInventoryCache();
                            queryInProgress = false;
                        }
                    }
                });
            }
        }).start();
    }

    private static void queryInventoryAsync(final IabHelper iabHelper, final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> skus = new ArrayList<>(Store.mItemCatalog.length);

                for (Store.CatalogEntry catalogEntry : Store.mItemCatalog) {
                    skus.add(catalogEntry.sku);
                }

                try {
                    // Also asks for item details for these SKUs. Store receives the result before
                    // the static field is set.
                    final Inventory inv = iabHelper.queryInventory(true, skus);
                    Store.loadInventory(inv);
                    inventory = inv;
                    saveInventoryToCache(inv);
                    queriedSuccessfully = true;
                    queryInProgress = false;
                } catch (IabException e) {
                    // Query retries reuse the same helper because its setup already succeeded.
                    if ((e.getResult().getResponse() == IabHelper.IABHELPER_BAD_RESPONSE || e.getResult().getResponse() == IabHelper.IABHELPER_REMOTE_EXCEPTION) && queryRetries-- > 0) {
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        queryInventoryAsync(iabHelper, context);
                    } else {
                        iabHelper.dispose();
                        loadInventoryCache();
                        queryInProgress = false;
                    }
                } catch (IllegalStateException e) {
                    if (setupRetries-- > 0) {
                        try {
                            Thread.sleep(RETRY_DELAY);
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                        }
                        iabHelper.dispose();
                        updateInventory(context);
                    } else {
                        iabHelper.dispose();
                        loadInventoryCache();
                        queryInProgress = false;
                    }
                }
            }
        }).start();
    }

    /**
     * Any failure, whether a missing file, a read error or a class mismatch, is ignored and the
     * current inventory is left unchanged.
     */
    private static void loadInventoryCache() {
        try {
            FileInputStream fin = new FileInputStream(inventoryCacheFile);
            ObjectInput oi = new ObjectInputStream(fin);
            Inventory inv = (Inventory) oi.readObject();
            oi.close();
            fin.close();
            Store.loadInventory(inv);
            inventory = inv;
        } catch (Exception ignored) {
        }
    }

    private static void saveInventoryToCache(final Inventory inv) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache is overwritten, not appended, on its own thread, so a cache write
                    // never delays the query thread.
                    FileOutputStream fos = new FileOutputStream(inventoryCacheFile, false);
                    ObjectOutputStream oo = new ObjectOutputStream(fos);
                    oo.writeObject(inv);
                    oo.flush();
                    oo.close();
                    fos.flush();
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }

    @WorkerThread
    public static boolean owns(String sku) {
        // Waits at most 10 × 200 ms = 2 s for an inventory to appear. It sleeps, so it belongs off
        // the UI thread.
        for (int i = RETRIES; inventory == null && i > 0; --i) {
            if (Thread.currentThread().getName().equals("main")) {
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
        }
        // With no inventory after waiting, the SKU counts as not owned.
        return inventory == null ? false : inventory.hasPurchase(sku);
    }
}
