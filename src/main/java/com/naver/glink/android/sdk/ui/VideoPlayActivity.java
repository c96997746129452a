package com.naver.glink.android.sdk.ui;

import android.app.Activity;

/**
 * Plays the video of extra com.naver.glink.ARG_VIDEO_URL (shell).
 */
public class VideoPlayActivity extends Activity {

    // TODO(article)
}
