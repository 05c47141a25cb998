package com.dalretra.chhathpuja.music.constants;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalretra.chhathpuja.R;

/**
 * Values shared by the playback notification.
 */
public class ConstantsMusicNotification {

    /**
     * The album art shown until the playing song's art has loaded.
     */
    public static Bitmap getDefaultAlbumArt(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_default_album_art);
    }
}
