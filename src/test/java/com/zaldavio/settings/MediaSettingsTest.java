package com.zaldavio.settings;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Environment;
import android.preference.Preference;

import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.AreaATestSupport;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.settings.SettingsTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J31: the Media screen: rescan, recovery of corrupted files and the storage options. */
@RunWith(RobolectricTestRunner.class)
public class MediaSettingsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        logIn();
        app = RuntimeEnvironment.getApplication();
    }

    private int itemsInMainVault() {
        Cursor cursor = ContentManager.queryVault(app, null, 0, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** The items are in the vault and the scan after it has said it is done. */
    private boolean scanned(int items) {
        return itemsInMainVault() == items
                && app.getString(R.string.scan_completed).equals(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rescan finds a vault file the vault's list lacks and says when it is done; a long press
     * re-imports the files left in the vault's temp folder, and tiny ones are dropped.
     */
    @Test
    public void rescanAndLongPressRecoverCorruptedFiles() throws Exception {
        File image = TestHost.addImage(new File(Environment.getExternalStorageDirectory(), "DCIM/x.jpg"));
        new MediaItem(image).vault(app.getContentResolver(), 0, null);
        assertEquals(0, itemsInMainVault());
        MediaSettingsActivity media = open(MediaSettingsActivity.class);
        tap(media, "scan");
        waitFor(() -> scanned(1));

        File temp = Settings.getMistaggedLocation(app);
        File whole = TestHost.addImage(new File(temp, "a"));
        File tiny = new File(temp, "b");
        try (FileOutputStream out = new FileOutputStream(tiny)) {
            out.write(new byte[10]);
        }
        ShadowToast.reset();
        longPress(media, "scan");
        waitFor(() -> scanned(2));
        assertFalse(whole.exists());
        assertFalse(tiny.exists());
    }

    /** A progress dialog moves to the screen resumed next; the one left behind is cancelled. */
    @Test
    public void progressDialogLeftBehindIsCancelled() throws Exception {
        open(MediaSettingsActivity.class);
        StaticProgressDialog.ProgressDialogDetails progress = StaticProgressDialog.build(true, "working").update();
        AreaATestSupport.idle();
        Dialog left = ShadowDialog.getLatestDialog();
        assertTrue(left.isShowing());

        open(SettingsActivity.class);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(left.isShowing());
        progress.close();
    }

    /** The album, player and location options; a lone storage leaves no default to choose. */
    @Test
    public void storageAndPlaybackOptions() throws Exception {
        final MediaSettingsActivity media = open(MediaSettingsActivity.class);
        assertNull(media.findPreference("default_unvault_mount"));

        tap(media, "show_all_items_album");
        tap(media, "use_default_media_player");
        assertFalse(Settings.getShowAllItemsAlbum());
        assertFalse(Settings.getUseDefaultMediaPlayer());

        final Preference location = media.findPreference("vault_location");
        assertEquals(Settings.getVaultyLocation(), location.getSummary());
        waitFor(location::isEnabled);
        assertEquals(app.getString(R.string.pref_vault_location), location.getTitle());
        tap(media, "vault_location");
        TestHost.dialog(AlertDialog.class, app.getString(R.string.dialog_title_select_vault_location));
    }
}
