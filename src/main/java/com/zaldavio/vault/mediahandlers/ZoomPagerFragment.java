/*
 * A full-screen pager that shows media items one at a time, with a lower toolbar (rotate, edit,
 * share, move, play GIF, slideshow) and options-menu actions (delete, hide, unhide, set as, album
 * cover). The host supplies content through setCursor, setCurrentItem and setAlbum. onViewCreated
 * binds the views and calls init, which creates the ZoomPagerAdapter once, attaches it to the
 * pager and fills the toolbar. Each page change flows through onPageChangeListener into
 * updateViews, which refreshes the menu, subtitle and buttons. The slideshow state is spread
 * across the static slideShow flag, a screen wake lock and a self-rescheduling runnable posted on
 * the pager; onPause and onResume hand this state across video playback.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.easytracker.Analytics;
import com.zaldavio.aviaryfeather.FeatherHelper;
import com.zaldavio.gifplayer.GifPlayerActivity;
import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.LicensingAnalyticsTrackedFragmentActivity;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.OnBackPressedObservable;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.AboutSettingsActivity;
import com.zaldavio.settings.OnlineBackupSettingsActivity;
import com.zaldavio.settings.Settings;
import com.zaldavio.settings.SettingsActivity;
import com.zaldavio.settings.SlideshowSettingsActivity;
import com.zaldavio.store.Store;
import com.zaldavio.vault.data.AlbumThumbnailManager;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.views.VaultToolbar;
import com.zaldavio.vault.views.ZoomPagerLowerToolbar;
import com.zaldavio.vault.views.ZoomViewPager;
import com.zaldavio.vault.views.dialogs.SelectUnvaultMountDialogFragment;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;
import com.zaldavio.vault.zoom.ImageZoomPagerView;
import com.zaldavio.vault.zoom.ZoomPagerAdapter;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Random;

public class ZoomPagerFragment extends Fragment {

	/**
	 * Host callback; onDetach uses it to report which adapter position the gallery should treat as
	 * last viewed.
	 */
	public interface ZoomPagerFragmentListener {
		void setLastViewed(int item);
	};

	/**
	 * View fields are bound in afterSetContentView_ and stay null until onViewCreated has run.
	 */
	ZoomPagerLowerToolbar customSplitActionBar;
	ImageButton slideshow;
	ZoomViewPager pager;

	ImageButton rotate;
	ImageButton playGif;
	private ViewGroup syncStatus;
	ImageButton edit;
	View itemNotBackedUp;

	private Album album;

	private ZoomPagerFragmentListener zoomPagerFragmentListener;
	
	public static long lastTouch;

	/**
	 * Volatile because background threads read it (the preload in updateViews and setAs). It is
	 * created once in init and kept across later init calls.
	 */
	private volatile ZoomPagerAdapter mAdapter;
	/**
	 * The last non-empty list given to setCursor. The adapter is built from it, and hide and
	 * unhide check its size to decide whether to close the viewer.
	 */
	private volatile MediaArrayList data;
	/**
	 * The item to open at, later the selected item. onPageSelected and setCurrentItem update it,
	 * and its mOrientation seeds totalRotation.
	 */
	private MediaItemDetails openingItem;

	public static WeakReference<ZoomPagerFragment> instance = new WeakReference<ZoomPagerFragment>(
			null);

	/**
	 * Installed as the toolbar title click listener in init. Once the rename completes, it
	 * re-reads the current item's name after a 500 ms delay posted on the pager.
	 */
	View.OnClickListener renameOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FileHelper.renameMediaItem(getActivity(), MediaItem
					.buildFromDetails(getCurrentMediaItem()), new Runnable() {

				@Override
				public void run() {
					pager.postDelayed(new Runnable() {

						@Override
						public void run() {
							displayItemName(getCurrentMediaItem().getName());

						}
					}, 500);

				}
			});
		}
	};

	/**
	 * The position passed to setCurrentItem; onDetach compares its gallery row with the final
	 * page's row.
	 */
	private int originalPosition;

	/**
	 * A static mirror of mAdapter that every init call reassigns.
	 */
	public volatile static ZoomPagerAdapter publicAdapter;

	/**
	 * The accumulated rotation in degrees for the current item. It is reset to the item's stored
	 * orientation when the item changes. The total, not the delta, goes to the worker: stored 90
	 * plus two taps sends 180, then 270.
	 */
	private int totalRotation = 0;

	/**
	 * Static and shared across instances. startSlideshow toggles it. onPause clears it unless the
	 * current item is a video, and init clears it when there is no current item.
	 */
	public volatile static boolean slideShow = false;

	/**
	 * The handle returned by the host's playVideo; onResume reads wasCanceled and wasDeleted from
	 * it.
	 */
	private ImageZoomPagerView.VideoFinished videoFinished = null;

	private boolean videoSlideshowEnabled = false;

	/**
	 * Set when a slideshow starts with videos disabled but the adapter holds no images, so that a
	 * video-only set can still advance.
	 */
	private boolean videoSlideshowForced = false;
	private boolean randomizeSlideshow;

	private final ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Resets totalRotation to the new item's stored orientation, so rotations don't carry
			// over from the previous page.
			openingItem = mAdapter.getMediaItem(position);
			totalRotation = openingItem.mOrientation;
			pager.setCurrentMediaItem(openingItem, false);
			updateViews();
		}

	};

	/**
	 * Returns early once the activity is gone. invalidateOptionsMenu makes onPrepareOptionsMenu
	 * run again for the new item.
	 */
	private void updateViews() {
		Activity activity = getActivity();
		if (activity == null || activity.isFinishing()) {
			return;
		}

		activity.invalidateOptionsMenu();
		displayItemName(pager.getPageTitle());
		setViewsBasedOnCurrentMediaItemType();
		// Warms thumbnails two pages ahead and two pages behind. The forward index wraps: with 5
		// items at position 4, next = 6 % 5 = 1. The backward one is only fetched when it is 0 or
		// more.
		new Thread(new Runnable() {

			@Override
			public void run() {
				int nextItem = pager.getCurrentItem() + 2;
				int previousItem = pager.getCurrentItem() - 2;
				ImageManager.getImageThumbnail(mAdapter.getMediaItem(nextItem
						% mAdapter.getCount()), null, ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup);
				if (previousItem >= 0) {
					ImageManager.getImageThumbnail(mAdapter
							.getMediaItem(previousItem), null, ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup);
				}
			}
		}).start();
	}

	/**
	 * The built fragment gets an empty arguments Bundle.
	 */
	public static FragmentBuilder_ builder() {
		return new FragmentBuilder_();
	}


	/**
	 * Runs before super.onCreate so the fragment takes part in the options menu.
	 */
	private void init_(Bundle savedInstanceState_) {

		setHasOptionsMenu(true);
	}

	/**
	 * Returns null until init has created the adapter; after that, returns the pager's current
	 * item.
	 */
	public MediaItemDetails getCurrentMediaItem() {
		return mAdapter != null ? pager.getCurrentMediaItem() : null;
	}

	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

	}

	/**
	 * Reads the slideshow settings on every resume, so changes made on the screen opened by a long
	 * press apply. If slideshow is on, a canceled video ends it and restores orientation, rotation
	 * animation and controls. Otherwise the wake lock is taken again, and after the next layout
	 * pass a deleted video is removed and the slideshow advances.
	 */
	public void onResume() {
		super.onResume();
		this.randomizeSlideshow = Settings.getRandomizeSlideshow();
		this.videoSlideshowEnabled = Settings.getPlayVideosInSlideshow();
		if (slideShow) {
			if (getCurrentMediaItem().isVideo() && videoFinished != null
					&& videoFinished.wasCanceled()) {
				slideShow = false;
				getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				enableRotationAnimation();
				showControls();
			} else {
				// onPause released the screen lock while the video played; the slideshow takes it
				// again.
				PowerManager pm = (PowerManager) getActivity()
						.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
						getActivity().getApplication().getPackageName());
				wakeLock.acquire();
				contentView_.post(new Runnable() {

					@Override
					public void run() {
						if (videoFinished != null && videoFinished.wasDeleted()) {
							deleteCurrentMediaItem();
						}
						advanceSlide();
					}
				});
			}
		} else {
			// When not in slideshow, the controls reappear after the fade duration. This is
			// skipped if the fragment has detached in the meantime.
			contentView_.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (getActivity() != null) {
						showControls();
					}
				}
			}, getActivity().getResources().getInteger(
					R.integer.fade_anim_duration));
		}

		// The status bar stays hidden while the viewer is resumed; onPause shows it again.
		Settings.hideStatusBar(getActivity());

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must implement the listener or attaching fails. Preferences are loaded before
		// any Settings getter runs in later callbacks.
		if (!(activity instanceof ZoomPagerFragmentListener)) {
			throw new ClassCastException(activity.toString()
					+ " must implement ZoomPagerFragmentListener");
		} else {
			zoomPagerFragmentListener = (ZoomPagerFragmentListener) activity;
			Settings.loadPreferences(activity);
		}

	}

	
	private PowerManager.WakeLock wakeLock;

	public void onCreate(Bundle savedInstanceState) {
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);

	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.zoom, menu);
		// The settings entry is hidden outside the main vault collection.
		if (Settings.getCurrentCollectionId() != Settings.MAIN_VAULT_COLLECTION_ID) {
			menu.findItem(R.id.settings).setVisible(false);
		}
		super.onCreateOptionsMenu(menu, inflater);

	}

	@Override
	public void onDetach() {
		// Reports the current position only when it lies on a different gallery row from the
		// opening position. With 3 columns and original 4 (row 1), ending on 5 (row 1) reports 4,
		// while ending on 7 (row 2) reports 7.
		int cols = getResources().getInteger(R.integer.gallery_cols);
		int lastViewed;

		int lastRow = originalPosition / cols;

		if (zoomPagerFragmentListener != null && pager != null) {
			int currentRow = pager.getCurrentItem() / cols;
			lastViewed = currentRow != lastRow ? pager.getCurrentItem()
					: originalPosition;
			zoomPagerFragmentListener.setLastViewed(lastViewed);
		}
		super.onDetach();
	}

	
	@Override
	public void onPause() {
		// The wake lock is released on every pause. The slideshow flag survives only when a video
		// is current, which matches the path onResume takes after playback.
		super.onPause();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
		MediaItemDetails item = getCurrentMediaItem();

		if (item == null || !item.isVideo()) {
			ZoomPagerFragment.slideShow = false;
		}

		customSplitActionBar.setVisibility(View.INVISIBLE);
		playGif.setVisibility(View.GONE);
		Settings.showStatusBar(getActivity());
	}

	/**
	 * Hides Set As for videos and switches the album-cover title between set and unset. In the
	 * gallery collection it shows Hide and hides Unhide; other collections keep the menu
	 * resource's defaults.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		MediaItemDetails item = getCurrentMediaItem();
		if (item != null) {
			menu.findItem(R.id.setAs).setVisible(!item.isVideo());
			menu.findItem(R.id.setAlbumCover).setTitle(
					isCurrentItemAlbumCover() ? R.string.unset_thumbnail
							: R.string.set_thumbnail);
			if (openingItem.mCollectionId == Settings.GALLERY_COLLECTION_ID) {
				MenuItem hideMenuItem = menu.findItem(R.id.hide);
				if (hideMenuItem != null) {
					hideMenuItem.setVisible(true);
				}
				MenuItem unhideMenuItem = menu.findItem(R.id.unhide);
				if (unhideMenuItem != null) {
					unhideMenuItem.setVisible(false);
				}
			}
		}
	}


	/**
	 * A null item is rejected. Rotation is reset only for a different item, so repeating the same
	 * item keeps the accumulated rotation. The pager is moved only once the adapter exists; before
	 * that, init opens at openingItem.
	 */
	public void setCurrentItem(MediaItemDetails currentItem, int position) {
		if (currentItem == null) {
			throw new NullPointerException("mediaItem cannot be null");
		}

		if (!currentItem.equals(this.openingItem)) {
			this.totalRotation = currentItem.mOrientation;
		}

		this.openingItem = currentItem;

		if (mAdapter != null) {
			pager.setCurrentMediaItem(currentItem, false);
		}

		this.originalPosition = position;
	}

	/**
	 * A non-empty list replaces the data and schedules init 600 ms later. Removing the pending
	 * callback first collapses bursts of calls into one refresh. An empty list leaves data
	 * unchanged and closes the viewer by popping the back stack.
	 */
	public void setCursor(@NonNull MediaArrayList data) {
		if (data.size() > 0) {
			this.data = data;
			if (mAdapter != null) {
				mAdapter.setCursor(data);
				pager.removeCallbacks(updatePagerData);
				pager.postDelayed(updatePagerData, 600);
			}
		} else {
			getFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * The title is set at once only while the fragment is added; otherwise init applies it later.
	 */
	public void setAlbum(Album album) {
		this.album = album;
		if (isAdded()) {
			((MainActivity) getActivity()).getToolbar().setTitle(album.getName());
		}
	}

	private final Runnable updatePagerData = new Runnable() {

		public void run() {
			Activity activity = getActivity();
			if (activity == null || activity.isFinishing()) {
				return;
			}

			init();
		}
	};

	/**
	 * Toggles the controls based on the toolbar's visibility and does nothing while the fragment
	 * is being removed.
	 */
	public void showOrHideActionBar() {
		if (!isRemoving()) {
			VaultToolbar toolbar = ((MainActivity) getActivity()).getToolbar();

			if (toolbar.getVisibility() == View.VISIBLE) {
				hideControls();
			} else {
				showControls();
			}
		}
	}

	private void showControls() {
		VaultToolbar toolbar = ((MainActivity) getActivity()).getToolbar();
		toolbar.show();
		customSplitActionBar.show();
		MediaItemDetails item = getCurrentMediaItem();
		if (item != null) {
			// The play button appears only for items that can animate.
			playGif.setVisibility(MediaItem.buildFromDetails(item).canAnimate()
					? View.VISIBLE : View.GONE);
			setNotBackedUpVisibillity(item);
		}
	}

	/**
	 * The not-backed-up badge needs a subscription or free cloud, and an unsynced item.
	 */
	private void setNotBackedUpVisibillity(MediaItemDetails item) {
		if ((Settings.getSubscribed() || Config.ENABLE_FREE_CLOUD)
				&& !item.isSynced()) {
			itemNotBackedUp.setVisibility(View.VISIBLE);

		} else {
			itemNotBackedUp.setVisibility(View.GONE);
		}
	}

	private void hideControls() {
		VaultToolbar toolbar = ((MainActivity) getActivity()).getToolbar();
		toolbar.hide();
		customSplitActionBar.hide();
		playGif.setVisibility(View.GONE);
		itemNotBackedUp.setVisibility(View.GONE);

	}

	/**
	 * Works as a toggle. Turning it off only releases the wake lock. Turning it on reads the slide
	 * duration, decides whether videos are forced, switches to jump-cut rotation, and starts with
	 * the current video or advances. It then hides the controls and takes a bright-screen wake
	 * lock, releasing any held one first.
	 */
	public void startSlideshow() {
		slideShow = !slideShow;
		this.slideDuration = Settings.getSlideshowSlideDurationMillis();

		if (slideShow) {

			if (!videoSlideshowEnabled) {
				videoSlideshowForced = !adapterHasImages();

			}

			this.disableRotationAnimation();
			Toast.makeText(getActivity(), R.string.toast_slideshow_settings_notice, Toast.LENGTH_LONG).show();
			if (getCurrentMediaItem().isVideo()
					&& (videoSlideshowEnabled || videoSlideshowForced)) {

				playVideo(getCurrentMediaItem());
			} else {
				advanceSlide();
			}
			this.hideControls();
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
			PowerManager pm = (PowerManager) getActivity()
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK,
					getActivity().getApplication().getPackageName());
			wakeLock.acquire();
		} else {
			if (wakeLock != null) {
				wakeLock.release();
				wakeLock = null;
			}
		}
	}

	/**
	 * Applies on API 18 and above only; it restores the rotate animation when a slideshow ends.
	 */
	private void enableRotationAnimation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Window win = getActivity().getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_ROTATE;
			win.setAttributes(winParams);
		}
	}

	/**
	 * Jump-cut rotation makes orientation changes requested per slide snap instead of animating.
	 */
	private void disableRotationAnimation() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			Window win = getActivity().getWindow();
			WindowManager.LayoutParams winParams = win.getAttributes();
			winParams.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			win.setAttributes(winParams);
		}
	}

	/**
	 * The delay between slides in milliseconds; advanceSlide treats 0 as a 100 ms polling interval
	 * while it waits.
	 */
	private int slideDuration = 0;

	/**
	 * Posted on the pager. advanceSlide removes it before each reschedule, so at most one instance
	 * is pending.
	 */
	private final Runnable advanceSlideRunnable = new Runnable() {
		public void run() {
			advanceSlide();
		}
	};

	/**
	 * -1 means no shuffled position has been picked yet.
	 */
	private int nextShuffledPosition = -1;

	private void advanceSlide() {

		if (!slideShow) {
			return;
		}

		// Keeps the system bars out of view for every slide.
		contentView_.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE);

		pager.removeCallbacks(advanceSlideRunnable);

		int newPosition = randomizeSlideshow ? getNextRandomImagePosition()
				: getNextImagePosition();

		// The pager doesn't move until the next item's full image is ready and the current view's
		// duration has elapsed. Example: with duration 3000 and 2000 already waited, it reposts
		// after 1000 and the wait becomes 3000.
		MediaItemDetails nextItem = mAdapter.getMediaItem(newPosition);
		ImageZoomPagerView currentViewInAdapter = mAdapter.getCurrent();
		int duration = currentViewInAdapter != null ? currentViewInAdapter
				.getDuration() : 0;

		// Wait until the next image is loaded and the current animation has played out
		if (!ImageManager.getImageFull(nextItem, null)
				|| duration - currentSlideWaitTime > 0) {
			int time = (int) (slideDuration == 0 ? 100 : duration
					- currentSlideWaitTime);
			pager.postDelayed(advanceSlideRunnable, time);
			currentSlideWaitTime += time;
			return;
		}

		// After moving, the following item's full image is requested so it is ready next time. In
		// random mode this call draws a fresh shuffled position once the pager sits on the cached
		// one, and that pick is kept until shown.
		if (this.randomizeSlideshow) {
			pager.setCurrentMediaItem(nextItem, false);
			setRequestedOrientation();
			ImageManager.getImageFull(
					mAdapter.getMediaItem(getNextRandomImagePosition()), null);
		} else {
			pager.setCurrentMediaItem(nextItem, false);
			setRequestedOrientation();
			ImageManager.getImageFull(
					mAdapter.getMediaItem(getNextImagePosition()), null);
		}

		// Videos go to playVideo, and onResume continues the slideshow afterwards. For images the
		// wait counter starts at slideDuration.
		if (nextItem.isVideo()) {

			playVideo(nextItem);
		} else {
			pager.postDelayed(advanceSlideRunnable, slideDuration);
			currentSlideWaitTime = slideDuration;
		}

	}

	/**
	 * Applies only with fit-to-screen on. A 1.5 ratio locks sensor landscape, 0.75 locks sensor
	 * portrait, and exactly 1 unlocks.
	 */
	private void setRequestedOrientation() {
		if (Settings.getFitToScreenSlideshow()) {
			float aspectRatio = mAdapter.getCurrentItemAspectRatio();
			int orientation;
			// Square items leave orientation free, wider ones lock to landscape, taller ones to
			// portrait.
			if (aspectRatio == 1) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
			} else if (aspectRatio > 1) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			} else {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			}
			getActivity().setRequestedOrientation(orientation);
		}
	}

	/**
	 * Milliseconds already waited on the current slide, compared against its view's duration.
	 */
	private volatile long currentSlideWaitTime = 0l;

	/**
	 * Only hosts implementing ZoomFragmentListener can play; otherwise videoFinished keeps its
	 * previous value.
	 */
	private void playVideo(MediaItemDetails nextItem) {
		FragmentActivity activity = this.getActivity();
		if (activity instanceof ImageZoomPagerView.ZoomFragmentListener) {
			ImageZoomPagerView.ZoomFragmentListener listener = (ImageZoomPagerView.ZoomFragmentListener) activity;
			videoFinished = listener.playVideo(nextItem, slideShow);
		}

	}

	/**
	 * A linear scan that stops at the first image; it returns false for an empty adapter.
	 */
	private boolean adapterHasImages() {
		for (int x = 0; x < mAdapter.getCount(); x++) {
			MediaItemDetails item = mAdapter.getMediaItem(x);
			if (item.isImage()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Steps forward with wraparound and skips videos unless they are allowed. It stops if it wraps
	 * back to the current item, so an all-video set returns the current position. Example: 4 items
	 * at 3, item 0 a video and item 1 an image, gives 1.
	 */
	private int getNextImagePosition() {
		int adapterSize = mAdapter.getCount();
		int nextPosition = (pager.getCurrentItem() + 1) % adapterSize;

		while (mAdapter.getMediaItem(nextPosition).isVideo()
				&& nextPosition != pager.getCurrentItem() && !videoSlideshowEnabled && !videoSlideshowForced) {
			nextPosition = ++nextPosition % adapterSize;
		}
		return nextPosition;
	}

	/**
	 * Returns the current position when no other eligible item exists. Otherwise it keeps the
	 * cached pick until the pager reaches it, then draws uniformly, rejecting the current item and
	 * disallowed videos. The earlier check guarantees an acceptable draw exists.
	 */
	private int getNextRandomImagePosition() {
		int nextImagePosition = getNextImagePosition();
		if (nextImagePosition == pager.getCurrentItem()) {
			return pager.getCurrentItem();
		}
		if (pager.getCurrentItem() == nextShuffledPosition
				|| nextShuffledPosition == -1) {
			int adapterSize = mAdapter.getCount();
			Random randGen = new Random();

			do {
				nextShuffledPosition = randGen.nextInt(adapterSize);
			} while ((mAdapter.getMediaItem(nextShuffledPosition).isVideo() && !videoSlideshowEnabled && !videoSlideshowForced)
					|| pager.getCurrentItem() == nextShuffledPosition);

		}

		return nextShuffledPosition;

	}

	/**
	 * With one item or none it closes the viewer instead of paging.
	 */
	private void pageToPosition(int position, boolean smoothScroll) {
		if (mAdapter.getCount() <= 1) {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			if (fm != null) {
				fm.popBackStackImmediate();
			}
		} else {
			pager.setCurrentItem(position, smoothScroll);
		}
	}

	/**
	 * Rotates the visible view first, then sends the new total along with the current item to the
	 * worker.
	 */
	private void rotateCurrentMediaItem(int degrees) {
		((ZoomPagerAdapter) pager.getAdapter()).getCurrent().rotate(degrees);
		this.totalRotation += degrees;

		// Worker message 16 carries the accumulated rotation in arg2
		DatabaseWorker
				.getWorkerHandler()
				.sendMessage(
						Message.obtain(
								null,
								16,
								0,
								this.totalRotation,
								getCurrentMediaItem()));
	}

	private void setButtonEnabled(ImageButton button, boolean isEnabled) {
		button.setEnabled(isEnabled);
		// Disabled buttons are drawn at alpha 100 of 255.
		button.setAlpha(isEnabled ? 255 : 100);
	}

	/**
	 * Edit and rotate are disabled for videos.
	 */
	private void setVideoButtonsEnabled(boolean isVideo) {
		setButtonEnabled(edit, !isVideo);
		setButtonEnabled(rotate, !isVideo);
	}

	/**
	 * Closing happens first when only one item remains. The item is then deleted through the
	 * worker and removed from the adapter.
	 */
	private void deleteCurrentMediaItem() {

		if (mAdapter.getCount() == 1) {
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
		DatabaseWorker.delete(getCurrentMediaItem());
		removeCurrentItem.run();
	}

	private void setViewsBasedOnCurrentMediaItemType() {
		MediaItemDetails currentItemWrapper = getCurrentMediaItem();
		AppCompatActivity activity = (AppCompatActivity) getActivity();

		if (currentItemWrapper != null) {
			MediaItem item = MediaItem.buildFromDetails(currentItemWrapper);
			boolean canAnimate = item != null && item.canAnimate();

			if (activity != null) {
				boolean supportActionBar = activity.getSupportActionBar()
						.isShowing();
				// The GIF button shows only while the action bar is showing, so hidden controls
				// stay hidden.
				playGif.setVisibility(canAnimate && supportActionBar ? View.VISIBLE
						: View.GONE);
				setVideoButtonsEnabled(item != null && item.isVideo());
				setNotBackedUpVisibillity(currentItemWrapper);
			}
		}
	}

	private void displayItemName(CharSequence name) {
		if (getActivity() != null) {
			((MainActivity) getActivity()).getToolbar().setSubtitle(name);
		}
	}

	/**
	 * The dialog subclass handles the mount choice. When the data holds a single item the viewer
	 * closes before the worker moves the item to that mount.
	 */
	@SuppressLint("ValidFragment")
	private void unhideCurrentMediaItem() {
		final MediaItemDetails item = getCurrentMediaItem();
		final AppCompatActivity activity = (AppCompatActivity) getActivity();
		new SelectUnvaultMountDialogFragment(activity.getSupportFragmentManager()) {

			public void unvaultFiles(File mount) {
				if (ZoomPagerFragment.this.data.size() == 1) {
					FragmentManager fm = activity.getSupportFragmentManager();
					fm.popBackStackImmediate();
				}
				DatabaseWorker.hide(activity, item,
						mount);
			}

		};
	}

	/**
	 * The root view from onCreateView; findViewById returns null until it exists.
	 */
	private View contentView_;

	/**
	 * Runs from onViewCreated. It binds views and listeners, then calls init, so init runs every
	 * time the view is recreated.
	 */
	private void afterSetContentView_() {
		customSplitActionBar = (ZoomPagerLowerToolbar) findViewById(R.id.customSplitActionBar);
		slideshow = (ImageButton) findViewById(R.id.slideshow);
		pager = (ZoomViewPager) findViewById(R.id.pager);
		rotate = (ImageButton) findViewById(R.id.rotate);
		playGif = (ImageButton) findViewById(R.id.playGif);
		syncStatus = (ViewGroup) findViewById(R.id.item_not_backed_up);
		edit = (ImageButton) findViewById(R.id.edit);
		itemNotBackedUp = findViewById(R.id.item_not_backed_up);

		playGif.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				playGif();

			}
		});

		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit();

			}
		});

		rotate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				rotate();

			}
		});

		slideshow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				slideshow();
			}
		});

		slideshow.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				ZoomPagerFragment.this.startActivity(new Intent(
						getActivity(), SlideshowSettingsActivity.class));
				return true;
			}
		});
		// With a backup entitlement and an account, it opens the backup settings. Otherwise it
		// overlays a full-size sync setup screen, which requires the activity to implement
		// OnBackPressedObservable.
		itemNotBackedUp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentActivity activity = getActivity();
				if ((Store.hasBackupSubscription(activity) || Config.ENABLE_FREE_CLOUD)
						&& Settings.hasOnlineBackupAccountSet()) {
					startActivity(new Intent(activity,
							OnlineBackupSettingsActivity.class));
				} else {

					getActivity()
							.addContentView(
									new SyncSetupScreen(
											getActivity(),
											(OnBackPressedObservable) getActivity()),
									new ViewGroup.LayoutParams(
											ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
				}
			}
		});

		View move = findViewById(R.id.move);
		move.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				move();
			}
		});

		View share = findViewById(R.id.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share();
			}

		});

		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A plain Fragment returns null here, so the zoom pager layout is inflated.
		contentView_ = super.onCreateView(inflater, container,
				savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.fragment_zoom_pager,
					container, false);
		}
		return contentView_;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		afterSetContentView_();
	}

	public View findViewById(int id) {
		return this.contentView_ == null ? null : this.contentView_
				.findViewById(id);
	}

	/**
	 * Returns true for handled items. The album-cover toggle acts but still returns false, like
	 * unknown items.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;

		if (!super.onOptionsItemSelected(item)) {
			int itemId_ = item.getItemId();
			if (itemId_ == R.id.delete) {
				delete();
			} else if (itemId_ == R.id.hide) {
				hide();
			} else if (itemId_ == R.id.settings) {
				settings();
			} else if (itemId_ == R.id.setAs) {
				setAs();
			} else if (itemId_ == R.id.help) {
				help();
			} else if (itemId_ == R.id.unhide) {
				unhide();
			} else if (itemId_ == R.id.setAlbumCover) {
				if (isCurrentItemAlbumCover()) {
					AlbumThumbnailManager.removeItem(
							getCurrentMediaItem().mCollectionId,
							album.bucketId
							);
				} else {
					AlbumThumbnailManager.setItem(
							getCurrentMediaItem().mCollectionId,
							album.bucketId,
							getCurrentMediaItem()
							);
				}
				retValue = false;
			} else {
				retValue = false;
			}
		}
		return retValue;
	}

	/**
	 * Compares the current file with the album's stored thumbnail, so it needs both an album and a
	 * current item.
	 */
	private boolean isCurrentItemAlbumCover() {
		MediaItemDetails item = getCurrentMediaItem();
		return item.getFile().equals(
				AlbumThumbnailManager.getThumbnail(item.mCollectionId, album.bucketId));
	}

	void rotate() {
		rotateCurrentMediaItem(90);
		Analytics.trackEvent("ActionBar", "click", "rotate", 0);
	}

	void delete() {
		deleteCurrentMediaItem();
		Analytics.trackEvent("ActionBar", "click", "delete", 0);
	}

	/**
	 * Closes the viewer first when this is the only item, then hides through the worker with a
	 * null mount, whereas unhide passes the chosen mount.
	 */
	void hide() {
		if (data.size() == 1) {
			FragmentManager fm = this.getFragmentManager();
			fm.popBackStackImmediate();
		}
		MediaItemDetails item = getCurrentMediaItem();

		DatabaseWorker
				.hide((LicensingAnalyticsTrackedFragmentActivity) getActivity(),
						item, null);
		Analytics.trackEvent("ActionBar", "click", "hide", 0);
	}

	void unhide() {
		unhideCurrentMediaItem();
		Analytics.trackEvent("ActionBar", "click", "unhide", 0);
	}

	void share() {
		DatabaseWorker.shareSingle((AppCompatActivity) getActivity(),
				getCurrentMediaItem());
		Analytics.trackEvent("ActionBar", "click", "share", 0);
	}

	void move() {
		ArrayList<MediaItemDetails> list = new ArrayList<MediaItemDetails>();
		list.add(getCurrentMediaItem());
		// The suggested destination is the parent directory of the restore path, so
		// "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM".
		String folder = new File(getCurrentMediaItem().mRestorePath)
				.getParent();
		DatabaseWorker.selectFolderAndMove(getActivity(), folder, list, null,
				((MainActivity) getActivity()).getAlbumsList());
		Analytics.trackEvent("ActionBar", "click", "move", 0);
	}

	/**
	 * Runs off the main thread. Vaulted items show a progress dialog and use a file Uri of a
	 * readable copy, while other items use their own file Uri. The dialog closes once the chooser
	 * has started.
	 */
	void setAs() {
		new Thread(new Runnable() {

			public void run() {
				MediaItemDetails currentItem = getCurrentMediaItem();
				MediaItem mediaItem = MediaItem.buildFromDetails(currentItem);
				Intent setAs = new Intent(Intent.ACTION_ATTACH_DATA);
				String mimeType = mediaItem.getMimeType();

				StaticProgressDialog.ProgressDialogDetails dialogDetails = null;

				if (mediaItem.isVaulted()) {

					dialogDetails = StaticProgressDialog.build(true,
							"preparing..."
							).update();
					Uri uri = Uri.fromFile(DatabaseWorker
							.getUnobfuscatedCopy(
									currentItem,
									ZoomPagerFragment.this.getActivity()));

					setAs.setDataAndType(uri, mimeType);
				} else {
					setAs.setDataAndType(mediaItem.getFileUri(), mimeType);
				}

				setAs.putExtra("mimeType", mimeType);
				startActivity(Intent.createChooser(setAs, getString(R.string.set_image_as)));
				if (dialogDetails != null) {
					dialogDetails.close();
				}

				Analytics.trackEvent("ActionBar", "click", "set as", 0);
			}
		}).start();

	}

	/**
	 * Animated items get a toast, but editing continues. The item is exported through
	 * HideService.shareFiles, and the first exported path is handed to the editor. An empty export
	 * only logs a failure event.
	 */
	void edit() {
		MediaItemDetails currentItem = getCurrentMediaItem();
		MediaItem mediaItem = MediaItem.buildFromDetails(currentItem);
		if (mediaItem.isAnimated()) {
			Toast.makeText(getActivity(), R.string.edit_gif_not_animated,
					Toast.LENGTH_SHORT).show();
		}

		ArrayList<MediaItemDetails> list = new ArrayList<MediaItemDetails>();
		list.add(currentItem);
		StaticProgressDialog.ProgressDialogDetails dialogDetails = StaticProgressDialog
				.build(true, "preparing...").update();
		ArrayList<File> shareFiles = HideService.shareFiles(list,
				new WeakReference<AppCompatActivity>(
						(AppCompatActivity) getActivity()), dialogDetails);

		if (shareFiles.size() > 0) {
			File accessibleFile = shareFiles.get(0);
			Uri uri = Uri.parse(accessibleFile.getPath());
			// Output goes to a unique file under the share location's "return" folder, named after
			// the item.
			File returnFile = new File(Settings.getShareLocation(), "return/"
					+ currentItem.getName());
			returnFile.getParentFile().mkdirs();
			File outputFile = FileHelper.uniqueFile(returnFile);
			// The request code depends on the item's collection.
			int requestCode = currentItem.mCollectionId == Settings.GALLERY_COLLECTION_ID ? MainActivity.REQUEST_EDIT_GALLERY_IMAGE : MainActivity.REQUEST_EDIT_VAULT_IMAGE;
			FeatherHelper.editImage(getActivity(), uri, outputFile, requestCode);
			Analytics.trackEvent("ActionBar", "click", "edit image", 0);
		} else {
			Analytics.trackEvent("ActionBar", "click", "edit image - failed", 0);
		}
	}

	void settings() {
		startActivity(new Intent(getActivity(), SettingsActivity.class));
		Analytics.trackEvent("ActionBar", "click", "settings", 0);
	}

	/**
	 * Requires the slideshow purchase or an active trial; otherwise the activity shows dialog 4.
	 * The click is tracked either way.
	 */
	void slideshow() {
		if (!Store.hasSlideShow(getActivity()) && !Settings.isTrialActive()) {
			getActivity().showDialog(4);
		} else {
			this.startSlideshow();
		}
		Analytics.trackEvent("ActionBar", "click", "slideshow", 0);
	}

	void help() {
		AboutSettingsActivity.viewHelp(getActivity());
		Analytics.trackEvent("ActionBar", "click", "help", 0);
	}

	/**
	 * Called from afterSetContentView_, updatePagerData and onConfigurationChanged. It creates the
	 * adapter only once and wires the pager only while the pager has no current item, so repeated
	 * calls mostly refresh the toolbar and buttons.
	 */
	void init() {

		MainActivity activity = (MainActivity) getActivity();
		ActionBar supportActionBar = activity.getSupportActionBar();

		supportActionBar.setDisplayShowHomeEnabled(false);
		supportActionBar.setDisplayShowCustomEnabled(true);
		supportActionBar.setDisplayHomeAsUpEnabled(false);
		activity.getToolbar().setTitleHasMenu(false);

		if (mAdapter == null) {

			// Tapping a page toggles the controls. During a slideshow it also unlocks orientation,
			// then toggles the slideshow off, which releases the wake lock.
			mAdapter = new ZoomPagerAdapter(getActivity(), this.data,
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							showOrHideActionBar();
							// A tap on a page also stops a running slideshow (the toggle, which
							// releases the screen lock) and unlocks orientation.
							if (ZoomPagerFragment.slideShow) {
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
								Toast.makeText(
										ZoomPagerFragment.this
												.getActivity(),
										R.string.slideshow_stopped,
										Toast.LENGTH_SHORT
										).show();
								startSlideshow();
								enableRotationAnimation();
							}

						}
					});

		}

		publicAdapter = mAdapter;

		// The opening item is set before the adapter so the pager starts there. The current index
		// is then reapplied once the adapter and listener are attached.
		if (pager.getCurrentMediaItem() == null) {
			pager.setCurrentMediaItem(openingItem, false);
			pager.setAdapter(mAdapter);
			pager.setPageMargin((int) getResources().getDimension(
					R.dimen.zoom_pager_margin));
			pager.setOnPageChangeListener(onPageChangeListener);
			pager.setCurrentItem(pager.getCurrentItem());
		}

		MediaItemDetails item = getCurrentMediaItem();
		if (item == null) {
			ZoomPagerFragment.slideShow = false;
		}
		VaultToolbar toolbar = ((MainActivity) getActivity()).getToolbar();
		toolbar.setTitleOnClickListener(renameOnClickListener);
		if (album != null) {
			toolbar.setTitle(album.getName());
		}

		if (getCurrentMediaItem() != null) {
			displayItemName(getCurrentMediaItem().getName());
		} else {
			displayItemName("");
		}

		setViewsBasedOnCurrentMediaItemType();
		if (getActivity() != null && !getActivity().isFinishing()
				&& getCurrentMediaItem() != null) {
			// Collection id -7 is tracked as "Gallery/Zoom" and any other as "Vault/Zoom".
			Analytics.trackView((getCurrentMediaItem().mCollectionId != -7 ? "Vault/"
					: "Gallery/") + "Zoom");
		}
	}

	/**
	 * Re-runs init so the toolbar setup is applied again after the configuration change.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		init();

	}

	/**
	 * Removes whichever item is current when it runs.
	 */
	private final Runnable removeCurrentItem = new Runnable() {

		@Override
		public void run() {

			mAdapter.removeItem(getCurrentMediaItem());

		}
	};

	void playGif() {
		MediaItem mi = MediaItem.buildFromDetails(getCurrentMediaItem());

		Gif gif = null;

		// Before Honeycomb, vaulted GIFs are passed by Uri or URL; otherwise they are passed by
		// file path. Controls are hidden before the player opens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				&& mi.isVaulted()) {
			gif = new Gif(mi.getUriOrUrl(), null, mi.getName());
		} else {
			gif = new Gif(null, mi.getFilePath(), mi.getName());
		}

		hideControls();
		GifPlayerActivity.viewGif(getActivity(), gif, null);

		Analytics.trackEvent("ActionBar", "click", "play gif", 0);
	}

	public static class FragmentBuilder_ {
		private Bundle args_ = new Bundle();

		private FragmentBuilder_() {
		}

		public ZoomPagerFragment build() {
			ZoomPagerFragment fragment_ = new ZoomPagerFragment();
			fragment_.setArguments(args_);
			return fragment_;
		}
	}

}
