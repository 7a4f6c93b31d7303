/*
 * Drives the vault's image edit round trip under Robolectric: one camera image is vaulted, opened
 * in the viewer, and its Edit button is clicked. The test reads the started-for-result request off
 * the vault activity's shadow, builds the editor activity from that same intent, presses its save
 * button, and hands the editor's result back to the vault through receiveResult. The vault takes
 * the edited copy in asynchronously, so the new row and the toast are awaited with waitFor
 * polling.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.widget.Button;
import android.widget.LinearLayout;

import com.zaldavio.aviaryfeather.SecureFeatherActivity;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J24: Edit hands a plain copy to the editor; its result (request code 2000) comes back into the vault. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditImageJobTest {

    @Test
    public void editedCopyComesBackIntoTheVault() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"));
        ZoomPagerFragment viewer = openViewer(vault, 1, 0);
        // Captured before editing so that every row's restore path can later be compared with the
        // original's.
        MediaItemDetails original = viewer.getCurrentMediaItem();

        viewer.edit.performClick();
        ShadowActivity.IntentForResult request = shadowOf(vault).getNextStartedActivityForResult();
        assertEquals(2000, request.requestCode);
        assertEquals(SecureFeatherActivity.class.getName(), request.intent.getComponent().getClassName());
        // Decoding the intent's data path as a bitmap proves the editor is handed a readable image
        // file, not an unreadable one.
        assertNotNull(BitmapFactory.decodeFile(request.intent.getData().getPath()));

        // The editor (stand-in) saves; its result goes back to the vault screen.
        Activity editor = Robolectric.buildActivity(SecureFeatherActivity.class, request.intent).setup().get();
        // The editor's content root holds a LinearLayout whose second child is the button pressed
        // as save.
        LinearLayout layout = (LinearLayout) ((android.view.ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        ((Button) layout.getChildAt(1)).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        // The result is delivered against the original request intent, so the vault can match it
        // to request code 2000.
        shadowOf(vault).receiveResult(request.intent, Activity.RESULT_OK, result);

        waitFor("the edited copy in the vault", () -> vaultRows().size() == 2);
        waitFor("the toast", () -> vault.getString(R.string.image_saved).equals(ShadowToast.getTextOfLatestToast()));
        // Both rows, the original and the edited copy, must keep the original item's restore path.
        assertTrue(vaultRows().stream().allMatch(row -> row.mRestorePath.equals(original.mRestorePath)));
        // The editor's output file must be gone once the vault has taken the edit in.
        assertFalse(new File(result.getData().getPath()).exists());
    }
}
