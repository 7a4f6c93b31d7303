/*
 * Keeps a timestamped text log in two places, an internal file in the app's files directory and a
 * hidden file under the vault folder, and lets callers read, copy for e-mail or merge it. addLine
 * stamps each entry and hands it to writeLine on a low-priority background thread, which appends
 * it to both files. The fixed-width date prefix is what moveAndMergeLogsAsNeeded depends on. It
 * orders lines by plain string comparison and treats lines without the prefix as continuations of
 * the entry above. The ToEmail methods copy a log into the share location, and
 * getInternalLog/getExternalLog read a whole log into one string.
 */
package com.zaldavio.vault.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.format.DateFormat;

import com.github.droidfu.App;
import com.zaldavio.lightspeed.Exceptions;
import com.zaldavio.settings.Settings;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FileUtils;

public class LogFileHelper {

    /**
     * The same name is reused for the temporary merge file in the mistagged location, so that file
     * is hidden too.
     */
    public final static String EXTERNAL_LOG_FILENAME = ".nomedia";

    public static void addLine(final String line) {

        // The timestamp is taken on the calling thread, so it records when addLine was called, not
        // when the write happens. Its zero-padded fixed-width fields make string order match time
        // order, which the merge relies on.
        final String newLine = DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis()) + " " + line + "\n";

        // Each call starts its own thread, so the file I/O never runs on the caller's thread.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each file is opened and appended separately, so a failure writing one (for
                // example a missing vault folder) does not stop the write to the other.
                writeLine(getInternalLogFile(App.getContext()), newLine);
                writeLine(getExternalLogFile(App.getContext()), newLine);
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();

    }

    /**
     * The external log file is inside the vaulty folder, stored in the invisible .nomedia file
     */
    public static File getExternalLogFile(Context context) {
        return new File(Settings.getVaultyFile(context), EXTERNAL_LOG_FILENAME);
    }

    /**
     * Copies the external log to externalLog.txt in the share location and returns whatever
     * copyFile returns, or null if the copy throws.
     */
    public static File getExternalLogFileToEmail(Context context) {
        File out = null;
        File orig = getExternalLogFile(context);
        File copy = new File(Settings.getShareLocation(), "externalLog.txt");

        if (orig != null) {
            try {
                copy = FileHelper.copyFile(orig, copy, false, null);
            } catch (Exceptions.NoSpaceLeft e) {
                e.printStackTrace();
                // Returning null on a full disk tells the caller there is no file to attach.
                return out;
            } catch (IOException e) {
                e.printStackTrace();
                return out;
            }
        }
        out = copy;
        return out;
    }

    /**
     * The internal log file is stored in the data dir of Vaulty's internal memory
     */
    public static File getInternalLogFile(Context context) {

        ContextWrapper cw = new ContextWrapper(context);
        File dirFile = cw.getFilesDir();
        return new File(dirFile, "internalLog.txt");

    }


    /**
     * Same as the external variant, but copies the internal log to internalLog.txt in the share
     * location.
     */
    public static File getInternalLogFileToEmail(Context context) {
        File out = null;
        File orig = getInternalLogFile(context);
        File copy = new File(Settings.getShareLocation(), "internalLog.txt");

        if (orig != null) {
            try {
                copy = FileHelper.copyFile(orig, copy, false, null);
            } catch (Exceptions.NoSpaceLeft e) {
                e.printStackTrace();
                return out;
            } catch (IOException e) {
                e.printStackTrace();
                return out;
            }
        }
        out = copy;
        return out;
    }

    /**
     * Opens the file in append mode, so earlier entries are kept; an IOException is printed and
     * that line is dropped.
     */
    private static void writeLine(File file, String line) {
        FileWriter fw;
        try {
            fw = new FileWriter(file, true);
            fw.write(line);
            fw.flush();
            fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * If both logs exist, they are merged into a temporary file in the mistagged location, which
     * then replaces the target log. The external file is left in place. If only the external log
     * exists, it is moved to the target path. If only the target log exists, nothing happens.
     */
    public static void moveAndMergeLogsAsNeeded(Context context, File targetLogFile) {
        File externalLogFile = getExternalLogFile(context);
        boolean external = externalLogFile.exists();
        boolean target = targetLogFile.exists();

        if (target && external) {
            try {
                File outputFile = new File(Settings.getMistaggedLocation(context), EXTERNAL_LOG_FILENAME);
                FileWriter fr = new FileWriter(outputFile);
                BufferedWriter bw = new BufferedWriter(fr);
                BufferedReader externalReader = new BufferedReader(new FileReader(externalLogFile));
                BufferedReader targetReader = new BufferedReader(new FileReader(targetLogFile));
                String externalLine = externalReader.readLine();
                String targetLine = targetReader.readLine();

                // Two-way merge of two time-ordered logs, like the merge step of merge sort; the
                // loop runs until both readers reach end of file.
                while (targetLine != null || externalLine != null) {


                    // Once one file is exhausted, the rest of the other is copied as is.
                    if (targetLine == null) {
                        bw.write(externalLine + "\n");
                        externalLine = externalReader.readLine();
                    } else if (externalLine == null) {
                        bw.write(targetLine + "\n");
                        targetLine = targetReader.readLine();
                    } else {
                        // Example: an external line "… 10:00:00 a" against a target line "…
                        // 09:00:00 b" with the same date part gives comparison > 0, so the target
                        // entry is written first.
                        int comparison = externalLine.compareTo(targetLine);
                        if (comparison < 0) {
                            // Writes the earlier entry together with any following lines that do
                            // not start with a date, so multi-line entries are not split by the
                            // merge.
                            do {
                                bw.write(externalLine + "\n");
                                externalLine = externalReader.readLine();
                            } while (externalLine != null && !externalLine.matches("\\d{4}-\\d{2}-\\d{2}.*"));
                        } else if (comparison > 0) {
                            do {
                                bw.write(targetLine + "\n");
                                targetLine = targetReader.readLine();
                            } while (targetLine != null && !targetLine.matches("\\d{4}-\\d{2}-\\d{2}.*"));
                        } else {
                            // Identical lines are written once and both readers advance, so
                            // entries present in both files are not duplicated.
                            bw.write(targetLine + "\n");
                            externalLine = externalReader.readLine();
                            targetLine = targetReader.readLine();
                        }
                    }


                }
                // Closing flushes the buffered output before the merged file replaces the target.
                bw.close();
                // The target is deleted first so that moveFile can place the merged file at its
                // path.
                targetLogFile.delete();
                FileUtils.moveFile(outputFile, targetLogFile, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (external) {
            try {
                // With only the external log present it is moved, so it no longer exists at its
                // old path afterwards.
                FileUtils.moveFile(externalLogFile, targetLogFile, null);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    public static String getExternalLog(Context context) {
        // This placeholder is returned when reading fails for any reason, for example when the log
        // has not been created yet.
        String out = "unable to convert log to string";
        try {
            out = getStringFromFile(getExternalLogFile(context));
        } catch (Exception e) {

        }
        return out;
    }

    public static String getInternalLog(Context context) {
        String out = "unable to convert log to string";
        try {
            out = getStringFromFile(getInternalLogFile(context));
        } catch (Exception e) {

        }
        return out;
    }

    /**
     * Every line, the last one included, is re-terminated with \r\n whatever the original
     * separators were; an empty stream gives an empty string.
     */
    private static String convertStreamToString(InputStream is) throws Exception {

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\r\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Any error from opening or reading propagates; getInternalLog and getExternalLog catch it.
     */
    private static String getStringFromFile(File file) throws Exception {
        FileInputStream fin = new FileInputStream(file);
        String ret = convertStreamToString(fin);
        //Make sure you close all streams.
        fin.close();
        return ret;
    }

}
