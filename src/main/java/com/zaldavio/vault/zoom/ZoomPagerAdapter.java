/*
 * Feeds a ViewPager with ImageZoomPagerView pages built from a MediaArrayList. A DataSetObserver
 * on the list posts notifyDataSetChanged through a Handler, so list changes reach the pager on the
 * thread that created the adapter, where the reported count is refreshed. Pages are kept in a
 * three-slot ring so instantiateItem can reuse an existing view for the same item. setPrimaryItem
 * tracks the current page, pausing the previous GIF and starting the new one. A position outside
 * the list restarts the hosting activity.
 */
package com.zaldavio.vault.zoom;

import android.app.Activity;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.mediahandlers.MediaArrayList;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;

import pl.droidsonroids.gif.GifDrawable;

public class ZoomPagerAdapter extends PagerAdapter
{
	private final Activity context;
	private final LayoutInflater layoutInflater;
	private final View.OnClickListener mOnClickListener;

	private ImageZoomPagerView mCurrentView = null;
	private MediaArrayList data;
	// The size the pager was last told of: the database refills the list on its own thread.
	private int count;
	private MediaItemDetails currentMediaItem;
	/**
	 * Bound to the looper of the thread that constructs the adapter.
	 */
	private Handler handler = new Handler();

	private final Runnable updateRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			notifyDataSetChanged();
		}
	};

    private DataSetObserver mObserver = new DataSetObserver()
	{
		@Override
		public void onChanged()
		{
			super.onChanged();
			DebugLog.log(DebugLog.Tag.ZOOM, "adapter observer onChanged");
			// Posting instead of calling directly defers the pager update to the handler's thread,
			// whichever thread changed the list.
			handler.post(updateRunnable);
		}
	};

	/**
	 * Holds the three most recently instantiated pages, overwritten round-robin.
	 */
	private Pair<MediaItemDetails, ImageZoomPagerView>[] currentPages = new Pair[3];
	private int currentPagesCounter = 0;

	public ZoomPagerAdapter(Activity context, MediaArrayList data, View.OnClickListener onClickListener)
	{
		if (data != null)
		{
			setCursor(data);
		}

		this.context = context;
		this.mOnClickListener = onClickListener;
		layoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void notifyDataSetChanged()
	{
		int itemPosition = getItemPosition(currentMediaItem);
		if (itemPosition == POSITION_NONE)
		{
		}

		DebugLog.log(DebugLog.Tag.ZOOM, "adapter notifydatasetchanged");
		// The only place count is refreshed, so getCount stays fixed between notifications even
		// while the list changes.
		count = (data != null) ? data.size() : 0;
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return count;
	}

	@Override
	public int getItemPosition(Object object)
	{
		int indexOf = data.indexOf(object);

		// Maps a missing object to POSITION_NONE and otherwise returns its index in the list.
		return indexOf == -1 ? POSITION_NONE : indexOf;
	}

	public ImageZoomPagerView getCurrent()
	{
		return mCurrentView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		ImageZoomPagerView page = (ImageZoomPagerView) object;
		container.removeView(page);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		MediaItemDetails mi = getMediaItem(position);

		ImageZoomPagerView view = null;

		for (Pair<MediaItemDetails, ImageZoomPagerView> currentPage : currentPages)
		{
			if (currentPage != null && currentPage.first.equals(mi))
			{
				view = currentPage.second;
				break;
			}
		}

		if (view == null)
		{
			view = new ImageZoomPagerView(context, (ImageZoomPagerView.ZoomFragmentListener) context, layoutInflater, mi, mOnClickListener, container);
		}
		else
		{
			// A reused view may still sit in a container, and adding a view that already has a
			// parent throws, so it is detached first.
			ViewParent parent = view.getParent();
			if (parent != null && parent instanceof ViewGroup)
			{
				ViewGroup parentView = (ViewGroup) parent;
				parentView.removeView(view);
			}
		}

		container.addView(view, 0);

		// Writes the slots in turn: the fourth page, with counter 3, overwrites slot 0.
		currentPages[(currentPagesCounter++) % currentPages.length] = new Pair<>(mi, view);

		return view;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		return data.get(position).getName();
	}

	public MediaItemDetails getMediaItem(int position)
	{
		MediaItemDetails mi = null;

		// An out-of-range position finishes and relaunches the activity with its own intent and
		// returns null.
		if (data == null || position < 0 || position >= data.size())
		{
			context.finish();
			context.startActivity(context.getIntent());
		}
		else
		{
			mi = data.get(position);
		}

		return mi;
	}

	public boolean isZoomedIn()
	{
		return mCurrentView.isZoomedIn();
	}

	public synchronized void setCursor(@NonNull MediaArrayList newData)
	{
		// Unregistering stops the replaced list from still posting updates to this adapter.
		if (data != null)
		{
			data.unregisterObserver(mObserver);
		}

		data = newData;
		newData.registerObserver(mObserver);

		notifyDataSetChanged();
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);

		// The previous page is marked not current and its GIF paused before the new page takes
		// over.
		if (mCurrentView != null)
		{
			mCurrentView.setCurrent(false);
			Drawable d = mCurrentView.imageView.getDrawable();
			if (d instanceof GifDrawable)
			{
				GifDrawable gifDrawable = (GifDrawable) d;
				gifDrawable.pause();
			}
		}

		mCurrentView = ((ImageZoomPagerView) object);
		mCurrentView.setCurrent(true);

		MediaItemDetails mediaItem = getMediaItem(position);
		if (mediaItem != null && mediaItem.isGif())
		{
			MediaItem fullItem = MediaItem.buildFromDetails(mediaItem);
			if (fullItem.isAnimated())
			{
				Drawable d = mCurrentView.imageView.getDrawable();
				if (d instanceof GifDrawable)
				{
					GifDrawable gifDrawable = (GifDrawable) d;
					gifDrawable.start();
				}
			}
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object o)
	{
		return view == o;
	}

	public void removeItem(MediaItemDetails currentMediaItem)
	{
		data.remove(currentMediaItem);
		// notifyChanged also reaches mObserver, which posts a second update after the direct one
		// below.
		data.notifyChanged();

		notifyDataSetChanged();
	}

	public float getCurrentItemAspectRatio()
	{
		ImageZoomView current = mCurrentView.imageView;
		return current.getBitmapWidth() / current.getBitmapHeight();
	}
}
