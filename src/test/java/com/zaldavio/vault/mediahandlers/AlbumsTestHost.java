package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.wellenor.vaultypro.Login;
import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.AreaATestSupport;
import com.zaldavio.lightspeed.HideService;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.dialogs.StaticProgressDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

import static com.zaldavio.TestHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Steps the album screens' tests share: the start, waiting for the app's threads, taps. */
public class AlbumsTestHost {

    public static final File CAMERA = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
    public static final File TRIP = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");

    /** Puts the images on the storage; no password, the first-run screens done. */
    public static void prepare(File... images) throws Exception {
        TestHost.setUp();
        for (File image : images) {
            TestHost.addImage(image);
        }
        Settings.loadPreferences(RuntimeEnvironment.getApplication());
        Settings.setDoFirstRunWizard(false);
        Settings.setShowOldUserBackupSetupScreen(false);
        AreaATestSupport.settle(); // read as the vault screen starts
    }

    /** Prepares the storage, starts the launcher and returns the vault screen it opens. */
    public static MainActivity startVault(File... images) throws Exception {
        prepare(images);
        return (MainActivity) follow(Robolectric.buildActivity(Login.class).setup().get());
    }

    /** Starts the activity the given one started; it joins the task unless that one finished. */
    public static Activity follow(Activity from) throws Exception {
        waitFor("an activity to start", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        Activity started = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(started).setIsTaskRoot(from.isFinishing());
        return started;
    }

    /**
     * The gallery's items, as the app lists them: a copy, since the database thread refills the app's list
     * whenever the media provider changes; a copy that a refill crossed is taken again.
     */
    public static ArrayList<MediaItemDetails> galleryList() {
        MediaQuery all = new MediaQuery();
        all.collectionId = Settings.GALLERY_COLLECTION_ID;
        all.album = new Album(null, "/", 0);
        while (true) {
            ArrayList<MediaItemDetails> copy = new ArrayList<>();
            try {
                MediaManager.getGalleryList(all).forEach(copy::add);
                return copy;
            } catch (ConcurrentModificationException refilled) {
                // read again
            }
        }
    }

    /** Hides every gallery item into the current vault, as the gallery's Hide does. */
    public static void hideGallery(int count) throws InterruptedException {
        waitFor("the gallery items", () -> galleryList().size() == count);
        Thread hide = new Thread(() -> HideService.hideAndQueue(RuntimeEnvironment.getApplication(),
                galleryList(), StaticProgressDialog.build(false, "")));
        hide.start();
        waitFor("the hide", () -> !hide.isAlive());
    }

    public static void clickMenu(MainActivity activity, int id) throws InterruptedException {
        Menu menu = activity.getToolbar().getMenu();
        waitFor("menu item " + id, () -> menu.findItem(id) != null);
        assertTrue(menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        waitFor("the UI", () -> true);
    }

    public static void clickUp(MainActivity activity) throws InterruptedException {
        for (int i = 0; i < activity.getToolbar().getChildCount(); i++) {
            if (activity.getToolbar().getChildAt(i) instanceof ImageButton) {
                activity.getToolbar().getChildAt(i).performClick();
            }
        }
        waitFor("the UI", () -> true);
    }

    /** The title or subtitle the screen's action bar shows. */
    public static String title(MainActivity activity, int id) {
        return ((TextView) activity.getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /** The vault screen's albums, once there are that many. */
    public static List<Album> albums(MainActivity vault, int count) throws InterruptedException {
        waitFor(count + " albums", () -> vault.getAlbumsList() != null && vault.getAlbumsList().size() == count);
        return vault.getAlbumsList();
    }

    /** The grid or list shown, once it has at least that many cells. */
    public static AbsListView cells(Activity activity, int id, int count) throws InterruptedException {
        waitFor(count + " cells", () -> activity.findViewById(id) != null && activity.findViewById(id).isShown()
                && ((AbsListView) activity.findViewById(id)).getChildCount() >= count);
        return (AbsListView) activity.findViewById(id);
    }

    /** What the cells show: "name" for an item, "name count" for an album. */
    public static List<String> shown(AbsListView cells) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            View cell = cells.getChildAt(i);
            if (cell instanceof AlbumView) {
                Album album = ((AlbumView) cell).getItem();
                out.add(album.getName() + " " + album.getNumberOfItems());
            } else if (((MediaItemView) cell).getItem() != null) {
                out.add(((MediaItemView) cell).getItem().getName());
            }
        }
        return out;
    }

    public static void tap(AbsListView cells, int position) throws InterruptedException {
        cells.performItemClick(cells.getChildAt(position), position, 0);
        waitFor("the UI", () -> true);
    }

    public static void longPress(AbsListView cells, int position) throws InterruptedException {
        cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getChildAt(position), position, 0);
        waitFor("the UI", () -> true);
    }

    public static AlbumViewerFragment openAlbum(MainActivity activity, int position) throws InterruptedException {
        tap(cells(activity, R.id.grid_view, position + 1), position);
        waitFor("the album", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragmentContainer) instanceof AlbumViewerFragment);
        return (AlbumViewerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
