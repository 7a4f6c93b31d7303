package com.zaldavio.vault.zoom;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.math.BigInteger;

import pl.droidsonroids.gif.GifDrawable;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J23: an animated GIF is shown inline as a GIF drawable whose frames advance, and Play GIF opens it full screen. */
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
        addFile(new File(CAMERA, "anim.gif"), "image/gif", new BigInteger(GIF, 16).toByteArray());
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        showItem(vault, "anim.gif");

        // Inline: the page shows the decoded GIF (read past the vault file's header), not a still bitmap.
        ImageZoomView image = image();
        waitFor("the GIF drawable", () -> image.getDrawable() instanceof GifDrawable);
        assertEquals(2, image.getDrawable().getIntrinsicWidth());
        assertEquals(200, ((GifDrawable) image.getDrawable()).getDuration());
        // It animates: the drawn centre of its left pixel (black, then white) changes colour.
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        int first = leftPixel(image, drawn);
        waitFor("the next frame", () -> leftPixel(image, drawn) != first);

        // Edit warns that the edited copy won't be animated, and still opens the editor.
        vault.findViewById(R.id.edit).performClick();
        assertEquals(vault.getString(R.string.edit_gif_not_animated), ShadowToast.getTextOfLatestToast());
        assertEquals(2000, shadowOf(vault).getNextStartedActivityForResult().requestCode);

        // Play GIF (shown with the bars) opens the player on the vault file, which shows it full screen.
        View playGif = vault.findViewById(R.id.playGif);
        waitFor("the Play GIF button", () -> playGif.getVisibility() == View.VISIBLE);
        playGif.performClick();
        Intent intent = shadowOf(vault).getNextStartedActivity();
        assertEquals(GifPlayerActivity.class.getName(), intent.getComponent().getClassName());
        Activity player = Robolectric.buildActivity(GifPlayerActivity.class, intent).setup().get();
        ImageView full = (ImageView) ((ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        waitFor("the full-screen GIF", () -> full.getDrawable() instanceof GifDrawable);
        assertEquals(2, full.getDrawable().getIntrinsicWidth());
        assertEquals("anim.gif", player.getTitle().toString());
    }

    private static int leftPixel(View view, Bitmap drawn) {
        view.draw(new Canvas(drawn));
        return drawn.getPixel(drawn.getWidth() / 4, drawn.getHeight() / 2);
    }
}
