/*
 * Runs the app's hide, unhide, delete, move, share and rotate work away from the UI thread, each
 * run behind a progress dialog or a toast. A single static worker thread with a Looper is started
 * when the class loads; rotate messages and most posted runnables run on it, while hiding uses its
 * own thread and moves use the background task manager. Public entry points wrap single items into
 * lists and reach the plural methods, which copy the caller's list before doing the work.
 * Callbacks to run afterwards go through the shared StaticProgressDialog dismiss listener or
 * through postExeCode. Activities are held weakly, so work can finish after the screen has closed.
 */
package com.zaldavio.vault.mediahandlers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Pair;
import android.widget.EditText;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.github.droidfu.App;
import com.zaldavio.lightspeed.BuildConfig;
import com.zaldavio.lightspeed.Config;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.MediaScannerWrapper;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.helpers.LogFileHelper;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;
import com.zaldavio.vault.views.dialogs.IconListDialog;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.FileProgressListener;

/**
 * This is the general worker that preforms the hiding and unhiding.
 */
public class DatabaseWorker {

	/**
	 * Set only by the worker thread once its Looper is ready; volatile so that threads polling in
	 * getWorkerHandler see the assignment.
	 */
	private static volatile Handler workerHandler;

	public static final Thread databaseWorkerThread = new Thread("databaseWorker") {

		@Override
		public void run() {
			// Looper.prepare must come before the Handler is built, because the no-argument
			// Handler binds to the looper of the thread that creates it; Looper.loop then
			// processes messages for the life of the thread.
			Looper.prepare();
			workerHandler = new Handler() {

				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					// Rotate the item by msg.arg2
					case 16:
						// For message code 16, msg.obj must be a MediaItemDetails and msg.arg2
						// gives the rotation passed to MediaItem.rotate; any other what or obj is
						// ignored.
						if (msg.obj instanceof MediaItemDetails) {
							MediaItemDetails media = (MediaItemDetails) msg.obj;
							MediaItem item = MediaItem.buildFromDetails(media);
							ContentResolver cr = App.getContext().getContentResolver();
							assert item != null;
							item.rotate(msg.arg2, cr);
							// Writes the rotated orientation back into the details object, so
							// whoever posted it and still holds it sees the new value.
							media.mOrientation = item.getOrientation();
						}
						break;
					default:
						break;
					}
				}
			};
			Looper.loop();
		}
	};

	static {
		// The priority is one below normal (5 - 1 = 4), and the thread starts when the class is
		// first used, so a handler appears shortly after that.
		databaseWorkerThread.setPriority(Thread.NORM_PRIORITY - 1);
		databaseWorkerThread.start();
	}

	public static void delete(final MediaItemDetails item) {
		delete(item, null);
	}

	/**
	 * runAfter is registered on the shared StaticProgressDialog before deleteMultiple builds its
	 * dialog, so it is tied to that dialog's dismissal rather than called here; the item's vault
	 * state selects the vault or gallery message.
	 */
	public static void delete(final MediaItemDetails item, final Runnable runAfter) {
		StaticProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (runAfter != null)
					runAfter.run();
			}
		});
		final ArrayList<MediaItemDetails> items = new ArrayList<MediaItemDetails>();
		items.add(item);
		deleteMultiple(item.isVaulted(), items);
	}

	/**
	 * Returns a shareable copy of the item, or null if none was produced.
	 */
	public static File getUnobfuscatedCopy(MediaItemDetails item, Activity activity) {
		// Blocks the calling thread while HideService.shareFiles works; activity must be an
		// AppCompatActivity because of the cast below.
		StaticProgressDialog.ProgressDialogDetails progressDialogDetails = StaticProgressDialog.build(true, "preparing...");
		progressDialogDetails.update();
		ArrayList<MediaItemDetails> items = new ArrayList<MediaItemDetails>();
		items.add(item);
		ArrayList<File> copies = HideService.shareFiles(items, new WeakReference<AppCompatActivity>((AppCompatActivity) activity), progressDialogDetails);
		// Only the first produced file is returned; an empty result gives null.
		if (copies.size() > 0) {
			return copies.get(0);
		} else {
			return null;
		}
	}

	public static Handler getWorkerHandler() {
		// Spins in 50 ms sleeps until the worker thread has assigned its handler; an interrupt is
		// printed and the wait continues.
		while (workerHandler == null) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return workerHandler;
	}

	public static void hide(final AppCompatActivity context, final MediaItemDetails item, final File mount) {
		hide(context, item, null, mount);
	}

	/**
	 * Acts as a toggle: a vaulted item is unhidden to mount and any other item is hidden, and
	 * runAfter is tied to the progress dialog's dismissal in the same way as in delete.
	 */
	public static void hide(final AppCompatActivity context, final MediaItemDetails item, final Runnable runAfter, final File mount) {
		StaticProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (runAfter != null) {
					runAfter.run();
				}
			}
		});
		final ArrayList<MediaItemDetails> items = new ArrayList<MediaItemDetails>();
		items.add(item);

		WeakReference<AppCompatActivity> activityRef = new WeakReference<AppCompatActivity>(context);
		if (item.isVaulted()) {
			unhideMultiple(activityRef, items, mount);
		} else {
			hideMultiple(activityRef, items);
		}
	}

	public static void share(final AppCompatActivity context, final ArrayList<MediaItemDetails> items) {
		final StaticProgressDialog.ProgressDialogDetails progressDialog = StaticProgressDialog.build(true, R.string.dialog_share_preparing);
		progressDialog.update();
		// Posted at the front of the worker queue, so this runs before messages that are already
		// waiting; the dialog shown here is closed before any chooser appears.
		getWorkerHandler().postAtFrontOfQueue(new Runnable() {
			public void run() {
				if (items != null) {
					ArrayList<File> filesToMove = HideService.shareFiles(items,
							new WeakReference<AppCompatActivity>(context), false, progressDialog);
					String MIMEtype = buildMIMEtype(filesToMove);
					ArrayList<Uri> uriList = buildURIList(filesToMove);
					HideService.setToLaunchLater(App.getContext(), 3000 * 100);
					Intent shareIntent = getIntentWithAdExtras(context);
					// Several files go out as ACTION_SEND_MULTIPLE with a Uri list. One file takes
					// the message-app path below, and with no files the intent keeps only the ad
					// extras.
					if (uriList.size() > 1) {
						shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
						shareIntent.setType(MIMEtype);
						shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
					} else if (uriList.size() == 1) {
						shareIntent.setType(MIMEtype);
						shareIntent.putExtra(Intent.EXTRA_STREAM, uriList.get(0));
						// Check for SMS style messaging apps. There are a heap
						// of apps that might show up here, so lets narrow it
						// down
						shareIntent.setAction("android.intent.action.SEND_MSG");
						// getShareTargets clones the intent for each match, so these targets keep
						// the SEND_MSG action even after the next line switches the shared intent
						// back to ACTION_SEND.
						ArrayList<ShareTarget> shareTargets = getShareTargets(shareIntent, context);
						shareIntent.setAction(Intent.ACTION_SEND);
						// If there are configured message apps
						if (shareTargets.size() > 0) {
							// Check for any other apps
							shareTargets.addAll(getShareTargets(shareIntent, context));
							// Inflate the custom share dialog
							showCustomChooser(context, shareTargets);
							// Setting the intent to null skips the system chooser below, since the
							// custom dialog has replaced it.
							shareIntent = null;
						}
					}
					progressDialog.close();
					if (shareIntent != null) {
						try {
							context.startActivityForResult(
									Intent.createChooser(shareIntent, context.getText(R.string.share_title)), 2);
						} catch (ActivityNotFoundException e) {
							Toast.makeText(App.getContext(), R.string.share_no_ways_to_share, Toast.LENGTH_LONG).show();
						}
					}
				}
			}

			private String buildMIMEtype(ArrayList<File> filesToMove) {
				String categoryMIME = null;
				String extensionMIME = null;
				for (File file : filesToMove) {
					String extensionFile = FileHelper.getExtension(file);
					String categoryFile = FileHelper.getMimeCategory(extensionFile);
					if (categoryMIME == null) {
						categoryMIME = categoryFile;
						extensionMIME = extensionFile;
					} else {
						if (!categoryFile.equalsIgnoreCase(categoryMIME)) {
							return "multipart/mixed";
						}
						if (!extensionFile.equalsIgnoreCase(extensionMIME)) {
							extensionMIME = "*";
						}
					}
				}
				return categoryMIME + "/" + extensionMIME;
			}

			private ArrayList<Uri> buildURIList(ArrayList<File> filesToMove) {
				ArrayList<Uri> uriList = new ArrayList<Uri>();
				// Each file's modified time is set to now before its file Uri is added, keeping
				// the Uris in the same order as the files.
				for (File file : filesToMove) {
					// Update the last modified time of the shared file
					file.setLastModified(System.currentTimeMillis());
					uriList.add(Uri.fromFile(file));
				}
				return uriList;
			}

			private ArrayList<ShareTarget> getShareTargets(Intent intent, Activity activity) {
				ArrayList<ShareTarget> shareTargets = new ArrayList<ShareTarget>();
				List<ResolveInfo> resolves = activity.getPackageManager().queryIntentActivities(intent,
						PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo target : resolves)
					shareTargets.add(new ShareTarget((Intent) intent.clone(), target));
				return shareTargets;
			}

			// Each row id is the target's index in shareTargets, so the click handler can look it
			// up with get(id).
			private void showCustomChooser(final Activity context, final ArrayList<ShareTarget> shareTargets) {
				IconListDialog dialog = new IconListDialog(context, 10);
				PackageManager pm = context.getPackageManager();
				for (ShareTarget shareTarget : shareTargets) {
					CharSequence title = shareTarget.target.loadLabel(pm);
					Drawable icon = shareTarget.target.activityInfo.loadIcon(pm);
					int id = shareTargets.indexOf(shareTarget);
					dialog.addItem(title, icon, id);
				}
				dialog.setOnClickListener(new IconListDialog.IconListDialogOnClickListener() {
					@Override
					public void onClick(int id) {
						ShareTarget target = shareTargets.get(id);
						Intent intent = target.intent;
						// The cloned intent is pinned to the chosen package, then both broadcast
						// and started as an activity.
						intent.setPackage(target.target.activityInfo.packageName);
						context.sendBroadcast(intent);
						context.startActivity(intent);
					}
				});
				dialog.createMenu(context.getString(R.string.share_title)).show();
			}

			class ShareTarget {
				final Intent intent;
				final ResolveInfo target;

				public ShareTarget(Intent intent, ResolveInfo target) {
					this.intent = intent;
					this.target = target;
				}
			}
		});
	}

	public static void shareSingle(AppCompatActivity context, MediaItemDetails item) {
		ArrayList<MediaItemDetails> items = new ArrayList<MediaItemDetails>();
		items.add(item);
		share(context, items);
	}

	private static Intent getIntentWithAdExtras(Context context) {
		Intent i = new Intent();
		// Non-PRO builds attach one message picked at random from the share_media_viral_ad array
		// as both sms_body and EXTRA_TEXT; PRO builds get a bare intent.
		if (BuildConfig.APP_VERSION != Config.VERSION.PRO) {
			String[] shareMessages = context.getResources().getStringArray(R.array.share_media_viral_ad);
			int messagePosition = new Random(System.currentTimeMillis()).nextInt(shareMessages.length);
			String shareMessage = shareMessages[messagePosition];
			i.putExtra("sms_body", shareMessage);
			i.putExtra(Intent.EXTRA_TEXT, shareMessage);
		}
		return i;
	}

	/**
	 * Moves each item on the calling thread while a second thread writes content-provider updates
	 * in batches. Failed moves end in a toast, and provider failures are handed to the media
	 * scanner at the end.
	 */
	private static void moveMultiple(final Album folder, final Activity activity, final ArrayList<MediaItemDetails> items) {
		final StaticProgressDialog.ProgressDialogDetails progressDialog = StaticProgressDialog.build(false, R.string.progress_dialog_move_title);
		progressDialog.setMessage(String.format(activity.getString(R.string.progress_dialog_move_message), folder.getName()));
		progressDialog.setTotal(items.size());
		progressDialog.update();

		// Create threaded queue for updating the contentProvider
		final LinkedBlockingQueue<Pair<Integer, ContentValues>> queue = new LinkedBlockingQueue<Pair<Integer, ContentValues>>();
		// Set in the finally block, so the consumer thread always stops once the queue is drained,
		// even if the move loop throws.
		final AtomicBoolean finished = new AtomicBoolean(false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (!queue.isEmpty() || !finished.get()) {
					// Takes a snapshot of the size so that one batch holds only the entries
					// present now; later puts wait for the next pass, and an empty queue sleeps
					// one second.
					int size = queue.size();
					if (size > 0) {
						ArrayList<Pair<Integer, ContentValues>> IDsAndChanges = new ArrayList<Pair<Integer, ContentValues>>(size);
						for (int j = 0; j < size; j++) {
							IDsAndChanges.add(queue.poll());
						}
						ContentManager.bulkUpdate(activity, IDsAndChanges);
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			}
		}).start();

		// Operate on the provided items
		boolean someItemsFailed = false;
		File newLocation = new File(folder.originalPath);
		int progress = 0;
		ContentResolver cr = activity.getContentResolver();
		PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running for the whole batch; it is released in
		// finally.
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Moving Items");
		// Collects the old and new path of each item whose file moved but whose provider update
		// failed, so the media scanner can reconcile both.
		ArrayList<String> scanPaths = new ArrayList<String>();
		try {
			wl.acquire();

			int total = items.size();
			int successfullyMovedItems = 0;
			LogFileHelper.addLine("moving " + total + " items");
			FileProgressListener fileProgressListener = new FileProgressListener() {

				@Override
				public void onFileProgress(int percent) {
					// Per-file percentages reuse the same dialog by switching its total to 100,
					// replacing the item count set above.
					progressDialog.setTotal(100);
					progressDialog.updateProgress(percent);
				}
			};
			for (MediaItemDetails item : items) {
				progress++;
				progressDialog.updateProgress(progress);

				MediaItem mi = MediaItem.buildFromDetails(item);

				// Only FAILED_ON_MOVE causes the failure toast. FAILED_ON_CONTENTPROVIDER is not
				// counted as success, and any other result is ignored.
				switch (mi.move(newLocation, cr, fileProgressListener)) {
				case FAILED_ON_MOVE:
					someItemsFailed = true;
					break;
				case FAILED_ON_CONTENTPROVIDER:
					scanPaths.add(item.getFilePath().getAbsolutePath());
					scanPaths.add(mi.getFilePath().getAbsolutePath());
					break;

				case SUCCESS:
					// Only vaulted items get a queued row update; gallery moves are counted
					// without touching the provider here.
					if (mi.isVaulted()) {
						// Queue this
						ContentValues newData = new ContentValues();
						newData.put("path", mi.getRestorePath().getAbsolutePath());
						// bucket_id is the hashCode of the absolute parent directory path of the
						// restore path.
						newData.put("bucket_id", mi.getRestorePath().getAbsoluteFile().getParent().hashCode());
						newData.put("version_id", mi.getVersionId());
						try {
							queue.put(new Pair<Integer, ContentValues>(mi.id, newData));
						} catch (InterruptedException e) {
						}
					}
					successfullyMovedItems++;
					break;
				default:
					break;
				}
			}
			LogFileHelper.addLine("moved " + successfullyMovedItems + " items");
		} finally {
			finished.set(true);
			wl.release();
			progressDialog.close();
		}

		if (someItemsFailed) {
			toast(activity, R.string.toast_unable_to_move_some_items);
		}

		if (!scanPaths.isEmpty()) {
			// Prompt the media scanner to scan the old and new paths of those files
			new MediaScannerWrapper(App.getContext(), scanPaths);
		}
	}

	/**
	 * Queues one thumbnail-preload task that preloads every item in the set in iteration order.
	 */
	private static void queueCacheGeneration(final Set<MediaItem> set) {
		ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup, null) {

			@Override
			public void execute() {
				for (MediaItem mi : set) {
					mi.preload();
				}
			}

		});
	}

	/**
	 * After preloading, queues an idle-group task that starts a separate minimum-priority thread
	 * to prune the cache directory.
	 */
	private static void queueCacheUpdate(final Set<MediaItem> set) {
		ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.PRELOADTHUMBNAILGroup, null) {

			@Override
			public void execute() {
				for (MediaItem mi : set) {
					mi.preload();
				}
				ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.IDLEGroup, null) {

					@Override
					public void execute() {
						// Delete cached files older than 28 days
						Thread t = new Thread(new Runnable() {

							@Override
							public void run() {
								File[] cachedFiles = Settings.getCacheLocation(App.getContext()).listFiles();
								// The 1000L makes this long arithmetic: 28 days is 2,419,200,000
								// ms, which is above the int maximum of 2,147,483,647.
								long expirationDate = System.currentTimeMillis() - 1000L * 60 * 60 * 24 * 28;
								// listFiles returns null when the cache location is missing or
								// cannot be listed, in which case nothing is deleted.
								if (cachedFiles != null) {
									for (File file : cachedFiles) {
										if (file.lastModified() < expirationDate) {
											file.delete();
										}
									}
								}
							}
						}, "cacheGenerator");
						t.setPriority(Thread.MIN_PRIORITY);
						t.start();
					}

				});
			}
		});
	}

	/**
	 * Posts to the UI thread because its callers run on background threads.
	 */
	private static void toast(final Activity activity, final int message) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

			}
		});
	}

	/**
	 * Holds the items to process in a thread-safe queue. length is known at construction, while
	 * isLoading stays true until the queue is fully filled.
	 */
	static class WorkQueue {
		public final ConcurrentLinkedQueue<MediaItem> mItems = new ConcurrentLinkedQueue<MediaItem>();
		public final AtomicBoolean isLoading = new AtomicBoolean(true);
		public final int length;

		private WorkQueue(final Cursor cursor, final HashSet<MediaItem> selectedItems, boolean invertSelection) {
			// With invertSelection set, the queue is exactly the selected items and is ready at
			// once; otherwise it becomes every cursor row that is not selected.
			if (invertSelection) {
				length = selectedItems.size();
				mItems.addAll(selectedItems);
				isLoading.set(false);
			} else {
				// length is the row count minus the selection size, for example 50 rows and 3
				// selected give 47; that matches the filled queue only if every selected item is
				// among the rows.
				length = (cursor.getCount() - selectedItems.size());
				new Thread(new Runnable() {

					public void run() {
						DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(cursor);
						// Fills the queue on a separate thread, so consumers must check isLoading
						// before treating an empty queue as finished.
						cursor.moveToFirst();
						int i = 0;
						while (!cursor.isAfterLast()) {
							MediaItem mediaItem = new MediaItem(cursor, cIndex);
							if (!selectedItems.contains(mediaItem)) {
								mItems.add(mediaItem);
								i++;
							}
							cursor.moveToNext();
						}
						isLoading.set(false);
					}

				}).start();
			}
		}

		public static WorkQueue buildQueue(Cursor cursor, final HashSet<MediaItem> selectedItems, boolean invertSelection) {
			return new WorkQueue(cursor, selectedItems, invertSelection);
		}
	}

	/**
	 * Generic method that takes a list of items all of which will be deleted. It is for both
	 * gallery items and vaulted items. It shows a dialog while running.
	 */
	static void deleteMultiple(final boolean vaulted, final ArrayList<MediaItemDetails> items) {
		// A null list does nothing. The message is formatted with the item count, for example 3
		// items give the vault or gallery string with 3 inserted.
		if (items != null) {
			final StaticProgressDialog.ProgressDialogDetails progressDialog = StaticProgressDialog.build(true, R.string.deleting_item);
			final int messageResource = vaulted
					? R.string.deleting_n_items_from_vault
					: R.string.deleting_n_items_from_gallery;
			String message = App.getContext().getString(messageResource);
			message = String.format(message, items.size());
			progressDialog.setMessage(message);
			// Runs at the front of the worker queue; HideService.deleteItems gets the dialog to
			// report progress and the dialog is closed afterwards.
			getWorkerHandler().postAtFrontOfQueue(new Runnable() {
				public void run() {
					Context context = App.getContext();
					ContentResolver cr = context.getContentResolver();
					HideService.deleteItems(context, cr, items, progressDialog);
					progressDialog.close();
				}
			});
		}
	}

	/**
	 * Generic hide method. Initiates a hide of all of the provided items, and displays a progress dialog.
	 */
	public static void hideMultiple(final WeakReference<AppCompatActivity> contextRef, ArrayList<MediaItemDetails> items) {
		int size = items.size();
		// Works on a copy of the list references, so later changes to the caller's list do not
		// affect the running hide; an empty list does nothing.
		final ArrayList<MediaItemDetails> itemsList = new ArrayList<MediaItemDetails>();
		itemsList.addAll(items);

		if (size > 0) {
			Resources resources = App.getContext().getResources();
			final String title = resources.getQuantityString(R.plurals.dialog_hiding_items, size);
			final StaticProgressDialog.ProgressDialogDetails progressDialog = StaticProgressDialog.build(false, title);
			progressDialog.setMessage(resources.getString(R.string.moving_selected_items_to_vault));
			progressDialog.setTotal(100).update();
			// Runs on its own "mover" thread rather than the worker handler, so a hide can run at
			// the same time as worker-queue jobs.
			Thread thread = new Thread(new Runnable() {

				@Override
				@SuppressLint("Wakelock")
				public void run() {
					HideService.HideFailures hideFailures = HideService.hideAndQueue(App.getContext(), itemsList, progressDialog);
					int toastMessage = 0;
					final AppCompatActivity activity = contextRef.get();
					// Out-of-space failures take priority and show a dialog, but only while the
					// activity is still alive; otherwise a toast is chosen.
					if (hideFailures.failedOutOfSpaceFiles.size() > 0 && activity != null) {
						HideService.showOutOfSpaceDialog(activity, Settings.getVaultyMount(activity), hideFailures.failedOutOfSpaceFiles);
					} else {
						// Copy failures outrank delete failures, and delete failures are reported
						// only when Config.IS_KITKAT is set; 0 means no toast.
						if (hideFailures.failedToCopy > 0) {
							toastMessage = R.string.some_items_cant_be_vaulted;
						} else if (hideFailures.failedToDelete > 0 && Config.IS_KITKAT) {
							toastMessage = R.string.item_couldnt_be_removed_from_gallery;
						}
						final int toastMessageResource = toastMessage;
						Activity context = contextRef.get();
						if (context != null) {
							context.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (toastMessageResource != 0) {
										Toast.makeText(App.getContext(), App.getContext().getString(toastMessageResource), Toast.LENGTH_LONG).show();
									}
								}
							});
						}
					}
				}
			}, "mover");

			thread.start();
		}
	}

	/**
	 * Generic unhide method. Initiates an unhide of all the provided items, and displays a progress dialog.
	 */
	public static void unhideMultiple(final WeakReference<AppCompatActivity> activityRef, ArrayList<MediaItemDetails> items,
	                                  final File unvaultDestinationMount) {
		// Unlike hiding, the unhide runs on the worker handler at the front of its queue, with
		// HideService.unhideAndScan doing the work and the scanning.
		int size = items.size();
		final ArrayList<MediaItemDetails> itemsList = new ArrayList<MediaItemDetails>();
		itemsList.addAll(items);

		if (size > 0) {
			Resources resources = App.getContext().getResources();
			final StaticProgressDialog.ProgressDialogDetails progressDialogDetails = StaticProgressDialog.build(false,
					resources.getQuantityString(R.plurals.dialog_unhiding_items, size));
			progressDialogDetails.setMessage(resources.getString(R.string.moving_selected_items_back_to_gallery));
			progressDialogDetails.setTotal(100).update();
			getWorkerHandler().postAtFrontOfQueue(new Runnable() {

				@Override
				@SuppressLint("Wakelock")
				public void run() {
					HideService.unhideAndScan(App.getContext(), itemsList, activityRef, unvaultDestinationMount, progressDialogDetails);
				}
			});
		}
	}

	public static void move(final Activity activity, final Album folder, final ArrayList<MediaItemDetails> items,
	                        final Runnable postExeCode) {
		ThreadedBackgroundProcessManager.addTask(new ThreadedBackgroundProcessManager.PriorityRunnable(ThreadedBackgroundProcessManager.PriorityRunnable.UIGroup, null) {
			@Override
			public void execute() {
				try {
					// Passes a clone of the list, so the caller's list can change while the task
					// runs.
					DatabaseWorker.moveMultiple(folder, activity, (ArrayList<MediaItemDetails>) items.clone());
					FileHelper.hideProgressDialog(activity, null, false, postExeCode);
				} catch (RuntimeException e) {
					Crashlytics.logException(e);
				}
			}
		});
	}

	/**
	 * Lets the user pick a destination album and moves the items there, then executes 'postExeCode' when it's done
	 */
	public static void selectFolderAndMove(final Activity activityContext, String albumPath, final ArrayList<MediaItemDetails> items,
	                                       final Runnable postExeCode, ArrayList<Album> albums) {
		// Clones the album list so the removals below leave the caller's list unchanged.
		@SuppressWarnings("unchecked")
		final ArrayList<Album> folders = (ArrayList<Album>) albums.clone();

		// When the all-items setting is on and more than one album exists, the first album is
		// dropped from the choices.
		if (folders.size() > 1 && Settings.getShowAllItemsAlbum()) {
			folders.remove(0);
		}

		// Removes the first album whose originalPath equals albumPath; the break is needed because
		// removing during a for-each loop would otherwise throw ConcurrentModificationException.
		for (Album album : folders) {
			if (album.originalPath.equals(albumPath)) {
				folders.remove(album);
				break;
			}
		}

		final int numberOfFolders = folders.size();

		// With no other album left, the user goes straight to the new-album prompt.
		if (numberOfFolders < 1) {
			newFolderDialog(activityContext, items, postExeCode);
		} else {
			// Index 0 is the "new album" entry, so album i sits at i + 1; for example with albums
			// [A, B] the names are [new, A, B], and tapping 2 picks folders.get(1), which is B.
			String[] folderNames = new String[numberOfFolders + 1];
			folderNames[0] = activityContext.getResources().getString(R.string.move_dialog_new_album);
			for (int i = 0; i < numberOfFolders; i++) {
				folderNames[i + 1] = folders.get(i).getName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int selectedFolderItem) {
					if (selectedFolderItem == 0) {
						newFolderDialog(activityContext, items, postExeCode);
					} else {
						DatabaseWorker.move(activityContext, folders.get(selectedFolderItem - 1), items, postExeCode);
					}
				}
			};
			builder.setTitle(R.string.dialog_title_move_selected);
			builder.setItems(folderNames, listener);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Asks for an album name and moves the items to the resulting path. The dialog is shown only
	 * if the activity is not finishing.
	 */
	private static void newFolderDialog(final Activity activityContext, final ArrayList<MediaItemDetails> items, final Runnable postExeCode) {
		final EditText albumNameField = new EditText(activityContext);
		albumNameField.setHint(R.string.dialog_new_album_name);
		albumNameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(R.string.dialog_new_album).setView(albumNameField).setCancelable(true)
				.setPositiveButton(R.string.dialog_create, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						File file;
						// Text beginning with "/" is used as an absolute path; anything else is
						// placed under Config.PATH_DCIM.
						if (albumNameField.getText().toString().startsWith("/")) {
							file = new File(albumNameField.getText().toString());
						} else {
							file = new File(Config.PATH_DCIM, albumNameField.getText().toString());
						}
						String newFolderPath = FileHelper.getValidFilePath(file.getAbsolutePath());

						// The first item decides for the whole batch: if it is vaulted, the mount
						// prefix is stripped from the new path, and an empty items list would
						// throw here.
						if (items.get(0).isVaulted()) {
							newFolderPath = Storage.stripMount(newFolderPath);
						}

						// The new Album has no first argument and uses the path's hashCode as its
						// third.
						move(activityContext, new Album(null, newFolderPath, newFolderPath.hashCode()), items, postExeCode);
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		if (!activityContext.isFinishing()) {
			alert.show();
		}
	}
}
