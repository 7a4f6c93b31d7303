/*
 * Decides, off the UI thread at app start, whether to show a rate-the-app dialog or a backup
 * reminder, keeping its state in default shared preferences held in a static field. start queues a
 * background task, in the main vault collection only. In that task, setup loads preferences and
 * returns false for beta builds; then countDownThenRate advances the open countdown, checks the
 * stored enable date, and checks that the vault holds items. A countdown of 1 shows the rating
 * dialog on each such open until it is set to 0. From 0 it keeps falling, and past -10 without an
 * online backup account the backup reminder appears and the countdown restarts at 0. Both dialogs
 * are posted to the UI thread.
 */
package com.zaldavio.vault.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.BuildConfig;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;

public class RatingPrompt {
    private static final int DAYS_BEFORE_PROMPT = 2;
    private static final int OPENS_BEFORE_PROMPT = 5;
    private static final String PREF_PROMPT_COUNTDOWN = "rating_prompt_open_countdown";
    private static final String PREF_PROMPT_ENABLE_DATE = "rating_prompt_enable_date";
    private static final int DAY_IN_MILIS = 1000 * 60 * 60 * 24;
    /**
     * Set on the first setup call in the process and shared by every method here, so setup must
     * run before the others.
     */
    private static SharedPreferences preferences;
    private static AlertDialog.Builder builder;

    public static void start(final Activity activity) {
        if (Settings.getCurrentCollectionId() == Settings.MAIN_VAULT_COLLECTION_ID) {
            // Setup and the countdown use blocking lookups, so they run inside this queued task
            // rather than on the caller's thread.
            ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
                @Override
                public void execute() {
                    if (setup(activity)) {
                        countDownThenRate(activity);
                    }
                }
            });
        }
    }

    //Uses blocking lookups, so call it in the background.
    private static boolean checkInstallDuration() {
        //The date in the future when we want to prompt them to rate
        long date = preferences.getLong(PREF_PROMPT_ENABLE_DATE, 0);

        boolean isPromptDue = false;
        //If the prompt hasn't been looked up, look it up
        if (date == 0) {
            // A looked-up value of 0 falls back to the default of 2 days.
            int daysBeforePrompt = (int) TagManagerHelper.getLongBlocking("rating_prompt_days", 0, DAYS_BEFORE_PROMPT);
            if (daysBeforePrompt == 0) {
                daysBeforePrompt = DAYS_BEFORE_PROMPT;
            }

            //Set the date to be in the future and store it.
            date = System.currentTimeMillis() + (daysBeforePrompt * DAY_IN_MILIS);
            preferences.edit().putLong(PREF_PROMPT_ENABLE_DATE, date).commit();
        } else {
            //We've cached it
            //The prompt is due once the stored date has passed.
            if (date < System.currentTimeMillis()) {
                isPromptDue = true;
            }
        }

        return isPromptDue;
    }

    private static int countOpens() {
        // Fetched on every open, though only used as the starting value when no countdown is
        // stored yet; 0 falls back to 5.
        int opensBeforeRate = (int) TagManagerHelper.getLongBlocking("rating_prompt_opens", 0, OPENS_BEFORE_PROMPT);
        if (opensBeforeRate == 0) {
            opensBeforeRate = OPENS_BEFORE_PROMPT;
        }

        //Count down so we don't always ask them every <x> amount of opens;
        int openCount = preferences.getInt(PREF_PROMPT_COUNTDOWN, opensBeforeRate);

        //If it's one, keep it at one so they see it again and again.
        if (openCount != 1) {
            // From the default of 5 the opens store 4, 3, 2, 1, and the value then stays 1. A
            // stored 0 keeps dropping: -1, -2 and so on.
            openCount--;
            //Save the countdown on every open.
            preferences.edit().putInt(PREF_PROMPT_COUNTDOWN, openCount).apply();
        }

        return openCount;
    }

    private static void countDownThenRate(Activity activity) {
        // Runs before the date check, so opens are counted even while the prompt is not yet due.
        int openCount = countOpens();

        //Check to see if it's time to show the prompt.
        if (checkInstallDuration() && ContentManager.getVaultSize(activity) > 0) {
            //They have at least one item in their vault
            if (openCount == 1) {
                //Time to ask
                showRatingPrompt(activity);
            } else if ((openCount < -10 && !Settings.hasOnlineBackupAccountSet())) {
                showBackupWarning(activity);
                preferences.edit().putInt(PREF_PROMPT_COUNTDOWN, 0).apply();
            }
        }
    }

    private static void showBackupWarning(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A finishing activity gets no dialog.
                if (!activity.isFinishing()) {
                    UpsellDialogBuilder.getBackupUpsellDialog(activity, null, "Start Up").show();
                }
            }
        });
    }

    private static void showRatingPrompt(final Activity activity) {
        // The blocking lookups run here, on the background thread, before the dialog is built.
        final String title = TagManagerHelper.getStringBlocking("rating_prompt_title", 0, activity.getString(R.string.rating_prompt_title));

        final String message = TagManagerHelper.getStringBlocking("rating_prompt_message", 0, activity.getString(R.string.rating_prompt_message));
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                builder = new AlertDialog.Builder(activity);


                final CheckBox checkBox = new CheckBox(activity);

                checkBox.setText(R.string.rating_prompt_dont_ask_again);

                builder.setView(checkBox);

                builder.setTitle(title);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.rating_prompt_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Analytics.trackEvent(activity.getLocalClassName(), "Rating Prompt", "Close", 0);
                    }
                });

                builder.setPositiveButton(R.string.rating_prompt_rate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(activity, R.string.toast_suggest_review_content, Toast.LENGTH_LONG).show();
                        // Opens the store page for this package; the no-history flag keeps that
                        // screen out of the back stack once the user leaves it.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName()));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        activity.startActivity(intent);
                        // Setting 0 stops the dialog from reappearing and starts the negative
                        // count toward the backup reminder.
                        preferences.edit().putInt(PREF_PROMPT_COUNTDOWN, 0).apply();
                        // cancel also triggers the cancel listener below.
                        dialog.cancel();
                        Analytics.trackEvent(activity.getLocalClassName(), "Rating Prompt", "Rate", 0);
                        Toast.makeText(activity, R.string.toast_suggest_review_content, Toast.LENGTH_LONG).show();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Both buttons end in cancel, so this runs for either; ticking the box and
                        // pressing Close stores the same 0 that rating does.
                        if (checkBox.isChecked()) {
                            preferences.edit().putInt(PREF_PROMPT_COUNTDOWN, 0).apply();
                            Analytics.trackEvent(activity.getLocalClassName(), "Rating Prompt", "Don't Ask", 0);
                        }
                    }
                });

                // Skipped when the activity is finishing, so no window is shown for it and no
                // Opened event is sent.
                if (!activity.isFinishing()) {
                    builder.show();

                    Analytics.trackEvent(activity.getLocalClassName(), "Rating Prompt", "Opened", 0);
                }
            }
        });
    }

    //Sets defaults based on other stored preferences; a high "love" count
    //turns the prompt off.
    private static boolean setup(Context context) {
        boolean result = true;

        // Only the first call in the process loads preferences, so updatePreferences runs once per
        // process.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            updatePreferences(context);

        }

        if (!preferences.getBoolean("setup", false)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("setup", true);
            editor.apply();
        }

        // Beta builds never reach the countdown.
        if (BuildConfig.APP_VERSION == Config.VERSION.BETA) {
            result = false;
        }

        return result;
    }

    private static void updatePreferences(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        int love = prefs.getInt("love", 0);

        // A love count of 4 or more in the separate preferences file sets the countdown to 0, as
        // if the prompt had been answered.
        if (love > 3) {
            preferences.edit().putInt(PREF_PROMPT_COUNTDOWN, 0).apply();
        }

    }
}
