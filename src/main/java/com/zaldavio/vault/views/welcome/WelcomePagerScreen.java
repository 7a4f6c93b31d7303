package com.zaldavio.vault.views.welcome;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.zaldavio.analytics.AnalyticsAppSpeed;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.FancyPagerScreen;
import com.zaldavio.vault.views.syncsetup.SyncSetupPage;

/**
 * Shows the first run wizard, if it still needs to be shown.
 */
public class WelcomePagerScreen extends FancyPagerScreen implements MainActivity.OnBackListener {

    /**
     * Set only by the two-argument constructor; onDoneClick relies on it.
     */
    private OnBackPressedObservable onBackPressedObservable;

    public WelcomePagerScreen(Context context, OnBackPressedObservable onBackPressedObservable) {
        super(context);
        this.onBackPressedObservable = onBackPressedObservable;
        onBackPressedObservable.registerOnBackListener(this);
    }

    @SuppressWarnings("unused")
    public WelcomePagerScreen(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public WelcomePagerScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public WelcomePagerScreen(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDoneClick() {
        // Clearing the flags means neither the wizard nor the old-user backup setup is shown on
        // later starts; the screen then removes itself and stops taking back presses.
        Settings.setShowOldUserBackupSetupScreen(false);
        Settings.setDoFirstRunWizard(false);
        ((ViewGroup) getParent()).removeView(this);
        onBackPressedObservable.removeOnBackClickListener(this);
        this.onBackPressedObservable = null;
    }

    private static boolean shouldShow() {
        return Settings.getDoFirstRunWizard();
    }

    @Override
    public void enableNextStep() {
        // With three pages, reaching index 2 (the password page) makes 2 + 1 == 3, so the wizard
        // finishes before the base handling.
        if (pager.getCurrentItem() + 1 == getPages(pager.getContext()).length) {
            onDoneClick();
        }
        super.enableNextStep();
    }

    /**
     * Shows the welcome pager screen, if necessary
     * @param context the activity to show the screen in
     * @param observable receives the back presses for the screen
     * @return true iff the welcome pager screen will be shown
     */
    public static boolean showIfNeeded(Context context, OnBackPressedObservable observable) {
        boolean shouldShow = shouldShow();
        if (shouldShow) {
            // Requires an Activity context; the timing stops only when the wizard is shown.
            show((Activity) context, new WelcomePagerScreen(context, observable));
            AnalyticsAppSpeed.stopTiming(context, AnalyticsAppSpeed.KEY_START_SETUP);
        }
        return shouldShow;
    }

    @Override
    public PrettyPage[] getPages(Context context) {
        return new PrettyPage[] { new WelcomePage(), new SyncSetupPage(), new PasswordPage() };
    }

    @Override
    public boolean onBackPressed() {
        // Back moves one page back; on the first page it returns false so the press is handled
        // elsewhere.
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1);
            return true;
        }
        return false;
    }
}
