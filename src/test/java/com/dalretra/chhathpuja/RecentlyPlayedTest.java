/*
 * Checks that songs and videos played from the home screen and from the row adapters are recorded
 * in the stored recently played lists. The first test starts the local catalogue server and clicks
 * two cards in each of three home rows. It then builds a second MainActivity, expects its row 1 to
 * list those plays, and follows that row's more button into a GridListFragment. The other two
 * tests give song and video adapters to playEach, then compare storedIds for a storage key with
 * newestTwenty for the same id prefix.
 */
package com.dalretra.chhathpuja;

import static com.dalretra.chhathpuja.AppTestSupport.newestTwenty;
import static com.dalretra.chhathpuja.AppTestSupport.playEach;
import static com.dalretra.chhathpuja.AppTestSupport.songs;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.storedIds;
import static com.dalretra.chhathpuja.AppTestSupport.videos;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.music.adapter.MusicSectionListDataAdapter;
import com.dalretra.chhathpuja.video.adapter.SectionListDataAdapterVideo;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayedTest {

    /**
     * Does not wait for the card. The caller must make sure the holder at that position is laid
     * out first, because findViewHolderForAdapterPosition returns null otherwise and this line
     * would throw.
     */
    private static String cardTitle(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvTitle)).getText().toString();
    }

    /**
     * Waits until the row's holder exists before reading its itemTitle, so it can be called as
     * soon as the list turns visible.
     */
    private static String title(RecyclerView list, int position) {
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemTitle)).getText().toString();
    }

    @Test
    public void playsFromTheListShowUpNewestFirstInTheirRowAndGrid() throws IOException {
        HttpServer server = startServer();
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView rows = home.findViewById(R.id.list);
            // Rows 1, 3 and 4, with two cards each, make six plays in all, which is the card count
            // expected in the recent row later. Each row is scrolled into view first, since only
            // laid-out positions have a holder.
            for (int row : new int[] {1, 3, 4}) {
                rows.scrollToPosition(row);
                waitUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
                RecyclerView cards = rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_view_list);
                for (int card = 0; card < 2; card++) {
                    // The loop index is copied into an effectively final local so the lambda can
                    // capture it.
                    int position = card;
                    waitUntil(() -> cards.findViewHolderForAdapterPosition(position) != null);
                    cards.findViewHolderForAdapterPosition(position).itemView.performClick();
                }
            }

            // A second home is built so that its rows are loaded after the six plays were stored,
            // and its row 1 is then expected to be the recently played row.
            MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
            RecyclerView newRows = again.findViewById(R.id.list);
            waitUntil(() -> newRows.getVisibility() == RecyclerView.VISIBLE);
            assertEquals("Recently played music", title(newRows, 1));
            RecyclerView recentCards = newRows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.recycler_view_list);
            // Six cards, one for each click above.
            assertEquals(6, recentCards.getAdapter().getItemCount());
            newRows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnMore).performClick();
            // The more button starts an activity instead of swapping a fragment, so the grid is
            // built from the intent that home recorded as started.
            GridListFragment grid = Robolectric.buildActivity(GridListFragment.class, shadowOf(again).getNextStartedActivity()).setup().get();
            RecyclerView gridList = grid.findViewById(R.id.list);
            waitUntil(() -> gridList.findViewHolderForAdapterPosition(5) != null);
            // Newest first: position 0 is the last card clicked (row 4, card 1, Aarti 2), and
            // position 5 is the first (row 1, card 0, Chhath Geet 1).
            assertEquals("Aarti 2", cardTitle(gridList, 0));
            assertEquals("Chhath Geet 1", cardTitle(gridList, 5));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void twentyOnePlaysOfSongCardsOrBannersKeepTheNewestTwentyNewestFirst() {
        // Songs with ids prefixed card, from the Bhajan section, go through the home row adapter.
        // The header section then covers banner plays under the same music key.
        playEach(activity -> new MusicSectionListDataAdapter(activity, songs("card", "Bhajan")));
        assertEquals(newestTwenty("card"), storedIds("recentlyPlayedMusic"));
        playEach(activity -> new MusicSectionListDataAdapter(activity, songs("banner", "header")));
        assertEquals(newestTwenty("banner"), storedIds("recentlyPlayedMusic"));
    }

    @Test
    public void twentyOnePlaysOfVideoCardsOrBannersKeepTheNewestTwentyNewestFirst() {
        // The video adapter requires a play callback. A no-op is enough because only the stored
        // ids are checked.
        SectionListDataAdapterVideo.onVideoplayCliecked ignore = (position, url) -> { };
        playEach(activity -> new SectionListDataAdapterVideo(activity, videos("card", "Usha Puja"), ignore));
        assertEquals(newestTwenty("card"), storedIds("recentlyPlayedVideo"));
        playEach(activity -> new SectionListDataAdapterVideo(activity, videos("banner", "header"), ignore));
        assertEquals(newestTwenty("banner"), storedIds("recentlyPlayedVideo"));
    }
}
