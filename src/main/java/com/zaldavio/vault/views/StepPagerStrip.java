/*
 * setPageCount asks for a new layout because the measured width depends on the count, while
 * setCurrentPage only redraws. onMeasure sizes the view to fit one row of dots, and onDraw centres
 * that row in whatever space the view was given.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Row of step dots under a FancyPagerScreen, one per page, with the current page drawn solid and
 * the others faded. The row is centred horizontally and vertically in the view.
 */
public class StepPagerStrip extends View {
    private static final int COLOR_CURRENT = Color.WHITE;
    private static final int COLOR_OTHER = 0x66ffffff;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotRadius;
    private final float dotSpacing;
    private int pageCount;
    private int currentPage;

    public StepPagerStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 4dp converted to pixels for the current screen density.
        dotRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources()
                .getDisplayMetrics());
        // Distance between the centres of two neighbouring dots.
        dotSpacing = dotRadius * 4;
    }

    public void setPageCount(int count) {
        pageCount = count;
        requestLayout();
        invalidate();
    }

    public void setCurrentPage(int page) {
        // A page outside 0..pageCount-1 leaves every dot faded.
        currentPage = page;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getPaddingLeft() + getPaddingRight()
                + (int) Math.ceil(pageCount > 0 ? (pageCount - 1) * dotSpacing + 2 * dotRadius : 0);
        int height = getPaddingTop() + getPaddingBottom() + (int) Math.ceil(2 * dotRadius);
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pageCount <= 0) {
            return;
        }
        float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        float rowWidth = (pageCount - 1) * dotSpacing;
        // rowWidth spans the first dot centre to the last, so startX is the first centre and the
        // row stays centred even when the view is wider than it measured.
        float startX = getPaddingLeft() + (contentWidth - rowWidth) / 2;
        float cy = getPaddingTop() + contentHeight / 2;
        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? COLOR_CURRENT : COLOR_OTHER);
            canvas.drawCircle(startX + i * dotSpacing, cy, dotRadius, paint);
        }
    }
}
