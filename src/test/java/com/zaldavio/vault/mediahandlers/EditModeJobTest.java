/*
 * Walks edit mode in a vault album through one long scenario and one scenario with card storage.
 * Six images are vaulted across two albums, five in Camera and one in Trip, and the Camera album
 * is opened. Selections are made by long press, tap, select all and select none before each
 * bottom-bar or action-mode command runs. Static state on AlbumViewerFragment, selectedItems and
 * isInEditMode, is read directly, and background unhides, moves and renames are awaited with
 * waitFor. The vault, album and grid fields are set at the start of each test and are read by
 * pick, bar and type, so those helpers may only run after the fields are set.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.AreaATestSupport;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static com.zaldavio.TestHost.dialog;
import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12: edit mode in a vault album: select one, a range, all, none; Unhide, Move, Rename, Share, Delete. */
@RunWith(RobolectricTestRunner.class)
public class EditModeJobTest {

    private MainActivity vault;
    private AlbumViewerFragment album;
    private AbsListView grid;

    @Test
    public void selectAndEdit() throws Exception {
        File[] images = new File[6];
        for (int i = 0; i < 5; i++) {
            images[i] = new File(CAMERA, "img" + i + ".jpg");
        }
        images[5] = new File(TRIP, "t.jpg");
        vault = startVault(images);
        hideGallery(6);
        // Camera's position among the three listed albums is not fixed, so index 1 is used when
        // that entry is Camera, otherwise index 2.
        album = openAlbum(vault, albums(vault, 3).get(1).getName().equals("Camera") ? 1 : 2);
        // Five cells are expected, one for each Camera image.
        grid = cells(vault, R.id.grid_view, 5);

        longPress(grid, 0);
        CheckBox box = (CheckBox) grid.getChildAt(0).findViewById(R.id.check_box);
        assertTrue(box.isShown() && box.isChecked());
        tap(grid, 1);
        // With cells 0 and 1 already picked, a long press on cell 3 selects a range; cells 0
        // through 3 give the four selected items asserted next.
        longPress(grid, 3);
        assertEquals(4, AlbumViewerFragment.selectedItems.size());
        bar(R.id.select_all);
        // After select all, the select-all button hides itself.
        assertEquals(View.GONE, vault.findViewById(R.id.select_all).getVisibility());
        bar(R.id.select_none);
        assertFalse(((CheckBox) grid.getChildAt(2).findViewById(R.id.check_box)).isChecked());
        tap(grid, 0);
        tap(grid, 1);
        // The names are read before unhiding, because the grid's rows change once these items
        // leave the album.
        File[] picked = {new File(CAMERA, shown(grid).get(0)), new File(CAMERA, shown(grid).get(1))};
        // In a vault album the hide action is titled Unhide.
        assertEquals(vault.getString(R.string.unhide), album.actionMode.getMenu().findItem(R.id.hide).getTitle());
        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);
        waitFor("the unhidden files", () -> picked[0].exists() && picked[1].exists());
        // Of the six source files, only the two just unhidden exist again.
        assertEquals(2, Arrays.stream(images).filter(File::exists).count());
        // Five items minus the two unhidden leaves three.
        waitFor("the album to shrink", () -> grid.getAdapter().getCount() == 3);

        pick(R.id.move);
        AlertDialog move = dialog(AlertDialog.class, vault.getString(R.string.dialog_title_move_selected));
        // The move dialog offers a new album first, then the other existing albums; Camera, the
        // album being edited, is not among them.
        assertArrayEquals(new CharSequence[] {vault.getString(R.string.move_dialog_new_album), "Trip"},
                shadowOf(move).getItems());
        shadowOf(move).clickOnItem(1);
        // The rows change on the mover's own thread; edit mode ends when the move is done, not with the rows.
        waitFor("the move", () -> grid.getAdapter().getCount() == 2 && !AlbumViewerFragment.isInEditMode);
        // Item 0 is the new-album entry, which leads to the name dialog filled in next.
        pick(R.id.move);
        shadowOf(dialog(AlertDialog.class, vault.getString(R.string.dialog_title_move_selected))).clickOnItem(0);
        type(vault.getString(R.string.dialog_new_album), "Party");
        // After two items have been unhidden and one moved to Trip, moving one more into Party
        // leaves one item.
        waitFor("the item to leave", () -> grid.getAdapter().getCount() == 1 && !AlbumViewerFragment.isInEditMode);
        waitFor("the new album", () -> vault.getAlbumsList().stream().anyMatch(a -> a.getName().equals("Party")));

        // Recorded first because the rename dialog's title is built from the current name.
        String first = shown(grid).get(0);
        pick(R.id.rename);
        type(vault.getString(R.string.rename) + " " + first, "renamed");
        waitFor("the renamed item", () -> shown(grid).contains("renamed.jpg"));
        // Rename ends edit mode and hides the bottom bar.
        assertFalse(AlbumViewerFragment.isInEditMode);
        assertEquals(View.GONE, vault.findViewById(R.id.bottom_edit_mode_action_menu).getVisibility());

        // Drains earlier launches so that the next started-for-result activity is the share
        // chooser.
        while (shadowOf(vault).getNextStartedActivityForResult() != null) {
            shadowOf(vault).getNextStartedActivity(); // the launcher's own start
        }
        pick(R.id.share);
        waitFor("the chooser", () -> shadowOf(vault).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(vault).getNextStartedActivityForResult().intent;
        // The chooser wraps an ACTION_SEND intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        longPress(grid, 0);
        // Back in edit mode only leaves edit mode; the album stays open as the single back stack
        // entry.
        vault.onBackPressed();
        assertFalse(AlbumViewerFragment.isInEditMode);
        assertEquals(1, vault.getSupportFragmentManager().getBackStackEntryCount());
        longPress(grid, 0);
        album.actionMode.getMenu().performIdentifierAction(R.id.delete, 0);
        // Deleting the album's last item pops the album off the back stack.
        waitFor("the emptied album to close", () -> vault.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    @Category(TestHost.Card.class)
    public void unhideToTheChosenStorage() throws Exception {
        // A first unhide from the action mode chooses the card "This time", so no default is
        // saved; a second unhide from the viewer chooses "Always", which stores the card's path as
        // the default.
        File card = TestHost.card();
        vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"), new File(CAMERA, "c.jpg"));
        hideGallery(3);
        album = openAlbum(vault, 0);
        grid = cells(vault, R.id.grid_view, 3);
        String first = shown(grid).get(0);
        longPress(grid, 0);
        album.actionMode.getMenu().performIdentifierAction(R.id.hide, 0);
        unhideTo(card, DialogInterface.BUTTON_NEGATIVE);
        waitFor("the file on the card", () -> new File(card, "DCIM/Camera/" + first).exists());
        assertEquals("", Settings.getDefaultUnvaultMountPath());

        waitFor("the album to shrink", () -> grid.getAdapter().getCount() == 2);
        String second = shown(grid).get(0);
        // The viewer route reaches the same unhide dialog through its own menu item.
        ViewerTestHost.openItem(vault, 2, 0);
        clickMenu(vault, R.id.unhide);
        unhideTo(card, DialogInterface.BUTTON_POSITIVE);
        waitFor("the viewer's file on the card", () -> new File(card, "DCIM/Camera/" + second).exists());
        assertEquals(card.getPath(), Settings.getDefaultUnvaultMountPath());
    }

    /** Taps the storage's row in the unhide dialog, then "Always" (positive) or "This time" (negative). */
    private static void unhideTo(File storage, int button) throws InterruptedException {
        AlertDialog dialog = dialog(AlertDialog.class,
                RuntimeEnvironment.getApplication().getString(R.string.dialog_title_select_unvault_mount));
        // The dialog's custom view is a ListView of storage rows, each tagged with its storage
        // root as a File.
        ListView rows = (ListView) shadowOf(dialog).getView();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is built fresh from the adapter rather than read from the ListView's
            // laid-out children.
            View row = rows.getAdapter().getView(i, null, rows);
            // Only the row tagged with the wanted storage is clicked; if no tag matches, the
            // button is pressed with no row chosen.
            if (storage.equals(row.getTag())) {
                rows.performItemClick(row, i, i);
            }
        }
        dialog.getButton(button).performClick();
        AreaATestSupport.settle(); // the Settings thread saves or clears the default storage
    }

    private void bar(int button) throws InterruptedException {
        vault.findViewById(button).performClick();
        // The condition is already true, so waitFor is used only for its wait step and checks
        // nothing.
        waitFor("the UI", () -> true);
    }

    /** Picks the first item with a long press and taps the bottom bar's button. */
    private void pick(int button) throws InterruptedException {
        // The long press always lands on cell 0, so each command acts on whichever item is shown
        // first.
        longPress(grid, 0);
        bar(button);
    }

    /** Types into the text dialog with that title and presses its positive button. */
    private void type(String title, String text) throws InterruptedException {
        AlertDialog dialog = dialog(AlertDialog.class, title);
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the UI", () -> true);
    }
}
