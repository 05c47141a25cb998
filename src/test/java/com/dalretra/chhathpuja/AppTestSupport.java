package com.dalretra.chhathpuja;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import com.dalretra.chhathpuja.music.service.BackgroundSoundServiceOffline;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import android.media.MediaPlayer;
import stubserver.CatalogueServer;

/**
 * Starts the server stand-in, plays the host's part for the playback service and waits for
 * answers that arrive on the main looper.
 */
public final class AppTestSupport {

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
        BackgroundSoundServiceOffline service = Robolectric.buildService(BackgroundSoundServiceOffline.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, BackgroundSoundServiceOffline.class), service.onBind(new Intent()));
        return service;
    }

    public static BackgroundSoundServiceOffline bindPlaybackService(int durationMillis) {
        return bindPlaybackService(durationMillis, new ArrayList<>());
    }
}
