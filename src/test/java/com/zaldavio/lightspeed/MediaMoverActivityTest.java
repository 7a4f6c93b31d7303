/*
 * Robolectric tests of MediaMoverActivity taking send and send-multiple intents and moving the
 * streamed files into a vault. setUp builds a fresh vault and a user past the wizard with a
 * password, waiting until Settings shows both. Each test builds the activity from an intent and
 * waits for it to finish itself. The vault rows are then polled through vaultFiles, since they can
 * land after the activity is done. The @After step waits for app threads to end, so a move cannot
 * run on into the next test.
 */
package com.zaldavio.lightspeed;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.zaldavio.TestHost;
import com.zaldavio.settings.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static com.zaldavio.lightspeed.DataTestSupport.vaultFiles;
import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J18 (hiding part): media shared from another app is hidden into the vault chosen at login. */
@RunWith(RobolectricTestRunner.class)
public class MediaMoverActivityTest {
    private Application app;
    private File ext;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ext = Environment.getExternalStorageDirectory();
        DataTestSupport.freshVault(app);
        // A vault set up earlier: password set, first-run wizard done.
        Settings.setDoFirstRunWizard(false);
        Settings.setPassword("1234");
        // Both values are polled, so the activity never starts with the settings from before.
        waitFor(() -> Settings.isPasswordSet() && !Settings.getDoFirstRunWizard());
    }

    @After
    public void tearDown() throws Exception {
        DataTestSupport.waitForWorkers();
    }

    /** The content Uri another app shares for a gallery image. */
    private Uri galleryImage(String name) throws Exception {
        File f = TestHost.addImage(new File(ext, "Download/" + name));
        // The query expects a MediaStore row for this path; moveToFirst is not checked, so a
        // missing row fails at getString.
        Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{f.getAbsolutePath()}, null);
        c.moveToFirst();
        // Appending the row id to the images Uri gives the per-item content Uri that a gallery app
        // would share.
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0));
        c.close();
        return uri;
    }

    @Test
    public void sharedImageIsHiddenAtOnceWhenNoPasswordIsAskedForHiding() throws Exception {
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, galleryImage("a.jpg"));

        MediaMoverActivity activity = Robolectric.buildActivity(MediaMoverActivity.class, send).setup().get();
        // The activity finishes on its own here, since no password is asked for before hiding.
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.press_back_to_refresh_gallery), ShadowToast.getTextOfLatestToast());
        waitFor(() -> vaultFiles(app, 0).size() == 1);
        assertEquals(1, vaultFiles(app, 0).size());
        // The shared gallery file is removed from Download once it is hidden.
        assertFalse(new File(ext, "Download/a.jpg").exists());
    }

    @Test
    public void sharedItemsGoToTheSubVaultWhosePasswordWasEntered() throws Exception {
        SparseArray<String> vaults = new SparseArray<>();
        // One sub vault, id 2, with its own password; it must show in Settings before the intent
        // is sent.
        vaults.put(2, "5678");
        Settings.setVaults(vaults);
        waitFor(() -> Settings.getVaults().size() == 1);
        File video = new File(ext, "Movies/clip.mp4");
        video.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(video)) {
            // 300 zero bytes: the contents do not matter, only that a real file exists.
            out.write(new byte[300]);
        }
        ArrayList<Uri> streams = new ArrayList<>();
        streams.add(galleryImage("b.jpg"));
        // A content Uri and a plain file Uri in one send, so both kinds go through the same move.
        streams.add(Uri.fromFile(video));
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);

        MediaMoverActivity activity = Robolectric.buildActivity(MediaMoverActivity.class, send).setup().get();
        // After the main looper idles, the activity is still open, waiting for a password.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("waits for the password", activity.isFinishing());
        assertEquals(0, vaultFiles(app, 2).size());

        // What the password screen calls once a sub-vault's password is entered.
        activity.onSubVaultPasswordVerified(2);
        // The items then go to vault 2 and none to vault 0, and the video file is removed.
        waitFor(activity::isFinishing);

        assertTrue(activity.isFinishing());
        waitFor(() -> vaultFiles(app, 2).size() == 2);
        assertEquals(2, vaultFiles(app, 2).size());
        assertEquals(0, vaultFiles(app, 0).size());
        assertFalse(video.exists());
    }

    @Test
    public void fileInsideTheAppDataDirIsNotHidden() throws Exception {
        // A file in the app's own data dir, shared back to the app by a file Uri.
        File own = new File(app.getApplicationInfo().dataDir, "files/own.jpg");
        own.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(own)) {
            out.write(new byte[100]);
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(own));

        MediaMoverActivity activity = Robolectric.buildActivity(MediaMoverActivity.class, send).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(app.getString(R.string.some_items_cant_be_vaulted), ShadowToast.getTextOfLatestToast());
        // The file stays in place and vault 0 gets nothing; the toast reports it as not hidden.
        assertTrue(own.exists());
        assertEquals(0, vaultFiles(app, 0).size());
    }

    /** Another app's provider that refuses to be read, as one does without a granted Uri permission. */
    public static class RefusingProvider extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            throw new SecurityException("Permission Denial");
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, android.content.ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void anItemThatCannotBeReadIsReportedAsNotHidden() throws Exception {
        // Binds the com.other.gallery authority to RefusingProvider, so reading item 7 throws a
        // SecurityException.
        Robolectric.setupContentProvider(RefusingProvider.class, "com.other.gallery");
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.other.gallery/items/7"));

        MediaMoverActivity activity = Robolectric.buildActivity(MediaMoverActivity.class, send).setup().get();
        waitFor(activity::isFinishing);

        assertEquals(app.getString(R.string.some_items_cant_be_vaulted), ShadowToast.getTextOfLatestToast());
        // The activity still finishes, with the same toast as for other items it could not hide,
        // and the vault stays empty.
        assertEquals(0, vaultFiles(app, 0).size());
    }
}
