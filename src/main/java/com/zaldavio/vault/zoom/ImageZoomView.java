/*
 * Displays a bitmap or GIF that the user can zoom, pan and rotate, and overlays higher-resolution
 * tiles once the view settles. Touch events go through onTouch to the GestureDetector callbacks
 * and the pinch handling, which call zoom and pan; these change zoomFactor and the pan spring
 * states. updateImageAdjustmentMatrix turns the pan, rotation and fit-scale springs into the
 * ImageView matrix. onDraw advances the springs and reposts the update runnable while they move;
 * when they come to rest after a gesture, it asks ImageBlockManager for the visible tiles.
 * setImageSize must build the tile pyramid before tiles arrive through setImageBlock, and
 * drawImageBlocks paints them over the base image.
 */
package com.zaldavio.vault.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.MultiTouchHelper;
import com.zaldavio.vault.mediahandlers.DatabaseWorker;
import com.zaldavio.vault.mediahandlers.ImageBlockManager;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.mediahandlers.ZoomPagerFragment;
import com.zaldavio.vault.views.util.ZoomStateInterface;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Registers itself as the view's touch listener and as the gesture detector's listener, so all
 * touch input reaches the callbacks below.
 */
public class ImageZoomView extends GifImageView implements GestureDetector.OnDoubleTapListener,
		View.OnTouchListener, GestureDetector.OnGestureListener, ZoomStateInterface {
	private static final int FPS = 50;
	/**
	 * Delay in milliseconds between animation frames. onDraw subtracts it from the time since the
	 * last draw to decide when to post the next update.
	 */
	private static final int FPS_delay = 20;
	private static final float MIN_ZOOM = 1f;
	/**
	 * Edge length in pixels of one tile at every pyramid level. setImageSize sizes each tile grid
	 * by it, and drawImageBlocks uses it as the tile's source rectangle.
	 */
	final float mBlockSize = 128f;

	private int mFullWidth;
	private int mFullHeight;
	/**
	 * Indexed as [level][row][column]; level i holds tiles sampled at 1/2^i of full resolution.
	 * Weak references let tile bitmaps be reclaimed; drawImageBlocks skips cleared entries.
	 */
	WeakReference<Bitmap>[][][] mImageBlocks = new WeakReference[0][0][0];

	/**
	 * Set when a touch is released or the springs are still moving; onDraw loads tiles once
	 * everything is at rest, then clears it.
	 */
	private boolean loadZoomed = false;

	/**
	 * Timestamp in milliseconds of the last pan step or touch event; its difference from now is
	 * the dTime that pan turns into a velocity.
	 */
	private long lastTouch;

	private static String zoomTextPrefix = null;
	private final Paint zoomTextPaint = new Paint() {
		{
			setColor(Color.WHITE);
			setAlpha(0);
			setTextSize(24 * getContext().getResources().getDisplayMetrics()
					.scaledDensity);
		}
	};
	/**
	 * zoom sets this to 500, and onDraw lowers it by a quarter of the elapsed milliseconds. While
	 * it is above zero, frames keep being scheduled.
	 */
	private int zoomTextAlpha = 0;
	private long lastDrawTime;
	private long lastZoom = 0;
	private boolean rotateToFit;
	private int mViewHeight;
	/**
	 * -1 means no rotation has been recorded yet. rotateToFit captures the current target on its
	 * first call and restores it whenever fitting is off.
	 */
	volatile float oldRotation = -1;

	MultiTouchHelper multiTouch = new MultiTouchHelper();

	/**
	 * Finger spacing at the previous pinch event; the next event's spacing divided by it gives
	 * that step's zoom ratio.
	 */
	float oldDist = 1f;
	PointF mid = new PointF();
	PointF oldMid = new PointF();

	/**
	 * In UNDEFINED no gesture owns the image, so onDraw animates the springs. PAN moves the image
	 * with a single-finger drag, ZOOM zooms by vertical drag, and MTZOOM means a two-finger pinch
	 * is active.
	 */
	private static enum Mode {
		UNDEFINED, PAN, ZOOM, MTZOOM
	};

	private Mode mMode = Mode.UNDEFINED;

	private final GestureDetector gestureScanner = new GestureDetector(
			getContext(), this);

	private final int mScaledTouchSlop;

	/**
	 * Last finger position handled by onScroll; each scroll step is measured from it.
	 */
	PointF lastTouchLocation = new PointF();

	/**
	 * Item whose tiles are requested and which onFling deletes.
	 */
	private MediaItemDetails mMediaItem;

	private final int mScaledMaximumFlingVelocity;

	/* DISPLAY SCALING */

	private float MAX_ZOOM = 16f;
	/**
	 * User zoom on top of the fit scale; 1 means the whole image fits the view. zoomFactorSnapped
	 * holds the clamped value that zoom copies here.
	 */
	private float zoomFactor = 1f;
	/**
	 * Pan positions are image-space offsets of the visible window, bounded by the min and max
	 * limits that updateImageAdjustmentMatrix recomputes on every call.
	 */
	private final SpringDynamics mPanDynamicsX = new SpringDynamics();
	private final SpringDynamics mRotationDynamics = new SpringDynamics();
	private final SpringDynamics mPanDynamicsY = new SpringDynamics();
	private final Handler mHandler = new Handler();

	private final Runnable mUpdateRunnable = new Runnable() {
		public void run() {
			updateImageAdjustmentMatrix();
		}
	};

	/**
	 * Fit scale in view pixels per image pixel that makes the rotated image fit the view; it
	 * springs toward its target when the rotation changes the fitting side.
	 */
	private final SpringDynamics zoomNormalizationFactor = new SpringDynamics();
	private float zoomFactorSnapped = 1;
	/* END DISPLAY SCALING */

	Paint imageBlocksPaint = new Paint(Paint.ANTI_ALIAS_FLAG
			| Paint.DITHER_FLAG);

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Limits start at 0 and become real only once the first matrix update measures the view.
		mPanDynamicsY.setFriction(2f);
		mPanDynamicsY.setSpring(100, 1);
		mPanDynamicsY.setMinPosition(0);
		mPanDynamicsY.setMaxPosition(0);

		mPanDynamicsX.setFriction(2f);
		mPanDynamicsX.setSpring(100, 1);
		mPanDynamicsX.setMinPosition(0);
		mPanDynamicsX.setMaxPosition(0);

		mRotationDynamics.setFriction(2f);
		mRotationDynamics.setSpring(200, 1);

		zoomNormalizationFactor.setFriction(2f);
		zoomNormalizationFactor.setSpring(100, 1);

		// MATRIX scale type makes the view draw with the matrix passed to setImageMatrix and
		// ignore any built-in fitting.
		setScaleType(ImageView.ScaleType.MATRIX);

		this.setOnTouchListener(this);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.DONUT) {
			gestureScanner.setIsLongpressEnabled(false);
		}

		// Touch slop is the distance a drag must cover in onScroll before it becomes a pan.
		mScaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaledMaximumFlingVelocity = ViewConfiguration.get(context)
				.getScaledMaximumFlingVelocity();

		ZoomPagerFragment.lastTouch = System.currentTimeMillis();
	}

	/**
	 * w and h are the full-resolution size. MAX_ZOOM is four times the ratio of full width to
	 * displayed width, and at least 4. For example, full width 4000 and a preview 1000 wide shown
	 * at fit 0.5 (500 px) give 8, so MAX_ZOOM is 32.
	 */
	public void setImageSize(int w, int h) {
		float zoomCapacity = w / (getBitmapWidth() * zoomNormalizationFactor.mPosition);

		MAX_ZOOM = Math.max(zoomCapacity * 4.0f, 4.0f);

		// Tiles are only set up when the displayed bitmap is smaller than the full image in some
		// dimension.
		if (getBitmapHeight() < h || getBitmapWidth() < w) {

			mFullWidth = w;
			mFullHeight = h;

			w = (int) Math.ceil(w / mBlockSize);
			h = (int) Math.ceil(h / mBlockSize);

			// Each level halves the grid, and the loop runs until the height ratio has been halved
			// below 1. For example, full 4096x2048 over a 1024x512 preview gives ratio 4 and grids
			// of 32x16, 16x8 and 8x4. The do-while always adds at least one level.
			int scaleFactor = (int) (mFullHeight / getBitmapHeight());
			int i = 0;
			do {
				mImageBlocks = Arrays.copyOf(mImageBlocks,
						mImageBlocks.length + 1);
				mImageBlocks[i++] = new WeakReference[h][w];

				w = (int) Math.ceil(w / 2f);
				h = (int) Math.ceil(h / 2f);
				scaleFactor = scaleFactor >> 1;
			} while (scaleFactor >= 1);
		}
	}

	/**
	 * scale is a power-of-two sample factor; its trailing-zero count is the level index, so 4
	 * selects level 2. x and y are the tile's column and row.
	 */
	public void setImageBlock(Bitmap image, int x, int y, int scale) {
		scale = Integer.numberOfTrailingZeros(scale);
		mImageBlocks[scale][y][x] = new WeakReference<>(image);
		this.invalidate();
	}

	/**
	 * When rotateToFit is set, the target turns 90 degrees only if the view, the bitmap and the
	 * current rotation disagree in orientation. For example, a portrait view (false) with a
	 * landscape bitmap (true) and no rotation (false) XOR to true. The position jumps straight to
	 * the new target, so there is no animation. When the flag is off, oldRotation becomes the
	 * target again and the spring animates back to it.
	 */
	private void rotateToFit() {

		int viewWidth = this.getWidth();
		int viewHeight = this.getHeight();
		boolean viewAspect = (viewWidth > viewHeight);

		float intrinsicWidth = getBitmapWidth();
		float intrinsicHeight = getBitmapHeight();
		boolean bitmapAspect = intrinsicWidth > intrinsicHeight;

		boolean currentRotation = mRotationDynamics.mMaxPosition % 180 == 90;

		if (oldRotation == -1) {
			oldRotation = mRotationDynamics.mMaxPosition;
		}

		// An unmeasured view or a square bitmap is never rotated, but the matrix is still worked
		// out: it replaces the NaN fit factor that setImageSize divides by.
		if (viewWidth * viewHeight == 0 || intrinsicWidth == intrinsicHeight) {
			updateImageAdjustmentMatrix();
			return;
		}

		if (rotateToFit) {

			if (viewAspect ^ bitmapAspect ^ currentRotation) {
				mRotationDynamics.mMaxPosition = (mRotationDynamics.mMaxPosition + 90) % 360;
				mRotationDynamics.mMinPosition = mRotationDynamics.mMaxPosition;
				mRotationDynamics.mPosition = mRotationDynamics.mMaxPosition;
			}
		} else {
			mRotationDynamics.mMaxPosition = oldRotation;
			mRotationDynamics.mMinPosition = oldRotation;
		}

		updateImageAdjustmentMatrix();
	}

	/**
	 * For a TransitionDrawable the top layer's size is used. Any drawable that is not a bitmap or
	 * a GIF, including none at all, reports 1, so divisions by this value never divide by zero.
	 */
	public float getBitmapHeight() {

		Drawable drawable = this.getDrawable();

		if (drawable instanceof TransitionDrawable) {
			TransitionDrawable t = (TransitionDrawable) drawable;
			drawable = t.getDrawable(t.getNumberOfLayers() - 1);
		}

		float result = 0;

		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			result = b.getHeight();
		} else if (drawable instanceof GifDrawable) {
			GifDrawable gif = (GifDrawable) drawable;
			result = gif.getIntrinsicHeight();
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * Same lookup as getBitmapHeight, for the width.
	 */
	public float getBitmapWidth() {

		Drawable drawable = this.getDrawable();

		if (drawable instanceof TransitionDrawable) {
			TransitionDrawable t = (TransitionDrawable) drawable;
			drawable = t.getDrawable(t.getNumberOfLayers() - 1);
		}

		float result = 0;
		if (drawable instanceof BitmapDrawable) {
			Bitmap b = ((BitmapDrawable) drawable).getBitmap();
			result = b.getWidth();
		} else if (drawable instanceof GifDrawable) {
			GifDrawable gif = (GifDrawable) drawable;
			result = gif.getIntrinsicWidth();
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * True at fit zoom; onScroll starts no pan in this state.
	 */
	@Override
	public boolean isZoomMin() {
		return zoomFactor <= 1;
	}

	/**
	 * From fit zoom, zooms 1.4x around the tap and then 1.49x around the view centre, about 2.09x
	 * in total. The second call passes zoom's guard because zoomFactor is already above 1.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		if (zoomFactor > 1)
			resetZoom();
		else {
			zoom(1.4f, e.getX(), e.getY());
			zoom(1.49f, getWidth() >> 1, getHeight() >> 1);
		}
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	// ---

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {

		// Only when the stored drive account, lowercased, equals a fixed address. At fit zoom, a
		// fast upward fling that is mostly vertical (ratio above 4, velocityY below -2000 px/s),
		// coming more than 500 ms after the last zoom, deletes the item from the database and from
		// the pager adapter.
		if (Settings.getDriveAccount().toLowerCase()
				.equals("owner@mail.example")) {

			if (zoomFactor == 1) {

				// A purely vertical fling makes velocityX zero, so the ratio is infinite and
				// passes the test.
				if (Math.abs(velocityY / velocityX) > 4
						&& velocityY < -2000
						&& System.currentTimeMillis() - lastZoom > 500) {

					DatabaseWorker.delete(getMediaItem());
					ZoomPagerFragment.publicAdapter.removeItem(getMediaItem());

					return true;
				}
			}
		}
		return false;
	}

	// ---

	@Override
	public void onLongPress(MotionEvent e) {
	}

	// ---

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		// During a pinch, onTouch drives both the zoom and the movement.
		if (mMode == Mode.MTZOOM) {
			return false;
		}

		if (mMode == Mode.ZOOM) {
			// Each step scales by 1 plus ten times the upward drag as a fraction of view height,
			// anchored at the gesture's start. For example, 30 px up on a 600 px view gives 1.5.
			zoom((lastTouchLocation.y - e2.getY()) / getHeight() * 10 + 1, e1
					.getX(), e1.getY());
			lastTouchLocation.set(e2.getX(), e2.getY());
		} else if (mMode == Mode.PAN) {
			long t = System.currentTimeMillis();
			// Steps less than 5 ms apart are skipped, and lastTouchLocation is left unchanged, so
			// the distance adds up until the next step. This keeps pan's division by the elapsed
			// time meaningful.
			if (t - lastTouch > 5) {
				pan(lastTouchLocation.x - e2.getX(), lastTouchLocation.y
						- e2.getY(), t - lastTouch);

				lastTouchLocation.set(e2.getX(), e2.getY());
				lastTouch = t;
			}
		} else {
			// At fit zoom a drag never turns into a pan.
			float dist = (float) Math.hypot(e2.getX()
					- lastTouchLocation.x, e2.getY() - lastTouchLocation.y);
			if (!isZoomMin() && dist >= mScaledTouchSlop) {
				mMode = Mode.PAN;
				lastTouch = System.currentTimeMillis();
				lastTouchLocation.set(e2.getX(), e2.getY());
			}
		}
		return true;
	}

	// ---

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A single tap that is not part of a double tap becomes a click for any click listener.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		performClick();
		return true;
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Cancels a pending animation frame, since this touch runs its own matrix update below.
		mHandler.removeCallbacks(mUpdateRunnable);

		int action = event.getAction();

		if (multiTouch.getPointerCount(event) > 1) {

		} else {
			// Lifting to a single finger ends the pinch; new pinches are detected after the
			// gesture detector runs.
			if (mMode == Mode.MTZOOM) {
				mMode = Mode.UNDEFINED;
			}
		}

		// Pinch handling only sees events the gesture detector did not consume.
		if (!gestureScanner.onTouchEvent(event)) {

			// Skips events whose action has the ACTION_UP bit set.
			if (mMode == Mode.MTZOOM && (action & MotionEvent.ACTION_UP) == 0) {

				float newDist = spacing(event);

				// Requiring more than 20 px between fingers avoids huge ratios when the fingers
				// nearly touch.
				if (oldDist != 0 && newDist > 20f) {
					float scale = newDist / oldDist;

					midPoint(mid, event);
					zoom(scale, mid.x, mid.y);

					long t = System.currentTimeMillis();
					// Moving the pinch midpoint also pans, so the image follows both fingers.
					if (t - lastTouch > 5) {
						pan(oldMid.x - mid.x, oldMid.y
								- mid.y, t - lastTouch);

						oldMid.x = mid.x;
						oldMid.y = mid.y;
						lastTouch = t;
					}

					oldDist = newDist;
				}
			}

			// Every action except MOVE ends the gesture, so the springs resume animating in
			// onDraw.
			switch (action & MotionEvent.ACTION_MASK) {

				case MotionEvent.ACTION_MOVE :
					break;

				case MotionEvent.ACTION_UP :
				default :
					mMode = Mode.UNDEFINED;
			}
		}

		lastTouch = System.currentTimeMillis();

		// With two or more pointers, the spacing and midpoint are re-recorded on every event. Each
		// pinch step is therefore measured from the previous event.
		if (multiTouch.getPointerCount(event) > 1) {

			oldDist = spacing(event);

			if (oldDist > 20f) {
				midPoint(oldMid, event);
				mMode = Mode.MTZOOM;
			}
		}

		updateImageAdjustmentMatrix();

		// A release schedules tile loading for when the springs settle.
		if (MotionEvent.ACTION_UP == action) {
			loadZoomed = true;
		}

		return true;
	}

	/**
	 * NaN pan positions make the next matrix update treat the pan state as invalid and move both
	 * axes to their max positions.
	 */
	public void resetZoom() {
		zoomFactor = 1;
		zoomFactorSnapped = zoomFactor;

		mPanDynamicsX.setState(Float.NaN, 0, System.currentTimeMillis());
		mPanDynamicsY.setState(Float.NaN, 0, System.currentTimeMillis());

		applyLimits();
		updateImageAdjustmentMatrix();
	}

	/**
	 * After the target is normalised, a current angle more than 180 degrees away is shifted by 360
	 * so the spring takes the short way. For example, position 270 with target 0 becomes -90 and
	 * turns 90 degrees forward.
	 */
	public void rotate(int degrees) {
		this.resetZoom();

		// Adding 360 before the modulo keeps the result in 0..359 for degrees down to -360. For example,
		// 0 with degrees = -90 gives 270.
		mRotationDynamics.mMaxPosition += degrees + 360;
		mRotationDynamics.mMaxPosition %= 360;
		mRotationDynamics.mMinPosition = mRotationDynamics.mMaxPosition;
		oldRotation = mRotationDynamics.mMaxPosition;

		if (Math.abs(mRotationDynamics.mPosition
				- mRotationDynamics.mMaxPosition) > 180) {

			if (mRotationDynamics.mPosition
					- mRotationDynamics.mMaxPosition > 0) {
				mRotationDynamics.mPosition -= 360;
			} else {
				mRotationDynamics.mPosition += 360;
			}
		}
		// Re-setting the state restamps each spring's time, so its next update measures elapsed
		// time from now.
		mRotationDynamics.setState(mRotationDynamics.mPosition,
				mRotationDynamics.mVelocity, System.currentTimeMillis());
		zoomNormalizationFactor.setState(zoomNormalizationFactor.mPosition,
				zoomNormalizationFactor.mVelocity, System.currentTimeMillis());

		updateImageAdjustmentMatrix();
	}

	/**
	 * A new drawable resets pan and fit scale to NaN so the next matrix update recomputes them
	 * from scratch. Rotation goes to 0 only when rotate-to-fit is off.
	 */
	@Override
	public void setImageDrawable(Drawable image) {
		super.setImageDrawable(image);
		if (image != null) {

			mPanDynamicsX.setState(Float.NaN, 0, System.currentTimeMillis());
			mPanDynamicsY.setState(Float.NaN, 0, System.currentTimeMillis());

			if (!rotateToFit) {
				mRotationDynamics.setState(0, 0, System.currentTimeMillis());
				mRotationDynamics.mMaxPosition = 0;
				mRotationDynamics.mMinPosition = 0;
			}

			zoomNormalizationFactor.setState(Float.NaN, 0, System
					.currentTimeMillis());

			updateImageAdjustmentMatrix();
		}
	}

	/**
	 * Applies the given rotation immediately, with no animation, then lets rotateToFit override it
	 * when fitting is on.
	 */
	public void setImageDrawable(Drawable image, int rotation) {
		this.setImageDrawable(image);

		zoomNormalizationFactor.setState(Float.NaN, 0, System
				.currentTimeMillis());

		mPanDynamicsX.setState(Float.NaN, 0, System.currentTimeMillis());
		mPanDynamicsY.setState(Float.NaN, 0, System.currentTimeMillis());

		if (!rotateToFit) {
			mRotationDynamics.setState(rotation, 0,
					System.currentTimeMillis());
			mRotationDynamics.mMaxPosition = rotation;
			mRotationDynamics.mMinPosition = rotation;
			oldRotation = rotation;
		}

		rotateToFit();
	}

	/**
	 * Only the zoom is clamped here; the pan limits act through the springs.
	 */
	private void applyLimits() {
		limitZoom();
	}

	private void limitZoom() {
		zoomFactorSnapped = Math.min(Math.max(MIN_ZOOM, zoomFactorSnapped),
				MAX_ZOOM);
	}

	/**
	 * Uses the first two pointers only.
	 */
	private void midPoint(PointF point, MotionEvent event) {

		float x = multiTouch.getX(0, event) + multiTouch.getX(1, event);
		float y = multiTouch.getY(0, event) + multiTouch.getY(1, event);

		point.set(x / 2, y / 2);
	}

	/**
	 * dX and dY are screen pixels moved over dTime milliseconds, giving a velocity in px/s. Steps
	 * faster than 60000 px/s are ignored as jumps. The velocity is divided by the total scale to
	 * convert it to image pixels.
	 */
	private void pan(float dX, float dY, long dTime) {

		float vX = (dX * 1000) / dTime;
		float vY = (dY * 1000) / dTime;

		float znf = zoomNormalizationFactor.mPosition;

		if (Math.hypot(vX, vY) < 60000) {

			vX = vX / (zoomFactor * znf);
			vY = vY / (zoomFactor * znf);

			mPanDynamicsX.setState(mPanDynamicsX.mPosition, vX,
					System.currentTimeMillis());
			mPanDynamicsY.setState(mPanDynamicsY.mPosition, vY,
					System.currentTimeMillis());

			if (zoomFactor > 1) {
				float ratioDX = dX / getWidth();
				float ratioDY = dY / getHeight();

				// When zoomed in, steps under 40% of the view move the position directly. For
				// example, a 100 px drag on a 1000 px view at zoomFactor 2 and fit 0.5 moves 100
				// image px.
				if (Math.abs(ratioDX) < .4f && Math.abs(ratioDY) < 0.4f) {
					ratioDX = ratioDX / zoomFactor;
					ratioDY = ratioDY / zoomFactor;

					mPanDynamicsX.mPosition += (ratioDX * getWidth()) / znf;
					mPanDynamicsY.mPosition += (ratioDY * getHeight()) / znf;

					updateImageAdjustmentMatrix();
				}
			}
		}
	}

	private float spacing(MotionEvent event) {
		float x = multiTouch.getX(0, event) - multiTouch.getX(1, event);
		float y = multiTouch.getY(0, event) - multiTouch.getY(1, event);
		return (float) Math.hypot(x, y);
	}

	/**
	 * adjF goes from 0 at 0 and 180 degrees to 1 at 90 and 270 degrees along a sine curve; at 45
	 * degrees it is 0.5. It blends the width and height into cW and cH, the rotated content's
	 * bounding size.
	 */
	private void updateImageAdjustmentMatrix() {

		Matrix adjust = new Matrix();

		double adjF = Math.sin((mRotationDynamics.mPosition % 180. / 90. - .5)
				* Math.PI) * 0.5 + 0.5;

		float iH = getBitmapHeight();
		float iW = getBitmapWidth();

		double cW = iW + (iH - iW) * adjF;
		double cH = iH + (iW - iH) * adjF;

		double cwFactor = (getWidth() / cW);
		double chFactor = (getHeight() / cH);

		boolean setPosition = false;

		// A position is forced when the pan state is invalid, the view height changed, or
		// rotate-to-fit is on.
		if (Float.isNaN(mPanDynamicsX.mMaxPosition)
				|| Float.isNaN(mPanDynamicsX.mMinPosition)
				|| Float.isNaN(mPanDynamicsX.mPosition)
				|| Float.isNaN(mPanDynamicsY.mMaxPosition)
				|| Float.isNaN(mPanDynamicsY.mMinPosition)
				|| Float.isNaN(mPanDynamicsY.mPosition)
				|| Float.isInfinite(mPanDynamicsX.mMaxPosition)
				|| Float.isInfinite(mPanDynamicsX.mMinPosition)
				|| Float.isInfinite(mPanDynamicsX.mPosition)
				|| Float.isInfinite(mPanDynamicsY.mMaxPosition)
				|| Float.isInfinite(mPanDynamicsY.mMinPosition)
				|| Float.isInfinite(mPanDynamicsY.mPosition)
				|| getHeight() != mViewHeight || rotateToFit) {
			setPosition = true;
		}

		mViewHeight = getHeight();

		// The fit scale is the smaller of the two view-to-content ratios. For example, a 2000x1000
		// image in a 1000x1000 view at 0 degrees gives 0.5.
		boolean aspect = cwFactor < chFactor;
		if (aspect) {
			zoomNormalizationFactor.mMaxPosition = (float) cwFactor;
			zoomNormalizationFactor.mMinPosition = (float) cwFactor;
		} else {
			zoomNormalizationFactor.mMaxPosition = (float) chFactor;
			zoomNormalizationFactor.mMinPosition = (float) chFactor;
		}

		// The fit scale jumps straight to its target when it is invalid or the image is at fit
		// zoom; otherwise it springs there.
		if (Float.isNaN(zoomNormalizationFactor.mPosition)
				|| Float.isInfinite(zoomNormalizationFactor.mPosition)
				|| zoomNormalizationFactor.mPosition == 0
				|| zoomFactor <= 1) {
			zoomNormalizationFactor.mPosition = zoomNormalizationFactor.mMaxPosition;
		}

		float znf = zoomNormalizationFactor.mPosition;

		if (aspect) {
			mPanDynamicsY.mMaxPosition = (float) (cH - (getHeight() / znf)
					/ zoomFactor);

			// A negative max means the content is narrower than the view on that axis. Halving it
			// centres the content and locks it there. In the example above, -1000 becomes -500,
			// which puts 250 screen px above and below.
			if (mPanDynamicsY.mMaxPosition < 0) {
				mPanDynamicsY.mMaxPosition *= 0.5f;
				mPanDynamicsY.mMinPosition = mPanDynamicsY.mMaxPosition;
				mPanDynamicsY.mPosition = mPanDynamicsY.mMaxPosition;
			} else {
				mPanDynamicsY.mMinPosition = 0;
			}
			mPanDynamicsX.mMaxPosition = (float) (cW - (getWidth() / znf)
					/ zoomFactor);
			mPanDynamicsX.mMinPosition = 0;
		} else {
			mPanDynamicsX.mMaxPosition = (float) (cW - (getWidth() / znf)
					/ zoomFactor);

			if (mPanDynamicsX.mMaxPosition < 0) {
				mPanDynamicsX.mMaxPosition *= 0.5f;
				mPanDynamicsX.mMinPosition = mPanDynamicsX.mMaxPosition;
				mPanDynamicsX.mPosition = mPanDynamicsX.mMaxPosition;
			} else {
				mPanDynamicsX.mMinPosition = 0;
			}
			mPanDynamicsY.mMaxPosition = (float) (cH - (getHeight() / znf)
					/ zoomFactor);
			mPanDynamicsY.mMinPosition = 0;
		}

		if (setPosition) {
			mPanDynamicsX.mPosition = mPanDynamicsX.mMaxPosition;
			mPanDynamicsY.mPosition = mPanDynamicsY.mMaxPosition;
		}

		// Pre-operations act on points first: rotate about the bitmap centre, shift so the rotated
		// bounding box starts at the origin, subtract the pan, then scale. For example, a
		// 2000x1000 bitmap at 90 degrees is shifted by (-500, 500).
		adjust.setScale(zoomFactor * znf, zoomFactor * znf);
		adjust.preTranslate(-mPanDynamicsX.mPosition, -mPanDynamicsY.mPosition);
		adjust.preTranslate((float) ((iH - iW) * 0.5 * adjF),
				(float) ((iW - iH) * 0.5 * adjF));
		adjust
				.preRotate(mRotationDynamics.mPosition, 0.5f * iW,
						0.5f * iH);

		this.setImageMatrix(adjust);

		// Retries after one frame delay while the view still has no size.
		if (getWidth() == 0 || getHeight() == 0) {
			// Not laid out yet; retry shortly
			mHandler.removeCallbacks(mUpdateRunnable);
			mHandler.postDelayed(mUpdateRunnable, FPS_delay);
		} else {
			this.invalidate();
		}
	}

	public void setMediaItem(MediaItemDetails mediaItem) {
		mMediaItem = mediaItem;
	}

	public MediaItemDetails getMediaItem() {
		return mMediaItem;
	}

	/**
	 * Only when the preview is magnified (z > 1). It picks the largest power of two no greater
	 * than fullWidth / previewWidth / z, at least 1. For example, full 4096 over a 1024 preview at
	 * z 2 gives scale 2, which is level 1.
	 */
	private void loadZoomedContent() {
		if (mImageBlocks.length > 0) {

			int blockLeft, blockRight, blockTop, blockBottom;
			float z = zoomNormalizationFactor.mPosition * zoomFactor;

			if (z > 1) {
				float iW = getBitmapWidth();
				float iH = getBitmapHeight();

				float nscale = (float) mFullWidth / iW;
				int scale = (int) (nscale / z);
				scale = Integer.highestOneBit(scale | 1);

				int sindex = Integer.numberOfTrailingZeros(scale);
				WeakReference<Bitmap>[][] blocks = mImageBlocks[sindex];
				int w = blocks[0].length;
				int h = blocks.length;

				// The pan positions are turned into fractions of the image, then into tile index
				// ranges clamped to the grid. Each exact angle maps screen axes to tile axes its
				// own way, and any other angle is handled as 270.
				if (mRotationDynamics.mPosition == 0) {
					float pX = mPanDynamicsX.mPosition / iW;
					blockLeft = Math.max((int) Math.floor(pX * w), 0);
					blockRight = Math.min((int) Math.ceil(w
							* ((getWidth() / (iW * z)) + pX)), w);

					float pY = mPanDynamicsY.mPosition / iH;
					blockTop = Math.max((int) Math.floor(pY * h), 0);
					blockBottom = Math.min((int) Math.ceil(h
							* ((getHeight() / (iH * z)) + pY)), h);
				} else if (mRotationDynamics.mPosition == 90) {

					float pX = Math.abs(mPanDynamicsX.mPosition - iH) / iH;
					blockTop = Math.max((int) Math.floor(h
							* (pX - (getWidth() / (iH * z)))), 0);
					blockBottom = Math.min((int) Math.ceil(pX * h), h);

					float pY = mPanDynamicsY.mPosition / iW;
					blockLeft = Math.max((int) Math.floor(w * pY), 0);
					blockRight = Math.min((int) Math.ceil(w
							* ((getHeight() / (iW * z)) + pY)), w);
				} else if (mRotationDynamics.mPosition == 180) {

					float pX = Math.abs(mPanDynamicsX.mPosition - iW) / iW;
					blockLeft = Math.max((int) Math.floor(w
							* (pX - (getWidth() / (iW * z)))), 0);
					blockRight = Math.min((int) Math.ceil(pX * w), w);

					float pY = Math.abs(mPanDynamicsY.mPosition - iH) / iH;
					blockTop = Math.max((int) Math.floor(h
							* (pY - (getHeight() / (iH * z)))), 0);
					blockBottom = Math.min((int) Math.ceil(pY * h), h);
				} else {
					float pX = mPanDynamicsX.mPosition / iH;
					blockTop = Math.max((int) Math.floor(pX * h), 0);
					blockBottom = Math.min((int) Math.ceil(h
							* ((getWidth() / (iH * z)) + pX)), h);

					float pY = Math.abs(mPanDynamicsY.mPosition - iW) / iW;
					blockLeft = Math.max((int) Math.floor(w
							* (pY - (getHeight() / (iW * z)))), 0);
					blockRight = Math.min((int) Math.ceil(pY * w), w);
				}

				// The visible tile range, tile size and sample scale go to ImageBlockManager, and
				// the tiles it produces come back through setImageBlock.
				ImageBlockManager.getImageBlock(mMediaItem, this, blockLeft,
						blockTop, blockRight, blockBottom, (int) mBlockSize,
						scale);
			}
		}
	}

	private void zoom(float factor, float x, float y) {

		float znf = zoomNormalizationFactor.mPosition;
		lastZoom = System.currentTimeMillis();

		// Does nothing when zooming out at fit zoom or zooming in at MAX_ZOOM.
		if ((zoomFactor > 1 || factor > 1)
				&& (zoomFactor < MAX_ZOOM || factor < 1)) {
			float oldW = (getWidth() / (zoomFactor * znf));
			float oldH = (getHeight() / (zoomFactor * znf));

			zoomFactorSnapped = zoomFactorSnapped * factor;
			applyLimits();

			zoomFactor = zoomFactorSnapped;

			x = x / getWidth();
			y = y / getHeight();

			// The pan shift is (factor - 1) times the old visible size at the anchor's fractional
			// position, so the point under the anchor moves little for small step factors.
			mPanDynamicsX.mPosition += (factor - 1) * oldW * x;
			mPanDynamicsY.mPosition += (factor - 1) * oldH * y;

			updateImageAdjustmentMatrix();
		}

		// Resets the fade counter even when the guard skipped the zoom.
		zoomTextAlpha = 500;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawImageBlocks(canvas);

		boolean running = false;

		// The springs only advance while no gesture is active.
		if (mMode == Mode.UNDEFINED) {
			long now = System.currentTimeMillis();

			mPanDynamicsX.update(now);
			mPanDynamicsY.update(now);
			mRotationDynamics.update(now);
			zoomNormalizationFactor.update(now);

			if (!mPanDynamicsX.isAtRest(0.5f, 1f)
					|| !mPanDynamicsY.isAtRest(0.5f, 1f)
					|| !mRotationDynamics.isAtRest(0.1f, 0.1f)
					|| !zoomNormalizationFactor.isAtRest(0.1f, 0.1f)) {

				running = true;
				loadZoomed = true;
			} else {
				if (loadZoomed) {
					loadZoomedContent();
					loadZoomed = false;
				}
			}

			if (zoomTextAlpha > 0) {

				running = true;

				// Fades by a quarter of the elapsed milliseconds; 40 ms between frames lowers it
				// by 10.
				zoomTextAlpha = (int) Math.max(0, zoomTextAlpha - ((now - lastDrawTime) >> 2));
			}
		}

		if (running) {
			mHandler.removeCallbacks(mUpdateRunnable);
			// lag is the time since the last draw minus 20 ms. For example, 8 ms gives -12, so the
			// next update runs after 12 ms; if already late, it runs at once.
			long lag = System.currentTimeMillis() - lastDrawTime - FPS_delay;

			if (lag > 0) {
				mHandler.post(mUpdateRunnable);
			} else {
				mHandler.postDelayed(mUpdateRunnable, -lag);
			}
		}
		lastDrawTime = System.currentTimeMillis();
	}

	/**
	 * Draws coarse levels first so finer tiles cover them. scale is screen pixels per
	 * full-resolution pixel.
	 */
	private void drawImageBlocks(Canvas canvas) {
		if (mImageBlocks != null) {

			Matrix matrix = new Matrix();
			RectF srcRectF = new RectF(0, 0, mBlockSize, mBlockSize);
			RectF dstRectF = new RectF(0, 0, mBlockSize, mBlockSize);

			float nscale = getBitmapWidth() / mFullWidth;

			float z = zoomNormalizationFactor.mPosition * zoomFactor;

			// on-screen size of one full-resolution pixel
			float scale = nscale * z;
			float iW = getBitmapWidth();
			float iH = getBitmapHeight();

			for (int i = mImageBlocks.length - 1; i >= 0; --i) {

				// resolution of this sample level relative to the full image
				double cS = 1 / Math.pow(2, i);

				// A level is drawn when its resolution of 1/2^i is at most 1.75 times scale. At
				// scale 0.3, levels 1 (0.5) and 2 (0.25) are drawn and level 0 is not.
				if (cS <= scale * 1.75f) {

					// One tile at level i covers 128·2^i full-resolution pixels, which is dR on
					// screen.
					float proposed = (float) (mBlockSize * Math.pow(2, i));
					float dR = scale * proposed;
					float pX;

					WeakReference<Bitmap>[][] blocks = mImageBlocks[i];

					for (int y = 0; y < blocks.length; ++y) {

						WeakReference<Bitmap>[] blockY = blocks[y];

						for (int x = 0; x < blockY.length; ++x) {
							WeakReference<Bitmap> block = blockY[x];

							if (block != null) {
								Bitmap bitmap = block.get();
								if (bitmap != null) {

									// Destination rectangles follow the target rotation rather
									// than the animated angle. On axes that are reversed, the
									// overhang of the last partial tile (grid length times tile
									// span minus full size) is subtracted.
									if (mRotationDynamics.mMaxPosition == 0) {

										pX = (mPanDynamicsX.mPosition / iW) * (mFullWidth * scale);
										dstRectF.set(
												(x
														* dR)
														- pX,
												(y
														* dR)
														- ((mPanDynamicsY.mPosition / iH) * (mFullHeight * scale)),
												((x + 1)
														* dR)
														- pX,
												((y + 1) * dR) - ((mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale)));

									} else if (mRotationDynamics.mMaxPosition == 90) {
										dstRectF.set(
												((blocks.length - y))
														* dR
														- (((mPanDynamicsX.mPosition / iW) * (mFullWidth * scale))
														+ ((((blocks.length * proposed) - mFullHeight) * scale))),
												(x * dR)
														- (mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale),
												((blocks.length - y + 1))
														* dR
														- (((mPanDynamicsX.mPosition / iW) * (mFullWidth * scale))
														+ ((((blocks.length * proposed) - mFullHeight) * scale))),
												((x + 1) * dR) - (mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale));

									} else if (mRotationDynamics.mMaxPosition == 180) {
										dstRectF.set(
												((blockY.length - x))
														* dR
														- (((mPanDynamicsX.mPosition / iW) * (mFullWidth * scale))
														+ ((((blockY.length * proposed) - mFullWidth) * scale))),
												((blocks.length - y))
														* dR
														- (((mPanDynamicsY.mPosition / iH) * (mFullHeight * scale)) + ((((blocks.length * proposed) - mFullHeight) * scale))),
												((blockY.length - x + 1)) * dR
														- (((mPanDynamicsX.mPosition / iW) * (mFullWidth * scale))
														+ ((((blockY.length * proposed) - mFullWidth) * scale))),
												((blocks.length - y + 1))
														* dR
														- (((mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale)) + ((((blocks.length * proposed) - mFullHeight) * scale))));
									} else if (mRotationDynamics.mMaxPosition == 270) {
										dstRectF.set(
												(y * dR)
														- (mPanDynamicsX.mPosition / iW) * (mFullWidth * scale),
												(((blockY.length - x))
														* dR
														- ((((blockY.length * proposed) - mFullWidth) * scale) + (mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale))),
												((y + 1) * dR - (mPanDynamicsX.mPosition / iW)
														* (mFullWidth * scale)),
												((blockY.length - x + 1)
														* dR
														- ((((blockY.length * proposed) - mFullWidth) * scale) + (mPanDynamicsY.mPosition / iH)
														* (mFullHeight * scale))));

									}

									// Maps the tile's source square onto its destination, then
									// rotates it to match the target rotation.
									matrix.setRectToRect(srcRectF, dstRectF,
											Matrix.ScaleToFit.FILL);
									matrix.preRotate(mRotationDynamics.mMaxPosition);

									canvas.drawBitmap(bitmap, matrix, imageBlocksPaint);

									matrix.reset();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Layout changes the view size, and the fit scale and pan limits depend on it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bot) {
		super.onLayout(changed, left, top, right, bot);
		updateImageAdjustmentMatrix();
	}
}
