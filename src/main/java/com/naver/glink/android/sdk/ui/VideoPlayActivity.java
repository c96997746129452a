/*
 * Builds its only view in code, a VideoView filling the activity, and wires the controls and the
 * close-on-completion listener before setting the URI and starting playback.
 */
package com.naver.glink.android.sdk.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video of extra com.naver.glink.ARG_VIDEO_URL with the platform's controls; closes when
 * it ends.
 */
public class VideoPlayActivity extends Activity {

    public static final String ARG_VIDEO_URL = "com.naver.glink.ARG_VIDEO_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoView videoView = new VideoView(this);
        setContentView(videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                finish();
            }
        });
        // Uri.parse throws on a null extra, so the launching intent must carry ARG_VIDEO_URL.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(ARG_VIDEO_URL)));
        // start may come before preparation; VideoView begins playing once the stream is prepared.
        videoView.start();
    }
}
