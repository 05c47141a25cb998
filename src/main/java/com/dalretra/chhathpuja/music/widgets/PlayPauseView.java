package com.dalretra.chhathpuja.music.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

/**
 * Play/pause button. Play() shows the playing state, which offers pause; Pause() shows the paused
 * state, which offers play.
 */
public class PlayPauseView extends AppCompatImageView {

    public PlayPauseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Pause();
    }

    public void Play() {
        setImageResource(android.R.drawable.ic_media_pause);
    }

    public void Pause() {
        setImageResource(android.R.drawable.ic_media_play);
    }
}
