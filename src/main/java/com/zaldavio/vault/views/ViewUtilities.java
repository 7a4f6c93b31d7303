/*
 * Returns the theme's action bar height in pixels, trying the platform actionBarSize attribute
 * first and the support design library's attribute if the theme does not resolve it.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.support.design.R;
import android.util.TypedValue;

public class ViewUtilities {

    public static int getActionBarHeight(Context c) {
    	TypedValue tv = new TypedValue();
    	int actionBarHeight;
    	if (c.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // Converts the resolved dimension to pixels; 56dp at density 2.0 becomes 112.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                c.getResources().getDisplayMetrics());
    	} else {
            // Fall back to the support library's attribute.
            c.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,
                      c.getResources().getDisplayMetrics());
    	}
    	return actionBarHeight;
    }
}
