package com.velrenix;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;

import com.google.api.services.drive.DriveScopes;
import com.velrenix.drive.FakeDrive;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.AreaATestSupport;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.Scanners;
import com.zaldavio.settings.Settings;
import com.zaldavio.stubs.MediaStoreProvider;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.data.Provider;
import com.zaldavio.vault.helpers.Storage;
import com.zaldavio.vault.mediahandlers.MediaItem;
import com.zaldavio.vault.mediahandlers.MediaItemDetails;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.zaldavio.TestHost.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for backup tests: a Google account with a Drive token, Wi-Fi, a charging
 * battery, the start-up scan done, the account chosen for backup, the Drive fake, sync status
 * broadcasts kept, and a sync run started as the sync manager starts one.
 */
public abstract class SyncHost {
    public static final Account ACCOUNT = new Account("user@example.com", "com.google");

    protected Application app;
    protected ContentResolver cr;
    protected FakeDrive drive;
    protected final List<Integer> statuses = Collections.synchronizedList(new ArrayList<Integer>());

    @Before
    public void setUpHost() throws Exception {
        TestHost.setUp();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        shadowOf(Looper.getMainLooper()).idle();
        drive = new FakeDrive();
        shadowOf(AccountManager.get(app)).addAccount(ACCOUNT);
        AccountManager.get(app).setAuthToken(ACCOUNT, "oauth2:" + DriveScopes.DRIVE, "token-1");
        // Preferences are kept per process: each test starts from none.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().clear().commit();
        Settings.reloadPreferences(app);
        Settings.setDriveAccount(ACCOUNT.name);
        Provider.getContentUri(app);
        // Each test is a new process, on storage of its own: the sync adapter and the list of vault
        // mounts, which the app keeps in statics, are made anew.
        for (Field kept : new Field[]{SyncService.class.getDeclaredField("sSyncAdapter"),
                Storage.class.getDeclaredField("mountFilesVaultLocations")}) {
            kept.setAccessible(true);
            kept.set(null, null);
        }
        Storage.clearCache();
        Scanners.runScanners(app, true); // as at the app's start; it picks the vault location
        waitFor(() -> !Settings.getVaultyLocation().isEmpty());
        AreaATestSupport.settle(); // the new location's full-scan request, which the next scan completes
        Scanners.runScanners(app, false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        battery(90, BatteryManager.BATTERY_PLUGGED_AC);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("extra_update_sync_status_type", -1));
            }
        }, new IntentFilter(SyncStatusBroadcastReceiver.ACTION_UPDATE_SYNC_STATUS));
    }

    @After
    public void tearDownHost() {
        drive.stop();
    }

    protected void battery(int level, int plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Binds SyncService and tells its adapter binder to sync, as the sync manager does; returns when the run
     * has finished, the status broadcasts it sent are delivered and the settings it wrote are applied.
     */
    protected void runSync(Account account) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        final boolean[] finished = new boolean[1];
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                finished[0] = true;
            }
        }, Provider.getProviderAuthority(app), account, new Bundle());
        waitFor(() -> finished[0]);
        AreaATestSupport.settle();
    }

    /** Hides a new gallery image into vault 0 the way the Hide action does; returns its vault file. */
    protected File hide(String name, int color) throws Exception {
        return hide(name, jpeg(color), "image/jpeg");
    }

    /** Hides a new gallery file of the given content and mime type (an image or a video) into vault 0. */
    protected File hide(String name, byte[] content, String mime) throws Exception {
        File image = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), content);
        MediaStoreProvider.addFile(cr, image, mime);
        Uri uri = mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        ArrayList<MediaItemDetails> items = new ArrayList<>();
        try (Cursor c = cr.query(uri, null, "_data=?", new String[]{image.getPath()}, null)) {
            c.moveToFirst();
            items.add(MediaItemDetails.getFromCursor(c, new DatabaseHelper.MediaColumnIndex(c), uri));
        }
        Settings.setCurrentCollectionId(0);
        HideService.hideAndQueue(app, items, StaticProgressDialog.build(false, ""));
        final File[] file = new File[1];
        waitFor(() -> {
            try (Cursor c = cr.query(Provider.getContentUri(app), new String[]{"_data"}, "path LIKE ?", new String[]{"%" + name}, null)) {
                return c.moveToFirst() && (file[0] = new File(c.getString(0))).exists();
            }
        });
        return file[0];
    }

    /** The vault row of a file: restore path, synced flag, deleted flag; null when none. */
    protected String[] row(File file) {
        try (Cursor c = cr.query(Provider.getContentUri(app), new String[]{"path", "is_SYNCED", "is_deleted"},
                "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2)} : null;
        }
    }

    protected MediaItem item(File file) {
        try (Cursor c = cr.query(Provider.getContentUri(app), null, "_data=?", new String[]{file.getAbsolutePath()}, null)) {
            c.moveToFirst();
            return new MediaItem(c, new DatabaseHelper.MediaColumnIndex(c));
        }
    }

    protected static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
