/*
 * Bottom bar that slides down out of view and back up, and shows each child's content description
 * as a toast on long press. hide and show first end any running slide, so that slide's end
 * listener settles visibility before the next one starts; mCurrentShowAnim holds the running
 * animation and is null when idle. The long-press listeners are attached once, when inflation
 * finishes.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

public class ZoomPagerLowerToolbar extends LinearLayout {
    private Animator mCurrentShowAnim;

    final AnimatorListenerAdapter mHideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            setVisibility(View.GONE);
            mCurrentShowAnim = null;
        }
    };

    final Animator.AnimatorListener mShowListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            mCurrentShowAnim = null;
            requestLayout();
        }
    };

    public ZoomPagerLowerToolbar(Context context) {
        super(context);
    }

    public ZoomPagerLowerToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomPagerLowerToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void hide() {
        if (mCurrentShowAnim != null) {
            mCurrentShowAnim.end();
        }
        if (getVisibility() != View.GONE) {
            AnimatorSet anim = new AnimatorSet();
            // Slides down by its own height, so a 120-pixel bar goes from 0 to 120; the hide
            // listener then sets it GONE.
            anim.play(ObjectAnimator.ofFloat(this, "translationY", 0, getHeight()));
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
            setVisibility(View.VISIBLE);
            AnimatorSet anim = new AnimatorSet();
            anim.play(ObjectAnimator.ofFloat(this, "translationY", getHeight(), 0));
            anim.addListener(mShowListener);
            mCurrentShowAnim = anim;
            anim.start();
        }
    }

    /**
     * Guards init so a repeated onFinishInflate does not attach the listeners a second time.
     */
    private boolean mAlreadyInflated_ = false; 

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            init();
        }

        super.onFinishInflate();
    }

    private void setHelpToastOnLongClickListeners() {
        // Only children present when inflation finishes get a listener; views added later have
        // none.
        final int kids = getChildCount();
        for (int i = 0; i < kids; i++) {
            final View v = getChildAt(i);
            v.setOnLongClickListener(new OnLongClickListener() {

                @Override
                public boolean onLongClick(final View v) {
                    Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }
    }

    void init() {
        setHelpToastOnLongClickListeners();
    }
}
