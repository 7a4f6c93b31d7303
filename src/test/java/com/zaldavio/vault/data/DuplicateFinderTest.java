/*
 * Checks the duplicate finder against real hidden files. Each test gets a fresh vault, writes
 * video files with chosen bytes into gallery folders, registers them with the media provider and
 * hides them through the hide service. It then runs the finder on vault 0 and reads the vault
 * provider's rows back, keyed by the restore path from DCIM on. Of two same-content files in one
 * folder, the older is expected to be flagged deleted and its vault file removed, while a
 * same-content file in another folder and a different file stay.
 */
package com.zaldavio.vault.data;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Environment;

import com.zaldavio.lightspeed.DataTestSupport;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.settings.Settings;
import com.zaldavio.stubs.MediaStoreProvider;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import static com.zaldavio.lightspeed.DataTestSupport.galleryItems;
import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J27: after a sync run, the duplicate finder keeps one copy of each item per restore folder. */
@RunWith(RobolectricTestRunner.class)
public class DuplicateFinderTest {
    private Application app;
    private ContentResolver cr;

    @After
    public void tearDown() throws Exception {
        // Background workers are awaited so none of them runs into the next test's fresh vault.
        DataTestSupport.waitForWorkers();
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        // An empty vault lets hideAll count new rows from a known start.
        DataTestSupport.freshVault(app);
    }

    /** Gallery files hidden into the main vault, as the hide action does. */
    private void hideAll(File... files) throws Exception {
        int before = rows().size();
        // Collection 0 makes the hide go into the main vault.
        Settings.setCurrentCollectionId(0);
        HideService.hideAndQueue(app, galleryItems(cr, files), StaticProgressDialog.build(false, "hiding"));
        // Hiding is queued, so this polls until the rows grow by the number of files.
        waitFor(() -> rows().size() == before + files.length);
    }

    /** Restore path (path column) to {is_deleted, hash != null, _data}. */
    private HashMap<String, Object[]> rows() {
        HashMap<String, Object[]> out = new HashMap<>();
        // Columns are read by position, in the order of this projection.
        Cursor c = cr.query(Provider.getContentUri(), new String[]{"path", "is_deleted", "hash", "_data"}, null, null, null);
        while (c.moveToNext()) {
            String path = c.getString(0);
            // The key keeps the path from DCIM on, e.g. one ending in /DCIM/a/one.mp4 becomes
            // DCIM/a/one.mp4; the value holds is_deleted as an int, the hash blob and the vault
            // file path.
            out.put(path.substring(path.indexOf("/DCIM/") + 1), new Object[]{c.getInt(1), c.getBlob(2), c.getString(3)});
        }
        c.close();
        return out;
    }

    private File galleryFile(String path, byte[] content) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
        // Registered as video/mp4 so galleryItems finds it as a gallery item.
        MediaStoreProvider.addFile(cr, f, "video/mp4");
        return f;
    }

    @Test
    public void keepsTheNewestCopyPerRestoreFolder() throws Exception {
        // Both contents are 3000 bytes and differ only at index 7, so the same-content copies
        // share one hash while four.mp4 has another.
        byte[] same = new byte[3000];
        same[7] = 1;
        byte[] other = new byte[3000];
        other[7] = 2;
        hideAll(galleryFile("DCIM/a/one.mp4", same), galleryFile("DCIM/a/two.mp4", same),
                galleryFile("DCIM/a/four.mp4", other));
        // Hidden later, so it is compared after the pair (an item is compared only with the last
        // one of the same hash).
        hideAll(galleryFile("DCIM/b/three.mp4", same));
        HashMap<String, Object[]> before = rows();
        // one.mp4 is made older than two.mp4 (1000000000000 against 1500000000000 ms), so two.mp4
        // is the newest copy in folder a and is kept.
        new File((String) before.get("DCIM/a/one.mp4")[2]).setLastModified(1000000000000L);
        new File((String) before.get("DCIM/a/two.mp4")[2]).setLastModified(1500000000000L);

        // The finder runs in the background; the wait ends once one.mp4 is flagged deleted.
        DuplicateFinder.start(app, 0);
        waitFor(() -> (Integer) rows().get("DCIM/a/one.mp4")[0] == 1);

        HashMap<String, Object[]> after = rows();
        assertEquals(1, after.get("DCIM/a/one.mp4")[0]);
        assertEquals(0, after.get("DCIM/a/two.mp4")[0]);
        // three.mp4 has the same content but lies in folder b, so it is kept as that folder's
        // copy.
        assertEquals(0, after.get("DCIM/b/three.mp4")[0]);
        assertEquals(0, after.get("DCIM/a/four.mp4")[0]);
        // Every row has a hash after the run.
        for (Object[] row : after.values()) {
            assertNotNull(row[1]);
        }
        // The vault file is removed after the flag is set, so its removal is waited for; the kept
        // copy's file stays.
        waitFor(() -> !new File((String) before.get("DCIM/a/one.mp4")[2]).exists());
        assertFalse(new File((String) before.get("DCIM/a/one.mp4")[2]).exists());
        assertTrue(new File((String) before.get("DCIM/a/two.mp4")[2]).exists());
    }
}
