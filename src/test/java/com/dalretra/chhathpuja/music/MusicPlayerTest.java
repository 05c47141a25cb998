/*
 * Tests MusicActivity and the playback service BackgroundSoundServiceOffline under Robolectric.
 * bindPlaybackService is given the track length in milliseconds, as the slider max of 125 for
 * 125_000 shows, and returns the service. The tests drive taps, seeking, buffering and error
 * callbacks, and the service's notification. idleFor advances the main looper's clock so that
 * playback time passes. Stream addresses are HOST followed by the song id and .wav, and
 * mediaPlayer treats the last entry in players as the current MediaPlayer.
 */
package com.dalretra.chhathpuja.music;

import static com.dalretra.chhathpuja.AppTestSupport.HOST;
import static com.dalretra.chhathpuja.AppTestSupport.bindPlaybackService;
import static com.dalretra.chhathpuja.AppTestSupport.playerIntent;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private HttpServer server;
    /**
     * Handed to bindPlaybackService. mediaPlayer reads its last entry as the player in use.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String text(MusicActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /**
     * The resource id the play button's drawable was created from, which tells the play icon from
     * the pause icon.
     */
    private static int shownIcon(MusicActivity player) {
        return shadowOf(((ImageView) player.findViewById(R.id.btn_play)).getDrawable()).getCreatedFromResId();
    }

    private MediaPlayer mediaPlayer() {
        return players.get(players.size() - 1);
    }

    private DataSource playing() {
        return shadowOf(mediaPlayer()).getDataSource();
    }

    /** Each frame drawn while the main looper idles moves the clock on by a few milliseconds. */
    private static final double FRAMES = 500;

    /**
     * Advances the main looper's clock so progress updates and end-of-track handling run as if
     * that much time had passed.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void tappingASongStreamsItWithWorkingControlsAndNotification() throws IOException {
        server = startServer();
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.list);
        waitUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        RecyclerView row = list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_view_list);
        // Card 1 of row 1 is Chhath Geet 2, whose id is m05.
        waitUntil(() -> row.findViewHolderForAdapterPosition(1) != null);
        row.findViewHolderForAdapterPosition(1).itemView.performClick();

        ArrayList<ArrayList<MusicModelContainer>> recentlyPlayed = Paper.book().read("recentlyPlayedMusic", new ArrayList<>());
        assertEquals("m05", recentlyPlayed.get(0).get(0).getId());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), opened.getComponent().getClassName());

        BackgroundSoundServiceOffline service = bindPlaybackService(125_000, players);
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, opened).setup();
        MusicActivity player = controller.get();
        Slider slider = player.findViewById(R.id.audio_progress_control);
        // Texts, data source and duration are only checked once the slider is enabled.
        waitUntil(slider::isEnabled);
        assertEquals("Chhath Geet 2", text(player, R.id.text_songName));
        assertEquals("Chhath Geet", text(player, R.id.text_songAlb));
        assertEquals(DataSource.toDataSource(HOST + "m05.wav"), playing());
        assertEquals(125, slider.getMax());
        // 125 seconds is shown as minutes and seconds: 2 minutes 5 seconds gives 02.05.
        assertEquals("02.05", text(player, R.id.slidepanel_time_total));
        idleFor(4);
        int progress = slider.getProgress();
        // After 4 idle seconds the progress must be at least 3. The text is 00. plus that value in
        // two digits, so 4 gives 00.04.
        assertTrue(progress >= 3);
        assertEquals(String.format("00.%02d", progress), text(player, R.id.slidepanel_time_progress));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.pgPlayPauseLayout).getVisibility());

        // The first tap pauses and shows the play icon, and the second resumes and shows the pause
        // icon.
        player.findViewById(R.id.btn_play).performClick();
        assertFalse(service.isPlaying());
        assertEquals(android.R.drawable.ic_media_play, shownIcon(player));
        player.findViewById(R.id.btn_play).performClick();
        assertTrue(service.isPlaying());
        assertEquals(android.R.drawable.ic_media_pause, shownIcon(player));

        // A user-made slider change to 60 is expected to seek to 60 seconds. FRAMES is the allowed
        // drift in milliseconds.
        shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 60, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(60_000, mediaPlayer().getCurrentPosition(), FRAMES);

        // Stopping the activity leaves the service in the foreground. Its notification's remote
        // views are inflated here so they can be read and clicked.
        controller.pause().stop();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Application application = RuntimeEnvironment.getApplication();
        View shown = notification.contentView.apply(application, null);
        assertEquals("Chhath Geet 2", ((TextView) shown.findViewById(R.id.status_bar_track_name)).getText().toString());
        // Cleared so that the next started service is the one sent by the next button.
        shadowOf(application).clearStartedServices();
        shown.findViewById(R.id.status_bar_next).performClick();
        // Robolectric only records started services, so the intent is passed to onStartCommand by
        // hand. Next from m05 is then expected to play m04.
        service.onStartCommand(shadowOf(application).getNextStartedService(), 0, 2);
        idleFor(1);
        assertEquals(DataSource.toDataSource(HOST + "m04.wav"), playing());
        assertTrue(service.isPlaying());
    }

    private MusicActivity openPlayer(Intent intent) {
        MusicActivity player = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        // Callers get a player whose slider is already enabled.
        waitUntil(((Slider) player.findViewById(R.id.audio_progress_control))::isEnabled);
        return player;
    }

    @Test
    public void nextAndPreviousWrapAroundAtBothEnds() {
        bindPlaybackService(125_000, players);
        // Starts at index 2, the last of three, so forward must wrap to index 0 and backward back
        // to 2.
        MusicActivity player = openPlayer(playerIntent(2, "a", "b", "c"));
        assertEquals(DataSource.toDataSource(HOST + "c.wav"), playing());
        player.findViewById(R.id.btn_forward).performClick();
        assertEquals(DataSource.toDataSource(HOST + "a.wav"), playing());
        assertEquals("a", text(player, R.id.text_songName));
        player.findViewById(R.id.btn_backward).performClick();
        assertEquals(DataSource.toDataSource(HOST + "c.wav"), playing());
        // The current index is stored under position.
        assertEquals(2, (int) Paper.book().read("position", -1));
    }

    @Test
    public void theEndOfAFullyBufferedTrackMovesToTheNext() {
        BackgroundSoundServiceOffline service = bindPlaybackService(5_000, players);
        MusicActivity player = openPlayer(playerIntent(1, "a", "b"));
        // Completes buffering through the listener the app registered, read from the MediaPlayer's
        // private field.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mediaPlayer(), "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mediaPlayer(), 100);
        // Six seconds passes the 5-second track, so playback moves on: from b, the last of two at
        // index 1, it wraps to a at index 0.
        idleFor(6);
        assertEquals(DataSource.toDataSource(HOST + "a.wav"), playing());
        assertEquals("a", text(player, R.id.text_songName));
        assertEquals(0, (int) Paper.book().read("position", -1));
        assertTrue(service.isPlaying());
    }

    @Test
    public void aStreamThatStallsIsResumedWhereItStoppedAndSkippedWhenItFailsThereAgain() {
        bindPlaybackService(125_000, players);
        openPlayer(playerIntent(0, "a", "b"));
        idleFor(10);
        // The first IO error after 10 seconds restarts the same stream at 10 seconds, within
        // FRAMES. A second error there moves on to b.
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(HOST + "a.wav"), playing());
        assertEquals(10_000, mediaPlayer().getCurrentPosition(), FRAMES);
        shadowOf(mediaPlayer()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(HOST + "b.wav"), playing());
    }

    @Test
    public void theNotificationResumesTheTrackAndItsCloseFinishesThePlayer() {
        BackgroundSoundServiceOffline service = bindPlaybackService(125_000, players);
        ActivityController<MusicActivity> controller = Robolectric.buildActivity(MusicActivity.class, playerIntent(1, "a", "b")).setup();
        waitUntil(((Slider) controller.get().findViewById(R.id.audio_progress_control))::isEnabled);
        // 30 seconds are played, then the activity is destroyed while the service keeps its
        // notification.
        idleFor(30);
        controller.pause().stop().destroy();
        Notification notification = shadowOf(service).getLastForegroundNotification();

        // The notification's content intent reopens the player, which is expected to show track b
        // still past 30 seconds with the same 125-second max.
        MusicActivity resumed = Robolectric.buildActivity(MusicActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataSource.toDataSource(HOST + "b.wav"), playing());
        assertTrue(mediaPlayer().getCurrentPosition() >= 30_000);
        assertEquals(125, ((Slider) resumed.findViewById(R.id.audio_progress_control)).getMax());
        assertEquals("b", text(resumed, R.id.text_songName));

        // The stop-foreground action, passed to onStartCommand directly, is expected to finish the
        // open player.
        Intent close = new Intent(RuntimeEnvironment.getApplication(), BackgroundSoundServiceOffline.class)
                .setAction("com.marothiatechs.customnotification.action.stopforeground");
        service.onStartCommand(close, 0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(resumed.isFinishing());
    }

    @Test
    public void backOpensHomeWhenItIsNotAlive() {
        // No players list is passed here, since nothing checks the MediaPlayer.
        bindPlaybackService(125_000);
        // Static flag that is true while home is alive. Setting it false expects back to start
        // MainActivity.
        MainActivity.mainActivityActive = false;
        MusicActivity player = openPlayer(playerIntent(0, "a"));
        player.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
    }
}
