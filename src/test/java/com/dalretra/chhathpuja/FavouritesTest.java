/*
 * Robolectric tests of adding and removing favourites from a home music row, the section grid, a
 * video row and the stream player's heart button. Each test starts the catalogue server and the
 * home screen, acts through the UI and checks the ids stored in Paper under "favList". The choose
 * helper opens a card's ⋮ popup, checks the label of the entry it offers and fires that entry's
 * listener.
 */
package com.dalretra.chhathpuja;

import static com.dalretra.chhathpuja.AppTestSupport.bindPlaybackService;
import static com.dalretra.chhathpuja.AppTestSupport.playerIntent;
import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private HttpServer server;
    private MainActivity home;

    /**
     * The home screen asks the server for its first page as it opens, so the server must be
     * started first.
     */
    @Before
    public void openHome() throws IOException {
        server = startServer();
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Stopping with no delay frees the port for the next test's server.
        server.stop(0);
    }

    /**
     * Ids are returned in stored order. The list is empty when the key has never been written.
     */
    private static List<String> favouriteIds() {
        List<String> ids = new ArrayList<>();
        for (MusicModelContainer favourite : Paper.book().read("favList", new ArrayList<MusicModelContainer>())) {
            ids.add(favourite.getId());
        }
        return ids;
    }

    /** Opens a card's ⋮ menu, checks what it offers and picks it. */
    private static void choose(View card, int offered) {
        card.findViewById(R.id.moreButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Only the first entry is checked, so offered names the label expected for the card's
        // current state: add when the song is not stored, remove when it is.
        MenuItem item = menu.getMenu().getItem(0);
        assertEquals(card.getContext().getString(offered), item.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(item);
        // A tap on an item closes the menu; a menu left open would be laid out in a later test.
        menu.dismiss();
    }

    private static View card(RecyclerView cards, int position) {
        // Cards are bound only after the server's reply is handled, and waitUntil runs the main
        // looper until then.
        waitUntil(() -> cards.findViewHolderForAdapterPosition(position) != null);
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    private static RecyclerView rowCards(RecyclerView rows, int row) {
        waitUntil(() -> rows.findViewHolderForAdapterPosition(row) != null);
        return rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.recycler_view_list);
    }

    @Test
    public void aMusicCardMenuAddsAndThenRemovesTheSong() {
        // Row 1 of the home list. The expected ids m05 and m04 come from the server's catalogue.
        RecyclerView cards = rowCards(home.findViewById(R.id.list), 1);
        choose(card(cards, 0), R.string.add_favourite);
        choose(card(cards, 1), R.string.add_favourite);
        // Ids are kept in the order added: card 0 (m05), then card 1 (m04).
        assertEquals(List.of("m05", "m04"), favouriteIds());
        // Card 0 now offers remove, since m05 is already stored.
        choose(card(cards, 0), R.string.remove_favourite);
        assertEquals(List.of("m05"), favouriteIds());
    }

    @Test
    public void aGridCardMenuAddsAndThenRemovesTheSong() {
        // Type 0 asks for the music items of the section "Bhajan", where card 1 is m07.
        Intent intent = new Intent(home, GridListFragment.class).putExtra("type", 0).putExtra("section", "Bhajan");
        GridListFragment grid = Robolectric.buildActivity(GridListFragment.class, intent).setup().get();
        RecyclerView cards = grid.findViewById(R.id.list);
        choose(card(cards, 1), R.string.add_favourite);
        assertEquals(List.of("m07"), favouriteIds());
        choose(card(cards, 1), R.string.remove_favourite);
        assertTrue(favouriteIds().isEmpty());
    }

    @Test
    public void aVideoCardMenuAddsAndThenRemovesTheVideo() {
        home.findViewById(R.id.buttonVideo).performClick();
        // Applies the fragment replace at once, so R.id.list below is the video fragment's list.
        home.getSupportFragmentManager().executePendingTransactions();
        RecyclerView cards = rowCards(home.findViewById(R.id.list), 1);
        choose(card(cards, 0), R.string.add_favourite);
        // Video favourites go into the same favList key as songs.
        assertEquals(List.of("v04"), favouriteIds());
        choose(card(cards, 0), R.string.remove_favourite);
        assertTrue(favouriteIds().isEmpty());
    }

    @Test
    public void thePlayersHeartAddsThePlayingSongOnceAndHides() {
        // The playback service is bound before the player opens, and every song lasts 125 seconds.
        bindPlaybackService(125_000);
        MusicActivity player = Robolectric.buildActivity(MusicActivity.class, playerIntent(0, "m07")).setup().get();
        View heart = player.findViewById(R.id.favrioteButton);
        heart.performClick();
        assertEquals(List.of("m07"), favouriteIds());
        assertEquals(View.INVISIBLE, heart.getVisibility());

        // A second player on the same song finds m07 already stored and starts with the heart
        // hidden.
        MusicActivity again = Robolectric.buildActivity(MusicActivity.class, playerIntent(0, "m07")).setup().get();
        assertEquals(View.INVISIBLE, again.findViewById(R.id.favrioteButton).getVisibility());
    }
}
