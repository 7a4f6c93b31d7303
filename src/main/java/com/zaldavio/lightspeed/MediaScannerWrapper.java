package com.zaldavio.lightspeed;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import com.zaldavio.vault.helpers.ThreadedBackgroundProcessManager;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Connects to the media scanner as soon as it is built, then asks it to scan every given path once
 * the connection is up, and disconnects once every scan has completed.
 */
public class MediaScannerWrapper implements MediaScannerConnection.MediaScannerConnectionClient

{

	private final ThreadedBackgroundProcessManager.PriorityRunnable doAfterScan;

	private final MediaScannerConnection mConnection;

	private final ArrayList<String> mPaths;

	/** Scans not yet completed; the connection is released when none is left. */
	private final AtomicInteger mPending = new AtomicInteger();

	public MediaScannerWrapper(final Context context, final ArrayList<String> filePaths)

	{
		mPaths = filePaths;
		mConnection = new MediaScannerConnection(context, this);
		doAfterScan = null;
		// Only starts connecting. The paths are sent later, in onMediaScannerConnected.
		scan();
	}

	public MediaScannerWrapper(final Context context, final ArrayList<String> filePaths, final ThreadedBackgroundProcessManager.PriorityRunnable pr)
	{
		doAfterScan = pr;
		mPaths = filePaths;
		mConnection = new MediaScannerConnection(context, this);
		scan();
	}

	@Override
	public void onMediaScannerConnected()
	{
		mPending.set(mPaths.size());
		if (mPaths.isEmpty())
		{
			mConnection.disconnect();
		}
		for (String path : mPaths)
		{
			mConnection.scanFile(path, "*/*");
		}
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri)
	{
		// This runs once per scanned file, so N paths queue the follow-up task N times.
		if (doAfterScan != null)
		{
			ThreadedBackgroundProcessManager.addTask(doAfterScan);
		}
		if (mPending.decrementAndGet() == 0)
		{
			mConnection.disconnect();
		}
	}

	public void scan()
	{
		mConnection.connect();
	}

}
