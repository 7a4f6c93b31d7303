package com.zaldavio.vault.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * Pager of FancyPagerScreen, inflated from screen_fancy_pager. Pages beyond the last unlocked
 * step cannot be reached because the screen's adapter only counts the enabled pages, so the
 * standard ViewPager behaviour is all it needs.
 */
public class LockableViewPager extends ViewPager {

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
