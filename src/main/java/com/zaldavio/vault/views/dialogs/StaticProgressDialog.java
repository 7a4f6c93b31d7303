/*
 * A process-wide progress dialog shared by all callers. Each caller builds a
 * ProgressDialogDetails, and the first update() puts it at the head of a static deque. The first
 * active details in the deque then drive the single ProgressDialog kept for the activity last
 * passed to onResume. Details leave through close(), which marks them inactive, or through a
 * 40-second timer that drops them after the last update. When no active details remain, the dialog
 * is cancelled. Dialog changes run through runOnUiThread, and nothing is shown until onResume
 * registers an activity.
 */
package com.zaldavio.vault.views.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.github.droidfu.App;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class StaticProgressDialog {

	/**
	 * The value is in milliseconds, as Timer.schedule expects.
	 */
	private static final long DIALOG_TIMEOUT = 40000L;

    // Synchronization support
	private static final LinkedBlockingDeque<ProgressDialogDetails> dialogQueue = new LinkedBlockingDeque<ProgressDialogDetails>();

	private static volatile AtomicReference<ProgressDialog> lastProgressDialog = new AtomicReference<ProgressDialog>(null);
	/**
	 * A weak reference lets a finished activity be collected; get() then yields null, and no
	 * dialog work is done.
	 */
	private static volatile WeakReference<Activity> lastActivity = new WeakReference<Activity>(null);

	public static ProgressDialogDetails build(boolean indeterminate, String title){
		return new ProgressDialogDetails(title, indeterminate);
	}

	@SuppressWarnings("unused")
	public static ProgressDialogDetails build(boolean indeterminate, int titleId){
		String title = App.getContext().getString(titleId);
		return new ProgressDialogDetails(title, indeterminate);
	}

	private static final boolean cancelable = true;

	public static void onResume(Activity activity) {
		// Each resume rebinds to the new activity. getProgressDialog then cancels any dialog owned
		// by the previous activity and creates one for this activity.
		lastActivity = new WeakReference<Activity>(activity);
		updateDialog();
	}

	public static void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
		// getProgressDialog returns null when no activity has been registered through onResume;
		// then there is no dialog to listen to.
		ProgressDialog pd = getProgressDialog();
		if (pd != null)
			pd.setOnDismissListener(onDismissListener);
	}

	/**
	 * The fields are atomic or volatile so that worker threads can set progress while the UI
	 * thread reads it.
	 */
	public static class ProgressDialogDetails {
		private final String title;
		private volatile String message = "";
		private final AtomicInteger progress = new AtomicInteger(0);
		private final AtomicInteger total = new AtomicInteger(0);
		private final AtomicBoolean active = new AtomicBoolean(true);
		private final boolean indeterminate;
		private Timer mTimer = null;
		private TimerTask mTimerTask = null;

		public ProgressDialogDetails(String title, boolean indeterminate) {
			this.title = title;
			this.indeterminate = indeterminate;
		}

		public ProgressDialogDetails setMessage(String message) {
			this.message = message;
			return this;
		}

		public ProgressDialogDetails setProgress(int progress) {
			// This only stores the value; nothing changes on screen until update().
			this.progress.getAndSet(progress);
			return this;
		}

		public ProgressDialogDetails setTotal(int total) {
			this.total.getAndSet(total);
			return this;
		}

		public void close() {
			// Marking the details inactive before updateDialog lets getActiveDialogDetails drop
			// them when they head the deque. The next active details are then shown, or the dialog
			// is cancelled if there are none.
			active.getAndSet(false);
			updateDialog();
			if(mTimerTask != null) {
				try {
					mTimerTask.cancel();
				} catch (IllegalStateException e) {
					//Don't care if the task is complete and no longer active.
				}
				mTimerTask = null;
			}
			if(mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
		}

		public ProgressDialogDetails moveToTop() {
			// remove followed by addFirst keeps a single entry; this call does not refresh the
			// screen.
			dialogQueue.remove(this);
			dialogQueue.addFirst(this);
			return this;
		}

		/**
		 * Show the progress dialog.
		 * @return these details
		 */
		public ProgressDialogDetails update() {
			// Inactive details are never re-queued; the call then only refreshes whatever is still
			// active.
			if(active.get()) {
				StaticProgressDialog.update(this);
				startTimer();
			} else {
				StaticProgressDialog.updateDialog();
			}

			return this;
		}

		/**
		 * Auto close the progress dialog if it hasn't been updated for 40 seconds.
		 */
		private void startTimer() {
			// One Timer is kept per details object. Each call cancels the pending task and purges
			// it, so the 40-second countdown restarts after every update.
			Timer timer = mTimer;

			if(timer == null) {
				timer = new Timer();
			}

			final TimerTask tt = mTimerTask;

			if(tt != null) {
				tt.cancel();
			}
			timer.purge();

			TimerTask timerTask = new TimerTask(){
				@Override
				public void run() {
					// The timeout removes the details without marking them inactive, so a later
					// update() puts them back at the head.
					dialogQueue.remove(ProgressDialogDetails.this);
					updateDialog();
				}
			};
			try {
				timer.schedule(timerTask, DIALOG_TIMEOUT);
			} catch(IllegalStateException e) {
				//Don't care if the timer is already canceled
			}
			mTimerTask = timerTask;
			mTimer = timer;
		}

		public ProgressDialogDetails updateProgress(int progress) {
			return setProgress(progress).update();
		}
	}

	private static void updateDialog(final ProgressDialogDetails details) {
		// Null means the deque holds no active details, so the shared dialog is closed. Otherwise
		// the work runs on the activity's UI thread, where active is checked again because close()
		// may have run in the meantime.
		if(details != null) {
			Activity activity = lastActivity.get();

			if(activity != null) {
				activity.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						ProgressDialog pd = getProgressDialog();
						if(pd != null) {
							if(details.active.get()) {
								Activity activity = pd.getOwnerActivity();
								// When a showing dialog's indeterminate mode differs from the
								// details, it is closed, and getProgressDialog supplies a new one
								// that is styled before it is shown.
								if (pd.isShowing() && pd.isIndeterminate() != details.indeterminate) {
									close();
									pd = getProgressDialog();
								}
								pd.setMessage(details.message);
								pd.setTitle(details.title);
								pd.setMax(details.total.get());
								pd.setProgress(details.progress.get());
								pd.setIndeterminate(details.indeterminate);
								if(details.indeterminate) {
									pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								} else {
									pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								}

								pd.setCancelable(cancelable);
								// Here, activity is the dialog's owner; a finishing owner still
								// gets the settings but no show().
								if (!activity.isFinishing()) {
									pd.show();
								}
							}
						}
						// Details closed while this runnable waited trigger a fresh pass, which
						// picks the next active details or closes the dialog.
						if(!details.active.get()){
							updateDialog();
						}
					}
				});
			}
		} else {
			close();
		}
	}

	private static void close() {
		final ProgressDialog pd = lastProgressDialog.get();

		if(pd != null) {
			// The shared reference is cleared at once so the next getProgressDialog creates a new
			// dialog, while the cancel itself runs on the owner's UI thread.
			lastProgressDialog.getAndSet(null);
			pd.getOwnerActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					cancel(pd);
				}
			});
		}
	}

	private static void cancel(ProgressDialog pd){
		try {
			// Any exception from cancel is printed and not passed on to callers.
			pd.cancel();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static ProgressDialogDetails getActiveDialogDetails() {
		ProgressDialogDetails activeDetails = dialogQueue.peek();

		// Inactive entries are discarded only while they sit at the head; entries deeper in the
		// deque wait until they reach it.
		while(activeDetails != null && !activeDetails.active.get()) {
			dialogQueue.poll();
			activeDetails = dialogQueue.peek();
		}

		return activeDetails;
	}

	private static void updateDialog() {
		/* Get the first item out of the queue if it's active.
		   Otherwise, if inactive, close. */
		ProgressDialogDetails activeDetails = getActiveDialogDetails();
		//Get the dialog.
		updateDialog(activeDetails);
	}

	private static void update(ProgressDialogDetails pdd) {
		// contains keeps one entry per details object. An already queued object keeps its place
		// and returns to the head only through moveToTop.
		if(!dialogQueue.contains(pdd)) {
			//Add the details to the queue if they're not already there.
			dialogQueue.addFirst(pdd);
		}

		updateDialog();
	}

	/**
	 * Create a new progress dialog if needed.
	 *
	 * @return a progress dialog.
	 */
	private static ProgressDialog getProgressDialog() {
		ProgressDialog pd = lastProgressDialog.get();
		Activity activity = lastActivity.get();

		if (pd != null) {
			// A dialog owned by a different activity is cancelled and dropped here.
			if (pd.getOwnerActivity() != activity) {
				cancel(pd);
				pd = null;
			}
		}

		if (pd == null && activity != null) {
			if (activity != null) {
				pd = new ProgressDialog(activity);
				// The owner is recorded so that later calls can tell whether lastActivity has
				// changed and whether the owner is finishing.
				pd.setOwnerActivity(activity);
				lastProgressDialog.getAndSet(pd);
			}
		}

		return pd;
	}
}
