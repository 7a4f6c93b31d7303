/*
 * A ViewPager that remembers which media item is shown, not only its position, so that the same
 * item stays selected when a new adapter is set or the adapter's data changes. setCurrentItem
 * records the adapter's item for each position change. It also resets playback of the adapter's
 * current view and keeps that view in a four-slot queue. setAdapter moves the data-set observer to
 * the new adapter, and the observer posts a re-selection of the remembered item after each change.
 * Touch interception is off while the adapter reports that it is zoomed in.
 */
package com.zaldavio.vault.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.zoom.ImageZoomPagerView;
import com.zaldavio.vault.zoom.ZoomPagerAdapter;

import org.apache.commons.collections4.queue.CircularFifoQueue;

public class ZoomViewPager extends ViewPager {

    private boolean mShouldHandleTouch = true;
    private boolean rotateToFit;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    //The MediaItemDetails for the currently displayed View.
    private MediaItemDetails currentMediaItem = null;

    public ZoomViewPager(Context context) {
        super(context);
    }

    public ZoomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // The observer moves from the old adapter to the new one, so that data-set changes of
        // this pager's adapter alone re-select currentMediaItem.
        if (getAdapter() != null)
            getAdapter().unregisterDataSetObserver(observer);
        super.setAdapter(adapter);
        // A null adapter only detaches the pager: no observer is registered, and currentMediaItem
        // is kept for a later adapter.
        if (adapter == null)
            return;
        adapter.registerDataSetObserver(observer);

        // With an empty adapter or no remembered item, the pager keeps the position the superclass
        // chose.
        if (adapter.getCount() > 0 && currentMediaItem != null) {
            //When this is first set, set it to the current MediaItem that's being displayed.
            setCurrentItem(adapter.getItemPosition(currentMediaItem), false);
        }
    }

    /**
     * Set the currentMediaItem when setting the current item.
     */
    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(item, smoothScroll);

        //Keep track of media item displayed now.
        ZoomPagerAdapter adapter = (ZoomPagerAdapter) getAdapter();
        // The adapter must be a ZoomPagerAdapter, or the cast above throws. Every position change
        // made here, including those from the observer and from setCurrentMediaItem, updates
        // currentMediaItem.
        currentMediaItem = adapter.getMediaItem(item);

        ImageZoomPagerView curr = adapter.getCurrent();

        if (curr != null) {
            oldViews.add(curr);
            curr.resetPlayback();
        }
    }

    /**
     * CircularFifoQueue evicts its oldest entry once four are held, so at most four recently reset
     * views stay referenced.
     */
    CircularFifoQueue<ImageZoomPagerView> oldViews = new CircularFifoQueue<>(4);

    /**
     * Take into account size of pager margin when laying stuff out.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Layout calculations see the width less the page margin: w = 1080 with a 40 px margin
        // reaches the superclass as 1040.
        super.onSizeChanged(w - getPageMargin(), h, oldw - getPageMargin(), oldh);
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        super.setOnPageChangeListener(listener);

        // Only a listener set through this method is stored, and the observer calls it when the
        // remembered item is gone.
        mOnPageChangeListener = listener;
    }

    public boolean getShouldHandleTouch() {
        return mShouldHandleTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        ZoomPagerAdapter adapter = (ZoomPagerAdapter) getAdapter();
        // While zoomed in, the pager never takes the gesture, so drags reach the zoomed view
        // instead of turning pages.
        if(adapter.isZoomedIn()) {
            return false;
        } else {
            try {
                return super.onInterceptTouchEvent(ev);
            } catch(Exception e) {
                // Exceptions from the superclass are ignored
                return false;
            }
        }
    }

    public MediaItemDetails getCurrentMediaItem() {
        return currentMediaItem;
    }

    public void setCurrentMediaItem(MediaItemDetails mediaItem, boolean smoothScroll) {
        // The item is recorded first so that setAdapter can select it later when no adapter is set
        // yet. With an adapter, setCurrentItem then replaces it with the item the adapter returns
        // for the position it found.
        currentMediaItem = mediaItem;

        PagerAdapter adapter = getAdapter();
        if (adapter != null) {
            setCurrentItem(adapter.getItemPosition(mediaItem), smoothScroll);
        }
    }

    @Override
    public void removeView(View view) {
        super.removeView(view);
    }

    /**
     * Update the state of the views once the data set changes.
     */
    public final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            DebugLog.log(DebugLog.Tag.ZOOM, "viewpager observer onChanged");
            // Posting defers the re-selection until after this notification returns, and it then
            // runs on the UI thread.
            ZoomViewPager.this.post(new Runnable() {
                @Override
                public void run() {
                    PagerAdapter adapter = getAdapter();
                    int cnt = adapter.getCount();
                    int itemPos;

                    MediaItemDetails mid = currentMediaItem;

                    if (mid != null) {
                        itemPos = adapter.getItemPosition(mid);
                    } else {
                        itemPos = PagerAdapter.POSITION_NONE;
                    }

                    // An empty adapter changes nothing. If the item is no longer found, the
                    // listener is told that the current page was selected, so it can refresh for
                    // whatever now sits there. Otherwise the pager jumps without animation, for
                    // example from 5 to 4 when getItemPosition now reports 4.
                    if (cnt != 0) {
                        if (itemPos == PagerAdapter.POSITION_NONE) {
                            mOnPageChangeListener.onPageSelected(getCurrentItem());
                        } else {
                            setCurrentItem(itemPos, false);
                        }
                    }
                }
            });
        }
    };

    public void setShouldHandleTouch(boolean shouldHandle) {
        mShouldHandleTouch = shouldHandle;
    }

    public CharSequence getPageTitle() {
        return getAdapter().getPageTitle(getCurrentItem());
    }
}
