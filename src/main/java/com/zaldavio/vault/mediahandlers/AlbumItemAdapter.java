package com.zaldavio.vault.mediahandlers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * this adapter is to allow the gridview to display {@link AlbumView} elements.
 * All it does is override the getView method so that we can instantiate one of these
 * views, but the rest of the getter methods are pretty useful, so we inherit them.
 */
public class AlbumItemAdapter extends BaseAdapter {
	protected static final String tag = "Vaulty-CustomAdapter";
	private final Context context;

	private ArrayList<Album> mItemArray = new ArrayList<Album>();

	public AlbumItemAdapter(Context context) {
		super();
		this.context = context;
	}

	public int getCount() {
		// A null list counts as empty.
		return (mItemArray != null) ? mItemArray.size() : 0;
	}

	public Object getItem(int position) {
		return mItemArray.get(position);
	}

	public long getItemId(int position) {
		// Every id is 0 and ids are not stable, so the list cannot track albums by id.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused; setItem rebinds them to the new album.
		if (convertView == null) {
			// build the view
			convertView = AlbumView.build(context);

			// well set the layout parameters
			convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}

		// get the Album we want to display
		Album item = (Album)getItem(position);

		// and set it! (update the views)
		if(item != null)
			((AlbumView)convertView).setItem(item);

		// and return our AlbumView to display.
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean setArray(ArrayList<Album> array) {
		// The caller's list is kept, not copied; later edits to it show only after another
		// notifyDataSetChanged.
		mItemArray = array;

		notifyDataSetChanged();

		return true;
	}

}
