/*
 * Checks the album data rules directly, without the album screens. The rules are which vault items
 * an album query returns and in what order, which albums the move dialog offers, and how the
 * unhide mount dialog saves the default mount. Item lists come from a MediaItemRAMDatabase fed
 * with MatrixCursor rows. The mount checks build a SelectUnvaultMountDialogBuilder whose unvault
 * callback records each chosen mount. Shared preferences are loaded once per test in setUp,
 * because the mount dialog test reads and writes the default mount through Settings.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.views.dialogs.SelectUnvaultMountDialogBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the album jobs rest on: what an album shows and in which order, move targets, the mount dialog. */
@RunWith(RobolectricTestRunner.class)
public class AlbumRulesTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A bare Activity is enough here: it hosts the dialogs and supplies the string resources
        // and the content resolver.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.loadPreferences(activity);
    }

    @Test
    public void albumListsFollowTheLoadsAndKeepToTheirVaultAlbumAndType() throws Exception {
        MediaItemRAMDatabase database = new MediaItemRAMDatabase();
        // The list is asked for before any rows exist, so the test also shows that a list handed
        // out early is filled by a later load.
        MediaArrayList camera = database.getMediaItems(query(0, 7, null, MediaManager.sortDate));
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "path", "collection", "_data", "date_added",
                "bucket_id"});
        rows.addRow(new Object[] {1, "/DCIM/Camera/old.jpg", 0, "/v/1", 10, 7});
        rows.addRow(new Object[] {2, "/DCIM/Camera/clip.mp4", 0, "/v/2", 20, 7});
        rows.addRow(new Object[] {3, "/DCIM/Camera/new.jpg", 0, "/v/3", 30, 7});
        rows.addRow(new Object[] {4, "/Pictures/Trip/t.jpg", 0, "/v/4", 40, 8});
        rows.addRow(new Object[] {5, "/DCIM/Camera/other.jpg", 1, "/v/5", 50, 7});
        rows.addRow(new Object[] {6, "/DCIM/Camera/lost.jpg", 0, null, 60, 7}); // no file: left out
        database.loadDataFromCursor(rows, Uri.parse("content://vault"));

        // Three rows match collection 0 and bucket 7 with a file: ids 1, 2 and 3. Row 4 is in
        // bucket 8 and row 5 is in collection 1.
        waitFor("the load", () -> camera.loaded && camera.size() == 3);
        // sortDate puts the newest date_added first: 30, 20, 10.
        assertEquals(Arrays.asList("new.jpg", "clip.mp4", "old.jpg"), names(camera));
        // The "image" filter drops clip.mp4 but keeps the date order.
        assertEquals(Arrays.asList("new.jpg", "old.jpg"), names(database.getMediaItems(query(0, 7, "image",
                MediaManager.sortDate))));
        assertEquals(Arrays.asList("clip.mp4"), names(database.getMediaItems(query(0, 7, "video", null))));
        // Bucket 0 matches every album of collection 0: rows 1 to 4 make 4, and row 6 is still
        // left out for its missing file.
        assertEquals(4, database.getMediaItems(query(0, 0, null, null)).size());
        assertEquals(Arrays.asList("other.jpg"), names(database.getMediaItems(query(1, 0, null, null))));
    }

    @Test
    public void typeOrderPutsImagesFirstAndRandomOrderIsConsistent() throws Exception {
        MediaItemRAMDatabase database = new MediaItemRAMDatabase();
        MediaArrayList all = database.getMediaItems(query(0, 0, null, null));
        MatrixCursor rows = new MatrixCursor(new String[] {"_id", "path", "collection", "_data"});
        rows.addRow(new Object[] {1, "/DCIM/Camera/clip.avi", 0, "/v/1"});
        rows.addRow(new Object[] {2, "/DCIM/Camera/shot.png", 0, "/v/2"});
        // Together with the avi and the png, 98 jpgs make the 100 items the load waits for.
        for (int i = 3; i <= 100; i++) {
            rows.addRow(new Object[] {i * 100003, "/DCIM/Camera/" + i + ".jpg", 0, "/v/" + i}); // ids far apart
        }
        database.loadDataFromCursor(rows, Uri.parse("content://vault"));
        waitFor("the load", () -> all.loaded && all.size() == 100);

        List<String> byType = names(database.getMediaItems(query(0, 0, null, MediaManager.sortType)));
        // Under sortType the only video, clip.avi, ends up at index 99, after all 99 images.
        assertEquals("clip.avi", byType.get(99));
        List<MediaItemDetails> random = database.getMediaItems(query(0, 0, null, MediaManager.sortRandom));
        // Each pair i < j must compare as not greater, so the returned list agrees with the
        // sortRandom comparator on every pair, not only on neighbours.
        for (int i = 0; i < random.size(); i++) {
            for (int j = i + 1; j < random.size(); j++) {
                assertTrue(MediaManager.sortRandom.compare(random.get(i), random.get(j)) <= 0);
            }
        }
    }

    @Test
    public void equalQueriesAreOneKey() {
        // Two separately built but equal queries must collapse into one HashSet entry, which needs
        // matching equals and hashCode on MediaQuery.
        HashSet<MediaQuery> queries = new HashSet<>();
        queries.add(query(0, 7, null, MediaManager.sortDate));
        queries.add(query(0, 7, null, MediaManager.sortDate));
        assertEquals(1, queries.size());
    }

    /** A file gone before its hide: the hide fails and the item keeps its path. */
    @Test
    public void aFailedHideKeepsTheItemsPath() {
        // The file is never created, so the move inside vault has nothing to move.
        File gone = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/gone.jpg");
        MediaItem item = new MediaItem(gone);
        assertEquals(MediaItem.ResultCode.FAILED_ON_MOVE, item.vault(activity.getContentResolver(), 0, null));
        assertEquals(gone, item.getFilePath());
    }

    @Test
    public void moveTargetsLeaveOutTheAllItemsAndTheCurrentAlbum() throws Exception {
        String storage = Environment.getExternalStorageDirectory().getAbsolutePath();
        ArrayList<Album> albums = new ArrayList<>(Arrays.asList(new Album(new File(storage, "DCIM/Camera/a.jpg"), 3),
                new Album(null, storage + "/DCIM/Camera", 1), new Album(null, storage + "/Pictures/Trip", 2)));
        // The current album is Camera. Of the three albums, only Trip reaches the list, after the
        // new-album entry.
        DatabaseWorker.selectFolderAndMove(activity, storage + "/DCIM/Camera", new ArrayList<>(), null, albums);
        assertArrayEquals(new CharSequence[] {activity.getString(R.string.move_dialog_new_album), "Trip"},
                shadowOf(dialog(AlertDialog.class, activity.getString(R.string.dialog_title_move_selected))).getItems());

        // When the only album is the current one, no move target is left, and the test expects the
        // new-album dialog to open at once.
        DatabaseWorker.selectFolderAndMove(activity, storage + "/Pictures/Trip", new ArrayList<>(), null,
                new ArrayList<>(albums.subList(2, 3)));
        dialog(AlertDialog.class, activity.getString(R.string.dialog_new_album));
    }

    @Test
    public void unhideMountDialogSavesOrClearsTheDefaultMount() throws Exception {
        File internal = Environment.getExternalStorageDirectory();
        File card = new File(internal.getParentFile(), "card");
        card.mkdirs();
        // Both mounts get the same size and free space through ShadowStatFs, so the dialog can
        // list them side by side.
        ShadowStatFs.registerStats(internal, 1000000, 500000, 500000);
        ShadowStatFs.registerStats(card, 1000000, 500000, 500000);
        ArrayList<File> unvaulted = new ArrayList<>();

        AlertDialog always = unhideDialog(internal, card, unvaulted, true);
        ListView mounts = (ListView) shadowOf(always).getView();
        for (int i = 0; i < 2; i++) { // each row opaque under its white text
            assertEquals(255, Color.alpha(((ColorDrawable) mounts.getAdapter().getView(i, null, mounts).getBackground())
                    .getColor()));
        }
        mounts.performItemClick(mounts.getAdapter().getView(1, null, mounts), 1, 1);
        // With showDefault true, the positive button unhides to the card and saves the card as the
        // default mount.
        click(always, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(card), unvaulted);
        assertEquals(card.getPath(), Settings.getDefaultUnvaultMountPath());

        // The negative button still unhides, so the list grows to 2, but it clears the saved
        // default to an empty string.
        click(unhideDialog(internal, card, unvaulted, true), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, unvaulted.size());
        assertEquals("", Settings.getDefaultUnvaultMountPath());

        // With showDefault false, the positive button adds nothing to the list and leaves the
        // default mount empty.
        click(unhideDialog(internal, card, unvaulted, false), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, unvaulted.size());
        assertEquals("", Settings.getDefaultUnvaultMountPath());
    }

    /**
     * The anonymous subclass records each unvault call in the caller's list instead of moving
     * files. Its empty onDismissDialog makes dismissing a no-op.
     */
    private AlertDialog unhideDialog(File internal, File card, final List<File> unvaulted, boolean showDefault) {
        AlertDialog dialog = new SelectUnvaultMountDialogBuilder(activity, new ArrayList<>(Arrays.asList(internal, card)),
                R.string.always, R.string.this_time, showDefault) {
            @Override
            public void unvault(File file) {
                unvaulted.add(file);
            }

            @Override
            public void onDismissDialog(DialogInterface dialogInterface) {
            }
        }.create();
        // The dialog is shown before it is returned, because an AlertDialog's buttons and list
        // view exist only after it is shown.
        dialog.show();
        return dialog;
    }

    /** Taps the button and waits for the Settings thread, which saves the default mount. */
    private static void click(AlertDialog dialog, int button) throws InterruptedException {
        dialog.getButton(button).performClick();
        settle();
    }

    /**
     * Builds a query for one collection and bucket, with an optional filter and sort; a null sort
     * or filter is passed through as is.
     */
    private static MediaQuery query(int collection, int bucket, String filter,
                                    java.util.Comparator<MediaItemDetails> sort) {
        MediaQuery query = new MediaQuery();
        query.collectionId = collection;
        query.album = new Album(null, "/album", bucket);
        query.filter = filter;
        query.sort = sort;
        return query;
    }

    /**
     * Maps items to their display names so that orders can be compared as plain string lists.
     */
    private static List<String> names(List<MediaItemDetails> items) {
        return items.stream().map(MediaItemDetails::getName).collect(Collectors.toList());
    }
}
