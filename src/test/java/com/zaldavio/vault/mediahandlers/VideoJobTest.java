/*
 * Opens the vault viewer on a picture and an MP4 clip and plays the clip in each way the viewer
 * offers. By default the clip goes to the device's player through a view intent. The app's own
 * full-screen player returns to the viewer when the clip completes. When that player reports an
 * error, the app shows a toast and sends the same file out. In a slideshow that includes videos,
 * the app's player plays the clip and the show then moves on while still holding a wake lock. Each
 * Settings change is awaited before the click that depends on it.
 */
package com.zaldavio.vault.mediahandlers;

import android.content.Intent;
import android.view.View;
import android.widget.VideoView;

import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import static com.zaldavio.TestHost.waitFor;
import static com.zaldavio.vault.mediahandlers.ViewerTestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J22: a video plays in the device's player by default, or in the app's player (and falls back on errors). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoJobTest {

    @Test
    public void playInDevicePlayerOrOwnPlayer() throws Exception {
        MainActivity vault = startVault(new File(CAMERA, "a.jpg"));
        // The file name follows the default shared-preferences naming, the package name plus
        // "_preferences"; commit writes it synchronously, before the viewer opens.
        vault.getSharedPreferences(vault.getPackageName() + "_preferences", 0).edit()
                .putBoolean("play_videos_in_slideshow", true).commit();
        // Twenty thousand zero bytes give the clip a real file on storage; nothing here decodes
        // it.
        addFile(new File(CAMERA, "clip.mp4"), "video/mp4", new byte[20000]);
        // The count of 2 is the picture plus the clip.
        ZoomPagerFragment viewer = openViewer(vault, 2, 0);
        showItem(vault, "clip.mp4");
        View play = ZoomPagerFragment.publicAdapter.getCurrent().findViewById(R.id.playVideo);
        assertEquals(View.VISIBLE, play.getVisibility());
        // Rotation is disabled on a video page.
        assertFalse(viewer.rotate.isEnabled());
        // The vaulted file is captured once, so every intent and player path below is compared
        // against it.
        File data = viewer.getCurrentMediaItem().getFile();

        // Default: the device's player gets the file.
        play.performClick();
        // getNextStartedActivity also removes the intent from the queue, so the later fallback
        // check sees only the new one.
        Intent view = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/mp4", view.getType());
        assertEquals(data.getPath(), view.getData().getPath());

        // The app's own player: full screen, the file, back to the viewer when it ends.
        Settings.setUseDefaultMediaPlayer(false);
        waitFor("the setting", () -> !Settings.getUseDefaultMediaPlayer());
        play.performClick();
        waitFor("the player", () -> shown(vault) instanceof VideoViewerFragment);
        assertFalse(vault.getSupportActionBar().isShowing());
        ShadowVideoView player = shadowOf((VideoView) vault.findViewById(R.id.videoView));
        assertEquals(data.getPath(), player.getVideoPath());
        // Firing the completion listener by hand ends playback at once.
        player.getOnCompletionListener().onCompletion(null);
        waitFor("the viewer", () -> shown(vault) instanceof ZoomPagerFragment);
        waitFor("the video page", () -> "clip.mp4".equals(subtitle(vault)));
        waitFor("the bars", () -> vault.getSupportActionBar().isShowing());

        // A video the app cannot play goes to the device's player.
        ZoomPagerFragment.publicAdapter.getCurrent().findViewById(R.id.playVideo).performClick();
        waitFor("the player", () -> shown(vault) instanceof VideoViewerFragment);
        // An error reported by the app's player must produce the external-player toast and a
        // second view intent for the same file.
        shadowOf((VideoView) vault.findViewById(R.id.videoView)).getOnErrorListener().onError(null, 1, 0);
        assertEquals(vault.getString(R.string.playing_video_in_external_player), ShadowToast.getTextOfLatestToast());
        Intent fallback = shadowOf(vault).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fallback.getAction());
        assertEquals(data.getPath(), fallback.getData().getPath());
        waitFor("the viewer", () -> shown(vault) instanceof ZoomPagerFragment);

        // In a slideshow with videos (set in its settings) the app's player plays it; then the show goes on.
        Settings.startBackupTrial();
        waitFor("the trial", Settings::isTrialActive);
        showItem(vault, "clip.mp4");
        viewer(vault).slideshow.performClick();
        waitFor("the player", () -> shown(vault) instanceof VideoViewerFragment);
        shadowOf((VideoView) vault.findViewById(R.id.videoView)).getOnCompletionListener().onCompletion(null);
        // The next slide is the picture, the only other item in the album.
        waitFor("the next slide", () -> shown(vault) instanceof ZoomPagerFragment && "a.jpg".equals(subtitle(vault)));
        assertTrue(ZoomPagerFragment.slideShow);
        // The slideshow must still hold its wake lock after the video.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Returns whatever fragment sits in the main container, so unlike viewer(...) it can also
     * report a VideoViewerFragment.
     */
    private static Object shown(MainActivity vault) {
        return vault.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }
}
