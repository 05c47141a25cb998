/*
 * Plays one video from the "url" extra in a VideoView with the standard media controls, starting
 * playback as soon as the screen is created.
 */
package com.dalretra.chhathpuja.video;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalretra.chhathpuja.R;

/**
 * Plays the video at the "url" extra.
 */
public class VideoPlayer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        // Uri.parse needs a non-null string, so this screen must be opened with a url extra, as
        // VideoFragment does.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
        videoView.start();
    }
}
