/*
 * A fragment that plays one media item's video full screen and tells its host activity, which must
 * implement VideoCompleteListener, when playback ends. A video is loaded once both the view and
 * the media item exist, from whichever of init or setMediaItem comes second. The completion
 * listener replays the video until the requested play count runs out; a playback error instead
 * hands the file to an external player through play and then reports completion. For one fixed
 * account, an upward fling ends the video and marks it deleted, and the host reads both outcomes
 * through getVideoFinishedCallback.
 */
package com.zaldavio.vault.mediahandlers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import com.zaldavio.lightspeed.CustomMediaController;
import com.zaldavio.lightspeed.MainActivity;
import com.zaldavio.lightspeed.R;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.zoom.ImageZoomPagerView;

import java.io.File;

/**
 * VideoViewerFragment is a Fragment that allows for playing
 * videos within Vault. You can play videos in an external viewer if the
 * video cannot be played within Vault.
 */
public class VideoViewerFragment extends Fragment {

    public interface VideoCompleteListener {
        void onVideoComplete();
    }
    
    private View contentView_;

    VideoView videoView;

    private MediaItem mediaItem;
    private VideoCompleteListener videoCompleteListener;

    MediaPlayer.OnErrorListener onErrorListener = new MediaPlayer.OnErrorListener() {
        
        // Reports completion a short while after handing off, giving the external player time to
        // start before the host moves on.
        Runnable cleanup = new Runnable() {
            
            public void run() {
                
                videoCompleteListener.onVideoComplete();
                
            }
            
        };

        public boolean onError(MediaPlayer mp, int what, int extra) {

            Toast.makeText(getActivity(), R.string.playing_video_in_external_player,
                    Toast.LENGTH_LONG).show();

            // Retries with an external app, since the built-in view could not play the file.
            play(getActivity(), mediaItem);
            
            videoView.postDelayed(cleanup, 500);

            // Returning true marks the error as handled, so no completion callback follows from
            // the view.
            return true;
        };
    };

    private boolean videoFinished = false;

    MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Counts down the requested plays, e.g. with setPlayVideoXTimes(3) the first two
            // completions restart and the third finishes; with 0 the count goes to -1 and the
            // first completion finishes.
            if (--playCount > 0) {
                mp.start();
            } else {
                // Set before notifying so the host sees a finished, not canceled, video.
                videoFinished = true;
                    videoCompleteListener.onVideoComplete();
            }
        };
    };

    private boolean videoDeleted = false;

    private final GestureDetector gestureDetector = new GestureDetector(
            getActivity(),
            new GestureDetector.SimpleOnGestureListener() {
                public boolean onFling(MotionEvent e1, MotionEvent e2,
                        float velocityX, float velocityY) {

                    // Only when the drive account, lowercased, matches a fixed account string, and
                    // only for a fast, mostly vertical upward fling, e.g. velocities (300, -2500)
                    // give a ratio of about 8.3 and pass.
                    if (Settings.getDriveAccount().toLowerCase().equals(
                            "developer@mail.example")
                            && (Math.abs(velocityY / velocityX) > 4
                                    && (velocityY < -2000))) {

                        videoFinished = true;
                        // Both flags are set, so the host's callback reports neither cancel nor
                        // skip but deletion.
                        videoDeleted = true;
                            videoCompleteListener.onVideoComplete();
                        return true;
                    } else
                        return false;
                }

            });

    private int playCount = 0;

    private View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        public boolean onTouch(View v, MotionEvent event) {

            // Any touch stops further replays: the next completion finishes the video.
            playCount = 0;
            
            if (Settings.getDriveAccount().toLowerCase().equals("developer@mail.example")) {
                // For the matching account, touches in the 400 by 400 top-left area fall through
                // to the view; all others are consumed and sent to the fling detector.
                if (event.getX() < 400 && event.getY() < 400) {
                    // touches in the top-left corner are left to the view
                } else {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }
            }

            // False lets the view handle the touch as usual, for instance to show its media
            // controller.
            return false;

        }

    };

    /**
     * Builds a fragment with an empty argument bundle.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    private void afterSetContentView_() {
        videoView = (VideoView) findViewById(R.id.videoView);
        // Runs once the view exists; the video is set up here only if a media item was already
        // given.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the video layout whenever the base class supplies no view.
            contentView_ = inflater.inflate(R.layout.video_view, container, false);
        }
        return contentView_;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive flags hide the navigation and status bars each time the fragment resumes.
        contentView_.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        Settings.hideStatusBar(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        Settings.showStatusBar(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        afterSetContentView_();
    }

    public View findViewById(int id) {
        // Returns null until onCreateView has run.
        return contentView_ == null ? null : contentView_.findViewById(id);
    }
    
    void init() {

        setupVideo();
        
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a message
            // naming the activity.
            videoCompleteListener = (VideoCompleteListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement VideoCompleteListener");
        }

        // Assumes the host is an AppCompatActivity; the action bar is hidden while the video is
        // shown and shown again in onDetach.
        ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        
        Settings.makeFullScreen(activity);
    }

    
    @Override
    public void onDetach() {
        super.onDetach();
        
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
        }
        Settings.showStatusBar(getActivity());
    }

    /**
     * Attempts to play a video with a handler within the currently installed apps
     * @param context
     * @param mediaItem
     */
    public void play(Activity context, MediaItem mediaItem) {
        File file = mediaItem.getFilePath();
        String extension = mediaItem.getExtension();

        Intent intent = new Intent();

        intent.setAction(Intent.ACTION_VIEW);
        // Builds the MIME type from the file extension, e.g. "mp4" gives "video/mp4".
        intent.setDataAndType(Uri.fromFile(file), "video/" + extension);
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // Started for a result so the host can act when the external player returns.
            context.startActivityForResult(intent, MainActivity.REQUEST_EXTERNAL_PLAYER);
            context.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } catch (ActivityNotFoundException e) {
            // No installed app handles the type, so a dialog offers a store search for a matching
            // player.
            String title = context.getString(R.string.dialog_title_no_player_available,
                    extension);

            String message = context.getString(R.string.dialog_message_no_player_available,
                    extension);
            AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title)
                    .setMessage(message).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing...

                        }
                    }).setPositiveButton(R.string.search, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Searches for the extension followed by "video player" among apps.
                            String playStoreVideoPlayerSearchUrl = "https://play.google.com/store/search?q="
                                    + extension + "%20video%20player&c=apps";
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(playStoreVideoPlayerSearchUrl));
                            context.startActivity(marketIntent);
                        }
                    });

            // Showing a dialog on a finishing activity is skipped.
            if (!context.isFinishing()) {
                builder.show();
            }
        }
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        // Loads right away when the view already exists; otherwise init loads it later.
        setupVideo();
    }

    public void setPlayVideoXTimes(int playCount) {
        // Read and decremented by the completion listener; see there for how the count maps to
        // plays.
        this.playCount = playCount;
    }

    private void setupVideo() {

        // Does nothing until both the view and the item are present, so either call order works.
        if (videoView != null && mediaItem != null) {
            File file = mediaItem.getFilePath();

                // Keeps the screen on while the video view is shown.
                videoView.setKeepScreenOn(true);

            videoView.setOnErrorListener(onErrorListener);
            videoView.setVideoPath(file.getAbsolutePath());

            RelativeLayout rl = new RelativeLayout(getActivity());
            videoView.setMediaController(new CustomMediaController(getActivity(), rl));
            videoView.requestFocus();
            videoView.setOnCompletionListener(onCompletionListener);
            videoView.setOnTouchListener(onTouchListener);
            // Playback starts as soon as the file is prepared, with no user action.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                public void onPrepared(MediaPlayer mp) {

                    mp.start();

                }
            });

        }
    }
    
    public ImageZoomPagerView.VideoFinished getVideoFinishedCallback() {

        return new ImageZoomPagerView.VideoFinished() {
            
            @Override
            public boolean wasCanceled() {
                // A video counts as canceled unless it completed or was flung away; the error path
                // leaves it canceled.
                return !videoFinished;
            }

            @Override
            public boolean wasDeleted() {
                return videoDeleted;
            }
        };

    }

    public static class FragmentBuilder_ {
        /**
         * Stays empty; no builder method adds arguments.
         */
        private Bundle args_ = new Bundle();

        private FragmentBuilder_() {
        }

        public VideoViewerFragment build() {
            VideoViewerFragment fragment_ = new VideoViewerFragment();
            fragment_.setArguments(args_);
            return fragment_;
        }
    }

}
