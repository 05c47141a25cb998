/*
 * Drives the song download flow end to end under Robolectric. A local HTTP server supplies the
 * media, and the stream player's download button starts DownloadService, whose handler each test
 * then runs by hand. The tests check the saved file, the Paper keys "downList" and
 * "primarykeydownload", the notifications and the toasts. Later tests open Downloads from home to
 * get the offline player and check decrypted playback, resuming from the notification and missing
 * files. Setup order matters: the server, the storage permission and the bound playback service
 * must all exist before any download runs.
 */
package com.dalretra.chhathpuja.music.service;

import static com.dalretra.chhathpuja.AppTestSupport.bindPlaybackService;
import static com.dalretra.chhathpuja.AppTestSupport.playerIntent;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.music.widgets.Slider;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Downloaded songs are read from here, each under its bare name with no extension.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "DalretraPuja");
    /**
     * Handed to bindPlaybackService; the resume test counts its entries and reads the last one's
     * position.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private HttpServer server;
    private BackgroundSoundServiceOffline playback;

    @Before
    public void startServerAndGrantStorage() throws IOException {
        server = startServer();
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        playback = bindPlaybackService(125_000, players);
    }

    @After
    public void stopServer() {
        // Delay 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /** Taps the stream player's download button and gives the intent it starts the service with. */
    private Intent tapDownload(String name) {
        MusicActivity player = Robolectric.buildActivity(MusicActivity.class, playerIntent(0, name)).setup().get();
        // Drops services started while the activity set up, so the next call returns the one the
        // click started.
        shadowOf(application).clearStartedServices();
        player.findViewById(R.id.downloadButton).performClick();
        Intent download = shadowOf(application).getNextStartedService();
        // Fails the test if the click started any service other than DownloadService.
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        return download;
    }

    /** Taps download and runs the download service it starts. */
    private DownloadService startDownload(String name) {
        Intent download = tapDownload(name);
        DownloadService service = Robolectric.buildService(DownloadService.class, download).create().get();
        // onHandleIntent runs on the calling thread, so the transfer is over when this returns;
        // only work posted to the main looper, such as toasts, still needs an idle.
        service.onHandleIntent(download);
        return service;
    }

    private static byte[] served(String file) throws IOException {
        // The exact bytes the test server sends for a media file, compared against what the app
        // stored or played.
        return Files.readAllBytes(new File("stubs/server/media", file).toPath());
    }

    private Notification downloadNotification() {
        return shadowOf(application.getSystemService(NotificationManager.class)).getNotification(DownloadService.NOTIFICATION_ID);
    }

    @Test
    public void theDownloadButtonSavesAnEncryptedCopyAndIsHiddenAfterwards() throws IOException {
        startDownload("m05");
        // Lets the main-looper work posted by the download run before its results are checked.
        shadowOf(Looper.getMainLooper()).idle();

        byte[] saved = Files.readAllBytes(new File(folder, "m05").toPath());
        // Different bytes show that the copy on disk is not the raw served file.
        assertFalse(Arrays.equals(served("m05.wav"), saved));
        // The name with "1" appended must not be left behind; the empty-download test creates a
        // file with that suffix for receiver.filename "empty".
        assertFalse(new File(folder, "m051").exists());
        ArrayList<MusicModelContainer> downList = Paper.book().read("downList", new ArrayList<>());
        assertEquals(1, downList.size());
        assertEquals("m05", downList.get(0).getAudioname());
        // One download must leave the key counter at 1.
        assertEquals(1, (int) Paper.book().read("primarykeydownload", 0));
        assertEquals("Download Completed", downloadNotification().extras.getString(Notification.EXTRA_TITLE));

        MusicActivity reopened = Robolectric.buildActivity(MusicActivity.class, playerIntent(0, "m05")).setup().get();
        // Reopening the stream player for a song already in downList hides its download button.
        assertEquals(View.INVISIBLE, reopened.findViewById(R.id.downloadButton).getVisibility());
    }

    @Test
    public void cancelRemovesTheProgressNotification() {
        startDownload("m05");
        Notification progress = downloadNotification();
        assertEquals("Cancel", progress.actions[0].title.toString());
        // The saved intent of the Cancel PendingIntent is what the system would deliver to
        // NotificationActionService.
        Intent cancel = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
        DownloadService.NotificationActionService canceller =
                Robolectric.buildService(DownloadService.NotificationActionService.class, cancel).create().get();
        canceller.onHandleIntent(cancel);
        // Handling that intent by hand must remove notification NOTIFICATION_ID.
        assertNull(downloadNotification());
    }

    @Test
    public void aSongTheServerDoesNotHaveEndsInDownloadFailed() {
        // The server has no file by this name and answers 404.
        startDownload("missing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        assertTrue(Paper.book().read("downList", new ArrayList<>()).isEmpty());
    }

    @Test
    public void aFailureAfterAFinishedDownloadInTheSameServiceStillFails() {
        DownloadService service = startDownload("m05");
        // The same service instance takes a failing download right after a successful one, so
        // nothing left from the first may turn the second into a success.
        service.onHandleIntent(tapDownload("missing"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
        // Only the first song's file stays in the folder, and downList keeps one entry.
        assertArrayEquals(new String[] {"m05"}, folder.list());
        assertEquals(1, Paper.book().read("downList", new ArrayList<>()).size());
    }

    /** Home's Downloads, with the playback service bound, as the offline player the user sees. */
    private ActivityController<MusicActivityOffline> openDownloads() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonDownloads).performClick();
        // Downloads must open MusicActivityOffline when something has been downloaded.
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(MusicActivityOffline.class.getName(), opened.getComponent().getClassName());
        return Robolectric.buildActivity(MusicActivityOffline.class, opened).setup();
    }

    private File[] decryptedCopies() {
        // Decrypted temporary files are expected in the cache folder under names starting with
        // "trackcache".
        return application.getCacheDir().listFiles((dir, name) -> name.startsWith("trackcache"));
    }

    @Test
    public void homeDownloadsPlaysTheDecryptedSongsOfflineAndKeepsNoDecryptedCopy() throws IOException {
        // m04 is downloaded first and m05 second; the offline player opens on m05.
        startDownload("m04");
        startDownload("m05");
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> handed = new ArrayList<>();
        // Called when the player sets a data source; it records the bytes of every decrypted copy
        // present at that moment, so handed lists them in play order.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            for (File copy : decryptedCopies()) {
                try {
                    handed.add(Files.readAllBytes(copy.toPath()));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            // Duration 125 000 ms and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(125_000, 0);
        });

        MusicActivityOffline player = openDownloads().get();
        // Waits until the seek slider is enabled before reading which song is shown.
        waitUntil(((Slider) player.findViewById(R.id.audio_progress_control))::isEnabled);
        assertEquals("m05", ((TextView) player.findViewById(R.id.text_songName)).getText().toString());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.downloadButton).getVisibility());
        // Forward moves from m05 to m04.
        player.findViewById(R.id.btn_forward).performClick();
        assertEquals("m04", ((TextView) player.findViewById(R.id.text_songName)).getText().toString());
        assertEquals(2, handed.size());
        assertArrayEquals(served("m05.wav"), handed.get(0));
        assertArrayEquals(served("m04.wav"), handed.get(1));
        // No decrypted copy may remain in the cache after both songs have been played.
        assertEquals(0, decryptedCopies().length);
    }

    @Test
    public void anEmptyDownloadIsReadWithoutHanging() throws Exception {
        folder.mkdirs();
        // A zero-length file; with filename "empty" the receiver is expected to read this
        // "empty1".
        assertTrue(new File(folder, "empty1").createNewFile());
        DownloadBroadcastReceiver receiver = new DownloadBroadcastReceiver();
        receiver.filename = "empty";
        // getAudioFile runs on its own thread so that a hang fails the test instead of blocking
        // it.
        FutureTask<byte[]> read = new FutureTask<>(receiver::getAudioFile);
        new Thread(read).start();
        // get throws TimeoutException after 5 s, which fails the test; otherwise the result must
        // be an empty array.
        assertEquals(0, read.get(5, TimeUnit.SECONDS).length);
    }

    @Test
    public void theOfflineNotificationReopensTheOfflinePlayerOnThePlayingTrack() {
        startDownload("m05");
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MusicActivityOffline> controller = openDownloads();
        waitUntil(((Slider) controller.get().findViewById(R.id.audio_progress_control))::isEnabled);
        // Moves main-looper time on by 30 s, so playback passes 30 000 ms before the activity is
        // torn down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        controller.pause().stop().destroy();

        // The content intent of the service's last foreground notification is what tapping the
        // notification would send.
        Intent resume = shadowOf(shadowOf(playback).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(MusicActivityOffline.class.getName(), resume.getComponent().getClassName());
        int made = players.size();
        Robolectric.buildActivity(MusicActivityOffline.class, resume).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the player from that intent must reuse the playing MediaPlayer: no new one is
        // created, and the last one is still at or past 30 s.
        assertEquals(made, players.size());
        assertTrue(players.get(made - 1).getCurrentPosition() >= 30_000);
    }

    @Test
    public void withNothingDownloadedHomeShowsAMessageInsteadOfThePlayer() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonDownloads).performClick();
        // With nothing downloaded, no activity is started.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals(application.getString(R.string.no_downloads), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingDownloadedFileShowsTheToastAndClosesThePlayer() {
        startDownload("m05");
        shadowOf(Looper.getMainLooper()).idle();
        // Deletes the saved file while its downList record stays.
        assertTrue(new File(folder, "m05").delete());

        MusicActivityOffline player = openDownloads().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("File not found can't play audio please download the file again.", ShadowToast.getTextOfLatestToast());
        // The missing file must both show the toast and finish the player.
        assertTrue(player.isFinishing());
    }
}
