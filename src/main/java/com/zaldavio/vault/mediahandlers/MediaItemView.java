/*
 * Shows one MediaItemDetails either as a square grid cell with only a thumbnail, or as a list row
 * with name, date and size. setItemId records which position the view is bound to, and setItem
 * fills the views only when its id matches, so a late result for a recycled view is ignored.
 * fillViews sets the selection checkbox from AlbumViewerFragment's edit state, the sync icon, the
 * text and the thumbnail. For GIFs it also builds an animated drawable in the background.
 * clearViews resets the view to a loading placeholder between items.
 */
package com.zaldavio.vault.mediahandlers;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.views.JanklessImageView;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;

import pl.droidsonroids.gif.GifDrawable;

/**
 * View for an individual item in a gallery
 */
public class MediaItemView extends RelativeLayout {
    /**
     * Built from the first context that asks and then shared by all instances.
     */
    private static DateFormat dateFormat = null;
    /**
     * Change callbacks may arrive off the UI thread, so the refill is posted to the view.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            post(new Runnable() {
                @Override
                public void run() {
                    fillViews();
                }
            });
        }
    };
    Runnable update = new Runnable() {
        @Override
        public void run() {
            fillViews();
        }
    };
    private final JanklessImageView imageView;
    private MediaItemDetails item;
    private final boolean isGrid;
    private TextView mediaNameView;
    private TextView mediaDateView;
    private TextView mediaSizeView;
    private ImageView syncIcon;
    /**
     * The position this view is currently bound to; setItem only applies items whose id matches
     * it.
     */
    private AtomicInteger mItemId = new AtomicInteger();

    /**
     * For layout previews only; outside edit mode it throws after building a grid view.
     */
    public MediaItemView(Context context){
        this(context, true);
        if(!this.isInEditMode()) {
            throw new RuntimeException("this method is not to be used at runtime");
        }
    }

    public MediaItemView(Context context, boolean isGrid) {
        super(context);
        // The grid layout has no text views, so they stay null; fillViews and clearViews only
        // touch them when isGrid is false.
        if(isGrid) {
            LayoutInflater.from(context).inflate(R.layout.media_grid_item, this);
            mediaNameView = null;
            mediaDateView = null;
            mediaSizeView = null;
        }else{
            LayoutInflater.from(context).inflate(R.layout.media_list_item, this);
            mediaNameView = (TextView) findViewById(R.id.name);
            mediaDateView = (TextView)findViewById(R.id.date);
            mediaSizeView = (TextView)findViewById(R.id.size);
        }
        this.isGrid = isGrid;
        syncIcon = (ImageView)findViewById(R.id.syncIcon);
        imageView = (JanklessImageView)findViewById(R.id.thumb);
    }

    private static DateFormat getDateFormat(Context context){
        if(dateFormat == null)
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
        return dateFormat;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Grid items are square
        super.onMeasure(widthMeasureSpec, (isGrid ? widthMeasureSpec : heightMeasureSpec));
    }

    public MediaItemDetails getItem() {
        return item;
    }

    void fillViews() {
        if (AlbumViewerFragment.isInEditMode) {
            findViewById(R.id.check_box).setVisibility(VISIBLE);
            //noinspection SuspiciousMethodCalls
            ((CheckBox) findViewById(R.id.check_box))
                    .setChecked(AlbumViewerFragment.selectedItems.contains(item));
        } else {
            findViewById(R.id.check_box).setVisibility(GONE);
        }

        if(!isGrid) {
            mediaNameView.setText(item.getName());

            if (item.mDateAdded > 0) {
                mediaDateView.setVisibility(VISIBLE);
                // DateFormat.format takes milliseconds, while mDateAdded is in seconds.
                mediaDateView.setText(getDateFormat(getContext()).format(
                        item.mDateAdded * 1000));
            } else {
                mediaDateView.setVisibility(INVISIBLE);
            }

            // For example, 1,572,864 bytes gives 1.5 and shows "1.50 MB". The "<0.01 MB" text is
            // used only when the size is exactly zero.
            float size = ((float)item.mSize / 1024 / 1024);
            DecimalFormat df = new DecimalFormat("#########0.00");
            if(size != 0)
                mediaSizeView.setText(df.format(size) + " MB");
            else
                mediaSizeView.setText("<0.01 MB");
        }

        // The sync icon marks unsynced items, and only when the user is subscribed or the free
        // cloud is enabled.
        if((Settings.getSubscribed() || Config.ENABLE_FREE_CLOUD) && !item.isSynced()) {
            syncIcon.setVisibility(VISIBLE);
        }else{
            syncIcon.setVisibility(GONE);
        }

        //Thumbnail
        setThumbnailDrawable();
    }

    private void setThumbnailDrawable() {
        if(item.isGif()){
            // The path plus "M" keys the GIF task in the background manager, apart from the
            // still-thumbnail request.
            String key = item.getFilePath().getAbsolutePath() + "M";
            // The item is captured now because this.item may change before the task runs.
            final MediaItemDetails mediaItem = item;
            ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(
                    ThreadedBackgroundProcessManager.PriorityRunnable.GIFTHUMBNAILGroup, key) {
                @Override
                public void execute() {
                    if(MediaItem.buildFromDetails(mediaItem).canAnimate()) {
                        try {
                            final Drawable gifDrawable = new GifDrawable(mediaItem.getFilePath(), mediaItem.isVaulted() ? 8L : 0L);
                            MainActivity.getActivityHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies the drawable only if the view still shows the same
                                    // file; otherwise the view has been rebound in the meantime.
                                    if (mediaItem.equals(MediaItemView.this.item)) {
                                        MediaItemView.this.imageView.setImageDrawable(gifDrawable);
                                    }
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        // The still thumbnail is requested for every item, GIFs included.
        ImageManager
                .getImageThumbnail(getItem(), imageView, ThreadedBackgroundProcessManager.PriorityRunnable.VISIBLETHUMBNAILGroup);

    }

    void setItem(MediaItemDetails item, int id) {
        if(mItemId.get() == id) {
            // The same instance is not reassigned, but the views are refilled in either case.
            if (this.item != item) {
                this.item = item;
            }
            fillViews();
            Drawable drawable = imageView.getDrawable();
            if (drawable != null)
                drawable.setVisible(true, false);
        }
    }

    public void setItemId(int itemId) {
        mItemId.set(itemId);
    }

    public void clearViews() {
        if (AlbumViewerFragment.isInEditMode) {
            findViewById(R.id.check_box).setVisibility(VISIBLE);
            ((CheckBox) findViewById(R.id.check_box))
                    .setChecked(false);
        } else {
            findViewById(R.id.check_box).setVisibility(GONE);
        }

        if(!isGrid) {
            mediaNameView.setText(R.string.loading);
            mediaDateView.setVisibility(INVISIBLE);
            mediaSizeView.setText("");
        }
        // Drops the old thumbnail so a recycled view does not show the previous item.
        imageView.setImageDrawable(null);

    }
}
