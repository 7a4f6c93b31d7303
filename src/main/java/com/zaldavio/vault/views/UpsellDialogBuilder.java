/*
 * Builds the upsell alert dialogs that offer a subscription purchase, and records each button
 * choice as an analytics event. The continue and countdown dialogs take their title, body and
 * button text from string arrays through one stored variant index, which is saved and reused
 * across calls; the backup dialog uses fixed strings. When the countdown dialog is shown it stamps
 * the shared time field, and trackButton reports the seconds since then with the event and resets
 * the field to zero. Every buy button casts the activity to BillingResultObserver, so callers must
 * pass an activity that implements it.
 */
package com.zaldavio.vault.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingResultObserver;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;

public class UpsellDialogBuilder {
    /**
     * Milliseconds when a countdown dialog was last shown; 0 means no countdown is being timed.
     */
    static volatile long time = 0;

    public static Dialog getContinueDialog(final Activity activityContext, final Runnable runAfter, final String featureName) {
        AlertDialog.Builder builder = prepareUpsellDialog(activityContext, featureName);
        builder.setTitle(getRandomString(activityContext, R.array.upsell_title));
        // Runs the caller's action and records Continue only when runAfter is non-null; otherwise
        // the button just closes the dialog.
        builder.setNegativeButton(getRandomString(activityContext, R.array.upsell_continue), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (runAfter != null) {
                    runAfter.run();
                    trackButton(activityContext, featureName, "Continue");
                }
            }
        });
        final AlertDialog alert = builder.create();
        // Fires on every close of the dialog, including after a button press, and records a Cancel
        // event each time.
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                trackButton(activityContext, featureName, "Cancel");
            }
        });

        return alert;
    }

    public static Dialog getBackupUpsellDialog(final Activity activityContext, final Runnable runAfter, final String featureName) {
        AlertDialog.Builder builder = prepareBackupUpsellDialog(activityContext, featureName);
        builder.setTitle(R.string.warning);
        builder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {
                if (runAfter != null) {
                    runAfter.run();
                    trackButton(activityContext, featureName, "Continue");
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                trackButton(activityContext, featureName, "Cancel");
            }
        });

        return alert;
    }

    /**
     * Negative default for the stored variant index; any negative value makes getRandomString pick
     * a new one.
     */
    private static final int UPSELL_NOT_SET = -2;

    @SuppressLint("NewApi")
    public static Dialog getCountdownDialog(final Activity activityContext, final int nextDialog, final String featureName) {
        AlertDialog.Builder builder = prepareUpsellDialog(activityContext, featureName);
        builder.setTitle(R.string.upsell_wait);
        final AlertDialog alert = builder.create();
        // Counts down six seconds with a tick each second; onTick shows whole seconds left, so
        // 4999 ms remaining puts 4 in the title.
        final CountDownTimer countDown = new CountDownTimer(6000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                alert.setTitle(activityContext.getResources().getString(R.string.upsell_wait) + " " + millisUntilFinished / 1000 + " "
                        + activityContext.getResources().getString(R.string.upsell_seconds));
            }

            @Override
            public void onFinish() {
                // Moves on only if the dialog is still open; cancel() then runs the cancel
                // listener, which records Cancel, and the dismiss listener, which stops the timer.
                if (alert.isShowing()) {
                    activityContext.showDialog(nextDialog);
                    alert.cancel();
                }
            }
        };

        alert.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {
                // The timer and the time stamp start when the dialog appears, not when it is
                // built.
                countDown.start();
                time = System.currentTimeMillis();
            }
        });

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                trackButton(activityContext, featureName, "Cancel");
            }
        });

        alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Stops the countdown on any close so onFinish cannot open nextDialog afterwards.
                countDown.cancel();
            }
        });

        return alert;
    }

    /**
     * The same stored index is used for every array. If it is out of range for the array passed
     * in, a new index is taken from the clock and saved; for example, 1000 ms with 3 strings gives
     * 1000 % 3 = 1.
     */
    private static String getRandomString(Context c, int stringResources) {
        int upsellID = Settings.getInt(c, "upsell_content", UPSELL_NOT_SET);
        String[] upsells = c.getResources().getStringArray(stringResources);
        if (upsellID < 0 || upsellID >= upsells.length) {
            upsellID = (int)(System.currentTimeMillis() % upsells.length);
            Settings.setInt("upsell_content", upsellID);
        }
        return upsells[upsellID];
    }

    private static AlertDialog.Builder prepareUpsellDialog(final Activity activityContext, final String featureName) {
        final DialogInterface.OnClickListener buyOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Store.buyItem(activityContext, TagManagerHelper.getSubscriptionItem(), "Upsell Dialog", (BillingResultObserver)activityContext);
                trackButton(activityContext, featureName, "View Store");
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(getRandomString(activityContext, R.array.upsell_body));
        builder.setPositiveButton(getRandomString(activityContext, R.array.upsell_buy), buyOnClickListener);

        return builder;
    }

    private static AlertDialog.Builder prepareBackupUpsellDialog(final Activity activityContext, final String featureName) {
        final DialogInterface.OnClickListener buyOnClickListener = new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                Store.buyItem(activityContext, TagManagerHelper.getSubscriptionItem(), "Backup Upsell Dialog", (BillingResultObserver)activityContext);
                trackButton(activityContext, featureName, "View Store");
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        builder.setMessage(R.string.backup_upsell_body);
        builder.setPositiveButton(R.string.backup_upsell_buy, buyOnClickListener);

        return builder;
    }

    private static void trackButton(final Activity activityContext, final String featureName, final String action) {
        String category = "Upsell - ";
        // For example, featureName "Backup" in an activity named MainActivity gives "Upsell -
        // Backup - MainActivity"; the label is the stored variant index, or -2 if none was stored.
        category += featureName + " - " + activityContext.getLocalClassName();
        String label = "" + Settings.getInt(activityContext, "upsell_content", UPSELL_NOT_SET);
        // The difference is cast to int before dividing, so 6250 ms gives 6 seconds; without a
        // stamp the value is 0.
        Analytics.trackEvent(category, action, label, (time == 0) ? 0 : (int)(System.currentTimeMillis() - time) / 1000);
        // Cleared so the next event reports 0 unless another countdown dialog is shown first.
        time = 0;
    }
}
