package com.zaldavio.vault.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zaldavio.lightspeed.DataTestSupport;
import com.zaldavio.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J26: the vault content provider, its counts and its bulk operations. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private Application app;
    private ContentResolver cr;
    private Uri uri;

    @After
    public void tearDown() throws Exception {
        DataTestSupport.waitForWorkers();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        uri = Provider.getContentUri(app);
        Settings.reloadPreferences(app);
    }

    private static ContentValues row(String data, int collection) {
        ContentValues cv = new ContentValues();
        cv.put("path", "/DCIM/" + data);
        cv.put("_data", data);
        cv.put("collection", collection);
        return cv;
    }

    private int count(String selection) {
        Cursor c = cr.query(uri, null, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void countsItemsPerVaultLeavingOutDeletedAndMissing() {
        cr.insert(uri, row("a.vdata", 0));
        cr.insert(uri, row("b.vdata", 0));
        cr.insert(uri, row("c.vdata", 2));
        ContentValues deleted = row("d.vdata", 2);
        deleted.put("is_deleted", 1);
        cr.insert(uri, deleted);
        ContentValues missing = row("e.vdata", 0);
        missing.put("is_missing", 1);
        missing.put("is_SYNCED", 1);
        cr.insert(uri, missing);

        // The query VaultsLoader makes through ContentManager.loadVaultIds.
        Cursor c = cr.query(uri, new String[]{"collection"}, null, null, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(0, c.getInt(c.getColumnIndex("collection")));
        assertEquals(2, c.getInt(c.getColumnIndex("_count")));
        c.moveToNext();
        assertEquals(2, c.getInt(c.getColumnIndex("collection")));
        assertEquals(1, c.getInt(c.getColumnIndex("_count")));
        c.close();

        assertEquals(4, ContentManager.getVaultSize(app));
        assertEquals(1, ContentManager.getSyncedItemTotal(app));
    }

    @Test
    public void bulkInsertDropsOnlyTheRowThatFails() {
        ContentValues[] batch = {row("a.vdata", 0), row("b.vdata", 0), row("a.vdata", 1), row("c.vdata", 0), row("d.vdata", 0)};

        assertEquals(4, cr.bulkInsert(uri, batch));

        assertEquals(4, count(null));
        assertEquals(0, count("collection=1"));
    }

    @Test
    public void flagUpdatesOnManyIdsAreSplit() {
        ContentValues[] batch = new ContentValues[1200];
        int[] ids = new int[batch.length];
        for (int i = 0; i < batch.length; i++) {
            batch[i] = row(i + ".vdata", 0);
            ids[i] = i + 1;
        }
        cr.bulkInsert(uri, batch);

        ContentManager.setMissing(cr, true, ids);

        assertEquals(1200, count("is_missing=1"));
    }

    /** Each delete removes its file, also after an earlier cleanup has ended. */
    @Test
    public void deleteFlagsVaultRowsAndRemovesTheirFiles() throws Exception {
        File a = new File(app.getFilesDir(), "a.vdata");
        File b = new File(app.getFilesDir(), "b.vdata");
        assertTrue(a.createNewFile() && b.createNewFile());
        cr.insert(uri, row(a.getAbsolutePath(), 0));
        cr.insert(uri, row(b.getAbsolutePath(), 0));

        ContentManager.delete(cr, uri, 1);

        assertEquals(1, count("_id=1 and is_deleted=1 and is_SYNCED=0"));
        assertEquals(1, count("is_deleted=0"));
        waitFor("the first file to go", () -> !a.exists());
        ContentManager.delete(cr, uri, 2);
        waitFor("the second file to go", () -> !b.exists());
    }
}
