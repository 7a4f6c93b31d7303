/*
 * Supplies MediaItemView rows for a list or grid from a MediaArrayList handed in through setData.
 * setData moves the adapter's observer from any previous list to the new one, and each change the
 * list reports is posted through the Handler so that notifyDataSetChanged runs on the thread that
 * built the adapter. getView fills a recycled or new view and queues a background task that
 * preloads thumbnails of items at steps of four positions around the shown one.
 */
package com.zaldavio.vault.mediahandlers;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;

public class GalleryMediaItemAdapter extends BaseAdapter implements
		ListAdapter {
	private final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			notifyDataSetChanged();
		}
	};
	/**
	 * This can be reached from whatever thread changes the list, so it posts updateRunnable
	 * instead of calling notifyDataSetChanged directly, keeping the refresh on the handler's
	 * thread.
	 */
	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			super.onChanged();
			handler.post(updateRunnable);
		}
	};
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread constructing the
	 * adapter.
	 */
	private final Handler handler = new Handler();
	private final Context context;
	private MediaArrayList mArrayList = null;

	public GalleryMediaItemAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		return mArrayList == null ? 0 : mArrayList.size();
	}

	@Override
	public MediaItemDetails getItem(int position) {
		// Out-of-range positions yield null rather than throwing, and getView and the prefetch
		// loop check for that null.
		if (mArrayList != null)
			try {
				return mArrayList.get(position);
			} catch (IndexOutOfBoundsException e) {
			}
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = new MediaItemView(getContext(), AlbumViewerFragment.isInGridView);
		}
		((MediaItemView) convertView).setItemId(position);
		((MediaItemView) convertView).clearViews();
		MediaItemDetails detail = null;
		try {
			detail = getItem(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (detail != null) {
			((MediaItemView) convertView).setItem(detail, position);
			ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup,
					detail.mFile + "t") {
				@Override
				public void execute() {
					// Prefetch thumbnails of nearby rows, closer rows with higher priority
					for (int i = 1; i <= 8; i++) {
						MediaItemDetails item;
						// For position 20, i=1 preloads 24 and 16 at priority 4, while i=8
						// preloads 52 if the list is that long, at priority -3, and skips -12.
						if (position + i * 4 < mArrayList.size()) {
							item = getItem(position + i * 4);
							if (item != null) {
								ImageManager.getImageThumbnail(item, null, 5 - i);
							}
						}
						if (position - i * 4 >= 0) {
							item = getItem(position - i * 4);
							if (item != null) {
								ImageManager.getImageThumbnail(item, null, 5 - i);
							}
						}
					}
				}
			});
		}
		return convertView;
	}

	public int indexOf(MediaItem lastViewedItem) {
		int i = -1;
		// A linear scan with equals, where running past the end raises IndexOutOfBoundsException
		// and that turns the result into -1.
		while (true) {
			i++;
			try {
				if (!lastViewedItem.equals(mArrayList.get(i)))
					continue;
			} catch (IndexOutOfBoundsException e) {
				i = -1;
			}
			return i;
		}
	}

	private Context getContext() {
		return context;
	}

	public void setData(MediaArrayList galleryList) {
		if (mArrayList != null) {
			mArrayList.unregisterObserver(mObserver);
		}
		mArrayList = galleryList;
		mArrayList.registerObserver(mObserver);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
		handler.post(updateRunnable);
	}

}
