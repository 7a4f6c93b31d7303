/*
 * Carries sync progress between components as broadcasts. The static helpers send an intent with
 * ACTION_UPDATE_SYNC_STATUS and a status type, plus a total and progress where given. Subclasses
 * register for that action and receive the values through displayUpdate. The extra keys are
 * private, so only these helpers and onReceive agree on the intent layout.
 */
package com.velrenix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SyncStatusBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_SYNC_STATUS = "com.zaldavio.vaulty.ACTION_UPDATE_SYNC_STATUS";

    private static final String EXTRA_UPDATE_SYNC_STATUS_TYPE = "extra_update_sync_status_type";
    private static final String EXTRA_UPDATE_SYNC_STATUS_TOTAL = "extra_update_sync_status_total";
    private static final String EXTRA_UPDATE_SYNC_STATUS_PROGRESS = "extra_update_sync_status_progress";

    /**
     * Values for the type extra, which displayUpdate receives unchanged as status_type.
     */
    public static final int UPDATE_SYNC_STATUS_TYPE_SYNCED = 0;
    public static final int UPDATE_SYNC_STATUS_TYPE_UPLOADING = 1;
    public static final int UPDATE_SYNC_STATUS_TYPE_DOWNLOADING = 2;
    public static final int UPDATE_SYNC_ERROR_OUT_OF_SPACE_IN_CLOUD = 3;
    public static final int UPDATE_SYNC_ERROR_OUT_OF_SPACE_ON_DEVICE = 4;
    public static final int UPDATE_SYNC_STATUS_TYPE_SYNCING = 5;
    public static final int UPDATE_SYNC_STATUS_TYPE_CANCELED = 6;

    public static void broadcastUpdate(final Context context, int type, int total, int progress) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_SYNC_STATUS);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TYPE, type);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TOTAL, total);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_PROGRESS, progress);
        context.sendBroadcast(intent);
    }

    /**
     * Sends no progress extra, so receivers see remaining as 0.
     */
    public static void broadcastError(final Context context, int type, int total) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_SYNC_STATUS);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TYPE, type);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TOTAL, total);
        context.sendBroadcast(intent);
    }

    /**
     * Sends only the type, so receivers get num_files -1 and remaining 0.
     */
    public static void broadcastSyncedUpdate(final Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_SYNC_STATUS);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TYPE, UPDATE_SYNC_STATUS_TYPE_SYNCED);
        context.sendBroadcast(intent);
    }

    public static void broadcastSyncCanceled(final Context context) {
        Intent intent = new Intent();
        intent.setAction(ACTION_UPDATE_SYNC_STATUS);
        intent.putExtra(EXTRA_UPDATE_SYNC_STATUS_TYPE, UPDATE_SYNC_STATUS_TYPE_CANCELED);
        context.sendBroadcast(intent);
    }

    public abstract void displayUpdate(int status_type, int num_files, int remaining);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Missing extras fall back to -1 for type and total and to 0 for progress. num_files
        // carries the total extra and remaining carries the progress extra.
        int status_type = intent.getIntExtra(EXTRA_UPDATE_SYNC_STATUS_TYPE, -1);
        int num_files = intent.getIntExtra(EXTRA_UPDATE_SYNC_STATUS_TOTAL, -1);
        int remaining = intent.getIntExtra(EXTRA_UPDATE_SYNC_STATUS_PROGRESS, 0);

        displayUpdate(status_type, num_files, remaining);
    }
}
