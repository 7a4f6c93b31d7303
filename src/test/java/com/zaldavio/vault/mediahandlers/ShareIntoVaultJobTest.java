/*
 * Simulates another app sharing a JPEG: MediaMoverActivity is built with an ACTION_SEND intent
 * carrying the file's Uri in EXTRA_STREAM. The mover finishes on its own, shows its toast, and the
 * source file is gone from the gallery. The vault, opened through the Login activity, then lists
 * the item under Camera.
 */
package com.zaldavio.vault.mediahandlers;

import android.content.Intent;
import android.net.Uri;

import com.wellenor.vaultypro.Login;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.MediaMoverActivity;
import com.zaldavio.lightspeed.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.AlbumsTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** J18: another app shares an image to the vault; it is hidden into the vault and leaves the gallery. */
@RunWith(RobolectricTestRunner.class)
public class ShareIntoVaultJobTest {

    @Test
    public void sharedImageIsHidden() throws Exception {
        File shared = new File(CAMERA, "shared.jpg");
        prepare(shared);

        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(shared));
        MediaMoverActivity mover = Robolectric.buildActivity(MediaMoverActivity.class, send).setup().get();
        // The mover finishes without user input once the share is handled.
        waitFor("the mover to finish", mover::isFinishing);
        assertEquals(mover.getString(R.string.press_back_to_refresh_gallery), ShadowToast.getTextOfLatestToast());
        assertFalse(shared.exists());

        // The vault is reached through Login, the way a normal launch opens it.
        MainActivity vault = (MainActivity) follow(Robolectric.buildActivity(Login.class).setup().get());
        // The shared image keeps its source folder's name as its vault album.
        assertEquals("Camera", albums(vault, 1).get(0).getName());
    }
}
