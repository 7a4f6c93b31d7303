package com.zaldavio;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.zaldavio.stubs.MediaStoreProvider;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host's part in tests: the storage's size, a memory card, a phone's memory class, the
 * media provider and its rows. (The GPU is the test-side EGL stand-in, com.google.android.gles_jni.EGLImpl.)
 */
public class TestHost {

    public static void setUp() {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryClass(256);
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
    }

    /** Marks the tests of a device with a memory card: the build gives their JVM the card as SECONDARY_STORAGE. */
    public interface Card {
    }

    /** A Card test's memory card, emptied, with a StatFs size (that of the internal storage). */
    public static File card() throws IOException {
        File card = new File(System.getenv("SECONDARY_STORAGE"));
        FileUtils.deleteDirectory(card);
        ShadowStatFs.registerStats(card, 1000000, 500000, 500000);
        return card;
    }

    /** Writes a small JPEG to the file and adds its MediaStore row, as the camera and the media scanner would. */
    public static File addImage(File file) throws IOException {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaStoreProvider.addFile(RuntimeEnvironment.getApplication().getContentResolver(), file, "image/jpeg");
        return file;
    }

    /**
     * Runs the UI thread and its clock while the app's threads work, until the condition holds; fails
     * after two minutes of wall-clock time, long enough for a busy two-core machine, and then says what
     * each thread was doing.
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        StringBuilder threads = new StringBuilder();
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            threads.append("\n\"").append(thread.getKey().getName()).append("\" ").append(thread.getKey().getState());
            for (StackTraceElement frame : thread.getValue()) {
                if (!frame.getClassName().startsWith("java.lang.invoke.")) { // Robolectric's dispatch
                    threads.append("\n    at ").append(frame);
                }
            }
        }
        fail("timed out waiting for " + what + "; the threads:" + threads);
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor("a condition", condition);
    }

    /**
     * Waits for the dialog a test means among the shown ones: of that class, with one of the texts (none: any)
     * as its title, message or a list item. The latest such one is returned, whatever came up after it (the
     * licence check's own dialogs can come up at any time). The time-out names the dialogs shown.
     */
    public static <T extends Dialog> T dialog(Class<T> type, String... texts) throws InterruptedException {
        try {
            waitFor(type.getSimpleName() + " " + Arrays.toString(texts), () -> shown(type, texts) != null);
        } catch (AssertionError e) {
            List<String> shown = new ArrayList<>();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                shown.add(dialog.getClass().getSimpleName() + (dialog.isShowing() ? " " : " (gone) ") + texts(dialog));
            }
            throw new AssertionError(e.getMessage() + "; shown: " + shown);
        }
        return shown(type, texts);
    }

    private static <T extends Dialog> T shown(Class<T> type, String... texts) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && type.isInstance(dialog)
                    && (texts.length == 0 || texts(dialog).stream().anyMatch(Arrays.asList(texts)::contains))) {
                return type.cast(dialog);
            }
        }
        return null;
    }

    private static List<String> texts(Dialog dialog) {
        List<String> texts = new ArrayList<>();
        if (dialog instanceof AlertDialog) {
            ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
            texts.add(String.valueOf(alert.getTitle()));
            texts.add(String.valueOf(alert.getMessage()));
            ListView list = ((AlertDialog) dialog).getListView();
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                texts.add(String.valueOf(list.getAdapter().getItem(i)));
            }
        }
        return texts;
    }
}
