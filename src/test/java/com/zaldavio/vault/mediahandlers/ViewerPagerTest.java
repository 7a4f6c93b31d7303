package com.zaldavio.vault.mediahandlers;

import android.view.View;

import com.zaldavio.lightspeed.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;

/** The viewer's pager and the list behind it, which the database refills on its own thread. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerPagerTest {

    /** Until the list's change is posted, the pager lays out with the count it was last told of. */
    @Test
    public void pagerKeepsItsCountUntilTheListChangeIsPosted() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"), new File(CAMERA, "b.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        MediaItemDetails first = ZoomPagerFragment.publicAdapter.getMediaItem(0);
        MediaItemDetails second = ZoomPagerFragment.publicAdapter.getMediaItem(1);
        MediaArrayList list = new MediaArrayList(null);
        list.add(first);
        viewer.setCursor(list);
        waitFor("one page", () -> ZoomPagerFragment.publicAdapter.getCount() == 1);

        list.add(second);
        viewer.pager.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        assertEquals(1, ZoomPagerFragment.publicAdapter.getCount());
        list.notifyChanged();
        waitFor("two pages", () -> ZoomPagerFragment.publicAdapter.getCount() == 2);

        // The pager can be given its adapter again; the list's changes still reach it.
        viewer.pager.setAdapter(ZoomPagerFragment.publicAdapter);
        list.remove(second);
        list.notifyChanged();
        waitFor("one page again", () -> ZoomPagerFragment.publicAdapter.getCount() == 1);
    }
}
