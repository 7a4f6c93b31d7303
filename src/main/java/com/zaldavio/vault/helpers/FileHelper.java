/*
 * Provides static file utilities for a media vault: sorting names by extension, cleaning file
 * names, picking unused paths, reading storage sizes, pruning directory trees, and copying or
 * moving files. A stored file may begin with an 8-byte ASCII marker, "obscured" or "compress", and
 * after "compress" the rest is gzip data. InputStreamHolder detects and skips that marker when
 * reading, and OutputStreamHolder writes it when creating a file. processFile joins them: it
 * repairs the destination directory, picks a free name and checks free space. It then either
 * rewrites the contents through both holders when the marker must change, or falls back to a plain
 * commons-io move or copy. The rest supports the UI: a rename dialog, a file-name input filter,
 * and a progress dialog that can wait for the media scanner through CustomReceiver.
 */
package com.zaldavio.vault.helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.EditText;
import android.widget.Toast;

import com.zaldavio.lightspeed.Exceptions;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileProgressListener;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.util.ByteArrayBuffer;

public class FileHelper {

    /**
     * Matched case-insensitively by isImage; getMimeCategory tests the video list first, so the
     * video list decides for any extension found in both lists.
     */
    public static final String[] IMAGE_EXTENSIONS_STRINGS = {"png", "jpeg", "jpg", "webp", "gif", "bmp", "dcm", "jp2", "jps", "jpx", "mng", "srf", "tif", "tiff", "tga"};
    public static final String[] VIDEO_EXTENSIONS_STRINGS = {"avi", "3gp", "mp4", "asf", "flv", "mkv", "3gpp", "ram", "rm", "mpg", "mpeg", "ts", "webm", "ogm",
            "3g2", "3gp2", "mov", "wmv", "3gpp", "3p2", "divx", "f4v", "hdmov", "m4v", "mjpg", "mpeg4", "mpg2", "ogv", "ogx", "qtm", "rmvb", "rv", "vid", "vob",
                                                             "vp6", "vp7", "xvid"};

    /**
     * Counts only items whose mFile field is set and whose file is currently present on disk; an
     * empty list gives 0.
     */
    public static int countExistingFiles(ArrayList<MediaItemDetails> items) {
        int result = 0;
        for(MediaItemDetails item : items) {
            if(item.mFile != null && item.getFile().exists()) {
                result++;
            }
        }
        return result;
    }
    // deletes the file, then walks up deleting each parent that is left empty
    public static void deleteFile(File file) {
        // File.delete fails on a non-empty directory, so the upward walk stops at the first parent
        // that still holds entries, or at one that cannot be removed.
        if(file != null && file.delete()) {
            deleteFile(file.getParentFile());
        }
    }
    public static File makePathWithoutNomediaFiles(@NonNull File input) {
        File parent = input.getParentFile();
        File directoryWithNomediaFile = null;
        // The loop does not stop at the first match, so the topmost directory holding a .nomedia
        // file is the one that gets renamed in the path.
        while(parent != null) {
            File nomedia = new File(parent, ".nomedia");
            if(nomedia.exists()) {
                directoryWithNomediaFile = parent;
            }
            parent = parent.getParentFile();
        }
        if(directoryWithNomediaFile != null) {
            // a nomedia file exists in the chain of directories
            // we build a path where that directory's name has a trailing " "
            // and point the new file into it
            String newName = directoryWithNomediaFile.getName() + " ";
            // Example: input /sdcard/a/b/x.jpg with /sdcard/a/.nomedia gives afterParent "a
            // /b/x.jpg", which joined to /sdcard yields /sdcard/a /b/x.jpg. Only the path is
            // built; nothing is created or moved here.
            String afterParent = input.getPath().replace(directoryWithNomediaFile.getPath(), newName);
            input = new File(directoryWithNomediaFile.getParentFile(), afterParent);
        }
        return input;
    }
    public static File copyFile(File src, File dst, boolean obscureDstFile, FileProgressListener listener) throws Exceptions.NoSpaceLeft, IOException {
        // compress is always false from these entry points, so a file they write is never
        // gzip-compressed; a compressed source is decompressed on the way.
        return processFile(src, dst, false, obscureDstFile, false, listener, null);
    }
    public static File copyFile(File src, File dst, boolean obscureDstFile, FileProgressListener listener, ByteArrayOutputStream tag) throws Exceptions.NoSpaceLeft, IOException {
        return processFile(src, dst, false, obscureDstFile, false, listener, tag);
    }
    public static File moveFile(File src, File dst, boolean obscureDstFile, FileProgressListener listener, ByteArrayOutputStream tag) throws Exceptions.NoSpaceLeft, IOException {
        return processFile(src, dst, true, obscureDstFile, false, listener, tag);
    }
    /**
     * Returns true when f ended up empty, and f itself is deleted if deleteStartingFile asks for
     * it. A file inside is removed when its lastModified time is below expireTime or when
     * forceDelete is set. Any file kept makes every directory above it report false, so those
     * directories stay.
     */
    public static boolean deleteTree(File f, long expireTime, boolean deleteStartingFile, boolean forceDelete) {
        File[] files = f.listFiles();
        boolean empty = true;
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    // Subdirectories are always passed deleteStartingFile true, so an emptied
                    // subdirectory is removed. Only the top call can keep its own directory by
                    // passing false.
                    if (!deleteTree(file, expireTime, true, forceDelete)) {
                        empty = false;
                    }
                } else {
                    if (file.lastModified() < expireTime || forceDelete) {
                        file.delete();
                    } else {
                        empty = false;
                    }
                }
            }
        }
        if (empty && deleteStartingFile) {
            // An empty directory goes whatever its age. A plain f (listFiles gives null for it)
            // goes only if it is older than expireTime, because forceDelete is not checked here.
            if (f.lastModified() < expireTime || f.isDirectory()) {
                // Only f goes: the directories above it stay, even when f was the last entry.
                f.delete();
            } else {
                empty = false;
            }
        }

        return empty;
    }
    public static HashSet<String> findV2Vaults(Context context) {
        HashSet<String> oldVaults = new HashSet<>();
        // The same directory reached through two mounts is stored once, since the set keys on the
        // absolute path.
        ArrayList<File> mounts = Storage.getWritableMountFiles(context);
        for(File file : mounts) {
            File f = new File(file, "dcim/vault2");
            if(f.isDirectory()) {
                oldVaults.add(f.getAbsolutePath());
            }
            f = new File(file, "vault2");
            if(f.isDirectory()) {
                oldVaults.add(f.getAbsolutePath());
            }
        }
        return oldVaults;
    }
    public static int getBlockCount(File d) {
        int out = 0;
        try {
            StatFs stat = new StatFs(d.getAbsolutePath());
            stat.restat(d.getAbsolutePath()); // is this necessary?
            // Any failure, such as a path that does not exist, leaves the result at 0, so 0 also
            // means "unknown".
            out = stat.getBlockCount();
        } catch(Exception e) {

        }
        return(out);
    }
    public static String getExtension(File in) {
        return(getExtension(in.getName()));
    }
    public static String getExtension(String in) {
        // With no dot, lastIndexOf gives -1 and the +1 makes it 0, so the whole name is returned:
        // "README" gives "readme", "a.tar.gz" gives "gz". Locale.ENGLISH keeps lowercasing the
        // same in every device locale.
        return(in.substring(in.lastIndexOf(".") + 1).toLowerCase(Locale.ENGLISH));
    }
    @SuppressLint("NewApi")
    public static long getFreeSpace(File d) {
        long out = 0;
        try {
            StatFs stat = new StatFs(d.getAbsolutePath());
            stat.restat(d.getAbsolutePath()); // is this necessary?
            // getAvailableBytes exists only from API 18; older devices multiply available blocks
            // by block size instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                out = stat.getAvailableBytes();
            } else {
                // The cast comes before the multiply so that, for example, 1,000,000 blocks of
                // 4096 bytes give 4,096,000,000 rather than wrapping past the int range.
                out = (long)stat.getAvailableBlocks() * stat.getBlockSize();
            }
        } catch(Exception e) {}
        return(out);
    }

    private static String getMimeType(String extension) { return(getMimeCategory(extension) + "/" + extension);}
    public static String getMimeCategory(String extension) {
        if(isVideo(extension)) {
            return("video");
        } else if(isImage(extension)) {
            return("image");
        } else {
            return("*");
        }
    }
    public static String getMimeType(File file) {
        return(getMimeType(getExtension(file)));
    }
    public static long getSpace(File d) {
        long out = 0;
        try {
            StatFs stat = new StatFs(d.getAbsolutePath());
            stat.restat(d.getAbsolutePath()); // is this necessary?
            // Total capacity of the volume, not the free part; 0 when StatFs fails.
            out = (long)stat.getBlockCount() * stat.getBlockSize();
        } catch(Exception e) {}
        return(out);
    }
    /**
     * The leading "/" lets the "/." rule strip leading dots, e.g. ".hidden" becomes "hidden";
     * every slash is then removed, including any inside the name. Throws IllegalStateException
     * for a name with nothing usable.
     */
    public static String getValidFileName(String fileName) {
        // Example: "a:b?.txt" passes through "/ab.txt" and comes back as "ab.txt".
        return getValidFilePath("/" + fileName).replace("/","");
    }

    /**
     * Removes " * : < > ? \ and |, then collapses the sequences these removals leave. Throws
     * IllegalStateException when nothing but slashes is left.
     */
    public static String getValidFilePath(String filePath) {
        // The pattern strips the characters one at a time, so "x :/y" becomes "x /y" here and then
        // "x/y" in the loop below.
        String output = filePath.replaceAll("[\"\\*:\\<\\>\\?\\\\\\|]", "");

        // iterate through and remove problem sequences
        String previous = output;
        // One replacement pass can create a new match, so it repeats until nothing changes: "...."
        // becomes ".." on the first pass and "." on the second.
        do {
            previous = output;
            output = previous
                    .replace("..", ".") // occurs after replacing ':'
                    .replace("  ", " ") // occurs after replacing ':'
                    .replace(" /", "/") // occurs after replacing ':'
                    .replace("/.", "/") // occurs after replacing ':'
            ;
        } while (!previous.equals(output)); // loop until none of them occur

        output = output.trim(); // occurs after replacing *

        // Example: an empty name becomes "/" in getValidFileName, which is empty once slashes are
        // removed, so it throws.
        if (output.replace("/", "").length() == 0) {
            throw new IllegalStateException("File Name " + filePath + " results in a empty fileName!");
        }

        return output;
    }
    /**
     * With waitForScanner, shows a spinner and runs postExc only once the media scanner reports it
     * has finished, so progressDialog must then be non-null. Otherwise, and on KitKat and later,
     * where only system apps may send the media-mounted broadcast that starts that scan, it
     * dismisses the dialog, if any, and runs postExc on the UI thread.
     */
    public static void hideProgressDialog(final Activity activity, final ProgressDialog progressDialog, boolean waitForScanner, final Runnable postExc) {
        if (waitForScanner && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    progressDialog.show();
                    progressDialog.setTitle(activity.getString(R.string.please_wait));
                    progressDialog.setMessage(activity.getString(R.string.refreshing_gallery));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setIndeterminate(true);
                }
            });
            // Create broadcast receiver for the end of the media scan
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // The scanner-finished broadcast carries a file: data URI, and a filter with no data
            // scheme would not match an intent that has data.
            intentFilter.addDataScheme("file");
            // The receiver dismisses the dialog, runs postExc and unregisters itself on its first
            // delivery, so this registration lasts for one scan.
            BroadcastReceiver receiver = new CustomReceiver(activity, progressDialog, postExc);
            // Register receiver
            activity.registerReceiver(receiver, intentFilter);
            // Call intent
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } else {
            // runOnUiThread runs the task at once when already on the UI thread, so postExc then
            // runs right after the dismiss.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if(postExc != null) {
                        activity.runOnUiThread(postExc);
                    }
                }
            });
        }
    }
    public static boolean isGif(String extension) { return("gif".equalsIgnoreCase(extension));}
    public static boolean isImage(String extension) {
        // Linear case-insensitive scan, so "JPG" and "jpg" both match; null or "" never matches.
        for(String ext : IMAGE_EXTENSIONS_STRINGS) {
            if(ext.equalsIgnoreCase(extension)) {
                return(true);
            }
        }
        return(false);
    }
    public static boolean isMedia(String extension) {
        return (isImage(extension) || isVideo(extension));
    }
    public static boolean isVideo(String extension) {
        for(String ext : VIDEO_EXTENSIONS_STRINGS) {
            if(ext.equalsIgnoreCase(extension)) {
                return(true);
            }
        }
        return(false);
    }
    public static boolean renameFile(File oldFile, File newFile) {
        boolean result;
        String oldPath = oldFile.getAbsolutePath();
        // Creating the target's parent first lets a rename move the file into a directory that did
        // not exist yet.
        newFile.getParentFile().mkdirs();
        // renameTo reports failure by returning false rather than throwing, and that result is
        // what the caller gets.
        result = oldFile.renameTo(newFile);
        if(!result) {
            oldFile.renameTo(new File(oldPath)); // restore original path
        }
        return(result);
    }
    public static void renameMediaItem(final Context context, final MediaItem mi, final Runnable runAfter) {
        final EditText renameField = new EditText(context);
        // The field starts with the item's current rename text, and the dialog title shows the
        // item's name.
        renameField.setText(mi.getNameForRename());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.rename) + " " + mi.getName());
        builder.setView(renameField);
        builder.setCancelable(true)
                .setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        boolean result;
                        try {
                            // The typed text is cleaned with getValidFileName before the item
                            // renames itself, so characters like ':' or '?' never reach
                            // MediaItem.renameFile.
                            result = mi.renameFile(context, getValidFileName(renameField.getText().toString()));
                        } catch(IllegalStateException e) { // a name with nothing usable
                            result = false;
                        }
                        if(result) {
                            Toast.makeText(context, R.string.rename_successful, Toast.LENGTH_LONG).show();
                            // runAfter runs only after a rename reports success; on failure the
                            // user sees only the toast.
                            runAfter.run();
                        } else {
                            Toast.makeText(context, R.string.unable_to_rename, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        // Any exception from show is swallowed, and the dialog then simply does not appear.
        try {
            alert.show();
        } catch(Exception e) {
        }
    }

    public static File unhideExtension(File path) {
        return new File(path.getParent(), unhideExtension(path.getName()));
    }
    public static String unhideExtension(String filename) {
        String newPath;
        // Example: "clip.mp4.bin" has extension "bin", which is not media; the stripped name
        // "clip.mp4" ends in a media extension, so "clip.mp4" is returned. A name with no dot at
        // all fails the substring call below and comes back unchanged through the catch.
        if(!isMedia(getExtension(filename))) {
            try {
                // strip a trailing extension that hides a media extension, e.g. video.mp4.AVI
                String strippedName = filename.substring(0, filename.lastIndexOf("."));
                if (isMedia(getExtension(strippedName))) {
                    newPath = strippedName;
                } else {
                    newPath = filename;
                }
            } catch(Exception e) {
                newPath = filename;
            }
        } else {
            newPath = filename;
        }
        return(newPath);
    }
    public static File uniqueFile(File file) {
        int i = 0;
        File newFile = new File(file.getPath());
        String name = file.getName();
        File parent = file.getParentFile();
        String ext;
        // The split is at the first dot, so "photo.tar.gz" is tried as "photo1.tar.gz",
        // "photo2.tar.gz" and so on. ".nomedia" has an empty base and becomes "1.nomedia".
        int location = name.indexOf(".");
        if(location != -1) {
            ext = name.substring(location);
            name = name.substring(0, location);
        } else {
            ext = "";
        }
        // A path that does not exist yet is returned unchanged; otherwise the counter rises until
        // a free name is found.
        while(newFile.exists()) {
            i += 1;
            newFile = new File(parent, name + i + ext);
        }
        return(newFile);
    }
    public static boolean validateFileName(String fileName) {
        // The pattern rejects a leading dot and any of \ / : * ? " < > |. An empty string passes
        // the pattern, but getValidFileName then throws IllegalStateException for it rather than
        // this method returning false.
        return fileName.matches("^[^.\\\\/:*?\"<>|]?[^\\\\/:*?\"<>|]*") && getValidFileName(fileName).length() > 0;
    }

    public static final InputFilter windowsFilenameFilter = new InputFilter() {
        // Each inserted chunk, source from start to end, is cleaned on its own, without dest; any
        // failure yields "", which drops the typed text.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            String out = "";
            try {
                // Example: a lone typed "." becomes "/." and then "/", which leaves an empty name
                // and throws, so the dot is dropped. A pasted "a.b" comes through as "a.b".
                out = getValidFileName(source.subSequence(start, end).toString());
            } catch (Exception e) { }
            return(out);
        }
    };

    // holds the stream of a file together with its obscured/compressed flags
    public static class InputStreamHolder {
        /**
         * After construction this is the payload stream: positioned past any marker and, for
         * "compress", a gzip stream over the rest.
         */
        public InputStream in;
        BufferedInputStream bin;
        GZIPInputStream gin;
        private boolean obscured = false;
        private boolean compressed = false;
        public InputStreamHolder(InputStream input, long length) throws IOException {
            in = input;
            // we look to see if we can read the word obscured (8 bytes)
            bin = new BufferedInputStream(in, 32);
            // The mark lets a file without a marker rewind to its first byte, so no data is lost
            // for plain files.
            bin.mark(8);
            if (length >= 8) {
                byte[] buf = new byte[8];
                // A short read leaves both flags false, and the file is then treated as plain from
                // its start.
                if (bin.read(buf) == 8) {
                    String firstLine = new String(buf);
                    obscured = firstLine.equals("obscured");
                    compressed = firstLine.equals("compress");
                }
            }

            // For marked files the 8 marker bytes stay consumed, so readers never see them.
            if (!obscured && !compressed) {
                bin.reset();
            }

            if(compressed) {
                gin = new GZIPInputStream(bin);
                in = gin;
            } else {
                in = bin;
            }
        }

        public static InputStreamHolder getInputstreamHolder(File file) throws IOException {
            if (!file.exists()) {
                throw new IOException("File does not exist.");
            }
            // The file length is passed so that files shorter than 8 bytes skip the marker check.
            InputStream input = new FileInputStream(file);
            long length = file.length();
            return(new InputStreamHolder(input, length));
        }
        public static InputStreamHolder getInputstreamHolder(String path) throws IOException {
            return(getInputstreamHolder(new File(path)));
        }
        public void close() {
            // Closing the gzip stream closes bin beneath it as well; bin is then closed again
            // directly for the plain case.
            if(gin != null)  {
                try {
                    gin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(bin != null) {
                try {
                    bin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        public boolean isCompressed() {
            return(compressed);
        }
        public boolean isObscured() {
            return(obscured);
        }
        public int read(byte[] buffer) throws IOException {
            // Reads payload bytes only and returns -1 at the end, as InputStream.read does.
            return(in.read(buffer));
        }
    }
    public static class OutputStreamHolder {
        File file;
        FileOutputStream fout;
        GZIPOutputStream gout;
        BufferedOutputStream bout;
        private MessageDigest internalHasher;
        private ByteArrayBuffer hash;
        /**
         * The stream chain is file, then gzip if compress, then a buffer. The marker is written
         * straight to the file before any wrapper, so it stays uncompressed. When both compress
         * and obscure are set, only "compress" is written.
         */
        public OutputStreamHolder(@NonNull File path, boolean obscure, boolean compress, ByteArrayBuffer hashHolder) throws IOException {
            file = path;
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            fout = new FileOutputStream(file, false);
            OutputStream out = fout;
            if(compress) {
                out.write("compress".getBytes());
                gout = new GZIPOutputStream(out);
                out = gout;
            } else if (obscure) {
                out.write("obscured".getBytes());
            }
            bout = new BufferedOutputStream(out);

            // set up the digest
            try {
                // A digest is kept only when a holder is given; if MD5 were unavailable the hasher
                // stays null and no digest is produced.
                internalHasher = hashHolder != null ? MessageDigest.getInstance("MD5") : null;
            } catch(NoSuchAlgorithmException e) {}
            hash = hashHolder;
        }
        public OutputStreamHolder(File path, boolean obscure, ByteArrayBuffer hashHolder) throws IOException {
            this(path, obscure, false, hashHolder);
        }
        public boolean close() {
            boolean closedWithoutExceptions = true;
            // Order matters: the buffer is flushed into the gzip stream first, then gzip.finish
            // writes its trailer, and only then is the file closed. Each step runs even if an
            // earlier one failed, and the result reports whether any failed.
            if(bout != null) {
                try {
                    bout.flush();
                    bout.close();
                } catch(IOException e) {
                    closedWithoutExceptions = false;
                }
            }
            if(gout != null) {
                try {
                    gout.finish();
                    gout.close();
                } catch(IOException e) {
                    closedWithoutExceptions = false;
                }
            }
            if(fout != null) {
                try {
                    fout.flush();
                    fout.close();
                } catch (IOException e) {
                    closedWithoutExceptions = false;
                }
            }
            if(internalHasher != null) {
                // The digest covers only the bytes passed to write, not the marker or the
                // compressed form, and it replaces whatever the holder held before.
                byte[] digest = internalHasher.digest();
                hash.clear();
                hash.append(digest, 0, digest.length);
            }
            return(closedWithoutExceptions);
        }
        /**
         * Bytes written directly to this stream bypass the digest; processFile writes this way.
         */
        public BufferedOutputStream getBufferedOutputStream() { return(bout); }
        /**
         * A call with bytesRead 0 writes nothing and leaves the digest unchanged.
         */
        public void write(@NonNull byte[] buffer, int offset, int bytesRead) throws IOException {
            if(bout != null) {
                bout.write(buffer, offset, bytesRead);
            }
            if(internalHasher != null) {
                internalHasher.update(buffer, offset, bytesRead);
            }
        }
    }

    public static class CustomReceiver extends BroadcastReceiver {
        ProgressDialog pd;
        Handler uiHandler;
        Activity activity;
        Runnable postScan;

        /**
         * Returns null when the query gives no cursor or no row.
         */
        public static String getRealPathFromURI(Uri contentUri, Context context) {
            String[] proj = { MediaStore.Files.FileColumns.DATA };
            Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if(cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider does not
                // return the data column; only the first row is read.
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                String result = cursor.moveToFirst() ? cursor.getString(columnIndex) : null;
                cursor.close();
                return result;
            } else {
                return null;
            }
        }
        public CustomReceiver(Activity activity, ProgressDialog p, Runnable postScan) {
            pd = p;
            this.activity = activity;
            this.postScan = postScan;
        }
        /**
         * Runs its completion through the given handler instead of an activity; no postScan
         * runnable can be set this way.
         */
        @Deprecated public CustomReceiver(Handler uiHandler, ProgressDialog p) {
            pd = p;
            this.uiHandler = uiHandler;
        }
        @Override public void onReceive(Context context, Intent intent) {
            // the fields are cleared below, so a posted runnable must keep its own references
            final ProgressDialog dialog = pd;
            final Activity receiverActivity = activity;
            final Runnable post = postScan;
            Runnable run = new Runnable() {
                @Override public void run() {
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    if(post != null) {
                        receiverActivity.runOnUiThread(post);
                    }
                }
            };
            // Only one of these paths is normally set, depending on which constructor built the
            // receiver.
            if(uiHandler != null) {
                uiHandler.post(run);
            }
            if(activity != null) {
                activity.runOnUiThread(run);
            }
            try {
                // Unregistering here makes the receiver act on one broadcast only; an error, such
                // as it already being unregistered, is ignored.
                context.unregisterReceiver(this);
            } catch(Exception e) {

            }
            // Clearing the fields stops the receiver from holding on to the activity and dialog
            // after use.
            activity = null;
            pd = null;
            uiHandler = null;
            postScan = null;
        }
    }

    private static void copyErrorCheck(File srcFile, File destFile) throws IOException {
        if (srcFile == null) {
            throw new NullPointerException("Source must not be null");
        }
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (!srcFile.exists()) {
            throw new FileNotFoundException("Source '" + srcFile + "' does not exist");
        }
        if (srcFile.isDirectory()) {
            throw new IOException("Source '" + srcFile + "' exists but is a directory");
        }
        File parentFile = destFile.getParentFile();
        if (parentFile != null) {
            // mkdirs returns false when the directory already exists, so the isDirectory check
            // tells "already there" apart from "cannot create".
            if (!parentFile.mkdirs() && !parentFile.isDirectory()) {
                throw new IOException("Destination '" + parentFile + "' directory cannot be created");
            }
        }
    }
    // without flush and close
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        int totalBytesRead = 0;
        if (out != null) {
            // 512 KiB buffer; with a null out, nothing is read and 0 is returned.
            byte[] buffer = new byte[512 * 1024];
            int bytesRead = 0;
            while ((bytesRead = in.read(buffer)) != -1) {
                out.write(buffer, 0, bytesRead);
                totalBytesRead += bytesRead;
            }
        }
        return totalBytesRead;
    }
    private static File processFile(File srcFile, File destFile, boolean deleteSrcFile, boolean obscureDstFile, boolean compress, FileProgressListener listener, ByteArrayOutputStream tag) throws Exceptions.NoSpaceLeft, IOException {
        /* Begin FS error avoidance */
        File parentFile = destFile.getAbsoluteFile().getParentFile();
        // most times the first mkdirs call succeeds
        if (!parentFile.mkdirs()) {
            // we got here because recursive mkdirs failed
            int replaces = 0;
            // Each pass either deletes an empty blocking file or renames one level of the path.
            // Only renames count toward the limit of three, after which the path is used as it
            // stands.
            while (!parentFile.isDirectory() && replaces < 3) {
                // work our way up the file tree to find the existing entry that blocks the path,
                // then change the path and try again, but not forever
                File problemFile = parentFile;
                // Climbs from the wanted directory to the nearest ancestor that exists, which is
                // what stops mkdirs.
                while (!problemFile.exists()) {
                    problemFile = problemFile.getParentFile();
                }
                // an empty non-directory entry in the way is simply deleted
                if (problemFile.isDirectory() || problemFile.length() > 0) {
                    // otherwise use a path where the blocking entry's name has a trailing " "
                    String newPath = parentFile.getAbsolutePath().replace(problemFile.getAbsolutePath(), problemFile.getAbsolutePath() + " ");
                    // Example: to reach /sdcard/Vault/a while /sdcard/Vault is a non-empty file,
                    // the path becomes /sdcard/Vault /a and the destination /sdcard/Vault
                    // /a/x.jpg.
                    parentFile = new File(new File(newPath).getAbsolutePath());
                    destFile = new File(parentFile, destFile.getName());
                    parentFile.mkdirs();
                    replaces++;
                } else {
                    problemFile.delete();
                    parentFile.mkdirs();
                }
            }
        }
        // The name is made unique only after the directory is fixed, so an existing file at the
        // final path is never overwritten.
        destFile = uniqueFile(destFile);

        /* End FS error avoidance */
        InputStreamHolder in = null;
        // Free space is measured on the possibly renamed directory that will really receive the
        // file.
        long destinationFreeSpace = getFreeSpace(parentFile);
        try {
            in = InputStreamHolder.getInputstreamHolder(srcFile);
        } catch (IOException e) {
        }
        if (in != null) {
            // when both files have the same flags, the file can be moved or copied as it is
            if ((in.obscured != obscureDstFile) || (in.compressed != compress) ) {
                // the flags differ, so the contents have to be rewritten
                if (destinationFreeSpace <= srcFile.length()) {
                    throw new Exceptions.NoSpaceLeft();
                }
                copyErrorCheck(srcFile, destFile);
                OutputStreamHolder out = new OutputStreamHolder(destFile, obscureDstFile, compress, null);
                // Reads from the payload stream, already past any marker and decompressed, so the
                // destination gets only the marker chosen by its own holder.
                IOUtils.copyLarge(in.in, out.getBufferedOutputStream(), listener, srcFile.length());
                long extraData = 0;
                if(tag != null) {
                    // The tag goes through the same buffered chain, so it follows the payload and
                    // is compressed too when compress is set.
                    tag.writeTo(out.getBufferedOutputStream());
                    extraData = tag.size();
                }
                out.close();
                in.close();
                long inFileSize = srcFile.length() - (in.obscured ? "obscured".length() : 0);
                long outFileSize = destFile.length() - (obscureDstFile ? "obscured".length() : 0) - extraData;
                // Example: a plain 1000-byte source written obscured with a 20-byte tag gives a
                // 1028-byte file, and 1028 - 8 - 20 = 1000 matches. The check is skipped when
                // compression changes, because gzip output size differs from the input.
                if ((inFileSize != outFileSize) && (in.compressed == compress)) {
                    throw new IOException("Failed to copy full contents from '" + srcFile + "' to '" + destFile + "'");
                } else {
                    if (deleteSrcFile) {
                        deleteFile(srcFile);
                    }
                }
            } else {
                // With matching flags, the space check applies only when Storage.isSameMount
                // reports different mounts for the two parent directories.
                if(destinationFreeSpace <= srcFile.length() && !Storage.isSameMount(srcFile.getParentFile(), destFile.getParentFile())) {
                    throw new Exceptions.NoSpaceLeft();
                }
                // The source stream is closed before FileUtils moves or copies the same file.
                in.close();
                if(deleteSrcFile) {
                    if (tag != null) {
                        // For a move, the tag is appended to the source itself so the moved file
                        // carries it, and the source is changed even though it is about to move.
                        FileOutputStream out = FileUtils.openOutputStream(srcFile, true);
                        tag.writeTo(out);
                        out.flush();
                        out.close();
                    }
                    FileUtils.moveFile(srcFile, destFile, listener);
                    // deleteFile removes the source's directory only if it is now empty, then
                    // keeps walking upward.
                    deleteFile(srcFile.getParentFile());
                } else {
                    if (tag != null) {
                        // append the tag after the copied contents
                        OutputStream out = new FileOutputStream(destFile);
                        FileUtils.copyFile(srcFile, out);
                        tag.writeTo(out);
                        out.flush();
                        out.close();
                    } else {
                        FileUtils.copyFile(srcFile, destFile, listener);
                    }
                }
            }
        } else {
            // the source could not be opened
            destFile = null;
        }
        // May differ from the requested path because of directory repair and uniqueFile; null
        // means the source could not be opened.
        return(destFile);
    }
}
