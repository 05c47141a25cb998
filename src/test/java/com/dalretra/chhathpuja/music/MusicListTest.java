package com.dalretra.chhathpuja.music;

import static com.dalretra.chhathpuja.AppTestSupport.startServer;
import static com.dalretra.chhathpuja.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.dalretra.chhathpuja.MainActivity;
import com.dalretra.chhathpuja.R;
import com.sun.net.httpserver.HttpServer;
import io.paperdb.Paper;
import java.io.IOException;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String rowTitle(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.itemTitle)).getText().toString();
    }

    private static void scrollToEnd(RecyclerView list, int expectedRows) {
        waitUntil(() -> {
            list.scrollBy(0, 60);
            return list.getAdapter().getItemCount() == expectedRows;
        });
    }

    @Test
    public void homeShowsTheFirstPageAndScrollingLoadsTheNextUntilTheLast() throws IOException {
        server = startServer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getVisibility() == View.VISIBLE);

        assertTrue(MainActivity.mainActivityActive);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, (int) Paper.book().read("screenwidth", 0));
        assertEquals(10, list.getAdapter().getItemCount());
        waitUntil(() -> list.findViewHolderForAdapterPosition(0) != null);
        RecyclerView carousel = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.recycler_view_list_header);
        assertEquals(3, carousel.getAdapter().getItemCount());
        assertEquals("Chhath Geet", rowTitle(list, 1));
        assertEquals("Bhajan", rowTitle(list, 3));

        scrollToEnd(list, 13);
        // The page after the last is empty: its footer goes and paging stops.
        scrollToEnd(list, 14);
        waitUntil(() -> list.getAdapter().getItemCount() == 13);
        assertEquals("Lok Geet", rowTitle(list, 10));
        assertEquals("Surya Stuti", rowTitle(list, 12));
    }

    @Test
    public void withTheServerDownTheErrorViewShowsAndRetryLoadsOnceItIsUp() throws IOException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View errorView = activity.findViewById(R.id.errorview);
        RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> errorView.getVisibility() == View.VISIBLE);
        assertFalse(((TextView) activity.findViewById(R.id.errorMessage)).getText().toString().isEmpty());
        assertEquals(View.GONE, list.getVisibility());

        server = startServer();
        activity.findViewById(R.id.buttonRetry).performClick();
        assertEquals(View.GONE, errorView.getVisibility());
        waitUntil(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, errorView.getVisibility());
        assertEquals(10, list.getAdapter().getItemCount());
    }
}
