/*
 * Full-screen, touch-swallowing walkthrough that pages through the PrettyPage objects a subclass
 * returns from getPages. The pager exposes only pagesCount pages, starting at one, and each
 * enableNextStep call reveals one more until all are shown. The back, next and done buttons are
 * set to match the position, and done calls the onDoneClick hook. While a page is dragged, the
 * screen's background blends between neighboring pages' colors and pages that implement
 * Transformer receive their scroll position. Each newly selected page gets onPagedTo plus a step
 * strip update, and show attaches a screen over an activity's content.
 */
package com.zaldavio.vault.views;

import android.animation.ArgbEvaluator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.ColorRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaldavio.lightspeed.R;

public abstract class FancyPagerScreen extends LinearLayout {
    public LockableViewPager pager;
    public Button back, next, done;
    public View forwardControls;
    /**
     * Number of pages the adapter exposes; starting at 1 keeps the user on the first page until
     * enableNextStep raises it, never past pages.length.
     */
    private int pagesCount = 1;

    private LinearLayout controls;
    private StepPagerStrip strip;
    private PrettyPage[] pages;
    private PrettyPageAdapter adapter;

    /**
     * The screen background fades between the colors given by getBackgroundColor
     */
    public static interface PrettyPage {
        public View getView(Activity activity, ViewGroup parent);

        public void onPagedTo(FancyPagerScreen screen);

        @ColorRes
        public int getBackgroundColor(Context context);

        /**
         * An activity result handed on by the activity under the screen; ignored by default.
         */
        default void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }

    public static interface Transformer {
        public void transform(float position);
    }

    public FancyPagerScreen(Context context) {
        super(context);
        setup(context);
    }

    public FancyPagerScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public FancyPagerScreen(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    /**
     * Called from setup inside the constructor, so a subclass's own fields are not yet initialized
     * when it runs; the array needs at least one page because setup notifies pages[0].
     */
    public abstract PrettyPage[] getPages(Context context);

    public void setPages(PrettyPage[] pages) {
        this.pages = pages;
    }

    public void onDoneClick() {
    }

    /**
     * Hands an activity result to the shown page, as an activity hands one to its fragments.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        pages[pager.getCurrentItem()].onActivityResult(requestCode, resultCode, data);
    }

    public static void show(Activity activity, View view) {
        // Adds the view on top of the activity's existing content, filling the window in both
        // directions.
        activity.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void setup(Context context) {
        LayoutInflater.from(context).inflate(R.layout.screen_fancy_pager, this);

        //To prevent clicks from going through the fancy pager into the belly of the beast
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });


        this.setOrientation(VERTICAL);
        this.setGravity(Gravity.CENTER);
        this.setLayoutParams(new FlowLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pages = getPages(context);
        pager = (LockableViewPager) findViewById(R.id.pager);
        back = (Button) findViewById(R.id.back);
        controls = (LinearLayout) findViewById(R.id.controls);
        strip = (StepPagerStrip) findViewById(R.id.strip);
        next = (Button) findViewById(R.id.next);
        done = (Button) findViewById(R.id.done);
        forwardControls = findViewById(R.id.forward_controls);
        // Converts 16dp to pixels for the gap between pages; at a density of 2.0 that is 32
        // pixels.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources()
                .getDisplayMetrics()));

        adapter = new PrettyPageAdapter();


        pager.setAdapter(adapter);
        pager.setPageTransformer(false, new CustomPageTransformer());
        pager.setOnPageChangeListener(new PrettyPageChangeListener());

        next.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });

        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            }
        });

        done.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onDoneClick();
            }
        });

        // The change listener only reports later selections, so the first page is told here that
        // it is shown.
        pages[0].onPagedTo(this);
        strip.setPageCount(pages.length);
        // With one page the strip is hidden but keeps its space, since INVISIBLE, unlike GONE,
        // still takes part in layout.
        strip.setVisibility(pages.length < 2 ? INVISIBLE : VISIBLE);
    }

    public void enableNextStep() {
        if (pagesCount < pages.length) {
            pagesCount++;
        }
        // Revealing a step also shows the forward controls, whatever their earlier state.
        forwardControls.setVisibility(VISIBLE);
        // Makes the pager re-read getCount so the newly revealed page can be swiped to.
        adapter.notifyDataSetChanged();
        setViewsBasedOnPosition(pager.getCurrentItem());
    }

    private void setViewsBasedOnPosition(int position) {
        back.setVisibility(position > 0 ? VISIBLE : INVISIBLE);
        // Positions use the exposed count, not pages.length: with 3 of 5 pages exposed, position 2
        // hides next and shows done, and position 0 hides back.
        next.setVisibility(position < adapter.getCount() - 1 ? VISIBLE : GONE);
        done.setVisibility(position == adapter.getCount() - 1 ? VISIBLE : GONE);
    }


    private class PrettyPageAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Casts the screen's context, so the screen must be built with an Activity context.
            View view = pages[position].getView((Activity) getContext(), container);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pagesCount;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key, so matching is by that
            // view.
            return view.equals(object);
        }

    }

    private class PrettyPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageSelected(int position) {
            setViewsBasedOnPosition(position);
            pages[position].onPagedTo(FancyPagerScreen.this);
            strip.setCurrentPage(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // getBackgroundColor returns a color resource id, and both ends are resolved to colors
            // below. When no neighbor applies, as on the last page, the end color equals the start
            // and the background stays flat.
            int begins = pages[position].getBackgroundColor(getContext());
            int ends = begins;
            if (positionOffset > 0 && position < pages.length - 1) {
                ends = pages[position + 1].getBackgroundColor(getContext());
            } else if (positionOffset < 0 && position > 0) {
                ends = pages[position - 1].getBackgroundColor(getContext());
            }
            ArgbEvaluator argbEvaluator = new ArgbEvaluator();
            // Blends by how far the drag has gone: position 1 with offset 0.25 gives a color a
            // quarter of the way from page 1's color to page 2's.
            setBackgroundColor((Integer) argbEvaluator.evaluate(Math.abs(positionOffset), getResources().getColor(begins),
                    getResources().getColor(ends)));
        }

        @Override
        public void onPageScrollStateChanged(int state) { }
    }

    private class CustomPageTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            // Only pages whose view implements Transformer react; others scroll unchanged.
            if (page instanceof Transformer) {
                ((Transformer) page).transform(position);
            }
        }
    }
}
