/*
 * Seek bar that tells code-driven moves apart from the user's: setValue only sets the progress,
 * and the listener installed by setOnValueChangedListener passes a change on only when the seek
 * bar reports that the user made it.
 */
package com.dalretra.chhathpuja.music.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * Seek slider. setValue moves it without telling the listener; the listener hears only the
 * values the user picks.
 */
public class Slider extends AppCompatSeekBar {

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(int value) {
        setProgress(value);
    }

    /**
     * Replaces any seek bar listener set earlier, so only one OnValueChangedListener is kept at a
     * time.
     */
    public void setOnValueChangedListener(final OnValueChangedListener listener) {
        setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // setValue goes through setProgress, which reports fromUser as false, so moving
                // the bar to 30 in code never calls onValueChanged(30).
                if (fromUser) {
                    listener.onValueChanged(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public interface OnValueChangedListener {
        void onValueChanged(int value);
    }
}
