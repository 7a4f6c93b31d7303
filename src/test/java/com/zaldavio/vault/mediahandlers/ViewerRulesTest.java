package com.zaldavio.vault.mediahandlers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaldavio.TestHost;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.views.dialogs.OutOfSpaceDialog;
import com.zaldavio.vault.views.syncsetup.SyncSetupScreen;
import com.zaldavio.vault.zoom.ImageZoomView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The viewer's gates and paths: the hidden fling-delete, the backup badge, a full storage; a gallery item's rename (an empty name refused) and Hide. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewerRulesTest {

    @Test
    public void gatesAndErrorPaths() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"));
        openViewer(vault, 1, 0);
        TestHost.addImage(new File(TRIP, "b.jpg"));

        // A steep upward fling deletes only for one hard-coded account; for this user nothing goes.
        ImageZoomView image = image();
        long t = SystemClock.uptimeMillis();
        touch(image, t, MotionEvent.ACTION_DOWN, 160, 350);
        touch(image, t + 10, MotionEvent.ACTION_MOVE, 160, 250);
        touch(image, t + 20, MotionEvent.ACTION_UP, 160, 150);
        waitFor("the UI", () -> true);
        assertEquals(1, vaultRows().size());

        // The item is not backed up: the badge shows; without a subscription it leads to the backup setup.
        View badge = vault.findViewById(R.id.item_not_backed_up);
        waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE);
        badge.performClick();
        ViewGroup content = vault.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof SyncSetupScreen);
        assertNull(shadowOf(vault).getNextStartedActivity());
        vault.onBackPressed();
        waitFor("the setup screen to close", () -> !(content.getChildAt(content.getChildCount() - 1) instanceof SyncSetupScreen));

        // Unhide onto a full storage: the viewer closes (last item), the item stays in the vault, the user is told.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 0, 0);
        clickMenu(vault, R.id.unhide);
        OutOfSpaceDialog outOfSpace = TestHost.dialog(OutOfSpaceDialog.class);
        assertEquals(1, vaultRows().size());
        assertTrue(vaultRows().get(0).getFile().exists());
        assertNull(viewer(vault));
        outOfSpace.dismiss();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);

        // In the gallery the viewer offers Hide, not Unhide. Rename renames the file itself; Hide vaults it.
        vault.onBackPressed();
        clickMenu(vault, R.id.view_gallery);
        MainActivity gallery = (MainActivity) follow(vault);
        openAlbum(gallery);
        openItem(gallery, 1, 0);
        gallery.invalidateOptionsMenu();
        waitFor("the menu", () -> gallery.getToolbar().getMenu().findItem(R.id.hide).isVisible());
        assertFalse(gallery.getToolbar().getMenu().findItem(R.id.unhide).isVisible());
        gallery.getSupportActionBar().getCustomView().performClick();
        AlertDialog dialog = TestHost.dialog(AlertDialog.class, gallery.getString(R.string.rename) + " b.jpg");
        ((EditText) shadowOf(dialog).getView()).setText("renamed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the renamed file", () -> new File(TRIP, "renamed.jpg").exists() && !new File(TRIP, "b.jpg").exists());
        waitFor("the new name", () -> "renamed.jpg".equals(subtitle(gallery)));
        // An empty name is refused; the file keeps its name.
        gallery.getSupportActionBar().getCustomView().performClick();
        dialog = TestHost.dialog(AlertDialog.class, gallery.getString(R.string.rename) + " renamed.jpg");
        ((EditText) shadowOf(dialog).getView()).setText("");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the refusal", () -> gallery.getString(R.string.unable_to_rename).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(TRIP, "renamed.jpg").exists());
        clickMenu(gallery, R.id.hide);
        waitFor("the hidden item", () -> vaultRow("renamed.jpg") != null);
        assertFalse(new File(TRIP, "renamed.jpg").exists());
    }

    /** An evicted bitmap over the pool's budget, with one bitmap in the pool: that one goes, the new one stays. */
    @Test
    public void reusePoolTakesABitmapOverItsBudget() {
        Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        Bitmap large = Bitmap.createBitmap(2048, 2048, Bitmap.Config.ARGB_8888);
        ImageManager.bitmapsForReuse.clear();
        ImageManager.bitmapsForReuse.add(small);
        ImageManager.bitmapsForReuse.add(large);
        assertEquals(Collections.singletonList(large), ImageManager.bitmapsForReuse);
        ImageManager.bitmapsForReuse.clear();
    }
}
