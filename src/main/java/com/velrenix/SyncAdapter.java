/*
 * Backs up vault media between the local content provider and Google Drive through Android's sync
 * framework. onPerformSync first checks the account, scan state, connection, battery and
 * entitlement, then logs in a DriveHelper and lists remote files. It lists everything when on
 * Wi-Fi and charging or on the first sync, and otherwise only changes since the stored last Drive
 * update. It then loads local rows keyed by file name and calls syncChangesAndPrepareDownloadQueue
 * to apply deletes, downloads and version differences before processUploadQueue uploads local-only
 * files. The static gDrive is shared by every static entry point and replaced on each setup call.
 * The mSyncCanceled flag is polled throughout, and each AsyncSyncStatusUpdater writes queued row
 * IDs to the database on its own thread until finish() is called.
 */
package com.velrenix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.content.SyncStats;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Pair;
import android.util.SparseArray;

import com.velrenix.drive.DriveHelper;
import com.velrenix.drive.DriveRemoteFile;
import com.github.droidfu.App;
import com.google.api.client.googleapis.batch.BatchRequest;
import com.google.api.client.googleapis.batch.json.JsonBatchCallback;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.http.HttpHeaders;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zaldavio.settings.Settings;
import com.zaldavio.store.BillingController;
import com.zaldavio.store.Store;
import com.zaldavio.tagmanger.TagManagerHelper;
import com.zaldavio.vault.data.AlbumThumbnailManager;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.DuplicateFinder;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.helpers.FileHelper;
import com.zaldavio.vault.mediahandlers.MediaItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
	/**
	 * Captured at construction; importRemoteChange uses it to tag media and to update the row
	 * matched by file path.
	 */
	ContentResolver mContentResolver;
	/**
	 * Set by onSyncCanceled, cleared at the start of each onPerformSync, and read through
	 * syncCanceled inside the upload and download wait loops.
	 */
	private AtomicBoolean mSyncCanceled = new AtomicBoolean(false);
	
	/* the sync handler runs on its own dedicated looper thread */
	
	private static Thread syncThread = new Thread("dataSync"){
		@Override
		public void run(){
			Looper.prepare();
			// The Handler is created after Looper.prepare, so it is bound to this thread's looper;
			// getSyncHandler spins until this assignment becomes visible.
			syncHandler = new Handler();		
			Looper.loop();
		}
	};
	
	/**
	 * Volatile because it is written on syncThread and read by getSyncHandler's spin loop on other
	 * threads.
	 */
	private static volatile Handler syncHandler;
	/**
	 * Shared helper that every call to setup overwrites, including the one in onPerformSync, so
	 * static callers always use the most recently created helper.
	 */
	private static DriveHelper gDrive;
	static{
		// The looper thread starts once, when the class is initialised, at minimum priority.
		syncThread.setPriority(Thread.MIN_PRIORITY);
		syncThread.start();
	}
	
	
	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		mContentResolver = context.getContentResolver();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyncAdapter(Context context, boolean autoInitialize,
			boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		mContentResolver = context.getContentResolver();
	}
	
	public static Account CreateSyncAccount(Context context){
		AccountManager accountManager = (AccountManager) context.getSystemService(
				Context.ACCOUNT_SERVICE);
		Account[] accounts = accountManager.getAccounts();
		for (Account account : accounts){
		}
		
		return null;
	}
	
	/**
	 * When no helper exists yet, setup creates one and logs it in before the result is forwarded;
	 * runNotOnMainThread moves that work onto a new thread if the caller is the main thread.
	 */
	public static void onActivityForResult(final Activity activity, final int requestCode, final int resultCode, final Intent data){
		if(gDrive != null)
			gDrive.onActivityResult(activity, requestCode, resultCode, data);
		else{
			Runnable runnable = new Runnable(){
				@Override
				public void run(){
					gDrive = setup(activity);
					gDrive.onActivityResult(activity, requestCode, resultCode, data);
				}
			};
			
			runNotOnMainThread(runnable);
		}
	}
	
	public static String[] getAccounts(Context context){
		return DriveHelper.getAccounts(context);
	}
	
	/**
	 * Posted to the front of the sync looper's queue, so it runs before any other work already
	 * waiting on that thread. It dereferences gDrive, so setup or setupAsync must have completed
	 * first.
	 */
	public static void login(final Activity activity){
		getSyncHandler().postAtFrontOfQueue(new Runnable(){
			@Override
			public void run() {
				gDrive.login(activity);
			}
		});
	}
	
	/**
	 * Does nothing when no helper has been created yet.
	 */
	public static void logout(final Activity activity){
		if(gDrive != null)
			gDrive.logout(activity);
	}
	
	/**
	 * Asynchronous only when called from the main thread; from any other thread setup runs inline
	 * and the caller waits for the login.
	 */
	public static void setupAsync(final Context context){
		Runnable runnable = new Runnable(){
			@Override
			public void run(){
				gDrive = setup(context);
			}
		};
		
		runNotOnMainThread(runnable);
	}
	
	/**
	 * Android's UI thread is named "main", so only calls from that thread get a new thread; every
	 * other caller runs the runnable synchronously.
	 */
	private static void runNotOnMainThread(Runnable runnable){
		if(Thread.currentThread().getName().equals("main"))
			new Thread(runnable).start();
		else
			runnable.run();
	}
	
	/**
	 * True as soon as any abort condition holds. For example, at 40% battery and unplugged it
	 * returns true even when the cancel flag is clear and Wi-Fi is up.
	 */
	private boolean syncCanceled(){
		return (!isBatteryWellCharged(getContext())
				|| mSyncCanceled.get() 
				|| !isConnectionAdequate(getContext()));
	}
	
	/**
	 * Always builds a fresh DriveHelper and logs it in, then publishes it to gDrive, discarding
	 * any earlier helper.
	 */
	public static DriveHelper setup(Context context){
		DriveHelper drive = new DriveHelper(context);
		drive.login(context);
		
		gDrive = drive;

		return drive;
	}
	
	/**
	 * Acts only when an account is configured but not yet authorized. Because the work runs on a
	 * new thread that is not named "main", setupAsync runs setup inline, so gDrive is assigned
	 * before listFiles is called.
	 */
	public static void initiateAuthorization(final Activity activity){
		if(Settings.hasOnlineBackupAccountSet() && !Settings.isBackupAuthorized())
		{
			new Thread(new Runnable(){
				public void run(){
					try {
						if (gDrive == null)
							setupAsync(activity);
						
						// call listFiles so that the app is authorized for backup
						gDrive.listFiles(activity, System.currentTimeMillis() + (1000 * 60 * 60));
						
						// once authorized, trigger a sync
				  		Account account = CreateSyncAccount(activity);
				  		Bundle settingsBundle = new Bundle();
				  		ContentResolver.requestSync(account, Provider.getProviderAuthority(activity), settingsBundle);
				  		
				  		// Reached only when listFiles returned without a SyncError or
				  		// NullPointerException, so a failed authorization leaves the flag false
				  		// and the next call tries again.
				  		Settings.setBackupAuthorized(true);
					} catch (SyncError e) {
						e.printStackTrace();
					} catch (NullPointerException e){
						return;
					}
				}
			}).start();
		}
	}
	
	/**
	 * Busy-waits until syncThread has created its Handler; the volatile field makes the assignment
	 * visible here.
	 */
	private static Handler getSyncHandler(){
		while(syncHandler == null){
		}
		return syncHandler;
	}
	
	/**
	 * With the Wi-Fi-only setting on, a mobile-data connection counts as inadequate.
	 */
	public static boolean isConnectionAdequate(Context context){
		if(Settings.getSyncRequireWifi()){
			return Connectivity.isConnectedWifi(context);
		}else
			return Connectivity.isConnected(context);
	}
	
	/**
	 * The flag stops the polling loops at their next check; the base implementation interrupts the
	 * sync thread, which wakes the awaitTermination and sleep calls.
	 */
	public void onSyncCanceled() {
		mSyncCanceled.set(true);
		
		super.onSyncCanceled();
	}
	
	/**
	 * Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
	 * registering anything; EXTRA_PLUGGED is 0 when the device runs on battery.
	 */
	private static boolean isCharging(Context context){
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, filter);
		
		if(batteryStatus == null)
			return false;
		
		int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return plugged != 0;
	}
	
	/**
	 * Integer percentage from level and scale, truncated: level 90 with scale 200 gives 45. A
	 * missing battery intent yields 0, so isBatteryWellCharged then depends only on charging.
	 */
	private static int getBatteryPercent(Context context){
		IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.registerReceiver(null, filter);
		
		if(batteryStatus == null)
			return 0;
		
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		
		return ((level * 100)/ scale);
	}
	
	/**
	 * The threshold is strictly above 50: exactly 50% while unplugged returns false and blocks
	 * syncing.
	 */
	public static boolean isBatteryWellCharged(Context context){
		int batteryPercent = getBatteryPercent(context);
		return batteryPercent > 50 || isCharging(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority,
			ContentProviderClient provider, SyncResult syncResult) { 
		// Cleared so that a cancel during the previous sync does not abort this one.
		mSyncCanceled.set(false);
		
		BillingController.updateInventoryAsync(getContext());

		SyncStats syncStats = syncResult.stats;
		boolean isCharging = isCharging(getContext());
		// Root content URI of the sync authority, used for the local query, row updates and change
		// notifications.
		Uri uri = Uri.parse("content://" + authority + "/");
		Context context = getContext();
		
		Provider.getContentUri(context);

		Settings.reloadPreferences(context);

		DebugLog.log(DebugLog.Tag.SYNC, "sync triggered");
		
		// not all account names are e-mails - just sanity check that we at least have SOME kind of account for backup
		if(account.name == null || "".equals(account.name)){
			// Recorded as an auth failure so the sync framework sees why nothing happened.
			syncStats.numAuthExceptions++;
			
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
			return;
		}

		// abort sync if in the middle of local-file scan
		if(Settings.isFullScanNeeded(context)){
			DebugLog.log(DebugLog.Tag.SYNC, "sync aborted: scanning");
			
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
			return;
		}
		
		if(!isConnectionAdequate(context)){
			DebugLog.log(DebugLog.Tag.SYNC, "sync aborted: connection");
			
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
			return;
		}
		
		if(!isBatteryWellCharged(getContext())){
			DebugLog.log(DebugLog.Tag.SYNC, "sync aborted: low battery");
			
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
			return;
		}
		
		// hasBackup may start the backup trial as a side effect before it answers.
		if (!hasBackup()){
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
			return;
		}

		try {
			// Stateless syncing lists all remote files from time 0. A last Drive update of 0 means
			// no change has ever been recorded, so the first sync is always a full listing.
			boolean useStatelessSync = Connectivity.isConnectedWifi(context) && isCharging; //enable full syncing
			useStatelessSync = useStatelessSync || (Settings.getLastDriveUpdate() == 0); //enable full syncing if this is initial sync (ie no changes since unix epoch)
		
			Settings.reloadPreferences(context);

			// If account wasn't set, set it now.
			if("".equals(Settings.getDriveAccount()) && Store.hasBackupSubscription(getContext()))
				Settings.setDriveAccount(account.name);
			
			// prepare drive object
			DriveHelper drive = setup(context);
			
			// When login fails, the file sync is skipped but the duplicate scan after this block
			// still runs.
			if (drive.loggedIn()){
			    SyncStatusBroadcastReceiver.broadcastUpdate(context, SyncStatusBroadcastReceiver.UPDATE_SYNC_STATUS_TYPE_SYNCING, 0, 0);
				
				ArrayList<RemoteFile> remoteFiles = null;
				
				if(useStatelessSync){
					DebugLog.log(DebugLog.Tag.SYNC, "using stateless syncing");
					remoteFiles = drive.listFiles(context, 0);
				}else{
					DebugLog.log(DebugLog.Tag.SYNC, "using stateful syncing");
					remoteFiles = drive.listFiles(context, Settings.getLastDriveUpdate());
				}
				
				DebugLog.log(DebugLog.Tag.SYNC, "getting local files");
				HashMap<String, LocalFile> localFiles = getLocalFiles(provider, uri);
				
				
				// The limit is reduced by each live remote file, so a free quota counts files
				// already in the cloud. For example, a limit of 50 with 30 live remote files
				// leaves 20 uploads.
				int backupLimit = getBackupLimit();
				DebugLog.log(DebugLog.Tag.SYNC, "upload limit is " + backupLimit + " files");

				for (RemoteFile remoteFile : remoteFiles)
					if(!remoteFile.isDeleted())
						backupLimit--;
				
				// get non-synced files -- start with ones in the local database not on the remote, then ask the remote for the state of the rest
				HashMap<String, LocalFile> syncQueue = (HashMap<String, LocalFile>) localFiles.clone();
				for(RemoteFile remoteFile : remoteFiles){
					syncQueue.remove(remoteFile.getFileName());
				}
					
				// A full listing is complete, so whatever remains in syncQueue is known to be
				// missing remotely.
				if(useStatelessSync){
					syncChangesAndPrepareDownloadQueue(provider, syncStats, uri, localFiles, remoteFiles, drive);
					
					processUploadQueue(syncStats, syncQueue.values(), drive, backupLimit);
				}else{
					// A change listing may omit unchanged remote files, so rows already marked
					// synced or deleted are dropped and counted against the limit. The rest are
					// asked about individually through getExtraFiles.
					ArrayList<LocalFile> filesToQuery = new ArrayList<LocalFile>();
				
					
					for (Object key : syncQueue.keySet().toArray()){
						LocalFile localFile = syncQueue.get(key);
						if(localFile.isSynced || localFile.isDeleted){
							syncQueue.remove(key);
							backupLimit --;
						}
					}
					
					filesToQuery.addAll(syncQueue.values());
					DebugLog.log(DebugLog.Tag.SYNC, "getting state of " + filesToQuery.size() + " additional files");
					remoteFiles = drive.getExtraFiles(filesToQuery, remoteFiles);
					
					for(RemoteFile remoteFile : remoteFiles){
						// remove returns null for names already taken out, so each file lowers the
						// limit at most once.
						if(syncQueue.remove(remoteFile.getFileName()) != null) backupLimit--;
					}
					
					// The returned map is not used; uploads come from syncQueue as reduced above.
					syncChangesAndPrepareDownloadQueue(provider, syncStats, uri, localFiles, remoteFiles, drive);
					
					processUploadQueue(syncStats, syncQueue.values(), drive, backupLimit);
				}

			    DebugLog.log(DebugLog.Tag.SYNC, "sync complete");
			    SyncAnalytics.trackSync(getContext());
				
				// queueSync reads this time to decide whether the next request is marked manual.
				Settings.setLastSync(System.currentTimeMillis());
				
			    SyncStatusBroadcastReceiver.broadcastSyncedUpdate(context);
			}
			
			// Runs after the file sync whether or not Drive login succeeded: once for the main
			// vault and once per key in the vault list.
			DuplicateFinder.start(getContext(), Settings.MAIN_VAULT_COLLECTION_ID);
			SparseArray<String> vaults = Settings.getVaults();
			for(int i = 0; i < vaults.size(); i ++){
				DuplicateFinder.start(getContext(), vaults.keyAt(i));
			}
		} catch (NullPointerException e1) {
		    // A null dereference is counted as an I/O failure, the sync service's default uncaught
		    // handler is reinstated if something replaced it, and the exception is rethrown.
		    syncStats.numIoExceptions++;
			if(Thread.getDefaultUncaughtExceptionHandler() != SyncService.defaultUncaughtExceptionHandler)
				Thread.setDefaultUncaughtExceptionHandler(SyncService.defaultUncaughtExceptionHandler);
			throw e1;
		} catch (SyncError e){
			e.printStackTrace();
			// NOTHING_TO_SYNC adds no stat. Any other message, including the "sync canceled"
			// thrown by the loops, counts as an I/O exception, and every SyncError ends with a
			// cancel broadcast.
			if(SyncError.NOTHING_TO_SYNC.equals(e.getMessage())){
				
			}else if(SyncError.BAD_CACHE.equals(e.getMessage())){
				
				syncStats.numIoExceptions++;
			}else
				syncStats.numIoExceptions++;
			
		    SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);

		} catch (RemoteException e) {
			// Raised by the provider query in getLocalFiles; it is logged and reported as a cancel
			// without a stat.
			e.printStackTrace();
			
			SyncStatusBroadcastReceiver.broadcastSyncCanceled(context);
		} catch (RuntimeException e1) {
			// NullPointerException is caught by the earlier clause, so this handles every other
			// runtime exception by logging and rethrowing it.
			e1.printStackTrace();
			throw e1;
		}
	}
	
	public static void updateDriveQuota(Context context){
		// Creates and logs in a new helper, which replaces gDrive; the returned helper is not
		// used.
		setup(context);
	}
	
	/**
	 * Counts remote files marked deleted and sums their lengths: deleted files of 3 and 5 bytes
	 * give (2, 8).
	 */
	private Pair<Integer, Long> calculateTrashSize(ArrayList<RemoteFile> remoteFiles){
		int count = 0;
		long bytes = 0;

		for(RemoteFile file : remoteFiles){
			if(file.isDeleted()){
				count ++;
				bytes = bytes + file.getLength();
			}
		}
		
		return new Pair<Integer, Long>(count, bytes);
	}
	
	/**
	 * Convenience entry that creates a fresh helper and swallows any SyncError after logging it.
	 */
	public static void syncSettings(Context context){
		DriveHelper driveHelper = setup(context);
		
		try {
			syncSettings(driveHelper);
		} catch (SyncError e) {
			e.printStackTrace();
		}
	}
	
	private static void syncSettings(DriveHelper drive) throws SyncError{
		// A version of 0 means settings have never been synced. Each setting compared below that
		// differs from the value in its test bumps the local version once, so customised settings
		// get a version above 0 and are pushed instead of being overwritten.
		int versionUpdate = Settings.getSyncedSettingsVersion();

		if(versionUpdate == 0){
			if(Settings.getHidePassword() == false)
				Settings.incrementSyncedSettingsVersion(false);
			if(!"".equals(Settings.getSubVaultsString()))
				Settings.incrementSyncedSettingsVersion(false);
			if(!"".equals(Settings.getVaultThumbnailsString()))
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getShowAllItemsAlbum() == false)
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getRandomizeSlideshow() != false)
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getSlideshowSlideDurationSecs() != 5)
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getAskPassHidingItems() != false)
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getTimeout() != 5000)
				Settings.incrementSyncedSettingsVersion(false);
			if(Settings.getUseDefaultMediaPlayer() == false)
				Settings.incrementSyncedSettingsVersion(false);
		}
		
		// Synced settings live in the vault folder's description, parsed by SettingsTag and
		// written back as base64 only when something changed.
		File vaultFolder = drive.getVaultFolder();
		SettingsTag settingsTag = new SettingsTag(vaultFolder.getDescription());

		boolean settingsUpdated = false;
		
		long remoteTrialStart = settingsTag.getTrialStartTime();
		long localTrialStart = Settings.getBackupTrialStartTime();
		
		// The earliest non-zero trial start wins on both sides. With remote 100 and local 200,
		// local becomes 100; with remote 200 and local 100, the tag becomes 100 and is uploaded;
		// with equal values or both 0, nothing changes.
		if((remoteTrialStart != 0 && remoteTrialStart <= localTrialStart) || localTrialStart == 0){
			if((localTrialStart != 0 && localTrialStart <= remoteTrialStart) || remoteTrialStart == 0){
			}else if(remoteTrialStart != 0){
				Settings.setBackupTrialStartTime(remoteTrialStart);
			}
		}else if(localTrialStart != 0){
			settingsTag.setTrialStartTime(localTrialStart);
			settingsUpdated = true;
		}
		
		
		// The higher version wins. A newer remote tag overwrites the local settings and forces the
		// album thumbnails to reload; a newer local version is copied into the tag and marked for
		// upload; equal versions change nothing.
		if(Settings.isSettingsSyncEnabled()){
			if(settingsTag.getVersionId() > Settings.getSyncedSettingsVersion()){
				Settings.setSyncedSettingsVersion(settingsTag.getVersionId());
				Settings.setSyncRequireWifi(settingsTag.getSyncRequireWifi());
				Settings.setVaultThumbnailsFromString(settingsTag.getAlbumThumbnails());
				AlbumThumbnailManager.forceReload();
				Settings.setHidePassword(settingsTag.getHidePassword());
				Settings.setSubVaultsString(settingsTag.getPasswords());
				Settings.setShowAllItemsAlbum(settingsTag.getShowAllItems());
				Settings.setRandomizeSlideshow(settingsTag.getRandomizeSlideshow());
				Settings.setSlideshowSlideDurationSecs(settingsTag.getSlideshowDuration(), false);
				Settings.setAskPassHidingItems(settingsTag.getAskPasswordWhenHidingItems());
				Settings.setTimeout(settingsTag.getTimeout());
				Settings.setUseDefaultMediaPlayer(settingsTag.getUseDefaultMediaPlayer());
			}else if(settingsTag.getVersionId() < Settings.getSyncedSettingsVersion()){
				settingsTag.setVersionId(Settings.getSyncedSettingsVersion());
				settingsTag.setSyncRequireWifi(Settings.getSyncRequireWifi());
				settingsTag.setAlbumThumbnails(Settings.getVaultThumbnailsString());
				settingsTag.setHidePassword(Settings.getHidePassword());
				settingsTag.setPasswords(Settings.getSubVaultsString());
				settingsTag.setShowAllItems(Settings.getShowAllItemsAlbum());
				settingsTag.setRandomizeSlideshow(Settings.getRandomizeSlideshow());
				settingsTag.setSlideshowDuration(Settings.getSlideshowSlideDurationSecs());
				settingsTag.setAskPasswordWhenHidingItems(Settings.getAskPassHidingItems());
				settingsTag.setTimeout(Settings.getTimeout());
				settingsTag.setUseDefaultMediaPlayer(Settings.getUseDefaultMediaPlayer());
				settingsUpdated = true;
			}
		}else{
			// With settings sync disabled, the local version is pinned at 1 and the tag is left as
			// it is, except for the trial start handled above.
			Settings.setSyncedSettingsVersion(1);
		}

		if(settingsUpdated){
			drive.update(new DriveRemoteFile(vaultFolder), settingsTag.getBase64String());
		}
	}
	
	/**
	 * Subscribers and trial users get Integer.MAX_VALUE, which effectively removes the cap.
	 * Otherwise the cap is the items_synced_free tag-manager value, narrowed from long to int.
	 */
	private int getBackupLimit(){
		boolean hasBackupSubscription = Store.hasBackupSubscription(getContext());
		if(hasBackupSubscription || hasBackupTrial())
			return Integer.MAX_VALUE;
		else{
			return (int)TagManagerHelper.getLongBlocking("items_synced_free", 1000 * 60, 50);
		}
	}
	
	/**
	 * An endless-trial flag counts as an active trial even if no trial was ever started.
	 */
	private boolean hasBackupTrial(){
		boolean trialEndless = TagManagerHelper.getBooleanBlocking("full_trial_endless", 1000 * 60, true);
		boolean backupTrialActive = false;
		
		backupTrialActive = Settings.isBackupTrialActiveBlocking();
		
		return trialEndless || backupTrialActive;
	}
	
	/**
	 * When the endless-trial flag is off, startBackupTrial is called on every check. Backup is
	 * allowed if any one of subscription, endless trial, active trial or free sync holds.
	 */
	private boolean hasBackup(){
		boolean hasSubscription = Store.hasBackupSubscription(getContext());
		boolean trialEndless = TagManagerHelper.getBooleanBlocking("full_trial_endless", 1000 * 60, true);
		
		if(!trialEndless)
			Settings.startBackupTrial();

		boolean backupTrialActive = false;
		
		backupTrialActive = Settings.isBackupTrialActiveBlocking();
		
		boolean freeSync = TagManagerHelper.getBooleanBlocking("enable_free_sync", 1000 * 60, false);
		return hasSubscription || trialEndless || backupTrialActive || freeSync;
	}
	
	private void processUploadQueue(final SyncStats syncStats, Collection<LocalFile> syncQueue, final DriveHelper drive, int backupLimit) throws SyncError{
		// Marks uploaded rows as synced in bulk on its own thread; rows already flagged synced are
		// not queued again.
		final AsyncSyncStatusUpdater statusUpdater = new AsyncSyncStatusUpdater(getContext().getContentResolver()){
			@Override
			void update(int[] IDs, ContentResolver resolver){
				ContentValues cv = new ContentValues();
				cv.put("is_SYNCED", true);
				ContentManager.updateInBulk(resolver, cv, IDs);					
			}
			
			@Override
			void updateStatus(LocalFile file){
				try {
					if(!file.isSynced)
						pendingIds.put(file.ID);
				} catch (InterruptedException e) {
				}
			}
		};
		
		// Reset before counting, so the stored value reflects only this run's out-of-space
		// failures.
		Settings.setOutstandingUploadsNoSpaceInCloud(0);
		
		long sumOfFiles = 0;
		
		DebugLog.log(DebugLog.Tag.SYNC, "sorting uploads by size");
		ArrayList<LocalFile> uploadArray = new ArrayList<LocalFile>(syncQueue.size());
		for(LocalFile item : syncQueue){
			// Post-decrement test: with a limit of 2, the first item sees 2, the second sees 1 and
			// the third sees 0 and stops the loop. Zero-size items use up a slot even though they
			// are not uploaded, and a limit of 0 or less takes nothing.
			if(backupLimit --> 0){
				final long length = item.getSize();
				// Only files with positive size are uploaded; an empty or missing file that is
				// marked deleted is simply flagged synced.
				if(length > 0){
					sumOfFiles += length;
					uploadArray.add(item);
				}else if(item.isDeleted){
					statusUpdater.updateStatus(item);
				}
			}else break;
		}
		
		// Ascending by size, so small files are submitted and finished first.
		Collections.sort(uploadArray, new Comparator<LocalFile>(){
			@Override
			public int compare(LocalFile lhs, LocalFile rhs) {
				Long x = new Long(lhs.getSize());
				Long y = new Long(rhs.getSize());
				return x.compareTo(y);
			}
		});
		for(LocalFile item : uploadArray){
			DebugLog.log(DebugLog.Tag.SYNC, "upload item size is " + item.getSize() + " bytes");
		}
		DebugLog.log(DebugLog.Tag.SYNC, "sorting complete");
		
		int uploadQueueSize = uploadArray.size();
		if(uploadQueueSize > 0){//check to ensure there're items to upload - and prevent divide by zero error
			// The total becomes the average size. Above 5 MiB one upload runs at a time, above 2
			// MiB two, otherwise three; Wi-Fi doubles this with a cap of 5, so 3 becomes 5, 2
			// becomes 4 and 1 becomes 2.
			sumOfFiles = sumOfFiles / uploadQueueSize;
			
			int concurrency = 3;
			
			if(sumOfFiles > 1024 * 1024 * 5){
				concurrency = 1;
			}else if(sumOfFiles > 1024 * 1024 * 2){
				concurrency = 2;
			}
			
			DebugLog.log(DebugLog.Tag.SYNC, "check wifi");
			if(Connectivity.isConnectedWifi(getContext()))
				concurrency = Math.min(concurrency * 2, 5);
			
			DebugLog.log(DebugLog.Tag.SYNC, "start executor");
			final ExecutorService fileUploadExecutor = Executors.newFixedThreadPool(concurrency);
			// Shared by the worker threads; each out-of-space failure stores the running total in
			// Settings.
			final AtomicInteger errorCount_NoSpaceOnCloud = new AtomicInteger(0);
			
			final ArrayList<Future<?>> uploadsQueued = new ArrayList<Future<?>>(uploadQueueSize);
			
			DebugLog.log(DebugLog.Tag.SYNC, "get vaultfolderid");
			// Fetched once and captured by every upload job so the jobs do not look up the folder
			// again.
			final String folderId = drive.getVaultFolder().getId();
			
			DebugLog.log(DebugLog.Tag.SYNC, "uploading " + uploadQueueSize + " files at a concurrency of " + concurrency);
			for (final LocalFile localFile : uploadArray){
				Future<?> job = fileUploadExecutor.submit(new Runnable(){
					@Override
					public void run(){
						try {
							// A non-null result counts as a successful upload; only then is the
							// row queued for the synced flag and counted as an insert.
							if (drive.uploadFile(localFile, folderId) != null){
								statusUpdater.updateStatus(localFile);
								syncStats.numInserts++;
							}
							
						} catch (SyncError e) {
							// SyncErrors with any other message are dropped inside the job, and
							// that file stays unsynced for a later run.
							if(SyncError.CLOUD_OUT_OF_SPACE.equals(e.getMessage())){
									errorCount_NoSpaceOnCloud.getAndIncrement();
									syncStats.numIoExceptions ++;
								
									Settings.setOutstandingUploadsNoSpaceInCloud(errorCount_NoSpaceOnCloud.get());
							}
						}
					}
				});
				uploadsQueued.add(job);
			}
			// After shutdown no new jobs are accepted. The loop wakes every 500 ms to count
			// finished futures, broadcast progress and check for cancellation.
			fileUploadExecutor.shutdown();
			
		    while(!fileUploadExecutor.isTerminated()){
		    	try {
		    		fileUploadExecutor.awaitTermination(500, TimeUnit.MILLISECONDS); 
		    	} catch (InterruptedException e) {
		    	}
			
				int finishedJobs = 0;
				for(Future<?> job : uploadsQueued){
					if(job.isDone())
						finishedJobs++;
				}
				
				finishedJobs = Math.min(finishedJobs, uploadsQueued.size());
				
			    SyncStatusBroadcastReceiver.broadcastUpdate(getContext(), 
			    		SyncStatusBroadcastReceiver.UPDATE_SYNC_STATUS_TYPE_UPLOADING, uploadQueueSize, finishedJobs);
					
			    if(syncCanceled()){
			    	// Finishing lets the updater thread write its remaining IDs and exit, and
			    	// shutdownNow interrupts running uploads. onPerformSync then catches the
			    	// SyncError as a cancel.
			    	statusUpdater.finish();
			    	fileUploadExecutor.shutdownNow();
			    	throw new SyncError("sync canceled");
			    }
			}
			
		    // Sent once after all uploads end, carrying the final out-of-space count.
		    if(errorCount_NoSpaceOnCloud.get() > 0){
		    	SyncStatusBroadcastReceiver.broadcastError(getContext(), 
		    			SyncStatusBroadcastReceiver.UPDATE_SYNC_ERROR_OUT_OF_SPACE_IN_CLOUD, errorCount_NoSpaceOnCloud.get());
		    }
		}
		
		DebugLog.log(DebugLog.Tag.SYNC, "done uploading");
		// Called only after every upload has ended, so every ID queued by the workers is written
		// before the updater thread exits.
		statusUpdater.finish();
	}

	/**
	 * Walks the remote list once. Deleted remote files delete or confirm local rows, new remote
	 * files are downloaded, and where both sides exist the versions decide whether to trash on
	 * Drive, import remote metadata, patch Drive or mark the row synced. It returns the local
	 * files no remote name matched, and it stores a resume point for the next stateful sync.
	 */
	private HashMap<String, LocalFile> syncChangesAndPrepareDownloadQueue(final ContentProviderClient provider, final SyncStats syncStats, final Uri uri, HashMap<String, LocalFile> localFiles, ArrayList<RemoteFile> remoteFiles, final DriveHelper drive) throws SyncError{
		DebugLog.log(DebugLog.Tag.SYNC, "start change sync");

		// Cloned so that removals here leave the caller's localFiles untouched.
		HashMap<String, LocalFile> syncQueue = (HashMap<String, LocalFile>) localFiles.clone();
		
		/* drains synced file IDs out and updates the database in bulk */
		final AsyncSyncStatusUpdater statusUpdater = new AsyncSyncStatusUpdater(getContext().getContentResolver()){
			@Override
			void update(int[] IDs, ContentResolver resolver){
				ContentValues cv = new ContentValues();
				cv.put("is_SYNCED", true);
				ContentManager.updateInBulk(resolver, cv, IDs);					
			}
			
			@Override
			void updateStatus(LocalFile file){
				if(!file.isSynced){
					try {
						DebugLog.log(DebugLog.Tag.SYNC, "file is now synced");
						pendingIds.put(file.ID);
					} catch (InterruptedException e) {
					}
				}
			}
		};
		
		/* drains deleted file IDs out and deletes them from the database */
		final AsyncSyncStatusUpdater deleteQueuer = new AsyncSyncStatusUpdater(getContext().getContentResolver()){
			@Override
			void update(int[] IDs, ContentResolver resolver){
				ContentManager.deleteViaDriveUpdate(resolver, IDs);
			}
			
			@Override
			void updateStatus(LocalFile file){
				try {
					pendingIds.put(file.ID);
				} catch (InterruptedException e) {
				}
			}
		};
		
		/* number of remote files missing locally, used for download progress updates */
		final AtomicInteger downloadsTotal = new AtomicInteger(0);
		// Only live remote files without a local match are downloaded, so this count is the
		// progress total sent with each download broadcast.
		for (RemoteFile remoteFile : remoteFiles){
			if(remoteFile.isDeleted())
				continue;

			LocalFile localFile = syncQueue.get(remoteFile.getFileName());
			
			if(localFile == null)
				downloadsTotal.getAndIncrement();
		}
		
		// -1 means no resume point was reached; the finally block writes a value only when one
		// was.
		long lastModified = -1;
		final AtomicInteger downloadsCurrent = new AtomicInteger(0);
		final ExecutorService batchExecutor = Executors.newSingleThreadExecutor();
		
		// Two download threads on Wi-Fi and four otherwise, as written.
		final int parallelCount = Connectivity.isConnectedWifi(getContext()) ? 2 : 4;
		
		ExecutorService fileDownloadExecutor = Executors.newFixedThreadPool(parallelCount);
		try{
			// This task holds one download thread until batchExecutor terminates. That leaves one
			// fewer slot for downloads, and it keeps fileDownloadExecutor from terminating before
			// all queued batches have run.
			fileDownloadExecutor.submit(new Runnable(){
				@Override
				public void run(){
					while(!batchExecutor.isTerminated()){
				    	try {
				    		batchExecutor.awaitTermination(50, TimeUnit.MILLISECONDS);
				    	} catch (InterruptedException e) {
				    	}
					}
				}
			});
			
			// The delete batch collects trash requests. Each batch is swapped for a fresh one
			// whenever it reaches 250 entries.
			BatchRequest batchDeleteRequest = drive.getBatch();
			BatchRequest batchUpdateRequest = drive.getBatch();
			
			LinkedList<Future<Long>> downloadsQueued = new LinkedList<Future<Long>>();
	
			for (RemoteFile remoteFile : remoteFiles){			
				// Checked before every remote file, so a cancel takes effect within one iteration.
				if(syncCanceled()){
			    	statusUpdater.finish();
			    	deleteQueuer.finish();
					batchExecutor.shutdownNow();
					fileDownloadExecutor.shutdownNow();
			    	throw new SyncError("sync canceled");
			    }
				
				
				// Removed so that the map returned at the end holds only unmatched local files.
				LocalFile localFile = syncQueue.remove(remoteFile.getFileName());
				
				if(remoteFile.isDeleted()){
					// A remote deletion of a live local row deletes the row through deleteQueuer;
					// if the row is already marked deleted, it is only flagged synced.
					if(localFile != null){
						if(!localFile.isDeleted){
							deleteQueuer.updateStatus(localFile);
							syncStats.numDeletes++;
						}else{
							statusUpdater.updateStatus(localFile);
						}
					}
				}else if(localFile == null){
					
					/* the download task returns the remote modified date once the file is stored locally */
					Callable<Long> processJob = buildDownloadTask(provider, syncStats, uri, drive, downloadsTotal,
							downloadsCurrent, remoteFile);
					
					/* queue the download job for async excecution */
					Future<Long> job = fileDownloadExecutor.submit(processJob);
					downloadsQueued.add(job);
				}else{
					// A local deletion is sent to Drive as a trash request. An older local version
					// takes the remote metadata, and any other version mismatch means the local
					// row is newer and is patched to Drive.
					if(localFile.isDeleted){
						queueDriveDeleteRequest(syncStats, drive, batchDeleteRequest, (DriveRemoteFile)remoteFile);
					}else if(localFile.versionId < remoteFile.getVersionId()){
						importRemoteChange(uri, remoteFile, localFile);
						DebugLog.log(DebugLog.Tag.SYNC, "updating database");
						syncStats.numUpdates++;
					}else if(localFile.versionId != remoteFile.getVersionId()){
						// Up to six immediate attempts with no delay, stopping at the first
						// success; after six failures the file is left as it is.
						for(int i = 0; i < 6; i ++){
							try {
								drive.getPatchRequest(remoteFile, localFile.getBase64String()).execute();
								break;
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}else{
						statusUpdater.updateStatus(localFile);
						syncStats.numSkippedEntries++;
					}
				}
				
				
				// Reassignment matters: a full batch is handed to batchExecutor and a new empty
				// one returned.
				batchDeleteRequest = queueBatchIfFull(drive, batchExecutor, batchDeleteRequest);
				batchUpdateRequest = queueBatchIfFull(drive, batchExecutor, batchUpdateRequest);
				
				// Futures are popped in submission order, so a finished later download waits
				// behind an unfinished earlier one. The resume point therefore never moves past a
				// download that has not completed.
				while(downloadsQueued.peek() != null && downloadsQueued.peek().isDone()){
					/* as download jobs finish, update the synced object version locally... this number is derived from
					 * the most recently finished job - this is not the same as the most recently started job */
					// A download that stored nothing (null) leaves the resume point where it was.
					Long modified = downloadsQueued.pop().get();
					if(modified != null)
						lastModified = modified;
				}
				
				if(downloadsQueued.peek() == null){
					/* if there are no download tasks outstanding, then clearly this is the latest change */
					lastModified = remoteFile.getLastModified();
				}
			}
			
			// Flushes the partly filled batches; batchExecutor runs them after any full batches
			// already queued.
			queueDriveBatchRequest(batchExecutor, batchDeleteRequest);
			queueDriveBatchRequest(batchExecutor, batchUpdateRequest);
			batchExecutor.shutdown();
			fileDownloadExecutor.shutdown();
			
		    // Polls every 50 ms for cancellation. Downloads finishing here are not popped, so the
		    // resume point stays at the value reached in the loop.
		    while(!fileDownloadExecutor.isTerminated()){
		    	try {
		    		fileDownloadExecutor.awaitTermination(50, TimeUnit.MILLISECONDS);
		    	} catch (InterruptedException e) {
		    	}
		    	
				if(syncCanceled()){
			    	statusUpdater.finish();
			    	deleteQueuer.finish();
					batchExecutor.shutdownNow();
					fileDownloadExecutor.shutdownNow();
			    	throw new SyncError("sync canceled");
			    }
			}
		}catch(SyncError e){
			// A cancel has already finished both updaters, so it is rethrown as it is. Any other
			// exception, including an ExecutionException from a failed download's get, finishes
			// them and becomes "change sync failed".
			throw e;
		}catch(Exception e){
			e.printStackTrace();
			statusUpdater.finish();
			deleteQueuer.finish();
			throw new SyncError("change sync failed");
		}finally{
			// Both have ended already, unless an exception other than a cancel left the loop.
			batchExecutor.shutdownNow();
			fileDownloadExecutor.shutdownNow();
			// Inside finally, so a resume point reached before a cancel or failure is still saved.
			if(lastModified != -1)
		    	Settings.setLastDriveUpdate(lastModified);
		}
		
		// Reached only on normal completion, after every download has ended, so all queued IDs get
		// written.
		statusUpdater.finish();
		deleteQueuer.finish();
		
		return syncQueue;
	}

	private static BatchRequest queueBatchIfFull(final DriveHelper drive,
			final ExecutorService batchExecutor, BatchRequest batchRequest) {
		
		/* queue the batch once it holds 250 operations and start a new one */
		if(batchRequest.size() >= 250){
				queueDriveBatchRequest(batchExecutor, batchRequest);
				batchRequest = drive.getBatch();
		}
		return batchRequest;
	}

	private static void queueDriveBatchRequest(
			final ExecutorService batchExecutor,
			final BatchRequest batchRequest) {
		// batchExecutor is single-threaded, so batches run one at a time in queue order. Each
		// batch gets up to six attempts with a one-second pause after each failure and is
		// abandoned after the sixth.
		Runnable batchRunnable = new Runnable(){
			@Override
			public void run() {
				for(int i = 0; i < 6; i ++){
					try{
						DebugLog.log(DebugLog.Tag.SYNC, batchRequest.size() + " items in batch");
						batchRequest.execute();
						break;
					}catch (IOException e){
						e.printStackTrace();
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		};
		
		batchExecutor.submit(batchRunnable );
	}

	private void queueDrivePatchRequest(final SyncStats syncStats,
			final DriveHelper drive, final BatchRequest batchUpdateRequest,
			RemoteFile remoteFile, final LocalFile localFile) {
		try{
			// The callbacks only log the outcome. numUpdates is incremented even when building the
			// request throws IOException.
			Drive.Files.Patch p = drive.getPatchRequest(remoteFile, localFile.getBase64String());
			
			p.queue(batchUpdateRequest, new JsonBatchCallback<File>(){
				@Override
				public void onFailure(GoogleJsonError e, HttpHeaders responseHeaders)
						throws IOException {
					DebugLog.log(DebugLog.Tag.SYNC, "failed patch because: " + e.getMessage());
				}

				@Override
				public void onSuccess(File file,
						HttpHeaders responseHeaders) throws IOException {
					DebugLog.log(DebugLog.Tag.SYNC, "patch successful");
				}
			});
		}catch (IOException e){
			e.printStackTrace();
		}
		
		DebugLog.log(DebugLog.Tag.SYNC, "updating drive");
		syncStats.numUpdates++;
	}

	private void queueDriveDeleteRequest(final SyncStats syncStats,
			final DriveHelper drive, final BatchRequest batchDeleteRequest,
			DriveRemoteFile remoteFile) {
		try {
			// The callbacks only log. numDeletes is counted when the request is queued, before
			// Drive confirms the deletion.
			JsonBatchCallback<File> cb = new JsonBatchCallback<File>(){
				@Override
				public void onFailure(GoogleJsonError e,
						HttpHeaders responseHeaders) throws IOException {
					DebugLog.log(DebugLog.Tag.SYNC, "falied delete because: " + e.getMessage());
				}

				@Override
				public void onSuccess(File file,
						HttpHeaders responseHeaders) throws IOException {
					DebugLog.log(DebugLog.Tag.SYNC, "delete successful");
				}
			};
			drive.getTrashRequest(remoteFile.getDriveFile()).queue(batchDeleteRequest, cb);
		} catch (IOException e) {
			e.printStackTrace();
		}
		DebugLog.log(DebugLog.Tag.SYNC, "deleting from drive");
		syncStats.numDeletes++;
	}

	private Callable<Long> buildDownloadTask(final ContentProviderClient provider, final SyncStats syncStats, final Uri uri,
			final DriveHelper drive, final AtomicInteger downloadsTotal,
			final AtomicInteger downloadsCurrent, final RemoteFile remoteFile) {
		return new Callable<Long>(){
			@Override
			public Long call() throws Exception {
				Long returnValue = null;
				
				// Incremented when a download starts rather than when it ends, so progress counts
				// started downloads against downloadsTotal.
				downloadsCurrent.getAndIncrement();
	
				/* update the status immediately */
			    SyncStatusBroadcastReceiver.broadcastUpdate(getContext(), 
			    		SyncStatusBroadcastReceiver.UPDATE_SYNC_STATUS_TYPE_DOWNLOADING,
			    		downloadsTotal.get(), 
			    		downloadsCurrent.get());
			    
				final String fileName = remoteFile.getFileName();
				// Names that are not a single plain path element are rejected with an I/O stat and
				// a null result, so every file lands directly in the vault data directory.
				if(!isPlainFileName(fileName)){
					syncStats.numIoExceptions++;
					return returnValue;
				}
				
				java.io.File localFile = new java.io.File(Settings.getVaultDataFile(getContext()), fileName);

				// download files using the drive helper
				try {
					drive.download(remoteFile, localFile);
				} catch (SyncError e1) {
					syncStats.numIoExceptions++;
					return returnValue;
				}

				// If the download left no file, nothing is inserted and null is returned, which
				// leaves the resume point unchanged.
				if(localFile.exists()){
					MediaItem mediaItem = new MediaItem(localFile);
					// Remote metadata is applied only where present, then the row is inserted and
					// observers of the provider URI are notified.
					if(remoteFile.getRestorePath() != null)
						mediaItem.setRestorePath(new java.io.File(remoteFile.getRestorePath()), false);
					if(remoteFile.getCollectionId() != null)
						mediaItem.setCollectionId(remoteFile.getCollectionId());
					if(remoteFile.getOrientation() != null)
						mediaItem.setOrientation(remoteFile.getOrientation());
					
					mediaItem.addToVaultDB(provider, true);
					
					getContext().getContentResolver().notifyChange(uri, null, false);
					syncStats.numInserts++;
					
					// The remote modification time becomes this task's result, which the change
					// loop uses as the resume point.
					returnValue = remoteFile.getLastModified();
				}
				return returnValue;
			}			
		};
	}
	
	/**
	 * "photo.jpg" passes; null, "", "." and ".." fail, and "dir/photo.jpg" fails because getName
	 * returns "photo.jpg".
	 */
	private static boolean isPlainFileName(String fileName){
		return fileName != null
				&& fileName.length() > 0
				&& !".".equals(fileName)
				&& !"..".equals(fileName)
				&& fileName.equals(new java.io.File(fileName).getName());
	}
	
	public static void queueSync(String syncAuthority){
		Settings.loadPreferences(App.getContext());
		// An empty account name means authorization has not happened yet, so no sync is requested.
		String accountName = Settings.getDriveAccount();
		//if authorization hasn't happend yet, don't attempt to backup
		if(!"".equals(accountName)){
			Account account = new Account(accountName, "com.google");

		  	// Periodic syncing is enabled for this account and authority whenever a sync is
		  	// queued.
		  	ContentResolver.setSyncAutomatically(account, syncAuthority, true);
		  	Bundle b = new Bundle();
		  	// More than 24 hours (86,400,000 ms) since the last sync marks the request manual,
		  	// which makes the framework run it despite backoff and the auto-sync setting. A last
		  	// sync of 0 always qualifies.
		  	if(System.currentTimeMillis() - Settings.getLastSync() > (1000 * 60 * 60 * 24)){
		  		b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		  	}
		  	ContentResolver.requestSync(account, syncAuthority, b); 
		}
	}

	/**
	 * Reads every provider row into a map keyed by bare file name. When two rows share a name, one
	 * file is renamed to a unique vault name and its new path is stored for a bulk database update
	 * after the cursor closes.
	 */
	private HashMap<String, LocalFile> getLocalFiles(ContentProviderClient provider, Uri uri) throws RemoteException {
		Cursor cursor = provider.query(uri, null, null, null, null);

		HashMap<String, LocalFile> localFiles = new HashMap<String, LocalFile>();
		DatabaseHelper.MediaColumnIndex cIndex = new DatabaseHelper.MediaColumnIndex(cursor);
		cursor.moveToFirst();

		ArrayList<Pair<Integer, ContentValues>> updateCollidingFileNames = new ArrayList<Pair<Integer, ContentValues>>();
		
		while(!cursor.isAfterLast()){
			LocalFile localFile = new LocalFile(cursor, cIndex);
			
			final String fileName = localFile.filePath.getName();
			// put returns the row previously stored under this name, which signals a collision.
			LocalFile collidingFile = localFiles.put(fileName, localFile);
			
			// there's a filename collission - generate a unique file and rename
			if(collidingFile != null){
				// A writable earlier file is the one renamed and re-keyed under its new name, and
				// the current row keeps the original name.
				if(collidingFile.filePath.canWrite()){
					java.io.File f = FileHelper.uniqueFile(new java.io.File(collidingFile.filePath.getParentFile(), MediaItem.generateUniqueVaultFile().getName()));
					if (collidingFile.filePath.renameTo(f)){
						collidingFile.filePath = f;
						localFiles.put(collidingFile.filePath.getName(), collidingFile);
						
						ContentValues overwriteValues = new ContentValues();
						overwriteValues.put("_data", f.getAbsolutePath());
						updateCollidingFileNames.add(new Pair<Integer, ContentValues>(collidingFile.ID, overwriteValues));
					}
				}else{
					// Otherwise the current file is renamed instead, and the earlier row,
					// displaced by the put above, is restored under its unchanged name.
					java.io.File f = FileHelper.uniqueFile(new java.io.File(localFile.filePath.getParentFile(), MediaItem.generateUniqueVaultFile().getName()));
					if (localFile.filePath.renameTo(f)){
						localFile.filePath = f;
						localFiles.put(localFile.filePath.getName(), localFile);
						
						localFiles.put(collidingFile.filePath.getName(), collidingFile);
						
						ContentValues overwriteValues = new ContentValues();
						overwriteValues.put("_data", f.getAbsolutePath());
						updateCollidingFileNames.add(new Pair<Integer, ContentValues>(localFile.ID, overwriteValues));
					}
				}
				
				// The original name then maps to whichever of the two rows has the higher
				// versionId.
				if(localFile.versionId < collidingFile.versionId)
					localFiles.put(fileName, collidingFile);
			}
	
			cursor.moveToNext();
		}
		
		// Closed before the bulk update so the cursor is released before the provider is written.
		cursor.close();
		
		if(updateCollidingFileNames.size() > 0)
			ContentManager.bulkUpdate(getContext(), updateCollidingFileNames);
		return localFiles;
	}
	
	private void importRemoteChange(Uri uri, RemoteFile remoteFile, LocalFile localFile){
		// Remote collection and orientation are applied even when null, unlike in the download
		// path, and the restore path only when present.
		MediaItem mediaItem = new MediaItem(localFile.getFile());
		mediaItem.setCollectionId(remoteFile.getCollectionId());
		mediaItem.setOrientation(remoteFile.getOrientation());
		if(remoteFile.getRestorePath() != null)
			mediaItem.setRestorePath(new java.io.File(remoteFile.getRestorePath()), false);
		mediaItem.setVersionId(remoteFile.getVersionId());
		mediaItem.tagFile(mContentResolver);
		ContentValues values = mediaItem.getContentValues();
		values.put("is_SYNCED", true);
		values.put("is_deleted", false);
		String[] filter = new String[]{localFile.filePath.getAbsolutePath()};
		String where = "_data=?";
		// The row is matched on its _data path and marked synced and not deleted along with the
		// imported metadata.
		mContentResolver.update(uri, values, where, filter);
	}
	
	/**
	 * Each instance starts its own drain thread in the constructor. Subclasses add row IDs through
	 * updateStatus, and update receives them in batches. finish must be called or the thread never
	 * exits.
	 */
	abstract class AsyncSyncStatusUpdater{
		final LinkedBlockingQueue<Integer> pendingIds = new LinkedBlockingQueue<Integer>();
		private final AtomicBoolean finished = new AtomicBoolean(false);

		AsyncSyncStatusUpdater(final ContentResolver resolver){
			Thread thread = new Thread(new Runnable(){
				public void run(){
					// The thread exits only when finish has been called and the queue is empty, so
					// IDs added after that are never written.
					while(!pendingIds.isEmpty() || !finished.get()){
						final int size = pendingIds.size();
						if(size > 0){
							final int[] updateArray = new int[size];
							// This thread is the only consumer, so all size items counted above
							// are still there to poll.
							for(int i = 0; i < size; i ++){
								updateArray[i] = pendingIds.poll();
							}
							update(updateArray, resolver);
						}else{
							try {
								// While idle, the thread sleeps for a second at a time, so writes
								// and the exit after finish can lag by up to a second.
								Thread.sleep(1000);
							} catch (InterruptedException e) {
							}
						}
					}
				}
			});
			
			thread.start();
		}
		
		void finish(){
			finished.set(true);
		}
		
		abstract void update(int[] IDs, ContentResolver resolver);
		abstract void updateStatus(LocalFile file);
	}
}
