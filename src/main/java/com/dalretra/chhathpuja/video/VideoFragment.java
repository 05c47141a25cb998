/*
 * Shows the video catalogue as a vertical list of section rows that grows page by page.
 * onCreateView clears sticky events, asks NetworkCall for page 0 and builds the list behind a
 * shimmer placeholder. Replies arrive on EventBus only while the fragment is started, because it
 * registers in onStart and unregisters in onStop. Each reply is appended to allSampleData, the
 * same list the adapter reads. Scrolling near the end adds a "skp" footer row and requests the
 * next page, and a reply whose first item has no section removes that footer and ends paging.
 * Errors swap the list for a retry view, and a tapped video opens VideoPlayer.
 */
package com.dalretra.chhathpuja.video;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.networking.NetworkCall;
import com.dalretra.chhathpuja.video.adapter.SectionListDataAdapterVideo;
import com.dalretra.chhathpuja.video.adapter.VideoMainListAdapter;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.dalretra.chhathpuja.video.models.VideoError;
import com.facebook.shimmer.ShimmerFrameLayout;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment showing the video sections as a paged list, the counterpart of MusicFragment.
 */
public class VideoFragment extends Fragment implements SectionListDataAdapterVideo.onVideoplayCliecked {

    /**
     * The adapter reads this same list, so every change here needs a matching notify call. It
     * holds the page rows, a "recentlyplayed" marker row at index 1 when there is enough history,
     * and a trailing "skp" footer while a page is loading.
     */
    ArrayList<ArrayList<VideoContainer>> allSampleData;
    /**
     * Recently played videos read from Paper under "recentlyPlayedVideo". Only the first row is
     * examined.
     */
    ArrayList<ArrayList<VideoContainer>> singleSectionItemsrecentlyplayed;
    ShimmerFrameLayout shimmerFrameLayout;
    LinearLayout errorview;
    RecyclerView my_recycler_view;
    TextView errorMessage;
    /**
     * Set false once a reply past the last section arrives. After that, scrolling adds no more
     * footers.
     */
    private boolean hasMore;
    /**
     * True until the recently played row has been inserted, so that row is added only with the
     * first page.
     */
    boolean isFirstCall = true;

    public static VideoFragment newInstance() {
        return new VideoFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the list exists here. The flag comes back true only
        // while no page has arrived, so a list already filled never gets a second recently played
        // row.
        isFirstCall = allSampleData.isEmpty();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        allSampleData = new ArrayList<>();
        singleSectionItemsrecentlyplayed = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoContainer>>());
        // A reply kept for a list that is gone is not this list's.
        EventBus.getDefault().removeAllStickyEvents();
        // The reply is posted sticky, so it is delivered once onStart registers, after the views
        // below are set up.
        requestPage(0);
        hasMore = true;

        errorview = (LinearLayout) view.findViewById(R.id.errorview);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        view.findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                errorview.setVisibility(View.GONE);
                my_recycler_view.setVisibility(View.GONE);
                // Clearing without a notify call is enough here, because the page 0 reply finds
                // itemCount 0 and redraws the whole list. isFirstCall lets that page insert the
                // recently played row again.
                allSampleData.clear();
                isFirstCall = true;
                requestPage(0);
            }
        });
        my_recycler_view = (RecyclerView) view.findViewById(R.id.list);
        my_recycler_view.setHasFixedSize(true);
        my_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        my_recycler_view.setAdapter(new VideoMainListAdapter(getActivity(), allSampleData, this, singleSectionItemsrecentlyplayed));
        shimmerFrameLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmerLayout);
        shimmerFrameLayout.startShimmerAnimation();

        my_recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Near the end, as in MusicFragment: a "skp" footer row and a request for the
                // next page, whose start counts page rows only.
                if (hasMore && !hasFooter() && linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 3) {
                    // The test fires only when the last fully visible row is exactly third from
                    // the end. hasFooter blocks a second footer and request while one is still
                    // pending.
                    ArrayList<VideoContainer> footer = new ArrayList<>();
                    VideoContainer footerItem = new VideoContainer();
                    footerItem.setSection("skp");
                    footer.add(footerItem);
                    allSampleData.add(footer);
                    // Posted to the next main-loop turn rather than called here, because
                    // RecyclerView rejects change notices made while it is scrolling.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            my_recycler_view.getAdapter().notifyItemInserted(allSampleData.size() - 1);
                        }
                    });
                    // Example: 10 page rows, a recently played row and the footer make 12 rows, so
                    // the next page starts at 12 - 2 = 10.
                    requestPage(allSampleData.size() - (hasRecentlyPlayedRow() ? 2 : 1));
                }
            }
        });
        return view;
    }

    private boolean hasRecentlyPlayedRow() {
        // The recently played row is shown only when the first stored row holds more than four
        // items, so 5 plays qualify and 4 do not.
        return singleSectionItemsrecentlyplayed.size() > 0 && singleSectionItemsrecentlyplayed.get(0).size() > 4;
    }

    private boolean hasFooter() {
        return allSampleData.get(allSampleData.size() - 1).get(0).getSection().equalsIgnoreCase("skp");
    }

    /**
     * Each call makes a new NetworkCall. The page or the VideoError comes back as a sticky
     * EventBus post.
     */
    public void requestPage(int startIndex) {
        new NetworkCall().makeJsonArrayRequestVideo(getActivity(), startIndex);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering also delivers any sticky page or error posted while the fragment was
        // stopped.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter stops its header carousel.
        my_recycler_view.setAdapter(null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onError(VideoError videoError) {
        // Removed so that the same error is not delivered again at the next onStart.
        EventBus.getDefault().removeStickyEvent(videoError);
        shimmerFrameLayout.setVisibility(View.GONE);
        errorview.setVisibility(View.VISIBLE);
        my_recycler_view.setVisibility(View.GONE);
        errorMessage.setText(videoError.getErrorMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(ArrayList<ArrayList<VideoContainer>> videoList) {
        EventBus.getDefault().removeStickyEvent(videoList);
        int itemCount = allSampleData.size();
        // A null section on the first item marks the one-item row that NetworkCall posts for a
        // page past the last.
        if (videoList.get(0).get(0).getSection() != null) {
            allSampleData.addAll(videoList);
            // Inserted at index 1, just after the first section row.
            if (isFirstCall && hasRecentlyPlayedRow()) {
                isFirstCall = false;
                ArrayList<VideoContainer> recentlyPlayedRow = new ArrayList<>();
                VideoContainer recentlyPlayed = new VideoContainer();
                recentlyPlayed.setSection("recentlyplayed");
                recentlyPlayedRow.add(recentlyPlayed);
                allSampleData.add(1, recentlyPlayedRow);
            }
            // A non-zero count means a footer sits last. Example: 12 rows with the footer at 11
            // plus a page of 10 make 22; removing index 11 leaves 21, so row 11 changes and 9 rows
            // are inserted from 12.
            if (itemCount != 0) {
                allSampleData.remove(itemCount - 1);
                // The footer row now holds the first new section, and the others follow it.
                my_recycler_view.getAdapter().notifyItemChanged(itemCount - 1);
                my_recycler_view.getAdapter().notifyItemRangeInserted(itemCount, allSampleData.size() - itemCount);
            } else {
                // First page: the whole list is redrawn and the placeholder and error views are
                // hidden.
                my_recycler_view.getAdapter().notifyDataSetChanged();
                my_recycler_view.setVisibility(View.VISIBLE);
                shimmerFrameLayout.setVisibility(View.GONE);
                errorview.setVisibility(View.GONE);
            }
        } else if (itemCount != 0) {
            // The page after the last: its footer goes and paging stops.
            allSampleData.remove(itemCount - 1);
            my_recycler_view.getAdapter().notifyDataSetChanged();
            hasMore = false;
        }
    }

    @Override
    public void onVideoplayClicked(int position, String url) {
        Intent intent = new Intent(getActivity(), VideoPlayer.class);
        intent.putExtra("url", url);
        startActivity(intent);
    }
}
