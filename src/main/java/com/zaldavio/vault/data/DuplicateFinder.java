/*
 * Finds and removes duplicate media in one vault collection on a low-priority daemon thread. It
 * first MD5-hashes each non-deleted item that lacks a stored hash and hands the results to
 * AsyncHashUpdater, whose worker thread writes them in batches; finish must return before hashed
 * items are queried again so the new hashes are included. It then walks all hashed items keyed by
 * digest, and for each pair with equal content and restore folder it picks one to keep and queues
 * the other's id; all queued ids are deleted in one call. Hashing leaves out a leading "obscured"
 * marker and trailing "Vaulty data file" blocks.
 */
package com.zaldavio.vault.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Pair;
import android.util.SparseArray;

import com.zaldavio.vault.helpers.DebugLog;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.mediahandlers.MediaItem;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

public class DuplicateFinder {
	public static void start(final Context context, final int vaultID) {
		Thread dup = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// First, calculate hashes for unhashed items.
					ArrayList<MediaHash> unhashedItems = getUnhashedItems(context, vaultID);
					DebugLog.log(DebugLog.Tag.DUP, "found " + unhashedItems.size() + " items to hash");
					final Uri contentUri = Provider.getContentUri(context);
					final AsyncHashUpdater updater = new AsyncHashUpdater(context, contentUri);
					int hashCount = 0;
					for (MediaHash mh : unhashedItems) {
						// hashFile returns null when the file can't be read or hashed; such items
						// are not queued and stay unhashed, so a later run tries them again.
						mh.hash = hashFile(mh.file);
						if (mh.hash != null) {
							updater.addHash(mh.id, mh.hash);
							hashCount++;
						}
					}
					updater.finish();
					DebugLog.log(DebugLog.Tag.DUP, "hashed " + hashCount + " items");
					
					// Now, find dupes in hashes.
					ArrayList<MediaHash> hashedItems = getHashedItems(context, vaultID);
					DebugLog.log(DebugLog.Tag.DUP, "found " + hashedItems.size() + " items already hashed");
					SparseArray<MediaHash> hashMap = 
							new SparseArray<MediaHash>(hashedItems.size());
					int dupCount = 0;
					long freeSpace = 0;
					final ArrayList<Integer> queueDeletes = new ArrayList<Integer>();
					for (MediaHash mh : hashedItems) {
						// The key is Arrays.hashCode of the digest, so the map holds one current
						// keeper per key; the new item is stored first, and the branches below put
						// the previous one back when it should be kept.
						final int key = mh.hashCode();
						final MediaHash previous = hashMap.get(key);
						hashMap.put(key, mh);
						if (previous == null) {
							continue;
						}
						// equals also requires the same restore folder, so identical content bound
						// for different folders is not a duplicate, and a key collision between
						// unequal items just lets the later item replace the entry.
						if (previous.equals(mh)) {
							dupCount++;
							// Now figure out the one we want to keep.
							// If both have the same write mode, keep the most recently modified one.
							// Otherwise the write modes decide.
							final Storage.WriteMode newItemMode = Storage
									.getWriteMode(context.getContentResolver(),
									mh.file.getParentFile());
							final Storage.WriteMode oldItemMode = Storage
									.getWriteMode(context.getContentResolver(),
									previous.file.getParentFile());
							// When either file is missing, nothing is deleted and the existing
							// file stays mapped (the new one if both are missing), though the pair
							// still counts in dupCount.
							if (!mh.file.exists() || !previous.file.exists()) {
								// In other words, if one of the files has actually gone missing.
								// Prefer the existing item.
								if (previous.file.exists()) {
									hashMap.put(key, previous);
								}
								continue;
							}
							if (newItemMode.equals(oldItemMode)) {
								// Equal timestamps fall to the else branch, so a tie keeps the
								// item seen first.
								if (mh.file.lastModified() > previous.file.lastModified()) {
									queueDeletes.add(previous.id);
								} else {
									// Reset the mapped hash when we keep the old one.
									hashMap.put(key, previous);
									queueDeletes.add(mh.id);
								}
							} else {
								// The item whose write mode compares lower is kept: with the new
								// mode lower, modeCompare is negative and the previous id is
								// queued for deletion.
								final int modeCompare = newItemMode.compareTo(oldItemMode);
								if (modeCompare < 0) {
									queueDeletes.add(previous.id);
								} else if (modeCompare > 0) {
									// Reset the mapped hash when we keep the old one.
									hashMap.put(key, previous);
									queueDeletes.add(mh.id);
								}
							}
							// The size added is always the previous file's, whichever of the two
							// was queued.
							freeSpace += previous.file.length();
						}
					}
					final int queueLength = queueDeletes.size();
					if (queueLength > 0) {
						int[] items = new int[queueLength];
						for (int i = 0; i < items.length; i++) {
							items[i] = queueDeletes.get(i);
						}
						ContentManager.delete(context.getContentResolver(), 
								contentUri, items);
					}
					DebugLog.log(DebugLog.Tag.DUP, "found " + dupCount + " dups and would" +
							" have freed " + freeSpace + " bytes");
				} catch (IllegalStateException e) {
					// Ignored; this is a background task.
				}
			}
		});
		// As a daemon, a pass still in progress does not keep the process alive.
		dup.setDaemon(true);
		dup.setPriority(Thread.MIN_PRIORITY);
		dup.start();
	}
	
	static class MediaHash {
		int id;
		File file;
		/**
		 * Parent directory of the row's path column; equality needs this to match as well as the
		 * hash.
		 */
		File restoreFolder;
		byte[] hash;
		
		@Override
		public int hashCode() {
			// Depends only on the digest, which keeps it consistent with equals, since equal items
			// have equal hash arrays; a null hash gives 0.
			return Arrays.hashCode(hash);
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof MediaHash) {
				MediaHash other = (MediaHash)o;
				return (Arrays.equals(other.hash, this.hash) && 
						other.restoreFolder.equals(this.restoreFolder));
			} else {
				return false;
			}
		}
	}
	
	private static byte[] hashFile(File file) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			FileInputStream fis = new FileInputStream(file);
			// 2 << 20 is 2,097,152 bytes, which bounds the final read and so the span findFileEnd
			// can search.
			byte[] buffer = new byte[2 << 20];
			
			byte[] obscuredMarker = "obscured".getBytes();
			// bytesLeft counts what remains after the 8-byte header read next; a file shorter than
			// 8 bytes fails that read and returns null.
			long bytesLeft = file.length() - obscuredMarker.length;
			int bytesRead = fis.read(buffer, 0, 8);
			if(8 != bytesRead) {
				return null;
			}
			// The first 8 bytes enter the digest unless they equal the marker, so the marker
			// itself never affects the hash.
			if (!byteArrayEquals(buffer, obscuredMarker)) {
				digester.update(buffer, 0, 8);
			}
			// For 5,000,000 bytes left, the loop reads 805,696 (the remainder), then one full
			// 2,097,152 block, and stops at exactly 2,097,152, so the final read fills the buffer
			// with the file's last bytes.
			while (bytesLeft > buffer.length) {
				// Read the remainder first so the last block fills a whole buffer.
				int toRead = (int)(bytesLeft % buffer.length);
				if (toRead == 0) {
					toRead = buffer.length;
				}
				bytesRead = fis.read(buffer, 0, toRead);
				bytesLeft -= bytesRead;
				digester.update(buffer, 0, bytesRead);
			}
			// Only an exact read of the tail is hashed, and a short read falls through to return
			// null; findFileEnd trims trailer blocks off the end of that tail before it is
			// digested.
			if (fis.read(buffer, 0, (int)bytesLeft) == bytesLeft) {
				fis.close();
				int lastIndex = findFileEnd(buffer, (int)bytesLeft);
				digester.update(buffer, 0, lastIndex);
				return digester.digest();
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IndexOutOfBoundsException e) {
			// Ignored; the file cannot be hashed.
		}
		return null;
	}
	
	private static int findFileEnd(byte[] buffer, int filesize) throws IOException {
		// Search through buffer for our "Vaulty data file" extended data.
		// We need to remove all of these so that we match any vaulty file.
		boolean changed;
		int removedCount = 0;
		int index = filesize;
		do {
			// The 4 bytes just before index give the length of a candidate trailer block, decoded
			// by MediaItem.byteArrayToInt.
			int lengthPosition = index - 4;
			byte[] lengthBytes = Arrays.copyOfRange(buffer, lengthPosition, index);
			final int length = MediaItem.byteArrayToInt(lengthBytes);
			// Only lengths from 21 to 8191 are tried; any other value ends the search at the
			// current end.
			if (length < 8192 && length > 20) {
				// The block copied runs from tagStart to index, length bytes of gzip data plus the
				// 4 length bytes; a negative tagStart makes copyOfRange throw, which hashFile
				// catches and treats as unhashable.
				int tagStart = lengthPosition - length;
				try {
					byte[] byteArray = Arrays.copyOfRange(buffer, tagStart, index);
					ByteArrayInputStream byteStream = new ByteArrayInputStream(byteArray);
					GZIPInputStream extendedData = new GZIPInputStream(byteStream);

					DataInputStream dataStream = new DataInputStream(extendedData);
					if (dataStream.readUTF().equals("Vaulty data file")) {
						// Each matching block is cut off by moving index to its start, and the
						// loop then checks the bytes before it for another block.
						index = tagStart;
						removedCount++;
						changed = true;
					} else {
						changed = false;
					}
					dataStream.close();
					extendedData.close();
					byteStream.close();
				} catch (IOException e) {
					// The IOException is absorbed only when its message contains "magic" and at
					// least one block was already removed, returning the trimmed end; otherwise it
					// propagates and hashFile returns null.
					if (e.getMessage() == null) {
						throw e;
					} else if (!e.getMessage().contains("magic") || removedCount <= 0) {
						throw e;
					}
					return index;
				} 
			} else {
				changed = false;
			}
		} while (changed);
		return index;
	}

	/**
	 * Compares only the first find.length bytes of source, which must be at least that long.
	 */
	private static boolean byteArrayEquals(byte[] source, byte[] find) {
		for (int i = 0; i < find.length; i++) {
			if (find[i] != source[i]) {
				return false;
			}
		}
		return true;
	}

	private static ArrayList<MediaHash> getHashedItems(Context context, int collectionID) {
		String[] projection = {"_id", 
				DatabaseHelper.DB_HASH, 
				"_data", 
				DatabaseHelper.DB_PATH};
		// Selects non-deleted rows in the collection that already have a hash; the int id is
		// concatenated straight into the SQL.
		String selection = DatabaseHelper.DB_COLLECTION + "=" + collectionID + 
				" and " + DatabaseHelper.DB_HASH + " is not null and " + 
				DatabaseHelper.DB_IS_DELETED + "=0";
		final ContentResolver cr = context.getContentResolver();
		final Uri locationUri = Provider.getContentUri(context);
		// Columns are read by position, so the projection order must match the getInt, getBlob and
		// getString calls below.
		Cursor c = cr.query(locationUri, projection, selection, null, null);
		c.moveToFirst();
		int length = c.getCount();
		DebugLog.log(DebugLog.Tag.DUP, length + " items already hashed");
		final ArrayList<MediaHash> results = new ArrayList<MediaHash>(length);
		while (!c.isAfterLast()) {
			final MediaHash mh = new MediaHash();
			mh.id = c.getInt(0);
			mh.hash = c.getBlob(1);
			mh.file = new File(c.getString(2));
			// restoreFolder comes from the path column, while file comes from _data, the file
			// actually hashed.
			mh.restoreFolder = new File(c.getString(3)).getParentFile();
			results.add(mh);
			c.moveToNext();
		}
		c.close();
		return results;
	}
	
	private static ArrayList<MediaHash> getUnhashedItems(Context context, int collectionID) {
		String[] projection = {"_id", 
				"_data", 
				DatabaseHelper.DB_PATH};
		// Same query shape as getHashedItems, but selects rows whose hash is still null.
		String select = DatabaseHelper.DB_COLLECTION + "=" + collectionID + 
				" and " + DatabaseHelper.DB_HASH + " is null and " + 
				DatabaseHelper.DB_IS_DELETED + "=0";
		final ContentResolver cr = context.getContentResolver();
		final Uri locationUri = Provider.getContentUri(context);
		Cursor c = cr.query(locationUri, projection, select, null, null);
		c.moveToFirst();
		int length = c.getCount();
		DebugLog.log(DebugLog.Tag.DUP, length  + " items need hashing");
		final ArrayList<MediaHash> results = new ArrayList<MediaHash>(length);
		while (!c.isAfterLast()) {
			final MediaHash mh = new MediaHash();
			mh.id = c.getInt(0);
			mh.file = new File(c.getString(1));
			mh.restoreFolder = new File(c.getString(2)).getParentFile();
			results.add(mh);
			c.moveToNext();
		}
		c.close();
		return results;
	}
	
	/** Buffers updates to a media item's hash and commits them in batches. */
	static class AsyncHashUpdater {
		final LinkedBlockingQueue<Pair<Integer, ContentValues>> hashUpdateQueue = 
				new LinkedBlockingQueue<Pair<Integer, ContentValues>>();

		private final AtomicBoolean finished = new AtomicBoolean(false);
		final private Uri contentUri;
		private final Thread thread;
		
		AsyncHashUpdater(final Context context, final Uri contentUri) {
			this.contentUri = contentUri;
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					int updateCount = 0;
					// The worker exits only once finish has set the flag and the queue is empty,
					// so hashes added before finish are written before join returns.
					while (!(hashUpdateQueue.isEmpty() && finished.get() == true)) {
						// Only this size snapshot is drained per batch; items added meanwhile wait
						// for the next pass.
						int length = hashUpdateQueue.size();
						if (length > 0) {
							final ArrayList<Pair<Integer, ContentValues>> items =
									new ArrayList<Pair<Integer, ContentValues>>(hashUpdateQueue.size());
							for (int i = 0; i < length; i++) {
								items.add(hashUpdateQueue.poll());
							}
							updateCount++;
							DebugLog.log(DebugLog.Tag.DUP, "adding " + items.size() + " new hashes");
							ContentManager.bulkUpdate(context, items);
						} else {
							// Wait one second if the queue is empty.
							try {
								// An empty queue is rechecked once a second, so finish can wait up
								// to a second after the last batch.
								Thread.sleep(1000);
							} catch (InterruptedException e) {}
						}
					}
					DebugLog.log(DebugLog.Tag.DUP, "added hashes " + updateCount + " times");
				}
			});
			thread.start();
		}

		void addHash(Integer id, byte[] hash) {
			ContentValues cv = new ContentValues();
			cv.put(DatabaseHelper.DB_HASH, hash);
			final Pair<Integer, ContentValues> update = new Pair<Integer, ContentValues>(id, cv);
			try {
				// The queue is unbounded, so put does not wait for the worker.
				hashUpdateQueue.put(update);
			} catch (InterruptedException e) {}
		}

		/** Waits until the queued hashes are written, so the duplicate pass sees them. */
		void finish() {
			finished.set(true);
			try {
				thread.join();
			} catch (InterruptedException e) {}
		}
	}
}
