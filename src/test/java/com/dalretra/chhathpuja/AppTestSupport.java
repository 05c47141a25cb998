package com.dalretra.chhathpuja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.CatalogueServer;

/**
 * Starts the server stand-in, plays the host's part for the playback service and waits for
 * answers that arrive on the main looper.
 */
public final class AppTestSupport {

    public static final String HOST = "http://127.0.0.1:8089/media/";

    private AppTestSupport() {
    }

    public static HttpServer startServer() throws IOException {
        return CatalogueServer.start(new File("stubs/server"), CatalogueServer.PORT);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates the real playback service and hands its binder to whoever binds it, as the system
     * would. Every media source plays for the given length; the players made are put in players.
     */
    public static BackgroundSoundServiceOffline bindPlaybackService(int durationMillis, List<MediaPlayer> players) {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMillis, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The notification's colours are worked out on the test's thread, so none lands after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        BackgroundSoundServiceOffline service = Robolectric.buildService(BackgroundSoundServiceOffline.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundSoundServiceOffline.class), service.onBind(new Intent()));
        return service;
    }

    public static BackgroundSoundServiceOffline bindPlaybackService(int durationMillis) {
        return bindPlaybackService(durationMillis, new ArrayList<>());
    }

    /**
     * Opens the stream player on songs named by the server's media files: "m05" plays m05.wav
     * with the art m05.png.
     */
    public static Intent playerIntent(int position, String... names) {
        ArrayList<MusicModelContainer> songs = new ArrayList<>();
        for (String name : names) {
            MusicModelContainer song = new MusicModelContainer();
            song.setId(name);
            song.setTitle(name);
            song.setSection("Bhajan");
            song.setImagehost(HOST);
            song.setImagename(name + ".png");
            song.setAudiohost(HOST);
            song.setAudioname(name + ".wav");
            songs.add(song);
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", songs);
        return new Intent(RuntimeEnvironment.getApplication(), MusicActivity.class).putExtra("position", position).putExtras(args);
    }

    /** Hosts a row adapter on a screen of its own and taps each of its 21 items in turn. */
    public static void playEach(Function<Activity, RecyclerView.Adapter<?>> adapterFor) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Paper.init(activity);
        RecyclerView.Adapter<?> adapter = adapterFor.apply(activity);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        for (int i = 0; i < 21; i++) {
            int position = i;
            list.scrollToPosition(position);
            waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
    }

    /**
     * Hosts a list adapter whose rows 1 and 2 are ad rows, binds one ad row holder to both and a
     * new one to row 1: each must hold one banner.
     */
    public static void assertEachAdRowHolderHoldsOneBanner(Function<Activity, RecyclerView.Adapter<RecyclerView.ViewHolder>> adapterFor) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = adapterFor.apply(activity);
        FrameLayout parent = new FrameLayout(activity);
        RecyclerView.ViewHolder recycled = adapter.createViewHolder(parent, adapter.getItemViewType(1));
        adapter.bindViewHolder(recycled, 1);
        adapter.bindViewHolder(recycled, 2);
        RecyclerView.ViewHolder created = adapter.createViewHolder(parent, adapter.getItemViewType(1));
        adapter.bindViewHolder(created, 1);
        assertEquals(1, ((ViewGroup) recycled.itemView.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(1, ((ViewGroup) created.itemView.findViewById(R.id.banner_container)).getChildCount());
    }

    /** A cancelled timer takes no more tasks. */
    public static void assertCancelled(Timer timer) {
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    public static ArrayList<MusicModelContainer> songs(String prefix, String section) {
        ArrayList<MusicModelContainer> songs = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            MusicModelContainer song = new MusicModelContainer();
            song.setId(prefix + i);
            song.setSection(section);
            songs.add(song);
        }
        return songs;
    }

    public static ArrayList<VideoContainer> videos(String prefix, String section) {
        ArrayList<VideoContainer> videos = new ArrayList<>();
        for (int i = 0; i < 21; i++) {
            VideoContainer video = new VideoContainer();
            video.setId(prefix + i);
            video.setSection(section);
            videos.add(video);
        }
        return videos;
    }

    /** The ids of the 21 plays kept: the newest twenty, newest first. */
    public static List<String> newestTwenty(String prefix) {
        List<String> ids = new ArrayList<>();
        for (int i = 20; i >= 1; i--) {
            ids.add(prefix + i);
        }
        return ids;
    }

    public static List<String> storedIds(String key) {
        List<String> ids = new ArrayList<>();
        ArrayList<ArrayList<VideoContainer>> stored = Paper.book().read(key, new ArrayList<>());
        for (Object item : stored.get(0)) {
            ids.add(item instanceof VideoContainer ? ((VideoContainer) item).getId() : ((MusicModelContainer) item).getId());
        }
        return ids;
    }
}
