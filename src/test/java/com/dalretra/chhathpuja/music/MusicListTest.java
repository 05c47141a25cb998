/*
 * Tests the home screen's music list: paging while scrolling, the error view and retry, a page
 * that lands while home is stopped, the header carousel timer, ad rows in MusicMainListAdapter,
 * and the recently played row after a player trip or a retry. Most tests use the catalogue server
 * from startServer. One test builds its own server on CatalogueServer.PORT whose only reply waits
 * on a latch. rowSections reads the fragment's allSampleData directly, so those checks see the
 * data behind the list rather than just the bound views.
 */
package com.dalretra.chhathpuja.music;

import static com.dalretra.chhathpuja.AppTestSupport.assertCancelled;
import static com.dalretra.chhathpuja.AppTestSupport.assertEachAdRowHolderHoldsOneBanner;
import static com.dalretra.chhathpuja.AppTestSupport.songs;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.adapter.MusicMainListAdapter;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import stubserver.CatalogueServer;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    /**
     * Null in tests that never start a server, which the After method checks for.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Scrolls first because only laid-out positions have a holder, so rows below the visible area
     * can be read.
     */
    private static String rowTitle(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemTitle)).getText().toString();
    }

    /**
     * Each check scrolls another 60 pixels, so the wait keeps moving toward the bottom and
     * triggering page loads until the adapter holds exactly expectedRows rows.
     */
    private static void scrollToEnd(RecyclerView list, int expectedRows) {
        waitUntil(() -> {
            list.scrollBy(0, 60);
            return list.getAdapter().getItemCount() == expectedRows;
        });
    }

    /** The section of each of Home's music rows, in order. */
    private static List<String> rowSections(MainActivity activity) {
        // Each entry of allSampleData is one row, and its first item's section names the row. A
        // row with no items would make get(0) throw.
        MusicFragment fragment = (MusicFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        List<String> sections = new ArrayList<>();
        for (ArrayList<MusicModelContainer> row : fragment.allSampleData) {
            sections.add(row.get(0).getSection());
        }
        return sections;
    }

    /** Every music section once, with the recently played row that five plays bring in at index 1. */
    private static final List<String> SECTIONS_AFTER_FIVE_PLAYS = Arrays.asList("header", "recentlyplayed", "Chhath Geet",
            "adds", "Bhajan", "Aarti", "Sharda Sinha", "Kharna Geet", "Sandhya Arghya", "Usha Arghya", "Pahiya Geet",
            "Lok Geet", "Devi Geet", "Surya Stuti");

    private static void playFive() {
        // Paper needs init before book() can be used, and no activity exists yet at this point.
        Paper.init(RuntimeEnvironment.getApplication());
        ArrayList<ArrayList<MusicModelContainer>> played = new ArrayList<>();
        // Five Bhajan songs in a single inner list, the same shape the app stores for recent
        // plays.
        played.add(new ArrayList<>(songs("played", "Bhajan").subList(0, 5)));
        Paper.book().write("recentlyPlayedMusic", played);
    }

    @Test
    public void homeShowsTheFirstPageAndScrollingLoadsTheNextUntilTheLast() throws IOException {
        server = startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        assertTrue(MainActivity.mainActivityActive);
        // Home stores the display width in pixels under screenwidth as it starts.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, (int) Paper.book().read("screenwidth", 0));
        assertEquals(10, list.getAdapter().getItemCount());
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView carousel = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_view_list_header);
        // Row 0 holds the header carousel with three banners.
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals("Chhath Geet", rowTitle(list, 1));
        assertEquals("Bhajan", rowTitle(list, 3));
        // Starts from the first page's ten rows and adds each insertion the adapter announces. It
        // is an array so the anonymous observer can change it.
        int[] rowsTold = {10};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                rowsTold[0] += itemCount;
            }
        });

        scrollToEnd(list, 13);
        // The footer and the rows of the next page are told to the list as inserted.
        assertEquals(13, rowsTold[0]);
        // The page after the last is empty: its footer goes and paging stops.
        scrollToEnd(list, 14);
        // 14 is the count while the last footer still shows. Waiting for 13 afterwards sees the
        // footer removed with no further page added.
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        // The second page's rows start at index 10, right after the first page's ten.
        assertEquals("Lok Geet", rowTitle(list, 10));
        assertEquals("Surya Stuti", rowTitle(list, 12));
    }

    @Test
    public void withTheServerDownTheErrorViewShowsAndRetryLoadsOnceItIsUp() throws IOException {
        // No server is started yet, so the first load fails.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View errorView = activity.findViewById(R.id.errorview);
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> errorView.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) activity.findViewById(R.id.errorMessage)).getText().toString().isEmpty());
        assertEquals(View.GONE, list.getVisibility());

        server = startServer();
        activity.findViewById(R.id.buttonRetry).performClick();
        // Retry hides the error view at once, before the reload completes.
        assertEquals(View.GONE, errorView.getVisibility());
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, errorView.getVisibility());
        // The retried load brings the same ten-row first page.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void aPageThatLandsWhileHomeIsStoppedShowsWhenItStartsAgain() throws Exception {
        // A bus of its own: the lists of earlier tests are still subscribed to the shared one.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        // Holds the server's reply until home has been stopped, so the page lands while home is in
        // the stopped state.
        CountDownLatch stopped = new CountDownLatch(1);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", CatalogueServer.PORT), 0);
        server.createContext("/music", exchange -> {
            try {
                stopped.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // A page with a single header row, so a count of 1 later shows that this page and
            // nothing else was added.
            byte[] page = "[[{\"section\":\"header\"}]]".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.pause().stop();
        stopped.countDown();
        // Gives the server thread time to answer. Idling the main looper then runs whatever was
        // posted while home was stopped.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The page is only expected to appear once home has restarted and resumed.
        home.restart().resume();
        RecyclerView list = home.get().findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void leavingHomeStopsTheHeaderCarousel() throws IOException {
        server = startServer();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.list);
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        // The adapter's private timer is captured before destroy so the same Timer can be checked
        // afterwards.
        Timer carousel = ReflectionHelpers.getField(list.getAdapter(), "timer");
        home.pause().stop().destroy();
        assertCancelled(carousel);
    }

    @Test
    public void eachAdRowHolderHoldsOneBannerWhereverItIsBound() {
        // One header row and two ad rows, so more than one ad row is bound.
        ArrayList<ArrayList<MusicModelContainer>> rows = new ArrayList<>();
        rows.add(songs("header", "header"));
        rows.add(songs("ad", "adds"));
        rows.add(songs("ad", "adds"));
        assertEachAdRowHolderHoldsOneBanner(activity -> new MusicMainListAdapter(activity, rows, new ArrayList<>()));
    }

    @Test
    public void comingBackFromAPlayerKeepsOneRecentlyPlayedRowAndEverySectionOnce() throws IOException {
        server = startServer();
        playFive();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = home.get().findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The pause, stop, restart and resume cycle is what home goes through when a player opens
        // over it and closes.
        home.pause().stop().restart().resume();

        // Five stored plays add one row: 15 while the last footer shows, then 14 once it goes,
        // matching the fourteen expected sections.
        scrollToEnd(list, 15);
        waitUntil(() -> list.getAdapter().getItemCount() == 14);
        assertEquals(SECTIONS_AFTER_FIVE_PLAYS, rowSections(home.get()));
    }

    @Test
    public void retryAfterAFailedNextPageShowsTheListAgainWithEverySectionOnce() throws IOException {
        server = startServer();
        playFive();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        // The server goes down after the first page, so the next page request fails while
        // scrolling.
        server.stop(0);
        scrollToEnd(list, 12);
        waitUntil(() -> activity.findViewById(R.id.errorview).getVisibility() == View.VISIBLE);

        server = startServer();
        // Retry must reload without doubling the sections or the recent row already loaded before
        // the failure.
        activity.findViewById(R.id.buttonRetry).performClick();
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        scrollToEnd(list, 15);
        waitUntil(() -> list.getAdapter().getItemCount() == 14);
        assertEquals(SECTIONS_AFTER_FIVE_PLAYS, rowSections(activity));
    }
}
