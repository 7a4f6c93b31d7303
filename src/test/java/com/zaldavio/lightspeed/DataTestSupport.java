package com.zaldavio.lightspeed;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.zaldavio.TestHost;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import static com.zaldavio.TestHost.waitFor;

/** Set-up shared by the data-area tests: a vault on this test's storage, and waiting for workers. */
public class DataTestSupport {

    /**
     * The host's part (TestHost), then Settings and Storage pointed at this test's storage: the app
     * keeps both in statics. Settings applies its edits on its own thread.
     */
    public static void freshVault(Application app) throws Exception {
        TestHost.setUp();
        Settings.reloadPreferences(app);
        Field vaultMounts = Storage.class.getDeclaredField("mountFilesVaultLocations");
        vaultMounts.setAccessible(true);
        vaultMounts.set(null, null);
        Storage.clearCache();
        Provider.getContentUri(app);
        Settings.validateVaultLocation(app);
        waitFor(() -> !Settings.getVaultyLocation().isEmpty());
    }

    /** For @After: a worker thread left running would go on in the next test's provider. */
    public static void waitForWorkers() throws InterruptedException {
        waitFor(() -> !appWorkerRunning());
    }

    private static boolean appWorkerRunning() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : t.getValue()) {
                if (t.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.zaldavio.")
                        && !frame.getClassName().startsWith("com.zaldavio.settings.Settings")) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Gallery items for these files, read from MediaStore as the gallery list reads them. */
    public static ArrayList<MediaItemDetails> galleryItems(ContentResolver cr, File... files) {
        ArrayList<MediaItemDetails> out = new ArrayList<>();
        Uri uri = MediaStore.Files.getContentUri("external");
        for (File f : files) {
            Cursor c = cr.query(uri, null, "_data=?", new String[]{f.getAbsolutePath()}, null);
            while (c.moveToNext()) {
                out.add(MediaItemDetails.getFromCursor(c, new DatabaseHelper.MediaColumnIndex(c), uri));
            }
            c.close();
        }
        return out;
    }

    /** The _data of the live rows of one vault. */
    public static ArrayList<String> vaultFiles(Application app, int collection) {
        ArrayList<String> out = new ArrayList<>();
        Cursor c = ContentManager.queryVault(app, null, collection, null, null);
        while (c.moveToNext()) {
            out.add(c.getString(c.getColumnIndex("_data")));
        }
        c.close();
        return out;
    }
}
