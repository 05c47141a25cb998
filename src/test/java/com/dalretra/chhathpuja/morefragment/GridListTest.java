/*
 * Tests GridListFragment, the activity that shows one section as a grid. Before each test a local
 * catalogue server is started and a home MainActivity is built. A grid is opened either from a
 * home row's more button or directly with a type extra and a section name; type 0 leads to music
 * and type 1 to video. shownGrid then waits until the list is visible with its first card bound.
 * The tests cover the column count, taps that start the music or video player and record the play,
 * stored recently played grids, the error view with retry, and the cap on stored plays.
 */
package com.dalretra.chhathpuja.morefragment;

import static com.dalretra.chhathpuja.AppTestSupport.HOST;
import static com.dalretra.chhathpuja.AppTestSupport.newestTwenty;
import static com.dalretra.chhathpuja.AppTestSupport.playEach;
import static com.dalretra.chhathpuja.AppTestSupport.songs;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.storedIds;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class GridListTest {

    /**
     * Replaced by a fresh server in the retry test, so stopServer always stops whichever server is
     * current.
     */
    private HttpServer server;
    private MainActivity home;

    /** Home stores the screen width that the grid's column count comes from. */
    @Before
    public void openHome() throws IOException {
        // The server starts before home is built, so home's first page request reaches it.
        server = startServer();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Gives the grid only the type and section extras. Type 1 opens a video section and type 0 a
     * music one.
     */
    private static GridListFragment openGrid(int type, String section) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridListFragment.class)
                .putExtra("type", type).putExtra("section", section);
        return Robolectric.buildActivity(GridListFragment.class, intent).setup().get();
    }

    /**
     * Waiting for holder 0 as well as visibility means the adapter has data and has laid out a
     * card before any title is read.
     */
    private static RecyclerView shownGrid(GridListFragment grid) {
        RecyclerView list = grid.findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void moreOnAMusicRowShowsTheSectionInAGridAndATapPlaysIt() {
        RecyclerView rows = home.findViewById(R.id.list);
        // Row 1 of home is the Chhath Geet music section, as the title assertion below confirms.
        waitUntil(() -> rows.findViewHolderForAdapterPosition(1) != null);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnMore).performClick();
        Intent more = shadowOf(home).getNextStartedActivity();
        GridListFragment grid = Robolectric.buildActivity(GridListFragment.class, more).setup().get();

        RecyclerView list = shownGrid(grid);
        assertEquals("Chhath Geet", ((TextView) grid.findViewById(R.id.title)).getText().toString());
        assertEquals(2, list.getAdapter().getItemCount());
        // The column count is the screen width in pixels divided by 360 with integer division, so
        // a 1080-pixel screen gives 3 columns.
        assertEquals(home.getResources().getDisplayMetrics().widthPixels / 360, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertEquals("Chhath Geet 2", title(list, 1));
        // Tapping the second card starts MusicActivity with the whole two-song section as data and
        // the tapped index as position.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent played = shadowOf(grid).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), played.getComponent().getClassName());
        assertEquals(1, played.getIntExtra("position", -1));
        assertEquals(2, played.<MusicModelContainer>getParcelableArrayListExtra("data").size());
        ArrayList<ArrayList<MusicModelContainer>> recentlyPlayed = Paper.book().read("recentlyPlayedMusic", new ArrayList<>());
        // Stored plays are a list of lists. The newest play is first in the first inner list, and
        // m05 is the id of the tapped Chhath Geet 2.
        assertEquals("m05", recentlyPlayed.get(0).get(0).getId());
    }

    @Test
    public void aVideoSectionGridOpensThePlayerWithoutAnAd() {
        // Opened directly rather than from home, with type 1 and the Vrat Katha video section.
        GridListFragment grid = openGrid(1, "Vrat Katha");
        RecyclerView list = shownGrid(grid);
        assertEquals("Vrat Katha 1", title(list, 0));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent played = shadowOf(grid).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), played.getComponent().getClassName());
        // The next started activity is the player itself, and its url is HOST followed by the
        // video id and .mp4.
        assertEquals(HOST + "v04.mp4", played.getStringExtra("url"));
        ArrayList<ArrayList<VideoContainer>> recentlyPlayed = Paper.book().read("recentlyPlayedVideo", new ArrayList<>());
        assertEquals("v04", recentlyPlayed.get(0).get(0).getId());
    }

    @Test
    @Config(qualifiers = "w320dp-mdpi")
    public void onAScreenNarrowerThan360PixelsTheGridHasOneColumn() {
        RecyclerView list = shownGrid(openGrid(1, "Vrat Katha"));
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    }

    @Test
    public void recentlyPlayedGridsComeFromStorage() {
        // Written in the stored two-level shape: one inner list with one item. The grids below are
        // expected to show these entries rather than server data.
        ArrayList<ArrayList<MusicModelContainer>> music = new ArrayList<>();
        music.add(new ArrayList<>());
        MusicModelContainer song = new MusicModelContainer();
        song.setTitle("Stored song");
        music.get(0).add(song);
        Paper.book().write("recentlyPlayedMusic", music);
        ArrayList<ArrayList<VideoContainer>> videos = new ArrayList<>();
        videos.add(new ArrayList<>());
        VideoContainer video = new VideoContainer();
        video.setTitle("Stored video");
        videos.get(0).add(video);
        Paper.book().write("recentlyPlayedVideo", videos);

        // These section names make type 0 and type 1 grids read the stored music and video lists.
        assertEquals("Stored song", title(shownGrid(openGrid(0, "Recently played music")), 0));
        assertEquals("Stored video", title(shownGrid(openGrid(1, "Recently played video")), 0));
    }

    @Test
    public void withTheServerDownTheGridShowsTheErrorAndRetryLoadsOnceItIsUp() throws IOException {
        // Stopped before the grid opens, so its first load fails.
        server.stop(0);
        GridListFragment grid = openGrid(0, "Bhajan");
        View errorView = grid.findViewById(R.id.errorview);
        waitUntil(() -> errorView.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) grid.findViewById(R.id.errorMessage)).getText().toString().isEmpty());

        // A new server goes into the field so the After method stops it.
        server = startServer();
        grid.findViewById(R.id.buttonRetry).performClick();
        RecyclerView list = shownGrid(grid);
        // Once the list shows after retry, the error view must be gone again.
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals("Bhajan 1", title(list, 0));
    }

    @Test
    public void twentyOnePlaysFromAMusicOrVideoGridKeepTheNewestTwentyNewestFirst() {
        // The grid adapter's tap callback. A no-op suffices because only stored ids are checked.
        MyGridListRecyclerViewAdapter.onVideoplayClickedMore ignore = url -> { };
        ArrayList<ArrayList<MusicModelContainer>> songRows = new ArrayList<>();
        songRows.add(songs("song", "Bhajan"));
        // Type 0 records plays under the music key. Type 1 below records under the video key even
        // though its items are MusicModelContainer.
        playEach(activity -> new MyGridListRecyclerViewAdapter(activity, songRows, null, 0, ignore));
        assertEquals(newestTwenty("song"), storedIds("recentlyPlayedMusic"));
        ArrayList<ArrayList<MusicModelContainer>> videoRows = new ArrayList<>();
        videoRows.add(songs("video", "Usha Puja"));
        playEach(activity -> new MyGridListRecyclerViewAdapter(activity, videoRows, null, 1, ignore));
        assertEquals(newestTwenty("video"), storedIds("recentlyPlayedVideo"));
    }
}
