/*
 * Checks the home screen's Videos section against the local catalogue server. It covers the paged
 * list of section rows, and a card tap that stores the video in Paper's "recentlyPlayedVideo" and
 * launches VideoPlayer. It also covers the More button, the error view with retry, the header
 * carousel timer, ad rows and the player itself. Each test builds MainActivity, taps Videos and
 * runs pending fragment transactions. Tests that need the server start it themselves.
 */
package com.dalretra.chhathpuja.video;

import static com.dalretra.chhathpuja.AppTestSupport.HOST;
import static com.dalretra.chhathpuja.AppTestSupport.assertCancelled;
import static com.dalretra.chhathpuja.AppTestSupport.assertEachAdRowHolderHoldsOneBanner;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.videos;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.video.adapter.VideoMainListAdapter;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoListTest {

    private HttpServer server;

    @After
    public void stopServer() {
        // The server-down test starts no server until it retries, so stop is guarded.
        if (server != null) {
            server.stop(0);
        }
    }

    private static MainActivity homeOnVideos() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.buttonVideo).performClick();
        // Commits the fragment swap now so that the list can be found at once.
        home.getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView holds view holders only for laid-out rows, so the row is scrolled to first
        // and then polled for until its holder exists.
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.itemTitle)).getText().toString();
    }

    @Test
    public void videosShowTheCatalogueAndATapPlaysTheVideo() throws IOException {
        server = startServer();
        MainActivity home = homeOnVideos();
        RecyclerView list = home.findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The server pages 10 section rows at a time, so the first page gives 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());
        // Row 0 is the header row, whose inner list holds 3 items.
        assertEquals(3, ((RecyclerView) row(list, 0).findViewById(R.id.recycler_view_list_header)).getAdapter().getItemCount());
        assertEquals("Vrat Katha", rowTitle(list, 1));

        RecyclerView cards = row(list, 1).findViewById(R.id.recycler_view_list);
        waitUntil(() -> cards.findViewHolderForAdapterPosition(0) != null);
        cards.findViewHolderForAdapterPosition(0).itemView.performClick();
        ArrayList<ArrayList<VideoContainer>> recentlyPlayed = Paper.book().read("recentlyPlayedVideo", new ArrayList<>());
        // The tapped video is stored as the first item of the first inner list.
        assertEquals("v04", recentlyPlayed.get(0).get(0).getId());
        Intent played = shadowOf(home).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals(HOST + "v04.mp4", played.getStringExtra("url"));

        row(list, 1).findViewById(R.id.btnMore).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        assertEquals(GridListFragment.class.getName(), more.getComponent().getClassName());
        // Type 1 is video, the same code the server uses for section type.
        assertEquals(1, more.getIntExtra("type", 0));
        assertEquals("Vrat Katha", more.getStringExtra("section"));
    }

    @Test
    public void moreThanFourPlayedVideosAddTheRecentlyPlayedRowAndPagingCountsPageRowsOnly() throws IOException {
        ArrayList<VideoContainer> played = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            VideoContainer video = new VideoContainer();
            video.setId("v1" + i);
            video.setSection("Usha Puja");
            video.setSectionid("" + i);
            played.add(video);
        }
        ArrayList<ArrayList<VideoContainer>> stored = new ArrayList<>();
        stored.add(played);
        // Needed before writing, because book() has no store until init has run.
        Paper.init(RuntimeEnvironment.getApplication());
        Paper.book().write("recentlyPlayedVideo", stored);

        server = startServer();
        RecyclerView list = homeOnVideos().findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // Five stored videos add a "Recently played video" row at position 1, so the first page
        // has 10 + 1 = 11 rows.
        assertEquals(11, list.getAdapter().getItemCount());
        assertEquals("Recently played video", rowTitle(list, 1));
        list.scrollToPosition(0);
        waitUntil(() -> {
            // Scrolls down 60 pixels at a time until the next page arrives.
            list.scrollBy(0, 60);
            // 13 = 11 + 2 rows from the page at start 10; counting the extra row would give start
            // 11 and one row fewer.
            return list.getAdapter().getItemCount() == 13;
        });
        assertEquals("Lok Nritya", rowTitle(list, 11));
        assertEquals("Bhakti Video", rowTitle(list, 12));
    }

    @Test
    public void withTheServerDownTheErrorViewShowsAndRetryLoadsOnceItIsUp() throws IOException {
        // No server is running yet, so the first load fails.
        MainActivity home = homeOnVideos();
        View errorView = home.findViewById(R.id.errorview);
        RecyclerView list = home.findViewById(R.id.list);
        waitUntil(() -> errorView.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) home.findViewById(R.id.errorMessage)).getText().toString().isEmpty());

        server = startServer();
        home.findViewById(R.id.buttonRetry).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // After retry the error view is gone and the full first page of 10 rows is shown.
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingTheVideoListStopsItsHeaderCarousel() throws IOException {
        server = startServer();
        MainActivity home = homeOnVideos();
        RecyclerView list = home.findViewById(R.id.list);
        // Binds the header row first, then reads the adapter's private "timer" field by
        // reflection.
        row(list, 0);
        Timer carousel = ReflectionHelpers.getField(list.getAdapter(), "timer");
        home.findViewById(R.id.buttonMusic).performClick();
        home.getSupportFragmentManager().executePendingTransactions();
        // Switching to Music must cancel that timer.
        assertCancelled(carousel);
    }

    @Test
    public void eachAdRowHolderHoldsOneBannerWhereverItIsBound() {
        ArrayList<ArrayList<VideoContainer>> rows = new ArrayList<>();
        rows.add(videos("header", "header"));
        rows.add(videos("ad", "adds"));
        rows.add(videos("ad", "adds"));
        // Two ad rows besides the header let the helper bind ad holders at more than one position.
        assertEachAdRowHolderHoldsOneBanner(activity -> new VideoMainListAdapter(activity, rows, null, new ArrayList<>()));
    }

    @Test
    public void theVideoPlayerPlaysItsUrl() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayer.class).putExtra("url", HOST + "v04.mp4");
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, intent).setup().get();
        VideoView videoView = player.findViewById(R.id.videoView);
        assertEquals(HOST + "v04.mp4", shadowOf(videoView).getVideoURIString());
        // State START shows the player started the view after setting its URI.
        assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(videoView).getCurrentVideoState());
    }
}
