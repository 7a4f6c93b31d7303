package com.zaldavio.vault.helpers;

import android.app.Application;
import android.os.Environment;

import com.zaldavio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.GZIPOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The file and storage rules the hide, unhide, share and scan jobs rest on. */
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
    public void copyRewritesTheHeaderAndNeverOverwrites() throws Exception {
        byte[] body = "picture".getBytes();
        File src = write(new File(dir, "a.jpg"), body);
        File taken = write(new File(dir, "vault/x.vdata"), new byte[1]);

        File out = FileHelper.copyFile(src, taken, true, null);

        assertEquals(new File(dir, "vault/x1.vdata"), out);
        assertEquals(1, taken.length());
        assertArrayEquals(body, read(FileHelper.InputStreamHolder.getInputstreamHolder(out)));
        assertEquals(8 + body.length, out.length());

        File back = FileHelper.moveFile(out, new File(dir, "DCIM/b.jpg"), false, null, null);
        assertFalse(out.exists());
        assertEquals(body.length, back.length());
    }

    @Test
    public void pathRules() throws Exception {
        assertEquals("/sd/a b/c.jpg", FileHelper.getValidFilePath("/sd/a: b?/c.jpg"));
        assertEquals("hidden.jpg", FileHelper.getValidFileName(".hidden.jpg"));
        assertEquals("clip.mp4", FileHelper.unhideExtension("clip.mp4.bin"));
        assertEquals("clip.bin", FileHelper.unhideExtension("clip.bin"));
        write(new File(dir, "a.tar.gz"));
        write(new File(dir, "a1.tar.gz"));
        assertEquals(new File(dir, "a2.tar.gz"), FileHelper.uniqueFile(new File(dir, "a.tar.gz")));
    }

    @Test
    public void appStorageIsAVaultLocationOnlyWithABackupSubscription() throws Exception {
        Field vaultMounts = Storage.class.getDeclaredField("mountFilesVaultLocations");
        vaultMounts.setAccessible(true);
        vaultMounts.set(null, null);
        Storage.clearCache();

        assertEquals(Storage.getWritableMountFiles(app), Storage.getWritableVaultFiles(app));
        assertFalse(Storage.getWritableVaultFiles(app).contains(app.getExternalFilesDirs(null)[0]));
        assertEquals(Storage.WriteMode.NORMAL, Storage.getWriteMode(app.getContentResolver(), dir));
    }
}
