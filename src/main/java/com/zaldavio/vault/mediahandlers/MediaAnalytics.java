/*
 * Sends counts to LogFileHelper and the Analytics event tracker. trackHiding reports one batch of
 * hidden files. An instance tallies items per extension, total size and item count through
 * updateAnalytics, then reports them through reportMediaAnalytics, with the time since its
 * construction as the loading time.
 */
package com.zaldavio.vault.mediahandlers;

import com.android.easytracker.Analytics;
import com.zaldavio.vault.helpers.LogFileHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaAnalytics {
	private final HashMap<String, AtomicInteger> fileTypes = new HashMap<>();
	private final long time = System.currentTimeMillis();
	private int fileCount = 0;
	private long fileSize = 0;

	public static void trackHiding(int attempted, int vaulted, int notCopied, int notDeleted, long time) {
		LogFileHelper.addLine(attempted + " attempted. " + vaulted + " vaulted. " + notCopied + " failed copy. " + notDeleted + " failed delete.");
		Analytics.trackEvent("Statistics", "Hiding files", "File count", attempted);
		// Time is given in milliseconds, so 2345 becomes 23 deciseconds.
		Analytics.trackEvent("Statistics", "Hiding files", "Deciseconds", (int) (time / 100));
		Analytics.trackEvent("Statistics", "Hiding files", "Failed to copy", notCopied);
		Analytics.trackEvent("Statistics", "Hiding files", "Failed to delete", notDeleted);
	}

	private void reportMediaAnalytics(String listName) {
		LogFileHelper.addLine(listName + " contains " + fileCount + " items");
		// Measured from the instance's creation, when the time field was set.
		Analytics.trackEvent("Statistics", "list loading time in ms", listName, (int) (System.currentTimeMillis() - time));
		Analytics.trackEvent("Statistics", "list item count", listName, fileCount);
		// Shifting by 20 divides by 1,048,576, so 5,500,000 bytes is reported as 5 MB.
		Analytics.trackEvent("Statistics", "total list file size MB", listName, (int) (fileSize >> 20));
		for (Map.Entry<String, AtomicInteger> entry : fileTypes.entrySet()) {
			Analytics.trackEvent("Statistics", "File Extensions:" + listName, entry.getKey(), entry.getValue().get());
		}
	}

	private void updateAnalytics(MediaItem mi) {
		AtomicInteger typeCount = fileTypes.get(mi.getExtension());
		if (typeCount == null) {
			typeCount = new AtomicInteger();
			fileTypes.put(mi.getExtension(), typeCount);
		}
		typeCount.incrementAndGet();
		fileSize += mi.getSize();
		fileCount++;
	}
}
