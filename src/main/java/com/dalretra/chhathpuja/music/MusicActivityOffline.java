/*
 * Plays a list of songs through a bound background service and mirrors the player's state on
 * screen. onCreate takes the list and start index from the launching intent and saves both with
 * Paper, or reads them back when the intent carries no list. onStart starts and binds the service,
 * and onServiceConnected registers this activity for the service's callbacks and hands over the
 * list and index. It then either starts the song at offset 0 or, when reopened from the
 * notification, only restores the seek bar. From then on the service drives the UI through those
 * callbacks, while the buttons change the shared position and playPause fields and call back into
 * the service.
 */
package com.dalretra.chhathpuja.music;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.dalretra.chhathpuja.music.service.DownloadService;
import com.dalretra.chhathpuja.music.widgets.CircleImageView;
import com.dalretra.chhathpuja.music.widgets.PlayPauseView;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;

import io.paperdb.Paper;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class MusicActivityOffline extends AppCompatActivity implements BackgroundSoundServiceOffline.BufferCompletedTotal
        , BackgroundSoundServiceOffline.updatePlayerImage, BackgroundSoundServiceOffline.UpateUiWhenPlayPause, BackgroundSoundServiceOffline.InitialStage, BackgroundSoundServiceOffline.OnPlayerPreparing, BackgroundSoundServiceOffline.OnPlayerPrepared, BackgroundSoundServiceOffline.UpdatePlayPause {
    /**
     * Null until onServiceConnected and again after onDestroy; the buttons, slider and startTask
     * call it directly, so they rely on the connection having been made.
     */
    private BackgroundSoundServiceOffline musicSrv;
    ImageView btn_backward;
    ImageView btn_forward;
    AppCompatSeekBar audio_progress_control_buffer;
    private Slider audio_progress_control;
    private PlayPauseView btn_play;
    private TextView slidepanel_time_total;
    private TextView slidepanel_time_progress;
    private int bufferpercentage = 0;
    private int playerStartPosition = 0;
    private Handler mHandler = new Handler();
    /**
     * Index into songList of the current song, kept in step with the service through setSong and
     * with storage under Paper's "position" key.
     */
    int position;
    static int vibrantDark;
    int defaultValue;
    int muted;
    int mutedDark;
    int mutedLight;
    int vibrant;
    int vibrantLight;
    int width;
    /**
     * True while the UI treats the song as playing; the play button flips it, and the service
     * overwrites it through updatePlayPause and onplayerPrepared.
     */
    private boolean playPause;
    /**
     * Doubles as a guard so onStart starts and binds the service only once per activity instance.
     */
    private Intent playIntent = null;
    private boolean musicBound = false;
    private ArrayList<MusicModelContainer> songList = new ArrayList<>();
    ImageView image_songAlbumArtBlur;
    CircleImageView image_songAlbumArt;
    /**
     * While true, the play button starts the song through startTask instead of resuming it; the
     * service sets it through initialStage.
     */
    private boolean initialStage = true;
    private AdView adView;
    int KEEP_ALIVE = 1;
    boolean isBound = false;
    private RelativeLayout pgPlayPauseLayout;
    /**
     * Set when the activity is launched from the notification, so the connection restores the seek
     * bar instead of restarting the song; cleared after that one use.
     */
    boolean isNotificationResume = false;
    TextView text_songName, text_songAlb;

    @Override
    public void onStart() {
        super.onStart();
        // Both guards keep a later onStop/onStart cycle from starting and binding a second time;
        // bindService returns whether the bind was accepted, which onDestroy checks before
        // unbinding.
        if (playIntent == null && !isBound) {
            playIntent = new Intent(this, BackgroundSoundServiceOffline.class);
            playIntent.setAction("com.marothiatechs.customnotification.action.startforeground");
            this.startService(playIntent);
            isBound = bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void songPicked(View view) {
        // The view's tag must hold the song index as a decimal string, or parseInt throws
        // NumberFormatException.
        musicSrv.setSong(Integer.parseInt(view.getTag().toString()));
        musicSrv.playSong(0);
    }

    /**
     * Registered in onCreate for the "musicoffline" action, so that broadcast closes this screen.
     */
    private BroadcastReceiver finishActivityFromService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Pairs with the registration in onCreate.
        this.unregisterReceiver(this.finishActivityFromService);
        // Cleared before unbinding so updatePlayerImage, which checks it, stops touching the
        // views.
        musicSrv = null;
        if (isBound) {
            unbindService(musicConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Once the screen is hidden, the connected service is asked to show its foreground
        // notification.
        if (musicSrv != null) {
            musicSrv.showForgroundNotification();
        }
    }

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the service's MusicBinder, which hands back the service object itself.
            BackgroundSoundServiceOffline.MusicBinder binder = (BackgroundSoundServiceOffline.MusicBinder) service;
            //get service
            musicSrv = binder.getService();
            musicSrv.registerBufferComplete(MusicActivityOffline.this);
            musicSrv.registerUpateUiOnPlayPause(MusicActivityOffline.this);
            musicSrv.onplayerPrepared(MusicActivityOffline.this);
            musicSrv.UpdatePlayPause(MusicActivityOffline.this);
            musicSrv.OnplayerPrepairing(MusicActivityOffline.this);
            musicSrv.InitialStage(MusicActivityOffline.this);
            musicSrv.updatePlayerImage(MusicActivityOffline.this);
            musicSrv.isOnline(false);
            //pass list
            musicSrv.setList(songList);
            musicSrv.setSong(position);
            musicBound = true;
            if (musicSrv != null) {
                // Fresh open: startTask shows the art and titles and plays from offset 0.
                if (!isNotificationResume) {
                    startTask(0);

                } else {
                    // Reopened from the notification: the song is already loaded, so only the
                    // slider range and total label are restored; a value of 245 shows as "04.05".
                    int duration = musicSrv.getPlayerCurrentDuration();
                    isNotificationResume = false;
                    audio_progress_control.setEnabled(true);
                    slidepanel_time_total.setText(getAudioDuration(duration));
                    audio_progress_control.setMax(duration);

                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // musicSrv keeps its reference here; only onDestroy clears it.
            musicBound = false;
        }
    };
    /**
     * When playPause is false the button shows playing and either starts the song (initial stage)
     * or resumes it if the service is not playing; when true it shows paused and pauses a playing
     * service.
     */
    private View.OnClickListener pausePlay = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (!playPause) {
                btn_play.Play();
                if (initialStage) {
                    startTask(0);
                } else {
                    if (!musicSrv.isPlaying()) {
                        musicSrv.startPlaying();
                    }
                }
                playPause = true;
            } else {
                btn_play.Pause();

                if (musicSrv.isPlaying()) {
                    musicSrv.pausePlaying();
                }
                playPause = false;
            }
        }
    };

    /**
     * Glide loads each URL into its view, with the default album art shown while loading.
     */
    public void setImageToPlayer(String imageBlur, ImageView imageView, CircleImageView circleImageView, String albumArt) {


        Glide.with(this).load(imageBlur).apply(new RequestOptions().placeholder(R.drawable.bg_default_album_art)).into(imageView);
        Glide.with(this).load(albumArt).apply(new RequestOptions().placeholder(R.drawable.bg_default_album_art)).into(circleImageView);


    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        this.registerReceiver(this.finishActivityFromService, new IntentFilter("musicoffline"));
        text_songName = (TextView) findViewById(R.id.text_songName);
        text_songAlb = (TextView) findViewById(R.id.text_songAlb);
        // Paper must be initialised before the Paper.book() reads and writes below.
        Paper.init(this);
        // Banner ad whose placement id comes from a string resource; it is destroyed in onDestroy.
        adView = new AdView(this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        AdSettings.addTestDevice("8665e677-34aa-4481-a3f1-f5a80e884c46");
        // Initiate an ad request.
        adView.loadAd();
        image_songAlbumArtBlur = (ImageView) findViewById(R.id.image_songAlbumArtBlur);
        image_songAlbumArt = (CircleImageView) findViewById(R.id.image_songAlbumArt);
        //get songs from activity
        Intent intent = getIntent();
        // Notification launches carry this action; the flag makes the service connection skip
        // restarting playback.
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.marothiatechs.customnotification.action.main")) {
            isNotificationResume = true;
        }
        // A launch with a list saves it and the index, so a later launch without extras, such as
        // from the notification, can restore them.
        if (intent != null && intent.getParcelableArrayListExtra("data") != null) {
            songList = intent.getParcelableArrayListExtra("data");
            position = intent.getIntExtra("position", 0);
            Paper.book().write("data", songList);
            Paper.book().write("position", position);

        } else {
            // Without extras the stored values are used; an empty stored list makes
            // songList.get(position) throw IndexOutOfBoundsException.
            songList = Paper.book().read("data", new ArrayList<MusicModelContainer>());
            position = Paper.book().read("position", 0);
            setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
        }
        text_songName.setText(songList.get(position).getTitle());
        text_songAlb.setText(songList.get(position).getSection());

        final ImageView downloadButton = (ImageView) findViewById(R.id.downloadButton);

        downloadButton.setVisibility(View.INVISIBLE);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MusicActivityOffline.this, DownloadService.class);
                intent.putExtra("filenamesave", songList.get(position).getTitle());
                intent.putExtra("album", songList.get(position).getAlbum());
                intent.putExtra("imgname", songList.get(position).getImagename());
                intent.putExtra("imghost", songList.get(position).getImagehost());
                intent.putExtra("section", songList.get(position).getSection());
                // The saved file name is the image name up to its first '.', so "song12.jpg" gives
                // "song12"; a name with no '.' makes indexOf return -1 and substring throw.
                intent.putExtra("filename", songList.get(position).getImagename().substring(0, songList.get(position).getImagename().indexOf('.')));
                intent.putExtra("urlpath", songList.get(position).getAudiohost() + songList.get(position).getAudioname());
                startService(intent);
            }
        });

        ImageView favoriteButton = (ImageView) findViewById(R.id.favrioteButton);

        favoriteButton.setVisibility(View.INVISIBLE);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });


        btn_play = (PlayPauseView) findViewById(R.id.btn_play);
        btn_backward = (ImageView) findViewById(R.id.btn_backward);
        btn_forward = (ImageView) findViewById(R.id.btn_forward);
        pgPlayPauseLayout = (RelativeLayout) findViewById(R.id.pgPlayPauseLayout);
        slidepanel_time_total = (TextView) findViewById(R.id.slidepanel_time_total);
        slidepanel_time_progress = (TextView) findViewById(R.id.slidepanel_time_progress);
        audio_progress_control = (Slider) findViewById(R.id.audio_progress_control);
        audio_progress_control_buffer = (AppCompatSeekBar) findViewById(R.id.audio_progress_control_buffer);
        // A very large thumb offset moves the buffer bar's thumb far off its track, leaving only
        // its progress visible.
        audio_progress_control_buffer.setThumbOffset(10000);
        audio_progress_control_buffer.setOnClickListener(null);
        btn_play.setOnClickListener(pausePlay);
        // Stays disabled until onplayerPrepared or the notification resume sets its maximum.
        audio_progress_control.setEnabled(false);
        audio_progress_control.setOnValueChangedListener(new Slider.OnValueChangedListener() {
            @Override
            public void onValueChanged(int value) {
                // Each value change, in the same units as the maximum set from the duration, is
                // sent to the service as a seek.
                musicSrv.seekTo(value);

            }
        });
        btn_forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the start: with 5 songs at position 4, 5 > 5 is false, so position
                // becomes 0.
                if (songList.size() > position + 1) {
                    position = position + 1;
                    musicSrv.setSong(position);

                } else {
                    position = 0;
                    musicSrv.setSong(position);
                }
                // Saved so a relaunch without extras opens on this song.
                Paper.book().write("position", position);

                startTask(0);
            }
        });
        btn_backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps to the end: with 5 songs at position 0, position becomes 4.
                if (position != 0) {
                    position = position - 1;
                    musicSrv.setSong(position);

                } else {
                    position = songList.size() - 1;
                    musicSrv.setSong(position);
                }
                Paper.book().write("position", position);
                startTask(0);
            }
        });
        // Playback starts by itself once the service connects, so the first tap should pause.
        playPause = true;
    }

    /**
     * The parameter is the start offset passed to playSong; the song index is the field
     * position. The spinner is shown before playback is requested; playSong stops the UI updates
     * of the song before.
     */
    private void startTask(int seekposition) {
        // Art and titles change before the service call, so the screen shows the new song while it
        // prepares.
        setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
        text_songName.setText(songList.get(position).getTitle());
        text_songAlb.setText(songList.get(position).getSection());

        onplayerPreparing(true);
        musicSrv.playSong(seekposition);
    }

    @Override
    public void bufferComplet() {
        btn_play.Pause();
        audio_progress_control.setValue(0);
        slidepanel_time_progress.setText("00.00");

    }

    @Override
    public void onPlayPauseUpdateUI(int duration, int buffer) {
        audio_progress_control.setValue(duration);
        slidepanel_time_progress.setText(getAudioDuration(duration));
        audio_progress_control_buffer.setProgress(buffer);
    }


    @Override
    public void onplayerPrepared(int duration) {

        audio_progress_control.setEnabled(true);
        slidepanel_time_total.setText(getAudioDuration(duration));
        audio_progress_control.setMax(duration);

        btn_play.Play();
        playPause = true;
    }

    /**
     * Splits the total into whole minutes and the rest, each padded to two digits and joined by
     * '.'; 245 gives 4 and 5, so "04.05", and minutes are not capped, so 3725 gives "62.05".
     */
    protected String getAudioDuration(int totalSeconds) {
        long minutes = totalSeconds / 60;
        long seconds = totalSeconds - (minutes * 60);
        DecimalFormat df = new DecimalFormat("00");
        String min = df.format(minutes);
        String sec = df.format(seconds);

        StringBuilder time = new StringBuilder();
        time.append(min);
        time.append(".");
        time.append(sec);

        return time.toString();
    }

    @Override
    public void updatePlayPause(boolean playPause) {
        this.playPause = playPause;
    }

    @Override
    public void onplayerPreparing(boolean preparing) {

        // Visibility changes only when it differs; INVISIBLE keeps the spinner's space in the
        // layout.
        if (preparing) {
            if (pgPlayPauseLayout.getVisibility() != View.VISIBLE) {
                pgPlayPauseLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (pgPlayPauseLayout.getVisibility() == View.VISIBLE) {
                pgPlayPauseLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void initialStage(boolean playerInitialStage) {

        if (playerInitialStage) {
            initialStage = true;
        } else {
            initialStage = false;
        }

    }

    @Override
    public void onBackPressed() {
        // When the main screen is not active, it is started first so going back lands there.
        if (!MainActivity.mainActivityActive) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();

    }

    @Override
    public void updatePlayerImage(int index) {
        if (musicSrv != null) {
            position = index;
            btn_play.Play();
            playPause = true;
            setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
            text_songName.setText(songList.get(position).getTitle());
            text_songAlb.setText(songList.get(position).getSection());
        }
    }
}
