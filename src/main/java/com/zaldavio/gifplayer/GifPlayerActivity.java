package com.zaldavio.gifplayer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zaldavio.gifplayer.model.Gif;
import com.zaldavio.settings.Settings;
import com.zaldavio.vault.helpers.FileHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * Plays one GIF full screen, fitted to the screen on black. A vaulted file is read past its
 * 8-byte "obscured" header. Like the other screens that show vault content, it locks after the
 * timeout.
 */
public class GifPlayerActivity extends Activity {
    private static final String TAG = "GifPlayerActivity";
    private static final String EXTRA_GIF = "gif";

    private GifImageView gifView;
    private GifDrawable gifDrawable;

    /**
     * options are the ActivityOptions bundle for the start, or null.
     */
    public static void viewGif(Activity activity, Gif gif, Bundle options) {
        Intent intent = new Intent(activity, GifPlayerActivity.class);
        intent.putExtra(EXTRA_GIF, gif);
        activity.startActivity(intent, options);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Gif gif = (Gif) getIntent().getSerializableExtra(EXTRA_GIF);
        setTitle(gif.getName());

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        gifView = new GifImageView(this, null);
        gifView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(gifView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);

        // Decoding reads the whole file, so it runs off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GifDrawable drawable = decode(gif);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (drawable == null) {
                            finish();
                        } else if (!isFinishing()) {
                            gifDrawable = drawable;
                            gifView.setImageDrawable(drawable);
                        }
                    }
                });
            }
        }, "gif player").start();
    }

    @Override
    protected void onResume() {
        Settings.logoutIfNeeded(this);
        super.onResume();
        if (gifDrawable != null) {
            gifDrawable.start();
        }
    }

    @Override
    protected void onPause() {
        Settings.setLastOpen(this);
        super.onPause();
        if (gifDrawable != null) {
            gifDrawable.pause();
        }
    }

    /**
     * Returns null when the GIF cannot be read.
     */
    private GifDrawable decode(Gif gif) {
        try {
            if (gif.getFile() != null) {
                return decodeFile(gif.getFile());
            }
            // An address (a vaulted GIF comes from the vault's local server) is copied to a
            // private temporary file first; the drawable keeps the decoded data, so the copy is
            // deleted right after.
            File temp = File.createTempFile("gif", ".tmp", getCacheDir());
            try {
                InputStream in = openAddress(gif.getUriOrUrl());
                OutputStream out = new FileOutputStream(temp);
                try {
                    FileHelper.copyStream(in, out);
                } finally {
                    in.close();
                    out.close();
                }
                return decodeFile(temp);
            } finally {
                temp.delete();
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + gif.getName(), e);
            return null;
        }
    }

    private InputStream openAddress(String uriOrUrl) throws IOException {
        Uri uri = Uri.parse(uriOrUrl);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            return new URL(uriOrUrl).openStream();
        }
        InputStream in = getContentResolver().openInputStream(uri);
        if (in == null) throw new IOException("cannot open " + uriOrUrl);
        return in;
    }

    private static GifDrawable decodeFile(File file) throws IOException {
        FileHelper.InputStreamHolder holder = FileHelper.InputStreamHolder.getInputstreamHolder(file);
        boolean obscured = holder.isObscured();
        holder.close();
        return new GifDrawable(file, obscured ? 8L : 0L);
    }
}
