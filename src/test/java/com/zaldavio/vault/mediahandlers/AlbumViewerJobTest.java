/*
 * Drives a running vault screen through one album's sort, filter and view choices and checks that
 * they persist. Three items are hidden into the vault: two images and a video. The Camera album is
 * then opened, and the sort and filter menu is opened by tapping the action bar. After each tap,
 * the test waits until the grid or list shows the expected names in the expected order. It then
 * checks that Settings saved the choice, and that leaving and reopening the album keeps list view
 * and name order.
 */
package com.zaldavio.vault.mediahandlers;

import android.view.View;
import android.widget.AbsListView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.stubs.MediaStoreProvider;
import com.zaldavio.vault.views.SortFilterMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.lightspeed.AreaATestSupport.settle;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J11: an album's items in a grid or a list, sorted and filtered; grid/list and sort are kept. */
@RunWith(RobolectricTestRunner.class)
public class AlbumViewerJobTest {

    /**
     * The field is kept so that the grid and click helpers can reach the running vault screen.
     */
    private MainActivity vault;

    @Test
    public void albumSortsFiltersAndKeepsItsView() throws Exception {
        vault = startVault(new File(CAMERA, "img10.jpg"), new File(CAMERA, "img2.jpg"));
        File clip = new File(CAMERA, "clip.mp4");
        // The clip gets 20000 bytes of content so that it has a definite size for the size sort.
        Files.write(clip.toPath(), new byte[20000]);
        MediaStoreProvider.addFile(vault.getContentResolver(), clip, "video/mp4");
        // Three items are waited for: the two images and the clip.
        hideGallery(3);
        openAlbum(vault, 0);
        assertEquals("Camera", title(vault, R.id.title));

        vault.getSupportActionBar().getCustomView().performClick();
        assertEquals(View.VISIBLE, vault.findViewById(R.id.sortAndFilterMenu).getVisibility());
        click(R.id.fileNameButton);
        // Name sort compares numbers naturally, so img2 comes before img10.
        expect(R.id.grid_view, "clip.mp4", "img2.jpg", "img10.jpg");
        // settle waits for the Settings thread to save the sort before the saved value is read.
        settle();
        assertEquals(SortFilterMenu.SortType.NAME, Settings.getSort());
        click(R.id.sizeButton);
        expect(R.id.grid_view, "clip.mp4", "img10.jpg", "img2.jpg");
        click(R.id.typeButton);
        // Type sort puts images before the video, so the clip moves to the last index, 2.
        waitFor("videos last", () -> shown(grid()).indexOf("clip.mp4") == 2);
        assertEquals(vault.getString(R.string.filter_all_types) + " " + vault.getString(R.string.sort_type),
                title(vault, R.id.subtitle));

        click(R.id.showOnlyVideosButton);
        expect(R.id.grid_view, "clip.mp4");
        click(R.id.noFilterButton);
        click(R.id.fileNameButton);
        // Switching to list view after restoring no filter and name sort shows all three items in
        // name order in the list.
        click(R.id.listViewButton);
        expect(R.id.list_view, "clip.mp4", "img2.jpg", "img10.jpg");
        settle();
        assertFalse(Settings.getInGridMode());

        // The first back press only closes the menu; the album stays, as one back stack entry.
        vault.onBackPressed();
        assertFalse(SortFilterMenu.menuOpen);
        assertEquals(1, vault.getSupportFragmentManager().getBackStackEntryCount());
        vault.onBackPressed();
        waitFor("the albums", () -> vault.getSupportFragmentManager().getBackStackEntryCount() == 0);
        // Reopening the album shows the list view in name order, so both saved choices survived
        // leaving it.
        openAlbum(vault, 0);
        expect(R.id.list_view, "clip.mp4", "img2.jpg", "img10.jpg");
    }

    private AbsListView grid() {
        return (AbsListView) vault.findViewById(R.id.grid_view);
    }

    private void click(int id) throws InterruptedException {
        vault.findViewById(id).performClick();
        waitFor("the UI", () -> true);
    }

    private void expect(int id, String... names) throws InterruptedException {
        // The check passes only while the view is visible and its cells show exactly these names
        // in this order.
        waitFor(Arrays.toString(names), () -> vault.findViewById(id).isShown()
                && shown((AbsListView) vault.findViewById(id)).equals(Arrays.asList(names)));
    }
}
