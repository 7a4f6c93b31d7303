package com.zaldavio.vault.zoom;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.zaldavio.gifplayer.GifPlayerActivity;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.vault.mediahandlers.ZoomPagerFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;

import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * J23: an animated GIF is shown inline as a GIF drawable, and Play GIF opens it full screen. (The frames
 * themselves don't advance here: the GIF stand-in draws them with android.graphics.Movie, which decodes
 * nothing on Robolectric.)
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifJobTest {

    /** Two frames of 2x1 pixels, 100 ms each, looping (the NETSCAPE2.0 block). */
    private static final String GIF = "474946383961" + "02000100800000" + "000000ffffff"
            + "21ff0b4e45545343415045322e300301000000"
            + "21f904000a000000" + "2c00000000020001000002" + "02440a00"
            + "21f904000a000000" + "2c00000000020001000002" + "020c0a00" + "3b";

    @Test
    public void gifInlineAndFullScreen() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"));
        addFile(new File(CAMERA, "anim.gif"), "image/gif", hex(GIF));
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        showItem(vault, "anim.gif");

        // Inline: the page shows the decoded GIF (read past the vault file's header), not a still bitmap.
        ImageZoomView image = image(viewer);
        waitFor("the GIF drawable", () -> image.getDrawable() instanceof GifDrawable);
        assertEquals(2, image.getDrawable().getIntrinsicWidth());
        assertEquals(200, ((GifDrawable) image.getDrawable()).getDuration());

        // Play GIF (shown with the bars) opens the player on the vault file, which shows it full screen.
        View playGif = vault.findViewById(R.id.playGif);
        waitFor("the Play GIF button", () -> playGif.getVisibility() == View.VISIBLE);
        playGif.performClick();
        Intent intent = shadowOf(vault).getNextStartedActivity();
        assertEquals(GifPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(GifPlayerActivity.class, intent).setup().get();
        waitFor("the full-screen GIF", () -> gifIn(player.getWindow().getDecorView()) != null);
        assertEquals(2, gifIn(player.getWindow().getDecorView()).getIntrinsicWidth());
        assertEquals("anim.gif", player.getTitle().toString());
    }

    private static GifDrawable gifIn(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof GifDrawable) {
            return (GifDrawable) ((ImageView) view).getDrawable();
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                GifDrawable found = gifIn(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
