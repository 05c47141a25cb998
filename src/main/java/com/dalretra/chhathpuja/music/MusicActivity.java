/*
 * Shows a player screen for a list of songs and drives playback through a bound background service
 * that does the actual playing. onCreate builds the views, loads the song list and index from the
 * launching intent or from the Paper store, and wires the buttons. onStart then starts and binds
 * the service, and onServiceConnected registers this activity for every service callback and
 * starts the selected track. After that, the service's callbacks update the slider, the times, the
 * loading indicator and the play state. Most members share the fields position, playPause and
 * initialStage, and every handler that switches tracks writes position back to storage.
 */
package com.dalretra.chhathpuja.music;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatSeekBar;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Collections;

public class MusicActivity extends AppCompatActivity implements BackgroundSoundServiceOffline.BufferCompletedTotal, BackgroundSoundServiceOffline.updatePlayerImage, BackgroundSoundServiceOffline.UpateUiWhenPlayPause, BackgroundSoundServiceOffline.InitialStage, BackgroundSoundServiceOffline.OnPlayerPreparing, BackgroundSoundServiceOffline.OnPlayerPrepared, BackgroundSoundServiceOffline.UpdatePlayPause {
    private String fileLink = "http://storage.googleapis.com/automotive-media/Jazz_In_Paris.mp3";
    private Slider audio_progress_control;
    private PlayPauseView btn_play;
    private RelativeLayout pgPlayPauseLayout;
    private TextView slidepanel_time_total, slidepanel_time_progress;
    /**
     * bufferpercentage and playerStartPosition are only initialised here and are not read anywhere
     * else in this class.
     */
    private int bufferpercentage = 0, playerStartPosition = 0;
    CircleImageView image_songAlbumArt;
    private Handler mHandler = new Handler();
    private Intent playIntent=null;
    private boolean musicBound = false, playPause;
    /**
     * Starts empty and is replaced in onCreate by the intent's list or the stored one; the service
     * receives this same reference through setList.
     */
    private ArrayList<MusicModelContainer> songList = new ArrayList<>();
    /**
     * Mirrors the service's initialStage callback; while true, the play button must load a track
     * through startTask because there is nothing to resume.
     */
    private boolean initialStage = true;
    private BackgroundSoundServiceOffline musicSrv;
    int KEEP_ALIVE = 1,muted,defaultValue,width;
    boolean isBound = false,isNotificationResume = false;
    AppCompatSeekBar audio_progress_control_buffer;
    ImageView image_songAlbumArtBlur,btn_forward,btn_backward;
    int position,vibrant,mutedDark,mutedLight,vibrantLight,pkey;
    static int vibrantDark;
    private AdView adView;
    ArrayList<MusicModelContainer> favrioteContainerArrayList;
    TextView song, artist;
    /**
     * Once the connection is set, the service talks back only through the interfaces registered
     * here, so each listener must be registered before playback starts.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BackgroundSoundServiceOffline.MusicBinder binder = (BackgroundSoundServiceOffline.MusicBinder) service;

            //get service
            musicSrv = binder.getService();
            musicSrv.registerBufferComplete(MusicActivity.this);
            musicSrv.registerUpateUiOnPlayPause(MusicActivity.this);
            musicSrv.onplayerPrepared(MusicActivity.this);
            musicSrv.UpdatePlayPause(MusicActivity.this);
            musicSrv.OnplayerPrepairing(MusicActivity.this);
            musicSrv.InitialStage(MusicActivity.this);
            musicSrv.updatePlayerImage(MusicActivity.this);
            // The service receives the list and the index before any playback call, so setSong and
            // playSong act on this screen's song list.
            musicSrv.isOnline(true);
            musicSrv.setList(songList);
            musicSrv.setSong(position);
            musicBound = true;
            if (musicSrv != null) {
                // On a normal launch the selected track starts from 0. When the screen is reopened
                // from the notification, the track is already playing, so only the total time and
                // the slider range are restored from the service.
                if (!isNotificationResume) {
                    startTask(0);
                } else {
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
            musicBound = false;
        }
    };

    /**
     * Lets the service close this screen by broadcasting the action registered in onCreate.
     */
    private BroadcastReceiver finishActivityFromService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        // The null and unbound check keeps each later onStart from starting and binding the
        // service again. Starting the service before binding keeps it alive after unbindService,
        // so playback can go on once the screen is gone.
        if (playIntent == null && isBound == false) {
            playIntent = new Intent(MusicActivity.this, BackgroundSoundServiceOffline.class);
            playIntent.setAction("com.marothiatechs.customnotification.action.startforeground");
            startService(playIntent);
            isBound = bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        }
    }

  //method to actually play the song
    public void songPicked(View view) {
        // The clicked view's tag must hold a list index as text; a tag such as "3" selects the
        // fourth song, which then plays from the start.
        musicSrv.setSong(Integer.parseInt(view.getTag().toString()));
        musicSrv.playSong(0);
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
        // Undoes the registerReceiver call in onCreate. The unbind runs only when bindService
        // reported success, since isBound holds its result.
        unregisterReceiver(finishActivityFromService);
        musicSrv = null;
        if (isBound) {
            unbindService(musicConnection);
        }
    }

    /**
     * playPause holds the state the button shows. A tap flips it, and the isPlaying checks stop a
     * second start or pause from reaching the player.
     */
    private OnClickListener pausePlay = new OnClickListener() {
        @Override
        public void onClick(View v) {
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
        // When the screen leaves view, the service is asked to show its foreground notification,
        // so playback stays controllable.
        if (musicSrv != null){
            musicSrv.showForgroundNotification();
        }
    }

    /**
     * Loads url into the blurred background and murl into the round cover, both with the same
     * default album art placeholder. Every caller in this class passes the same address for both.
     */
    public void setImageToPlayer(String url, final ImageView imgs, CircleImageView circleImageView, String murl) {
        RequestOptions requestOptions=new RequestOptions().placeholder(R.drawable.bg_default_album_art);
        Glide.with(this).load(url).apply(requestOptions).into(imgs);
        Glide.with(this).load(murl).apply(requestOptions).into(circleImageView);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_player);
        // The action must match the service's close broadcast character for character, or the
        // service can never close this screen.
        registerReceiver(finishActivityFromService, new IntentFilter("musiconline"));
        // Paper must be initialised before any Paper.book() call below.
        Paper.init(MusicActivity.this);
        // audience_network_placement_id
        adView = new AdView(this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.banner_container);
        adContainer.addView(adView);
        AdSettings.addTestDevice("8665e677-34aa-4481-a3f1-f5a80e884c46");
        adView.loadAd();
        image_songAlbumArtBlur= (ImageView) findViewById(R.id.image_songAlbumArtBlur);
        image_songAlbumArt= (CircleImageView) findViewById(R.id.image_songAlbumArt);
        song = (TextView) findViewById(R.id.text_songName);
        artist = (TextView) findViewById(R.id.text_songAlb);

        // A launch from the notification carries this action. The flag tells onServiceConnected to
        // restore the UI instead of restarting the track.
        Intent intent=getIntent();
        if (getIntent() != null
                && getIntent().getAction() != null
                && getIntent().getAction().equals("com.marothiatechs.customnotification.action.main")) {
            isNotificationResume = true;
        }

        // A list passed in the intent wins and is saved, so later launches without extras, such as
        // from the notification, can reload the same list and index. The stored list must not be
        // empty, since get(position) is called on it right away.
        if (intent != null&& intent.getParcelableArrayListExtra("data") != null) {
            songList = intent.getParcelableArrayListExtra("data");
            position = intent.getIntExtra("position",0);
            Paper.book().write("data",songList);
            Paper.book().write("position",position);
        }else {
            songList= Paper.book().read("data",new ArrayList<MusicModelContainer>());
            position=Paper.book().read("position",0);
            // Only the stored-list path sets the artwork here. On the intent path, startTask sets
            // it when the service connects.
            setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
        }

        song.setText(songList.get(position).getTitle());
        artist.setText(songList.get(position).getSection());

        final ImageView  downloadButton=(ImageView)findViewById(R.id.downloadButton);
        // This value of pkey is overwritten by the read of "primarykey" before the favourite
        // button can use it.
        pkey= Paper.book().read("primarykeydownload",0);
        ArrayList<MusicModelContainer>listData=new ArrayList<>();
        listData= Paper.book().read("downList", listData);
        // The download button is hidden when the current song's image name contains the audio name
        // of any entry saved in "downList". The loop stops at the first match.
        for (int i=0;i<listData.size();i++) {
            if (songList.get(position).getImagename().contains(listData.get(i).getAudioname())) {
                downloadButton.setVisibility(View.INVISIBLE);
                break;
            }
        }

        downloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is still missing, nothing starts here.
                // onRequestPermissionsResult sends the same request once the user grants it.
                if (isStoragePermissionGranted()) {
                    Intent download = new Intent(MusicActivity.this, DownloadService.class);
                    download.putExtra("filenamesave", songList.get(position).getTitle());
                    download.putExtra("album", songList.get(position).getAlbum());
                    download.putExtra("imgname", songList.get(position).getImagename());
                    download.putExtra("imghost", songList.get(position).getImagehost());
                    download.putExtra("section", songList.get(position).getSection());
                    // The saved name is the image name up to its first dot, so "song12.jpg" gives
                    // "song12".
                    download.putExtra("filename", songList.get(position).getImagename().substring(0, songList.get(position).getImagename().indexOf('.')));
                    download.putExtra("urlpath", songList.get(position).getAudiohost()+songList.get(position).getAudioname());
                    startService(download);
                }
            }
        });

       final  ImageView  favrioteButton=(ImageView)findViewById(R.id.favrioteButton);
        pkey= Paper.book().read("primarykey",0);
        favrioteContainerArrayList=new ArrayList<>();
        favrioteContainerArrayList= Paper.book().read("favList", favrioteContainerArrayList);
        // Favourites are matched by id, ignoring case, and a match hides the button so the song
        // cannot be added from here again.
        for (int i=0;i<favrioteContainerArrayList.size();i++) {
            if (favrioteContainerArrayList.get(i).getId().equalsIgnoreCase(songList.get(position).getId())) {
                favrioteButton.setVisibility(View.INVISIBLE);
                break;
            }
        }

        favrioteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MusicModelContainer>listData=new ArrayList<>();
                listData= Paper.book().read("favList", listData);
                // Gives the entry a new key, pkey + 1. With pkey 3 the song gets "4" and
                // "primarykey" is stored as 4. The list is then sorted by its elements' natural
                // order, reversed, before it is saved.
                songList.get(position).setSectionid(pkey + 1 + "");
                listData.add(songList.get(position));
                Collections.sort(listData, Collections.reverseOrder());
                Paper.book().write("favList",listData);
                Paper.book().write("primarykey",pkey + 1);
                favrioteButton.setVisibility(View.INVISIBLE);
                Toast.makeText(MusicActivity.this,"Songs added to favorite list",Toast.LENGTH_SHORT).show();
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
            // Moves the buffer bar's thumb far out of view and takes away its click handler, so
            // the bar only shows how much is buffered.
            audio_progress_control_buffer.setThumbOffset(10000);
            audio_progress_control_buffer.setOnClickListener(null);
            btn_play.setOnClickListener(pausePlay);
            // The slider stays disabled until a track is prepared. onplayerPrepared or a
            // notification resume enables it.
            audio_progress_control.setEnabled(false);
            audio_progress_control.setOnValueChangedListener(new Slider.OnValueChangedListener() {
                @Override
                public void onValueChanged(int value) {
                    // Each slider change seeks the service to that value, in the same units the
                    // service used for setMax.
                    musicSrv.seekTo(value);
                }
            });

            btn_forward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Wraps to the first song after the last one. With 5 songs, position 4 becomes
                    // 0.
                    if (songList.size() > position + 1) {
                        position=position+1;
                        musicSrv.setSong(position);
                    } else {
                        position=0;
                        musicSrv.setSong(position);
                    }
                    // The new index is saved before playback starts, so a relaunch without intent
                    // extras resumes on this song.
                    Paper.book().write("position",position);
                    startTask(0);
                }
            });
            btn_backward.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Wraps backwards. From position 0 with 5 songs, the index becomes 4.
                    if (position != 0) {
                        position = position - 1;
                        musicSrv.setSong(position);
                    } else {
                        position = songList.size() - 1;
                        musicSrv.setSong(position);
                    }
                    Paper.book().write("position",position);
                    startTask(0);
                }
            });
        // The button starts in the playing state, because connecting to the service starts
        // playback without a tap.
        playPause = true;

    }

    /**
     * The loading indicator shows before the new track is requested; playSong stops the UI update
     * loop of the track before.
     * onplayerPrepared later enables the slider and sets the play state.
     */
    private void startTask(int seekposition) {
        // Title, artist and artwork are updated here at once, before the service reports anything,
        // so the screen already matches the requested track.
        setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
        song.setText(songList.get(position).getTitle());
        artist.setText(songList.get(position).getSection());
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
    public void onPlayPauseUpdateUI(int currentProgress, int bufferProgress) {

        audio_progress_control.setValue(currentProgress);
        slidepanel_time_progress.setText(getAudioDuration(currentProgress));
        audio_progress_control_buffer.setProgress(bufferProgress);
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
     * Splits the value into whole sixties and a remainder, joined by a dot. For example, 125 gives
     * minutes 2 and remainder 5, so "02.05". From 6000 upward the first part has three digits.
     */
    protected String getAudioDuration(int time) {
        int minutes = time / 60;
        return new DecimalFormat("00").format(minutes) + "." + new DecimalFormat("00").format((time - (60 * minutes)));
    }

    @Override
    public void updatePlayPause(boolean play) {
        playPause = play;
    }

    @Override
    public void onplayerPreparing(boolean show) {
        // Hiding uses INVISIBLE, so the indicator keeps its space in the layout. The visibility
        // checks skip setting a value the view already has.
        if (show) {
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
    public void initialStage(boolean initial) {
        if (initial) {
            initialStage = true;
        } else {
            initialStage = false;
        }
    }

    @Override
    public void onBackPressed() {
        // MainActivity.mainActivityActive is a static flag. When it is false, the main screen is
        // started first, so going back returns to it instead of leaving the app.
        if (!MainActivity.mainActivityActive) {
            startActivity(new Intent(this, MainActivity.class));
        }
        super.onBackPressed();
    }

    @Override
    public void updatePlayerImage(int position) {
        if (musicSrv != null) {
            this.position=position;
            btn_play.Play();
            playPause=true;
            setImageToPlayer(songList.get(position).getImagehost() + songList.get(position).getImagename(), image_songAlbumArtBlur, image_songAlbumArt, songList.get(position).getImagehost() + songList.get(position).getImagename());
            song.setText(songList.get(position).getTitle());
            artist.setText(songList.get(position).getSection());
        }
    }

    public  boolean isStoragePermissionGranted() {
        // Below Android M, storage permission is granted at install, so true is returned. From M
        // on, a missing grant prompts the user and returns false at once, and the answer comes
        // back in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is not checked. Any result whose first entry is granted starts the
        // download of the song at the current position, with the same extras as the download
        // button.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent download = new Intent(MusicActivity.this, DownloadService.class);
            download.putExtra("filenamesave", songList.get(position).getTitle());
            download.putExtra("album", songList.get(position).getAlbum());
            download.putExtra("imgname", songList.get(position).getImagename());
            download.putExtra("imghost", songList.get(position).getImagehost());
            download.putExtra("section", songList.get(position).getSection());
            download.putExtra("filename", songList.get(position).getImagename().substring(0, songList.get(position).getImagename().indexOf('.')));
            download.putExtra("urlpath", songList.get(position).getAudiohost()+songList.get(position).getAudioname());
            startService(download);
        }
    }
}
