/*
 * One full-screen page of the zoomable media viewer, showing a still image, an animated GIF or a
 * video thumbnail with a play button. The constructor inflates the layout into itself, binds the
 * views and starts the full-size image load. For GIF items it also decodes a GifDrawable on a
 * background task and swaps it in on the main thread. The pager adapter toggles isCurrent so the
 * GIF plays only on the visible page, and calls resetPlayback, getDuration, rotate and isZoomedIn
 * on the current page. Video playback is delegated to the ZoomFragmentListener.
 */
package com.zaldavio.vault.zoom;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.mediahandlers.ImageManager;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class ImageZoomPagerView extends RelativeLayout
{
	ImageButton playVideo;
	ImageZoomView imageView;
	private MediaItemDetails mediaItem;
	private ZoomFragmentListener zoomFragmentListener;
	/**
	 * Read on the main thread when the decoded GIF arrives: a page that is not current gets a
	 * paused drawable.
	 */
	private boolean isCurrent = false;

	public ImageZoomPagerView(Context context, ZoomFragmentListener zoomFragmentListener, LayoutInflater layoutInflater, final MediaItemDetails mediaItem, final OnClickListener onClickListener, ViewGroup container)
	{
		super(context);

		this.zoomFragmentListener = zoomFragmentListener;
		this.mediaItem = mediaItem;

		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layoutInflater.inflate(R.layout.fragment_zoom, this, true);
		// Must follow the inflate, because it looks up children the layout just added.
		afterSetContentView();

		imageView.setMediaItem(mediaItem);

		if (mediaItem.isGif())
		{
			ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null)
			{
				@Override
				public void execute()
				{
					final MediaItem fullItem = MediaItem.buildFromDetails(mediaItem);
					// Only animated files get a GifDrawable; a single-frame GIF keeps the still
					// image.
					if (fullItem.isAnimated())
					{
						try
						{
							// The second argument is 8 for vaulted items and 0 otherwise.
							final GifDrawable gifDrawable = new GifDrawable(mediaItem.getFilePath(), mediaItem.isVaulted() ? 8L : 0L);

							MainActivity.getActivityHandler().post(new Runnable()
							{
								@Override
								public void run()
								{
									if (mediaItem.equals(imageView.getMediaItem())) // Check so we don't replace a currently loading gif with another view when reusing views
									{
										imageView.setImageDrawable(gifDrawable);
										// The current page restarts from the first frame; other
										// pages stay paused until the adapter's setPrimaryItem
										// starts them.
										if (!isCurrent) gifDrawable.pause();
										else gifDrawable.reset();
									}
								}
							});
						}
						catch (IOException e)
						{
							// On a decode failure the still image loaded below remains.
							e.printStackTrace();
						}
					}
				}
			});
		}

		// Runs for every item, including GIFs, whose still image shows until the decoded drawable
		// replaces it.
		ImageManager.getImageFull(mediaItem, imageView);


		playVideo.setVisibility(mediaItem.isVideo() ? View.VISIBLE : View.GONE);
		imageView.setOnClickListener(onClickListener);

	}

	public void setCurrent(boolean current)
	{
		isCurrent = current;
	}

	/**
	 * Set all view variables and set the actions for various buttons.
	 */
	private void afterSetContentView()
	{
		playVideo = (ImageButton) findViewById(R.id.playVideo);
		imageView = (ImageZoomView) findViewById(R.id.imageView);

		playVideo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				playVideo();
			}
		});
	}

	public boolean isZoomedIn()
	{
		// A null image view counts as not zoomed.
		return imageView != null && !imageView.isZoomMin();
	}

	public void rotate(int degrees)
	{
		if (imageView != null) imageView.rotate(degrees);
	}

	/**
	 * Call to launch the video player.
	 */
	public void playVideo()
	{
		zoomFragmentListener.playVideo(mediaItem, false);
	}

	public void resetPlayback()
	{
		// Restarts only GIF drawables from the first frame; other drawables are left alone.
		Drawable d = imageView.getDrawable();
		if (d instanceof GifDrawable)
		{
			GifDrawable gifDrawable = (GifDrawable) d;
			gifDrawable.reset();
			gifDrawable.start();
		}
	}

	public int getDuration()
	{
		// Stays 0 for any drawable that is not a GifDrawable.
		int duration = 0;
		Drawable d = imageView.getDrawable();
		if (d instanceof GifDrawable)
		{
			GifDrawable gifDrawable = (GifDrawable) d;
			duration = gifDrawable.getDuration();
		}
		return duration;
	}

	public interface ZoomFragmentListener
	{
		VideoFinished playVideo(MediaItemDetails video, boolean silentPlayback);
	}

	public static abstract class VideoFinished
	{
		public abstract boolean wasDeleted();
		public abstract boolean wasCanceled();
	}
}
