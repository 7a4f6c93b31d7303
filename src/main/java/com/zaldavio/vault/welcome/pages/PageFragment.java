/*
 * Base page of the welcome wizard, holding its title resource, page position, total page count and
 * whether it runs in first setup. Factories pack these into the argument bundle through
 * buildBundle; onResume unpacks them into the fields, sets the activity title and reports a screen
 * view named under Welcome/ or Settings/.
 */
package com.zaldavio.vault.welcome.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.easytracker.Analytics;
import com.zaldavio.lightspeed.R;

public class PageFragment extends Fragment {
    public static final String EXTRA_CURRENT_PAGE = "extra_current_page";
    public static final String EXTRA_TOTAL_PAGES = "extra_total_pages";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_SETTING_UP = "extra_setting_up";

    private int title;
    /**
     * These fields are filled only in onResume, so they read as zero or false before the page
     * first resumes.
     */
    public int totalPages;

    public int currentPage;
    public boolean settingUp;

    public static PageFragment newInstance(int title, int totalPages, int currentPage) {
        return newInstance(title, totalPages, currentPage, true);
    }

    public static PageFragment newInstance(int title, int totalPages, int currentPage, boolean settingUp) {
        PageFragment f = new PageFragment();
        f.setArguments(buildBundle(title, totalPages, currentPage, settingUp));
        return f;
    }

    public static Bundle buildBundle(int title, int totalPages, int currentPage,
                                     boolean settingUp) {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_CURRENT_PAGE, currentPage);
        bundle.putInt(EXTRA_TITLE, title);
        bundle.putInt(EXTRA_TOTAL_PAGES, totalPages);
        bundle.putBoolean(EXTRA_SETTING_UP, settingUp);

        return bundle;
    }

    @Override
    public void onResume() {
        super.onResume();

        loadExtras(getArguments());
        setTitle();

        Analytics.trackView((settingUp ? "Welcome/" : "Settings/") + getString(title));
    }

    public void loadExtras(Bundle args) {
        this.totalPages = args.getInt(EXTRA_TOTAL_PAGES, 0);
        this.currentPage = args.getInt(EXTRA_CURRENT_PAGE, 0);
        this.settingUp = args.getBoolean(EXTRA_SETTING_UP, false);
        // A missing title falls back to the app name, so a page built without one still gets a
        // title and an analytics name.
        this.title = args.getInt(EXTRA_TITLE, R.string.application_name);
    }

    public void setTitle() {
        getActivity().setTitle(title);
    }
}
