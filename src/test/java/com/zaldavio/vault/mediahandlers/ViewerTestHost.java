package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.stubs.MediaStoreProvider;
import com.zaldavio.vault.data.ContentManager;
import com.zaldavio.vault.data.DatabaseHelper;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;
import com.zaldavio.vault.zoom.ImageZoomView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The viewer tests' steps: a vault with gallery items hidden into it, the viewer opened on one, touches. */
public class ViewerTestHost {

    public static final File CAMERA = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    public static final File TRIP = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");

    /**
     * The host's part beyond TestHost. Its GPU: Robolectric has no EGL, so the texture size Settings
     * asks the GPU for is given (the smallest Settings reports). Its root folder: a device has no
     * .nomedia there, but a test run (as root) logs there before a vault location is known, and a
     * .nomedia at the root turns every unhide path into a folder named " ".
     */
    public static void setUpHost() throws Exception {
        Field size = Settings.class.getDeclaredField("mMaxTextureSize");
        size.setAccessible(true);
        size.set(null, 2048);
        new File("/.nomedia").delete();
    }

    /** Puts the 8x8 images on the storage and starts the launcher (no password, no wizard): the vault. */
    public static MainActivity startVault(File... images) throws Exception {
        TestHost.setUp();
        setUpHost();
        for (File image : images) {
            TestHost.addImage(image);
        }
        Settings.loadPreferences(RuntimeEnvironment.getApplication());
        Settings.setDoFirstRunWizard(false);
        Settings.setShowOldUserBackupSetupScreen(false);
        return (MainActivity) follow(Robolectric.buildActivity(Login.class).setup().get());
    }

    /** Starts the activity the given one started, as the host would. */
    public static Activity follow(Activity from) throws Exception {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /** Runs the UI thread and its clock while the app's threads work, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /** Writes a JPEG picture of the given size and adds its MediaStore row. */
    public static File addPicture(File file, int width, int height) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return addFile(file, "image/jpeg");
    }

    /** Adds the file's MediaStore row, as the media scanner would; with data, writes the file first. */
    public static File addFile(File file, String mime, byte... data) throws Exception {
        if (data.length > 0) {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), data);
        }
        MediaStoreProvider.addFile(RuntimeEnvironment.getApplication().getContentResolver(), file, mime);
        return file;
    }

    /** Hides all count gallery items into the vault, opens its first album and the viewer on its item at position. */
    public static ZoomPagerFragment openViewer(MainActivity vault, int count, int position) throws Exception {
        MediaQuery all = new MediaQuery();
        all.collectionId = Settings.GALLERY_COLLECTION_ID;
        all.album = new Album(null, "/", 0);
        waitFor("the gallery items", () -> MediaManager.getGalleryList(all).size() == count);
        Thread hide = new Thread(() -> HideService.hideAndQueue(RuntimeEnvironment.getApplication(),
                MediaManager.getGalleryList(all), StaticProgressDialog.build(false, "")));
        hide.start();
        waitFor("the hide", () -> !hide.isAlive());
        setUpHost();
        openAlbum(vault);
        return openItem(vault, count, position);
    }

    /** Taps the screen's first album ("All items" when there are several). */
    public static void openAlbum(MainActivity screen) throws InterruptedException {
        tap(cells(screen, R.id.grid_view, 1), 0);
        waitFor("the album", () -> screen.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof AlbumViewerFragment);
    }

    /** Taps the shown album's item at position and waits for the viewer. */
    public static ZoomPagerFragment openItem(MainActivity screen, int count, int position) throws Exception {
        tap(cells(screen, R.id.grid_view, count), position);
        waitFor("the viewer", () -> viewer(screen) != null && viewer(screen).pager != null
                && ZoomPagerFragment.publicAdapter.getCurrent() != null);
        return viewer(screen);
    }

    public static AbsListView cells(Activity activity, int id, int count) throws InterruptedException {
        waitFor(count + " cells", () -> activity.findViewById(id) != null && activity.findViewById(id).isShown()
                && ((AbsListView) activity.findViewById(id)).getChildCount() >= count);
        return (AbsListView) activity.findViewById(id);
    }

    public static void tap(AbsListView cells, int position) throws InterruptedException {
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
        for (MediaItemDetails row : vaultRows()) {
            if (row.getName().equals(name)) {
                return row;
            }
        }
        return null;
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

    public static ImageZoomView image(ZoomPagerFragment viewer) {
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

    /** Drags one finger across the view from x0 to x1 within about 100 ms (the zoom view times moves by the wall clock). */
    public static void swipe(View view, float x0, float x1) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        touch(view, t, MotionEvent.ACTION_DOWN, x0, y);
        for (int i = 1; i <= 5; i++) {
            Thread.sleep(20);
            touch(view, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y);
        }
        touch(view, t + 110, MotionEvent.ACTION_UP, x1, y);
    }

    /** Two fingers, spread horizontally about the view's centre from one distance to the other. */
    public static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f;
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_DOWN, 1, cx - from / 2, cx + from / 2, cy));
        view.dispatchTouchEvent(fingers(t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 2, cx - from / 2, cx + from / 2, cy));
        view.dispatchTouchEvent(fingers(t + 30, MotionEvent.ACTION_MOVE, 2, cx - to / 2, cx + to / 2, cy));
        view.dispatchTouchEvent(fingers(t + 40, MotionEvent.ACTION_POINTER_UP | second, 2, cx - to / 2, cx + to / 2, cy));
        view.dispatchTouchEvent(fingers(t + 50, MotionEvent.ACTION_UP, 1, cx - to / 2, cx + to / 2, cy));
    }

    private static MotionEvent fingers(long time, int action, int count, float x0, float x1, float y) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? x0 : x1;
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        return MotionEvent.obtain(time, time, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The host's screen: draws the view once, as a frame would. */
    public static void drawFrame(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** The scale the image is drawn at on screen. */
    public static float scale(ImageZoomView image) {
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        return (float) Math.hypot(values[0], values[3]);
    }
}
