/*
 * Adds a long-press action to a settings entry that recovers files from the mistagged location on
 * a background task while a progress dialog counts them. Each file longer than 32 bytes is read,
 * sent to the recovered image or video path, loaded into a MediaItem and vaulted into the current
 * collection. Shorter files are deleted. After the loop, even when the directory listing fails, it
 * clears the full-scan completion status, restarts the scanners and closes the dialog.
 */
package com.zaldavio.settings.views;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.R;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.io.IOException;

public class LongPressPreference extends Preference implements View.OnLongClickListener {
    public LongPressPreference(Context context) {
        super(context);
    }

    public LongPressPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongPressPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onLongClick(View v) {
        // The cast requires the preference to be hosted by an Activity, or a ClassCastException is
        // thrown before any work starts.
        final Activity context = (Activity) getContext();
        final StaticProgressDialog.ProgressDialogDetails progressDialogDetails = StaticProgressDialog.build(false, R.string.recovering_corrupted_files);

        ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
            @Override
            public void execute() {
                // listFiles returns null when the location is missing or unreadable, which skips
                // the loop but still runs the rescan and closes the dialog below.
                File[] files = Settings.getMistaggedLocation(LongPressPreference.this.getContext()).listFiles();
                if (files != null) {
                    int collectionId = Settings.getCurrentCollectionId();
                    ContentResolver cr = LongPressPreference.this.getContext().getContentResolver();
                    progressDialogDetails.setTotal(files.length).update();

                    for (int i = 0; i < files.length; ++i) {
                        File file = files[i];
                        // Files no longer than 32 bytes cannot be recovered and are removed
                        if (file.length() > 32L) {
                            try {
                                FileHelper.InputStreamHolder details = FileHelper.InputStreamHolder.getInputstreamHolder(file);
                                // An obscured file is restored under the recovered image path, and
                                // any other file under the recovered video path.
                                File restorePath = details.isObscured() ? Config.PATH_RECOVERED_IMAGE : Config.PATH_RECOVERED_VIDEO;
                                MediaItem mediaItem = new MediaItem();
                                mediaItem.loadFromFile(file, restorePath);
                                // An IOException from any step above drops only that file, leaving
                                // it in place, and the progress still advances for it.
                                mediaItem.vault(cr, collectionId, null);
                            } catch (IOException ignored) {
                            }
                        } else {
                            file.delete();
                        }
                        // Reporting i + 1 means that after the last of, say, 4 files the progress
                        // reads 4 of 4.
                        progressDialogDetails.updateProgress(i + 1);
                    }
                }
                // The completion status is cleared before the scanners start, so they do not see
                // the previous scan as complete.
                Settings.resetFullScanCompletionStatus();
                Scanners.runScannersAsync(context, true);
                progressDialogDetails.close();
            }
        });
        // Returning true marks the long click as consumed.
        return true;
    }
}
