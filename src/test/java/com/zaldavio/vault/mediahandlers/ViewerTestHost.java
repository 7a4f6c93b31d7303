package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.wellenor.vaultypro.Login;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.stubs.MediaStoreProvider;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.zoom.ImageZoomView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer tests' steps: a vault with gallery items hidden into it, the viewer opened on one, touches. */
public class ViewerTestHost {

    public static final File CAMERA = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    public static final File TRIP = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");

    /**
     * The host's part beyond TestHost: no .nomedia at the root (a run as root logs there before the
     * vault location is known; it breaks unhide paths).
     */
    public static void setUpHost() throws Exception {
        new File("/.nomedia").delete();
    }

    /** Puts the images on the storage, starts the launcher (no password, no wizard): the vault. */
    public static MainActivity startVault(File... images) throws Exception {
        setUpHost();
        AlbumsTestHost.prepare(images);
        return (MainActivity) follow(Robolectric.buildActivity(Login.class).setup().get());
    }

    /** Starts the activity the given one started, as the host would. */
    public static Activity follow(Activity from) throws Exception {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    public static File addPicture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return addFile(file, "image/jpeg");
    }

    /** Writes the data (if any) and adds the file's MediaStore row, as the media scanner would. */
    public static File addFile(File file, String mime, byte... data) throws Exception {
        if (data.length > 0) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
        MediaStoreProvider.addFile(RuntimeEnvironment.getApplication().getContentResolver(), file, mime);
        return file;
    }

    /** Hides the count gallery items into the vault and opens the viewer on its first album's item at position. */
    public static ZoomPagerFragment openViewer(MainActivity vault, int count, int position) throws Exception {
        AlbumsTestHost.hideGallery(count);
        setUpHost();
        // The importer thread may add the rows in more than one batch: in the end the first album holds them all.
        waitFor("the first album's " + count + " items", () -> vault.getAlbumsList() != null
                && !vault.getAlbumsList().isEmpty() && vault.getAlbumsList().get(0).getSize() == count);
        openAlbum(vault);
        return openItem(vault, count, position);
    }

    /** Taps the first album ("All items" when there are several). */
    public static void openAlbum(MainActivity screen) throws InterruptedException {
        tapCell(screen, 1, 0);
        waitFor("the album", () -> screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof AlbumViewerFragment);
    }

    /** Taps the album's item at position, once count items show, and waits for the viewer. */
    public static ZoomPagerFragment openItem(MainActivity screen, int count, int position) throws Exception {
        tapCell(screen, count, position);
        waitFor("the viewer", () -> viewer(screen) != null && viewer(screen).pager != null
                && ZoomPagerFragment.publicAdapter.getCurrent() != null);
        return viewer(screen);
    }

    private static void tapCell(Activity screen, int count, int position) throws InterruptedException {
        waitFor(count + " cells", () -> screen.findViewById(R.id.grid_view) != null
                && screen.findViewById(R.id.grid_view).isShown()
                && ((AbsListView) screen.findViewById(R.id.grid_view)).getChildCount() >= count);
        AbsListView cells = (AbsListView) screen.findViewById(R.id.grid_view);
        cells.performItemClick(cells.getChildAt(position), position, 0);
        waitFor("the UI", () -> true);
    }

    public static void clickMenu(MainActivity activity, int id) throws InterruptedException {
        Menu menu = activity.getToolbar().getMenu();
        waitFor("menu item " + id, () -> menu.findItem(id) != null);
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        waitFor("the UI", () -> true);
    }

    /** The vault's rows, as the app reads them. */
    public static ArrayList<MediaItemDetails> vaultRows() {
        Cursor c = ContentManager.queryVault(RuntimeEnvironment.getApplication(), null, null, null, null);
        DatabaseHelper.MediaColumnIndex index = new DatabaseHelper.MediaColumnIndex(c);
        ArrayList<MediaItemDetails> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(MediaItemDetails.getFromCursor(c, index));
        }
        c.close();
        return rows;
    }

    public static MediaItemDetails vaultRow(String name) {
        return vaultRows().stream().filter(row -> row.getName().equals(name)).findFirst().orElse(null);
    }

    public static ZoomPagerFragment viewer(MainActivity screen) {
        Object shown = screen.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        return shown instanceof ZoomPagerFragment ? (ZoomPagerFragment) shown : null;
    }

    /** Turns the viewer's pages to the item with the given name. */
    public static void showItem(MainActivity screen, String name) throws InterruptedException {
        for (int i = 0; i < ZoomPagerFragment.publicAdapter.getCount(); i++) {
            if (ZoomPagerFragment.publicAdapter.getMediaItem(i).getName().equals(name)) {
                viewer(screen).pager.setCurrentItem(i, false);
            }
        }
        waitFor(name, () -> name.equals(subtitle(screen)));
    }

    /** The zoom view of the page shown. */
    public static ImageZoomView image() {
        return (ImageZoomView) ZoomPagerFragment.publicAdapter.getCurrent().findViewById(R.id.imageView);
    }

    public static String subtitle(MainActivity screen) {
        return ((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.subtitle))
                .getText().toString();
    }

    /** A one-finger tap at (x, y); time is when it goes down. */
    public static void tapAt(View view, long time, float x, float y) {
        touch(view, time, MotionEvent.ACTION_DOWN, x, y);
        touch(view, time + 50, MotionEvent.ACTION_UP, x, y);
    }

    public static void touch(View view, long time, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
