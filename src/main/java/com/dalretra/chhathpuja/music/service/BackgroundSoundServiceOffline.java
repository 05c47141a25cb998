/*
 * Plays a list of songs in a bound service with one MediaPlayer, either by streaming a URL or by
 * decrypting an AES-encrypted local file into a temporary cache file, and keeps a foreground media
 * notification in step with it. A client binds through MusicBinder, passes the list with setList,
 * sets the position and the online mode, registers its callbacks through the seven register
 * methods, and then calls playSong. The service reports the track length, a position tick every
 * second and track changes through the nested callback interfaces. Notification buttons send
 * intents back to onStartCommand, which moves songPosn with wraparound, stores it in Paper under
 * "position" and plays the new song. Glide loads the album art and a Palette swatch taken from it
 * colours the notification; songs, songPosn, player and handler are the state that all these paths
 * share.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.constants.ConstantsMusicNotification;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The service implements the three player listeners so that initMusicPlayer can register itself,
 * but playSong later installs its own prepared and completion listeners; only the error listener
 * stays the service's.
 */
public class BackgroundSoundServiceOffline extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Combined with "/CBC/PKCS5Padding" in the static decodeFile to build the cipher
     * transformation.
     */
    private static String algorithm = "AES";
    private final String LOG_TAG = "NotificationService";
    Notification status;
    BufferCompletedTotal activity;
    UpateUiWhenPlayPause updateUIactivity;
    /**
     * Runs the one-second progress tick. playSong creates a new one each time a song is prepared,
     * and the top of playSong, the completion listener and the stop action each clear its
     * callbacks.
     */
    Handler handler;
    updatePlayerImage updatePlayerImage;
    OnPlayerPrepared onPlayerPreparedActivity;
    InitialStage initialStageActivity;
    UpdatePlayPause updatePlayPause;
    OnPlayerPreparing onPlayerPreparing;
    int defaultValue;
    int vibrant;
    int vibrantLight;
    /**
     * Tints icons and text through manipulateColor, fills the notification backgrounds and feeds
     * both gradients. It stays 0 until the first palette arrives.
     */
    int vibrantDark;
    int muted;
    int mutedLight;
    int mutedDark;
    /**
     * Last album art delivered by platterNotification. It is null until the first load succeeds,
     * so showNotification uses the default art, and it keeps the previous song's art until the
     * next load finishes.
     */
    Bitmap imgbitmap = null;
    private MediaPlayer player;
    private ArrayList<MusicModelContainer> songs;
    /**
     * Index into songs of the current track, moved with wraparound by prev, next and completion,
     * or set directly by setSong; it must be a valid index before any notification or playback.
     */
    private int songPosn;
    /**
     * Buffered share of the stream, from 0 to 100, reset for each song; the completion listener
     * uses it to tell a stalled stream from a finished one.
     */
    private int bufferpercentage = 0;
    /**
     * Offset in milliseconds at which the current playSong call started; a stalled stream is
     * resumed only if playback got past it.
     */
    private int playerStartPosition = 0;
    private final IBinder musicBind = new MusicBinder();
    /**
     * True streams from the audiohost plus audioname URL, false decrypts the local file; it also
     * picks which activity the notification opens.
     */
    boolean isOnline = true;

    public BackgroundSoundServiceOffline() {
    }


    @Override
    public IBinder onBind(Intent intent) {

        // Local clients cast the binder to MusicBinder and call getService to reach this instance
        // directly.
        return musicBind;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is never called; every later bind goes through onBind.
        return false;
    }

    @Override
    public void onCreate() {
        //create the service
        super.onCreate();
        // Paper must be initialised before any Paper.book() read or write here, such as the stored
        // position and screen sizes.
        Paper.init(this);
        songPosn = 0;
        // One player serves the whole life of the service; each song reuses it after reset in
        // playSong.
        player = new MediaPlayer();

        initMusicPlayer();
    }


    public void initMusicPlayer() {
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        // onError returns false, so under the MediaPlayer contract an error also fires the
        // completion listener, which then takes playSong's retry-or-skip path.
        player.setOnErrorListener(this);


    }

    public void setList(ArrayList<MusicModelContainer> songs) {
        // Keeps the caller's list reference; it must be non-empty before a notification is shown
        // or a song is played.
        this.songs = songs;

    }

    public void setWidth(int width) {
    }

    public void isOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }


    public void showForgroundNotification() {


        // The notification is shown at once with whatever art and colours are held;
        // platterNotification redraws it once the new art and palette arrive.
        showNotification(0);

        platterNotification(songs.get(songPosn).getImagehost() + songs.get(songPosn).getImagename());
    }

    public void hideFrogroundNotification() {
        // Passing true also removes the notification.
        stopForeground(true);
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void pausePlaying() {
        player.pause();
    }

    public void startPlaying() {
        player.start();
    }

    public void seekTo(int time) {

        if (player != null) {
            // The argument is in seconds and the player takes milliseconds, so 90 becomes 90000.
            player.seekTo(time * 1000);
        }
    }

    /**
     * Receives the PendingIntents built in showNotification, one action per button. A null intent,
     * as delivered on a sticky restart, matches no branch.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.startforeground")) {

            stopForeground(true);
        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.prev")) {
            Log.i(LOG_TAG, "Clicked Previous");
            // Wraparound backwards: with 5 songs, position 0 goes to 4 and position 3 goes to 2.
            if (songPosn != 0) {
                songPosn--;
            } else {
                songPosn = songs.size() - 1;
            }
            // Stored under the same Paper key that the completion path writes, so the saved
            // position follows every track change.
            Paper.book().write("position", songPosn);
            platterNotification(songs.get(songPosn).getImagehost() + songs.get(songPosn).getImagename());
            playSong(0);

        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.play")) {
            // After a pause, 1 forces the play icon; after a start, 0 lets showNotification show
            // the pause icon while the player reports playing.
            if (player.isPlaying()) {
                player.pause();
                showNotification(1);
            } else {
                player.start();
                showNotification(0);
            }
            Log.i(LOG_TAG, "Clicked Play");

        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.next")) {
            Log.i(LOG_TAG, "Clicked Next");
            // Wraparound forwards: with 5 songs, position 4 gives 5 > 5, which is false, so
            // playback goes back to 0.
            if (songs.size() > songPosn + 1) {
                songPosn++;
            } else {
                songPosn = 0;
            }
            Paper.book().write("position", songPosn);
            platterNotification(songs.get(songPosn).getImagehost() + songs.get(songPosn).getImagename());
            playSong(0);

        } else if (intent != null && intent.getAction().equals("com.marothiatechs.customnotification.action.stopforeground")) {

            Log.i(LOG_TAG, "Received Stop Foreground Intent");
            // The tick is cleared first so that it never calls into the player released just
            // below.
            if (handler != null) {
                handler.removeCallbacksAndMessages(null);
            }
            player.stop();
            player.release();
            // Both broadcasts are sent whichever mode is active.
            sendBroadcast(new Intent("musicoffline"));
            sendBroadcast(new Intent("musiconline"));
            stopForeground(true);
            stopSelf();

        }
        // START_STICKY lets the system recreate the service after it is killed, with a null intent
        // that the null checks above absorb.
        return START_STICKY;


    }


    /**
     * Maps a background colour to black or white for contrast using the 0.299/0.587/0.114
     * luminance weights. A grey of 50,50,50 gives darkness 1 - 50/255 ≈ 0.80, so white; white
     * gives darkness 0, so black.
     */
    public static int manipulateColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) +
                0.114 * Color.blue(color)) / 255;
        // A colour of 0, the value held before any palette exists, gives black.
        if (darkness < 0.5 || color == 0) {
            return Color.BLACK;
        }
        return Color.WHITE;
    }


    /**
     * Builds the collapsed and the expanded RemoteViews with the same content and posts them as
     * the foreground notification. An argument of 1 forces the play icon whatever the player
     * state.
     */
    private void showNotification(int i) {

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.status_bar);
        RemoteViews bigViews = new RemoteViews(getPackageName(), R.layout.status_bar_expanded);


        views.setViewVisibility(R.id.status_bar_album_art, View.VISIBLE);

        // Without loaded art, both views fall back to the default album art.
        if (imgbitmap == null) {
            bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                    ConstantsMusicNotification.getDefaultAlbumArt(this));

            views.setImageViewBitmap(R.id.status_bar_album_art,
                    ConstantsMusicNotification.getDefaultAlbumArt(this));
        } else {
            bigViews.setImageViewBitmap(R.id.status_bar_album_art,
                    imgbitmap);

            views.setImageViewBitmap(R.id.status_bar_album_art,
                    imgbitmap);
        }


        // Each control icon is multiplied by the black or white picked from vibrantDark and drawn
        // to a bitmap, because the views here receive bitmaps and not drawables.
        Drawable imageIconCollapse = getResources().getDrawable(R.drawable.apollo_holo_dark_notifiation_bar_collapse);
        imageIconCollapse.setColorFilter(new
                PorterDuffColorFilter(manipulateColor(vibrantDark), PorterDuff
                .Mode.MULTIPLY));
        bigViews.setImageViewBitmap(R.id.status_bar_collapse,
                getBitmapFromDrawableControls(imageIconCollapse));

        views.setImageViewBitmap(R.id.status_bar_collapse,
                getBitmapFromDrawableControls(imageIconCollapse));


        Drawable imageIconPrev = getResources().getDrawable(R.drawable.apollo_holo_dark_prev);
        imageIconPrev.setColorFilter(new
                PorterDuffColorFilter(manipulateColor(vibrantDark), PorterDuff
                .Mode.MULTIPLY));

        bigViews.setImageViewBitmap(R.id.status_bar_prev,
                getBitmapFromDrawableControls(imageIconPrev));

        views.setImageViewBitmap(R.id.status_bar_prev,
                getBitmapFromDrawableControls(imageIconPrev));


        // The button shows the action it will take: pause while playing, play otherwise.
        if (player.isPlaying() && i != 1) {
            Drawable imageIconpause = getResources().getDrawable(R.drawable.apollo_holo_dark_pause);
            imageIconpause.setColorFilter(new
                    PorterDuffColorFilter(manipulateColor(vibrantDark), PorterDuff
                    .Mode.MULTIPLY));

            bigViews.setImageViewBitmap(R.id.status_bar_play,
                    getBitmapFromDrawableControls(imageIconpause));

            views.setImageViewBitmap(R.id.status_bar_play,
                    getBitmapFromDrawableControls(imageIconpause));
        } else {

            Drawable imageIconPlay = getResources().getDrawable(R.drawable.apollo_holo_dark_play);
            imageIconPlay.setColorFilter(new
                    PorterDuffColorFilter(manipulateColor(vibrantDark), PorterDuff
                    .Mode.MULTIPLY));

            bigViews.setImageViewBitmap(R.id.status_bar_play,
                    getBitmapFromDrawableControls(imageIconPlay));

            views.setImageViewBitmap(R.id.status_bar_play,
                    getBitmapFromDrawableControls(imageIconPlay));


        }


        Drawable imageIconnext = getResources().getDrawable(R.drawable.apollo_holo_dark_next);
        imageIconnext.setColorFilter(new
                PorterDuffColorFilter(manipulateColor(vibrantDark), PorterDuff
                .Mode.MULTIPLY));

        bigViews.setImageViewBitmap(R.id.status_bar_next,
                getBitmapFromDrawableControls(imageIconnext));

        views.setImageViewBitmap(R.id.status_bar_next,
                getBitmapFromDrawableControls(imageIconnext));


        bigViews.setInt(R.id.notificationbg, "setBackgroundColor",
                (vibrantDark));

        views.setInt(R.id.notificationbg, "setBackgroundColor",
                (vibrantDark));

        // The overlay uses 60% of vibrantDark's alpha: an opaque colour (255) gives 153, and a
        // colour of 0 stays fully transparent.
        bigViews.setInt(R.id.imgoverlay, "setBackgroundColor",
                adjustAlpha(vibrantDark, .60f));

        views.setInt(R.id.imgoverlay, "setBackgroundColor",
                adjustAlpha(vibrantDark, .60f));

        bigViews.setTextColor(R.id.status_bar_track_name, manipulateColor(vibrantDark));
        bigViews.setTextColor(R.id.status_bar_artist_name, manipulateColor(vibrantDark));
        bigViews.setTextColor(R.id.status_bar_album_name, manipulateColor(vibrantDark));

        views.setTextColor(R.id.status_bar_track_name, manipulateColor(vibrantDark));
        views.setTextColor(R.id.status_bar_artist_name, manipulateColor(vibrantDark));
        views.setTextColor(R.id.status_bar_album_name, manipulateColor(vibrantDark));


        // A tap on the body opens the activity for the current mode, with CLEAR_TOP.
        Intent notificationIntent = new Intent(this, isOnline ? MusicActivity.class : MusicActivityOffline.class);
        notificationIntent.setAction("com.marothiatechs.customnotification.action.main");
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All PendingIntents share request code 0 and flags 0; their different actions keep them
        // apart, since the action is part of intent equality.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent previousIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        previousIntent.setAction("com.marothiatechs.customnotification.action.prev");
        PendingIntent ppreviousIntent = PendingIntent.getService(this, 0,
                previousIntent, 0);

        Intent playIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        playIntent.setAction("com.marothiatechs.customnotification.action.play");
        PendingIntent pplayIntent = PendingIntent.getService(this, 0,
                playIntent, 0);

        Intent nextIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        nextIntent.setAction("com.marothiatechs.customnotification.action.next");
        PendingIntent pnextIntent = PendingIntent.getService(this, 0,
                nextIntent, 0);

        Intent closeIntent = new Intent(this, BackgroundSoundServiceOffline.class);
        closeIntent.setAction("com.marothiatechs.customnotification.action.stopforeground");
        PendingIntent pcloseIntent = PendingIntent.getService(this, 0,
                closeIntent, 0);

        views.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_play, pplayIntent);

        views.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_next, pnextIntent);

        views.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_prev, ppreviousIntent);

        views.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);
        bigViews.setOnClickPendingIntent(R.id.status_bar_collapse, pcloseIntent);

        // Title and section come from the current song, so songPosn must index songs here.
        views.setTextViewText(R.id.status_bar_track_name, songs.get(songPosn).getTitle());
        bigViews.setTextViewText(R.id.status_bar_track_name, songs.get(songPosn).getTitle());

        views.setTextViewText(R.id.status_bar_artist_name, songs.get(songPosn).getSection());
        bigViews.setTextViewText(R.id.status_bar_artist_name, songs.get(songPosn).getSection());


        // From API 26 on a notification needs a channel; this one is created with high importance
        // and no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.app_name);
            String CHANNEL_ID = "music_channel";
            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setVibrationPattern(new long[]{0});
            mChannel.enableVibration(true);
            mChannel.setSound(null, null);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(mChannel);

            status = new Notification.Builder(this, CHANNEL_ID).build();
        } else {
            status = new Notification.Builder(this).build();

        }

        // Fields are set on the built notification directly; contentView and bigContentView carry
        // the two RemoteViews.
        status.vibrate = new long[]{0};

        status.sound = null;
        status.contentView = views;
        status.bigContentView = bigViews;
        // Marked ongoing so it can't be swiped away while the service runs.
        status.flags = Notification.FLAG_ONGOING_EVENT;
        status.icon = R.drawable.player;
        status.contentIntent = pendingIntent;
        // Id 101 is reused, so each call replaces the same notification and keeps the service in
        // the foreground.
        startForeground(101, status);
    }

    /**
     * Loads the art at 100 by 100 through Glide and, only on success, stores it, extracts a
     * palette and reposts the notification; after a failed load the earlier art and colours
     * remain.
     */
    public void platterNotification(String url) {
        Glide
                .with(getApplicationContext())
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>(100, 100) {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        imgbitmap = resource;

                        // The palette is generated asynchronously; onGenerated then sets the
                        // colour fields and reposts the notification.
                        Palette.from(resource).generate(new Palette.PaletteAsyncListener() {
                            public void onGenerated(Palette palette) {
                                // 0 as a colour int is transparent black, returned for any swatch
                                // the image lacks.
                                defaultValue = 0x000000;
                                vibrant = palette.getVibrantColor(defaultValue);
                                vibrantLight = palette.getLightVibrantColor(defaultValue);
                                vibrantDark = palette.getDarkVibrantColor(defaultValue);
                                muted = palette.getMutedColor(defaultValue);
                                mutedLight = palette.getLightMutedColor(defaultValue);
                                mutedDark = palette.getDarkMutedColor(defaultValue);

                                // Passing 0 lets the play or pause icon follow player.isPlaying().
                                showNotification(0);
                            }
                        });

                    }
                });

    }

    /**
     * Diagonal gradient from transparent white at the top left to vibrantDark at 30%, solid from
     * there to the bottom right. vibrantDark is read when the drawable is sized, so the latest
     * palette is used.
     */
    public Drawable drawable() {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height,
                        new int[]{0x00ffffff, vibrantDark, vibrantDark},
                        new float[]{0, 0.3f, 1},
                        Shader.TileMode.MIRROR);
            }
        };
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(sf);
        return paintDrawable;
    }


    /**
     * Same gradient as drawable(), but it reaches vibrantDark at 20% of the diagonal.
     */
    public Drawable drawablesmall() {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                return new LinearGradient(0, 0, width, height,
                        new int[]{0x00ffffff, vibrantDark, vibrantDark},
                        new float[]{0, 0.2f, 1},
                        Shader.TileMode.MIRROR);
            }
        };
        PaintDrawable paintDrawable = new PaintDrawable();
        paintDrawable.setShape(new RectShape());
        paintDrawable.setShaderFactory(sf);
        return paintDrawable;
    }


    /**
     * Bitmap size comes from the stored screen size: 1080 by 1920 gives 1080 by 319. With nothing
     * stored both read as 0, and createBitmap throws IllegalArgumentException for a zero width.
     */
    private Bitmap getBitmapFromDrawableSmall(Drawable drawable) {

        int screenWidth = Paper.book().read("screenwidth", 0);
        int screenHeight = Paper.book().read("screenheight", 0);

        final Bitmap bmp = Bitmap.createBitmap(screenWidth,
                (int) (screenHeight * 0.166175),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    @ColorInt
    public static int adjustAlpha(@ColorInt int color, float alpha) {
        int alphaBytes = Color.alpha(color);
        alphaBytes = Math.round(alphaBytes * alpha);
        return Color.argb(alphaBytes, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Height is derived from the stored width: 1080 × 0.312962 ≈ 337.999, which truncates to 337.
     */
    private Bitmap getBitmapFromDrawable(Drawable drawable) {

        int screenWidth = Paper.book().read("screenwidth", 0);

        final Bitmap bmp = Bitmap.createBitmap(screenWidth,
                (int) (screenWidth * 0.312962),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }


    /**
     * The bitmap takes the drawable's intrinsic size, so each icon is drawn at its own resolution.
     */
    private Bitmap getBitmapFromDrawableControls(Drawable drawable) {

        final Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(bmp);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bmp;
    }

    /**
     * Returns the total track length in whole seconds, not the playback position: 245500 ms gives
     * 245.
     */
    public int getPlayerCurrentDuration() {

        return player.getDuration() / 1000;

    }

    /**
     * start_position is in milliseconds. The order matters: reset, set the data source,
     * prepareAsync, then install the listeners that report progress and handle the end of the
     * track.
     */
    public void playSong(int start_position) {
        bufferpercentage = 0;
        playerStartPosition = start_position;
        // The one-second tick of the song before is stopped, so that only one tick runs.
        stophandlerForUiupdateavoid();
        //play a song
        try {
            // reset returns the player to the idle state, which setDataSource for a new song
            // requires.
            player.reset();


            MusicModelContainer playSong = songs.get(songPosn);

            player.setAudioStreamType(AudioManager.STREAM_MUSIC);


            // Failures while setting the source are swallowed here; decodeFile shows its own toast
            // for failures inside its try.
            try {


                if (isOnline) {

                    String urlSongs = songs.get(songPosn).getAudiohost() + songs.get(songPosn).getAudioname();
                    player.setDataSource(urlSongs);
                } else {

                    decodeFile();
                }

            } catch (Exception e) {
            }


            // Preparation runs in the background; the listener below starts playback once it
            // completes.
            player.prepareAsync();


            // Replaces the listener set in initMusicPlayer, so the service's own onPrepared
            // doesn't run for songs played here.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {


                @Override
                public void onPrepared(MediaPlayer mp) {

                    // Milliseconds to seconds for the UI, e.g. 180400 gives 180.
                    int duration = player.getDuration() / 1000;
                    onPlayerPreparedActivity.onplayerPrepared(duration);

                    // A new handler for each prepared song; the previous song's ticks were removed
                    // at the top of playSong.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (player != null) {
                                int currentDuration = player.getCurrentPosition() / 1000;
                                updateUIactivity.onPlayPauseUpdateUI(currentDuration, bufferpercentage);
                                onPlayerPreparing.onplayerPreparing(false);
                            }
                            // The tick reposts itself every 1000 ms until its callbacks are
                            // removed.
                            handler.postDelayed(this, 1000);

                        }
                    }, 1000);


                    // Playback starts and then seeks to the resume point in milliseconds; for a
                    // fresh song the seek target is 0.
                    player.start();
                    player.seekTo(start_position);

                    // A non-zero start means a stalled stream is being resumed, so the UI is set
                    // back to playing.
                    if (start_position != 0) {
                        updatePlayPause.updatePlayPause(true);
                    }

                    initialStageActivity.initialStage(false);
                }
            });


            player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {


                @Override
                public void onBufferingUpdate(MediaPlayer mp, int percent) {

                    bufferpercentage = percent;

                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {


                @Override
                public void onCompletion(MediaPlayer mp) {


                    // An online track that "completes" before buffering reached 100% has stalled,
                    // not finished. The same song is restarted from where it stopped instead of
                    // advancing, as long as it got further than where it last started. A stream
                    // that fails there again is skipped.
                    if (bufferpercentage != 100 && isOnline && player.getCurrentPosition() > playerStartPosition) {
                        // Position in milliseconds: 73400 shows 73 s in the UI and resumes with
                        // playSong(73400).
                        int currentpos = player.getCurrentPosition();
                        initialStageActivity.initialStage(true);
                        updatePlayPause.updatePlayPause(false);
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        // stop and reset put the player back in the idle state before playSong
                        // sets the source again.
                        player.stop();
                        player.reset();
                        updateUIactivity.onPlayPauseUpdateUI(currentpos / 1000, bufferpercentage);
                        onPlayerPreparing.onplayerPreparing(true);
                        playSong(currentpos);
                    } else {
                        // The track ended normally, is a local file, or made no progress since its
                        // last start: playback moves on to the next song.
                        initialStageActivity.initialStage(true);
                        updatePlayPause.updatePlayPause(false);
                        activity.bufferComplet();
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }

                        player.stop();
                        player.reset();
                        // With 3 songs, index 2 gives 3 > 2 + 1, which is false, so playback wraps
                        // to 0.
                        if (songs.size() > songPosn + 1) {
                            songPosn++;
                        } else {
                            songPosn = 0;
                        }

                        platterNotification(songs.get(songPosn).getImagehost() + songs.get(songPosn).getImagename());

                        // Tells the UI which song index is now current.
                        updatePlayerImage.updatePlayerImage(songPosn);

                        Paper.book().write("position", songPosn);
                        playSong(0);
                    }
                }

            });


            player.prepare();

        } catch (Exception e) {
            e.printStackTrace();


        }


    }


    /**
     * Each register method casts the activity to its interface and throws ClassCastException if it
     * doesn't implement it. playSong's listeners call all seven callbacks without null checks, so
     * each must be registered before the first song plays.
     */
    public void registerBufferComplete(Activity activity) {
        this.activity = (BufferCompletedTotal) activity;
    }

    public void registerUpateUiOnPlayPause(Activity activity) {
        this.updateUIactivity = (UpateUiWhenPlayPause) activity;
    }


    public void onplayerPrepared(Activity activity) {
        this.onPlayerPreparedActivity = (OnPlayerPrepared) activity;
    }

    public void UpdatePlayPause(Activity activity) {
        this.updatePlayPause = (UpdatePlayPause) activity;
    }

    public void OnplayerPrepairing(Activity activity) {
        this.onPlayerPreparing = (OnPlayerPreparing) activity;
    }


    public void InitialStage(Activity activity) {
        this.initialStageActivity = (InitialStage) activity;
    }


    public void updatePlayerImage(Activity activity) {
        this.updatePlayerImage = (BackgroundSoundServiceOffline.updatePlayerImage) activity;
    }

    /**
     * Only used while the listener from initMusicPlayer is still installed; playSong replaces it.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning false makes the player call its completion listener after an error.
        return false;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {


        //start playback
        mp.start();


    }


    public void setSong(int position) {
        // The index is not checked against the list; the next notification or playSong uses it as
        // is.
        songPosn = position;

    }


    /**
     * Removes every pending tick so that the old song's position no longer reaches the UI.
     */
    public void stophandlerForUiupdateavoid() {

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * Gives bound clients in the same process direct access to the service instance.
     */
    public class MusicBinder extends Binder {
        public BackgroundSoundServiceOffline getService() {
            return BackgroundSoundServiceOffline.this;
        }
    }


    /**
     * Called when a track ends and the service advances to the next one.
     */
    public interface BufferCompletedTotal {
        void bufferComplet();

    }

    /**
     * Receives the position in seconds and the buffered percentage every second, and once more
     * when a stalled stream is restarted.
     */
    public interface UpateUiWhenPlayPause {
        void onPlayPauseUpdateUI(int currentpos, int bufferpercentage);

    }


    /**
     * Receives true when a track ends or stalls and false once the next one is prepared.
     */
    public interface InitialStage {
        void initialStage(boolean state);

    }


    /**
     * Receives false when a track ends or stalls and true when a stalled stream resumes playing.
     */
    public interface UpdatePlayPause {
        void updatePlayPause(boolean state);

    }

    /**
     * Receives the prepared track's length in seconds.
     */
    public interface OnPlayerPrepared {
        void onplayerPrepared(int state);

    }


    /**
     * Receives true while a stalled stream is being reloaded and false on every progress tick.
     */
    public interface OnPlayerPreparing {
        void onplayerPreparing(boolean state);

    }


    /**
     * Receives the new song index after an automatic advance.
     */
    public interface updatePlayerImage {
        void updatePlayerImage(int i);

    }

    /**
     * The song id is Base64 text of the AES key. java.util.Base64 is used from API 26, and
     * android.util.Base64 with flag DEFAULT below that.
     */
    void decodeFile() {
        String stt = songs.get(songPosn).getId();


        byte[] decodedKey;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            decodedKey = java.util.Base64.getDecoder().decode(stt);
        } else {
            decodedKey = android.util.Base64.decode(stt, android.util.Base64.DEFAULT);
        }

        // SecretKeySpec doesn't check the key length; a wrong length fails at cipher.init inside
        // the try, which shows the toast. A bad Base64 id throws before the try, so that failure
        // reaches playSong's catch without a toast.
        SecretKeySpec sks = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");

        try {
            // The whole encrypted file and its decrypted copy are held in memory at the same time.
            byte[] decodedData = decodeFile(sks, readFile());

            playMp3(decodedData);

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "File not found can't play audio please download the file again.", Toast.LENGTH_LONG).show();
            sendBroadcast(new Intent("musicoffline"));
        }

    }

    /**
     * Decrypts the whole file in memory in one doFinal call. The mode is CBC, so the IV is used:
     * one block (16 bytes for AES) of zeros, the same parameters DownloadBroadcastReceiver
     * encrypts with.
     */
    public static byte[] decodeFile(SecretKey sk, byte[] fileData) throws Exception {
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        IvParameterSpec ivspec = new IvParameterSpec(new byte[cipher.getBlockSize()]);
        cipher.init(Cipher.DECRYPT_MODE, sk, ivspec);
        return cipher.doFinal(fileData);
    }


    /**
     * Reads DalretraPuja/<audioname> from external storage into a buffer sized to the file. A
     * missing file throws, so decodeFile tells the user to download it again.
     */
    public byte[] readFile() {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + "DalretraPuja" + File.separator, songs.get(songPosn).getAudioname());
        // For a missing file, length() gives 0 and the FileInputStream below throws
        // FileNotFoundException.
        byte[] fileData = new byte[(int) file.length()];
        try {
            BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
            try {
                bis.read(fileData);
                bis.close();

            } catch (IOException e1) {
                e1.printStackTrace();
            }

        } catch (FileNotFoundException e) {
            // Wrapped as an unchecked exception, so readFile needs no throws clause and
            // decodeFile's catch still receives it.
            throw new IllegalStateException(e);
        }


        return fileData;
    }


    private void playMp3(byte[] mp3SoundByteArray) {
        try {

            // The temporary file goes in the app's cache directory, named "trackcache" plus a
            // random part plus the suffix "mp3", without a dot.
            File tempMp3 = File.createTempFile("trackcache", "mp3", getCacheDir());
            // Marked for deletion at exit as well as deleted explicitly below.
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            FileInputStream fis = new FileInputStream(tempMp3);
            // The player reads from the file descriptor, so the decrypted audio is never given a
            // path or URL.
            player.setDataSource(fis.getFD());
            // The player keeps its own copy of the descriptor, so the stream and the decrypted
            // copy can go at once.
            fis.close();
            tempMp3.delete();


        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }


}
