/*
 * onMeasure and onLayout walk the visible children with the same row-breaking rule. onMeasure
 * measures each child and adds the rows up into the view's size. onLayout then places the children
 * using only their measured sizes, so a measure pass must run first. Children sit flush against
 * each other with no gaps and are top-aligned within their row. GONE children take no room.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children left to right in rows. A child that does not fit in the remaining width of a
 * row starts a new row below it; each row is as tall as its tallest child.
 */
public class FlowLayout extends ViewGroup {

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With no width limit every child fits, so all visible children stay on one row.
        int maxRowWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int widestRow = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The first child of a row always stays on it, even when it is wider than the row.
            if (x > 0 && x + childWidth > maxRowWidth) {
                // Worked example with maxRowWidth 100 and children 60, 50 and 30 wide: 60 opens
                // row one. 60 + 50 is over 100, so 50 opens row two at y equal to row one's
                // height. 50 + 30 = 80 fits beside it, giving widestRow 80.
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
            widestRow = Math.max(widestRow, x);
        }

        int width = widestRow + getPaddingLeft() + getPaddingRight();
        int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
        // resolveSize keeps the wanted size under UNSPECIFIED, caps it at the spec size under
        // AT_MOST, and takes the spec size under EXACTLY.
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        // Rows break against the width the view was actually given. When that equals the width
        // measured for, children land in the rows onMeasure counted.
        int maxRowWidth = r - l - getPaddingLeft() - getPaddingRight();

        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > 0 && x + childWidth > maxRowWidth) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            child.layout(left + x, y, left + x + childWidth, y + childHeight);
            x += childWidth;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
