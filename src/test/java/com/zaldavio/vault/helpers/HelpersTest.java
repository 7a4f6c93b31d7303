package com.zaldavio.vault.helpers;

import android.app.Application;
import android.content.ContentResolver;
import android.os.Environment;

import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.zaldavio.TestHost;
import com.zaldavio.store.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The vault file format and the storage gate the hide, share and scan jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        dir = new File(Environment.getExternalStorageDirectory(), "work");
        dir.mkdirs();
    }

    private static File write(File f, byte[]... parts) throws Exception {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            for (byte[] part : parts) {
                out.write(part);
            }
        }
        return f;
    }

    private static byte[] read(FileHelper.InputStreamHolder holder) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileHelper.copyStream(holder.in, out);
        holder.close();
        return out.toByteArray();
    }

    @Test
    public void vaultStreamsSkipTheHeaderOrUnzip() throws Exception {
        byte[] body = "some picture bytes".getBytes();
        File obscured = write(new File(dir, "o.vdata"), "obscured".getBytes(), body);
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(body);
        }
        File compressed = write(new File(dir, "c.vdata"), "compress".getBytes(), zipped.toByteArray());
        File plain = write(new File(dir, "p.jpg"), body);
        File tiny = write(new File(dir, "t.jpg"), "obscu".getBytes());

        assertArrayEquals(body, read(FileHelper.InputStreamHolder.getInputstreamHolder(obscured)));
        assertArrayEquals(body, read(FileHelper.InputStreamHolder.getInputstreamHolder(compressed)));
        assertArrayEquals(body, read(FileHelper.InputStreamHolder.getInputstreamHolder(plain)));
        assertArrayEquals("obscu".getBytes(), read(FileHelper.InputStreamHolder.getInputstreamHolder(tiny)));
    }

    @Test
    public void appStorageIsAVaultLocationOnlyWithABackupSubscription() throws Exception {
        File appStorage = app.getExternalFilesDirs(null)[0];
        // The host's part: the app's own external directory on a volume of its own.
        ShadowStatFs.registerStats(appStorage, 2000, 1000, 1000);
        Field vaultMounts = Storage.class.getDeclaredField("mountFilesVaultLocations");
        vaultMounts.setAccessible(true);
        vaultMounts.set(null, null);

        assertFalse(Storage.getWritableVaultFiles(app).contains(appStorage));

        Inventory owned = new Inventory();
        owned.addPurchase(new Purchase("subs", "{\"productId\":\"backup_subscription_4\"}", ""));
        Store.loadInventory(owned);
        vaultMounts.set(null, null);
        assertTrue(Storage.getWritableVaultFiles(app).contains(appStorage));
    }

    /** At start several threads probe the same storage: each finds it writable, or the storage is left out. */
    @Test
    public void aStorageProbedFromTwoThreadsAtOnceIsWritableForBoth() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        File probe = new File(Environment.getExternalStorageDirectory(), "sanotehusnthe");
        ExecutorService threads = Executors.newFixedThreadPool(2);
        for (int i = 0; i < 500; i++) {
            Storage.clearWriteModeCache();
            CyclicBarrier start = new CyclicBarrier(2);
            Callable<Storage.WriteMode> write = () -> {
                start.await();
                return Storage.getWriteMode(resolver, probe);
            };
            for (Future<Storage.WriteMode> mode : threads.invokeAll(Arrays.asList(write, write))) {
                assertEquals(Storage.WriteMode.NORMAL, mode.get());
            }
        }
        threads.shutdown();
    }

    /** The share folder's clean-up keeps the folder it was asked to keep, and what lies above it. */
    @Test
    public void aKeptFolderStaysWhenItsLastSubfolderEmpties() throws Exception {
        File kept = new File(dir, "share");
        write(new File(kept, "sub/old.jpg"), new byte[1]);

        assertTrue(FileHelper.deleteTree(kept, 0, false, true));

        assertFalse(new File(kept, "sub").exists());
        assertTrue(kept.isDirectory());
        assertTrue(dir.isDirectory());
    }

    /** The rename field's filter keeps styled text, as a keyboard types it, and cleans only the new chunk. */
    @Test
    public void theFileNameFilterKeepsStyledTextAndDropsForbiddenCharacters() {
        android.text.SpannableStringBuilder typed = new android.text.SpannableStringBuilder("xHoliday:1");
        assertEquals("Holiday1", FileHelper.windowsFilenameFilter.filter(typed, 1, typed.length(),
                new android.text.SpannableString(""), 0, 0).toString());
    }
}
