/*
 * Wraps the backup-setup page in a pager screen that appears while a stored flag asks for it.
 * showIfNeeded checks that flag and posts the screen to the UI thread. The back key or the done
 * button tears the screen down, and done also clears the flag so the screen is not shown again.
 * Only the constructor that takes an observable registers for back presses, and remove() needs
 * that registration.
 */
package com.zaldavio.vault.views.syncsetup;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.FancyPagerScreen;

public class SyncSetupScreen extends FancyPagerScreen implements MainActivity.OnBackListener {
    private OnBackPressedObservable onBackPressedObservable;

    public SyncSetupScreen(Context context) {
        super(context);
    }

    public SyncSetupScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncSetupScreen(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SyncSetupScreen(final Context context,
                    OnBackPressedObservable onBackPressedObservable) {
        super(context);
        this.onBackPressedObservable = onBackPressedObservable;
        onBackPressedObservable.registerOnBackListener(this);
    }

    /**
     * Detaches the view, unregisters from the observable and drops the reference, so it can run
     * only once per screen.
     */
    private void remove() {
        ((ViewGroup) getParent()).removeView(SyncSetupScreen.this);
        onBackPressedObservable.removeOnBackClickListener(this);
        onBackPressedObservable = null;
    }

    public static boolean showIfNeeded(final Activity context,
                                       final OnBackPressedObservable onBackPressedObservable) {
        boolean shown;
        if (Settings.getShowOldUserBackupSetupScreen(context)) {
            context.runOnUiThread(new Runnable() {
                @Override public void run() {
                    FancyPagerScreen.show(context, new SyncSetupScreen(context, onBackPressedObservable));
                }
            });
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    public void show(Activity context) {
        show(context, this);
    }

    /**
     * Teardown happens before the superclass handles done. The flag is cleared here and also by
     * the page when an account is authorized.
     */
    @Override public void onDoneClick() {
        remove();
        Settings.setShowOldUserBackupSetupScreen(false);
        super.onDoneClick();
    }

    @Override public PrettyPage[] getPages(Context context) {
        return new PrettyPage[] { new SyncSetupPage() };
    }

    @Override public boolean onBackPressed() {
        remove();
        return true;
    }
}
