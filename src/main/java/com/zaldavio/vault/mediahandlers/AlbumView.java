/*
 * Draws one square album tile: the thumbnail rotated by its orientation, a dark strip with the
 * album name, folder path and item count, and a red dot while not all files are synced. Static
 * paints and sizes are built once from display density and shared by every tile. setItem binds an
 * Album and observes it so count changes trigger a redraw. The thumbnail is loaded only once the
 * view has a size, from setItem or later from onDraw. GIF thumbnails are decoded on the background
 * pool and posted back to the main thread, and are dropped if the view was rebound meanwhile.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewDebug;
import android.widget.ImageView;

import com.github.droidfu.App;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

import pl.droidsonroids.gif.GifDrawable;

public class AlbumView extends ImageView implements Observer {

	/**
	 * Shared by all tiles; text sizes are multiplied by scaledDensity so they follow the user's
	 * font scale.
	 */
	private final static Paint paintTextName = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final static Paint paintTextPath = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final static Paint paintTextCount = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final static Paint paintTextBackground = new Paint();

    private final static Paint paintSyncIcon = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);

	private final Rect bounds = new Rect();


    private final static float spacingTextCount;
    private final static float spacingTextName;
    private final static float spacingTextPath;
    private final static float padding;
    private final static Bitmap syncIcon;
    private final static float syncIconPadding;
    private final static float syncIconSize;

    static {
		// Black with an alpha of 0x55, so the thumbnail stays visible under the labels.
		paintTextBackground.setColor(0x55000000);
		paintTextCount.setColor(Color.WHITE);
		paintTextPath.setColor(Color.WHITE);
		paintTextName.setColor(Color.WHITE);
		paintTextBackground.setStyle(Paint.Style.FILL_AND_STROKE);

        final float scaledDensity = App.getContext().getResources().getDisplayMetrics().scaledDensity;
        final float density = App.getContext().getResources().getDisplayMetrics().density;

		paintTextCount.setTextSize(18 * scaledDensity);
		paintTextPath.setTextSize(16 * scaledDensity);
		paintTextName.setTextSize(18 * scaledDensity);

        Typeface bold = Typeface.DEFAULT_BOLD;
        Typeface regular = Typeface.DEFAULT;

        paintTextCount.setTypeface(bold);
        paintTextName.setTypeface(bold);
        paintTextPath.setTypeface(regular);

        // Line heights used to stack the name and path lines at the bottom of the tile.
        spacingTextCount = paintTextCount.getFontSpacing();
        spacingTextName = paintTextName.getFontSpacing();
        spacingTextPath = paintTextPath.getFontSpacing();
        padding = 5 * density;

        // The cast requires a plain bitmap drawable; any other drawable type fails when the class
        // loads.
        Drawable drawable = App.getContext().getResources().getDrawable(R.drawable.ic_action_not_cloud);
        syncIcon = ((BitmapDrawable)drawable).getBitmap();
        syncIconPadding = 2 * density;
        // Used as the dot radius: 4 times scaledDensity, so 8 pixels at a scaledDensity of 2.
        syncIconSize = 8 * scaledDensity / 2;
        paintSyncIcon.setColor(Color.RED);
    }

	private final Matrix mat = new Matrix();

	Bitmap cachedView = null;

    private MediaItem thumbnailSource;

	private Album item;

	/**
	 * Keeps the thumbnail from loading more than once per bound album; setItem resets it.
	 */
	private boolean loaded = false;

	public AlbumView(Context context) {
		super(context);
		init_();
	}

	public AlbumView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public AlbumView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init_();
	}

	/**
	 * Views built in code are not inflated, so onFinishInflate is called by hand.
	 */
	public static AlbumView build(Context context) {
		AlbumView view = new AlbumView(context);
		view.onFinishInflate();
		return view;
	}

	public static AlbumView build(Context context, AttributeSet attrs) {
		AlbumView view = new AlbumView(context, attrs);
		view.onFinishInflate();
		return view;
	}

	public static AlbumView build(Context context, AttributeSet attrs, int defStyle) {
		AlbumView view = new AlbumView(context, attrs, defStyle);
		view.onFinishInflate();
		return view;
	}

	public Album getItem() {
		return item;
	}

	void setItem(Album item) {
		// Detaching from the previous album keeps its size changes from redrawing this recycled
		// view.
		if(this.item != null && this.item != item)
            this.item.deleteObserver(this);

		// Rebinding the same album leaves the current image in place; item must not be null.
		if(this.item != item) {
            item.addObserver(this);
			this.item = item;
			// Clears the previous album's image so a recycled view never shows it.
			setImageDrawable(null);
			loaded = false;
			// Does nothing before layout gives the view a size; onDraw retries then.
			fillViews();
		}
	}

	@ViewDebug.ExportedProperty(category = "drawing")
	public boolean isOpaque() {
		// Reporting opaque lets the framework skip drawing what lies behind the tile.
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed as the height as well, which makes every tile square.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.getClipBounds(bounds);
		int left = bounds.left;
		int top = bounds.top;
		int bottom = bounds.bottom;
		int right = bounds.right;

        // Retries the load the first time a laid-out tile is drawn.
        if(thumbnailSource == null)
            fillViews();

		if(thumbnailSource != null) {
			// Rotates about the centre of the clip bounds, and the inverse rotation after drawing
			// keeps the labels upright.
			mat.setRotate(thumbnailSource.getOrientation(), right * 0.5f, bottom * 0.5f);
			canvas.concat(mat);

			super.onDraw(canvas);
			mat.setRotate(-thumbnailSource.getOrientation(), right * 0.5f, bottom * 0.5f);
			canvas.concat(mat);
		}

        final Album item = getItem();

		// The label strip is one name line plus one path line high, anchored to the bottom.
		float labelsTop = bottom - spacingTextName - spacingTextPath;

		String value = item.getNumberOfItems();
		float countWidth = paintTextCount.measureText(value);

		// Leaves room for the count and three paddings; a 300 px tile with a 40 px count and 10 px
		// padding gives 230 px.
		final float nameWidth = bounds.width() - countWidth - padding * 3;
        final float pathWidth = bounds.width() - syncIconSize - padding * 3;

        final String name = TextUtils.ellipsize(item.getName(), new TextPaint(paintTextName),
                nameWidth, TextUtils.TruncateAt.END).toString();

        final String path = TextUtils.ellipsize(item.getPathName(), new TextPaint(paintTextName),
                pathWidth, TextUtils.TruncateAt.MIDDLE).toString();

		canvas.drawRect(left, labelsTop, right, bottom, paintTextBackground);
		// Subtracting descent puts the baseline so descenders stay inside the line.
		canvas.drawText(name, left + padding, labelsTop + spacingTextName - paintTextName.descent(), paintTextName);
        canvas.drawText(path, left, bottom - paintTextPath.descent(), paintTextPath);
		canvas.drawText(value, right - countWidth - padding, labelsTop + spacingTextName - paintTextName.descent(), paintTextCount);


        // Shown only when the synced count differs from the item count and cloud sync is
        // available.
        if(item.filesSynced.get() != item.getSize() && (Settings.getSubscribed() || Config.ENABLE_FREE_CLOUD))
            canvas.drawCircle(bottom - syncIconSize - syncIconPadding, right - syncIconSize - syncIconPadding,
                syncIconSize, paintSyncIcon);

	}
	
	void fillViews() {
        final int width = getWidth();
        final int height = getHeight();

        // A zero-size view, as before layout, loads nothing.
        if (width * height > 0) {
            if(!loaded) {
                loadAndSetThumbnail();
                loaded = true;
            }
        }
    }

    void loadAndSetThumbnail() {

        // Albums built with a null thumbnail file have no source, so the tile keeps an empty
        // image.
        MediaItem sourceMediaItem = getItem().getThumbnailSource();

        if(sourceMediaItem != null) {
            setSource(sourceMediaItem);
        }

    }

    private Context context_;

    private boolean mAlreadyInflated_ = false;

    private Handler handler_ = new Handler();


    private void init_() {
        context_ = getContext();

        // Center crop fills the square tile whatever the thumbnail's aspect ratio.
        setScaleType(ScaleType.CENTER_CROP);

        if (context_ instanceof Activity) {
            Activity activity = (Activity) context_;
        }
    }

    private void afterSetContentView_() {

    }

    @Override
    public void onFinishInflate() {
        if (!mAlreadyInflated_) {
            mAlreadyInflated_ = true;
            afterSetContentView_();
        }
        super.onFinishInflate();
    }


    public void setSource(MediaItem source) {
        thumbnailSource = source;

        if(source != null) {
            // A static drawable is set right away, so GIFs show a frame before decoding finishes.
            source.setViewSizedDrawable(this);

            if(source.isGif()) {

                final MediaItemDetails mediaItem = MediaItemDetails.getFromMediaItem(source);
                // A null key means no chaining; group 6 is picked before lower groups such as
                // preloads and after visible thumbnails.
                ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(
                        ThreadedBackgroundProcessManager.PriorityRunnable.GIFTHUMBNAILGroup, null) {
                    @Override
                    public void execute() {

                        if(source.canAnimate()) {
                            try {

                                final Drawable gifDrawable = new GifDrawable(mediaItem.getFilePath(), mediaItem.isVaulted() ? 8 : 0);

                                // The drawable is set on the main thread through the activity
                                // handler, since views must be changed there.
                                MainActivity.getActivityHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A view rebound to another album during decoding ignores
                                        // the stale GIF.
                                        if(thumbnailSource.equals(source)) {
                                            setImageDrawable(gifDrawable);
                                        }
                                    }
                                });
                            } catch (IOException e) {
                                // A failed decode leaves the static thumbnail in place.
                                e.printStackTrace();
                            }

                        }
                    }
                });
            }
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // postInvalidate is used because setSize may be called off the main thread.
        postInvalidate();
    }

}
