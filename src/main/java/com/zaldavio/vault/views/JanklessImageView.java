/*
 * An image view that treats itself as fixed size in every constructor, and so drops layout
 * requests raised while setImageDrawable swaps the drawable while letting other layout requests
 * through.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.zaldavio.vault.mediahandlers.RotatableImageView;

public class JanklessImageView extends RotatableImageView {
	private final boolean mIsFixedSize;
	/**
	 * True only during setImageDrawable; requestLayout checks it.
	 */
	private boolean mBlockLayout;
	
    public JanklessImageView(Context context) {
        super(context);
        mIsFixedSize = true;
    }

    public JanklessImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsFixedSize = true;
    }

    public JanklessImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mIsFixedSize = true;
    }

    @Override
    public void requestLayout() {
        // If we think we have a fixed size, then don't allow layout without some special case
        if (!mBlockLayout) {
            super.requestLayout();
        }
    }

    @Override
    public void setImageDrawable(Drawable d) {
    	blockLayoutIfPossible();
    	super.setImageDrawable(d);
    	// Cleared after the swap so later layout requests reach the parent again.
    	mBlockLayout = false;
    }    
    
    private void blockLayoutIfPossible() {
        if (mIsFixedSize) {
            mBlockLayout = true;
        }
    }
}
