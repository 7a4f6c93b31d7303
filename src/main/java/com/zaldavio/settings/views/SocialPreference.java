/*
 * Settings entry whose row is replaced by the social_preference_item layout, which is inflated
 * once and then reused from convertView on later calls.
 */
package com.zaldavio.settings.views;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldavio.lightspeed.R;

public class SocialPreference extends Preference {
    public SocialPreference(Context context) {
        super(context);
    }

    public SocialPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SocialPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public View getView(View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The layout is inflated with no parent, so its root's layout parameters are not
            // resolved against the list row.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.social_preference_item, null);
        }
        return convertView;
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Only defers to the base class, because getView above supplies the row.
        return super.onCreateView(parent);
    }
}
