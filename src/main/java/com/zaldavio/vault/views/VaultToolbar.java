/*
 * The toolbar slides up out of view and back down by animating translationY by its own height.
 * hide and show first end any running slide, so that slide's end listener settles visibility
 * before the new one starts; mCurrentShowAnim holds the running animation and is null when idle.
 * The title, subtitle, click and background setters reach the custom view through the hosting
 * AppCompatActivity, so the context must be one. enableCustomView should run before
 * setTitleOnClickListener or setTitleHasMenu.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.zaldavio.lightspeed.R;

/**
 * Toolbar that slides in and out and shows its title and subtitle in the
 * support action bar's custom view.
 */
public class VaultToolbar extends Toolbar {
    private Animator mCurrentShowAnim;

    /**
     * Sets GONE only when the slide ends, so the view stays VISIBLE while it slides out.
     */
    private final AnimatorListenerAdapter mHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
            mCurrentShowAnim = null;
        }
    };

    private final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mCurrentShowAnim = null;
            requestLayout();
        }
    };

    public VaultToolbar(Context context) {
        super(context);
    }

    public VaultToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VaultToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void hide() {
        if (mCurrentShowAnim != null) {
            // end() jumps the running slide to its final value and runs its end listener, so an
            // interrupted hide leaves the view GONE and a following show proceeds.
            mCurrentShowAnim.end();
        }
        if (getVisibility() != View.GONE) {
            AnimatorSet anim = new AnimatorSet();
            // Slides up from its resting place by its full height; a 56-pixel toolbar goes from 0
            // to -56.
            anim.play(ObjectAnimator.ofFloat(this, "translationY", 0, -1 * (getHeight())));
            anim.addListener(mHideListener);
            mCurrentShowAnim = anim;
            anim.start();
        }
    }

    public void show() {
        if (mCurrentShowAnim != null) {
            mCurrentShowAnim.end();
        }
        if (getVisibility() != View.VISIBLE) {
            getSupportActionBar().show();
            setVisibility(View.VISIBLE);
            AnimatorSet anim = new AnimatorSet();
            // Starts one full height above its resting place and slides down to 0.
            anim.play(ObjectAnimator.ofFloat(this, "translationY", -1 * getHeight(), 0));
            anim.addListener(mShowListener);
            mCurrentShowAnim = anim;
            anim.start();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Does nothing when there is no action bar, no custom view, or no view with the title id
        // inside it.
        final View customView = getCustomView();
        if (customView != null) {
            TextView titleText = (TextView) customView.findViewById(R.id.title);
            if (titleText != null) {
                titleText.setText(title);
            }
        }
    }

    public void setTitleOnClickListener(OnClickListener onClickListener) {
        // Has no null checks, so it needs an action bar with a custom view, as set by
        // enableCustomView.
        getSupportActionBar().getCustomView().setOnClickListener(onClickListener);
    }

    public void enableCustomView() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        // Replaces the default title with this custom layout; setTitle and setSubtitle write into
        // it when it holds views with the title and subtitle ids.
        actionBar.setCustomView(R.layout.gallery_action_bar_spinner);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    private ActionBar getSupportActionBar() {
        // Requires the view's context to be an AppCompatActivity; the cast fails otherwise.
        return ((AppCompatActivity)getContext()).getSupportActionBar();
    }

    private View getCustomView() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null ? actionBar.getCustomView() : null;
    }

    /**
     * Needs a custom view already set; uses the spinner background when the title opens a menu and
     * a transparent one otherwise.
     */
    public void setTitleHasMenu(boolean hasMenu) {
        View customView = getSupportActionBar().getCustomView();
        if (hasMenu) {
            customView.setBackgroundResource( R.drawable.spinner_ab_holo_dark );
        } else {
            customView.setBackgroundResource(android.R.color.transparent);
        }
    }

    @Override
    public void setSubtitle(CharSequence subtitle) {
        final View customView = getCustomView();
        if (customView != null) {
            TextView titleText = (TextView) customView.findViewById(R.id.subtitle);
            if (titleText != null) {
                titleText.setText(subtitle);
            }
        }
    }

    @Override
    public void setTitle(int resId) {
        // Resolves the resource and goes through the overridden setTitle, so resource titles also
        // land in the custom view.
        setTitle(getContext().getString(resId));
    }

    /**
     * Set the subtitle of the toolbar, using the given resource.
     */
    @Override
    public void setSubtitle(int resId) {
        setSubtitle(getContext().getString(resId));
    }
}
