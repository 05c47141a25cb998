/*
 * Shows music sections in a vertical list that loads pages over the network and appends them as
 * they arrive. requestPage fires a NetworkCall, and replies come back as sticky EventBus events: a
 * list of sections for onMessageEvent or a MusicError for onError, received only between onStart
 * and onStop. allSampleData backs the adapter; scrolling near the end appends a "skp" footer row
 * and asks for the next page. The reply either replaces that footer with new sections or, when its
 * first item has no section, removes it and ends paging. With the first page, a "recentlyplayed"
 * marker row goes in at index 1 when the stored recently-played list has more than four items.
 */
package com.dalretra.chhathpuja.music;

import android.content.Context;
import android.os.AsyncTask;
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
import com.dalretra.chhathpuja.music.adapter.MusicMainListAdapter;
import com.dalretra.chhathpuja.music.models.MusicError;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.networking.NetworkCall;
import com.facebook.shimmer.ShimmerFrameLayout;

import io.paperdb.Paper;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A fragment showing the music sections as a paged list.
 */
public class MusicFragment extends Fragment {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private OnListFragmentInteractionListener mListener;
    MusicMainListAdapter adapter;
    /**
     * Each inner list is one row; a row whose first item has section "skp" is a loading footer and
     * "recentlyplayed" marks the recently-played row. The adapter holds this same list, so edits
     * here need the notify calls that follow them.
     */
    ArrayList<ArrayList<MusicModelContainer>> allSampleData;
    /**
     * Read from Paper under "recentlyPlayedMusic"; here only the size of its first entry matters,
     * deciding whether the marker row exists.
     */
    ArrayList<ArrayList<MusicModelContainer>> singleSectionItemsrecentlyplayed;
    ShimmerFrameLayout shimmerFrameLayout;
    LinearLayout errorview;
    RecyclerView my_recycler_view;
    TextView errorMessage;
    /**
     * Cleared by an end-of-data reply, which stops scroll-triggered requests.
     */
    private boolean hasMore;
    private AsyncTask asyncTask;
    /**
     * The recently-played row is inserted once, with the first page that arrives in an empty list.
     */
    boolean isFirstCall = true;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MusicFragment() {
    }

    @SuppressWarnings("unused")
    public static MusicFragment newInstance() {
        MusicFragment fragment = new MusicFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // allSampleData is created in onCreateView, which runs before onResume, so a list that
        // already holds rows gets no second marker.
        isFirstCall = allSampleData.isEmpty();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_music_list, container, false);
        // A new list for each created view, so rows from an earlier view are not reused.
        allSampleData = new ArrayList<>();
        singleSectionItemsrecentlyplayed = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<MusicModelContainer>>());
        // Loading is asynchronous; pages arrive through EventBus in onMessageEvent.
        // A reply kept for a list that is gone is not this list's.
        EventBus.getDefault().removeAllStickyEvents();
        // The request goes out before the views are looked up; the reply is handled on the main
        // thread once onStart has registered.
        requestPage(0);
        hasMore = true;

        errorview = (LinearLayout) view.findViewById(R.id.errorview);
        errorMessage = (TextView) view.findViewById(R.id.errorMessage);
        view.findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry shows the loading shimmer, hides the error and the list, drops the rows
                // kept, and requests the first page again.
                shimmerFrameLayout.setVisibility(View.VISIBLE);
                errorview.setVisibility(View.GONE);
                my_recycler_view.setVisibility(View.GONE);
                allSampleData.clear();
                // Lets the new first page insert the marker row again.
                isFirstCall = true;
                requestPage(0);
            }
        });
        my_recycler_view = (RecyclerView) view.findViewById(R.id.list);
        my_recycler_view.setHasFixedSize(true);

        adapter = new MusicMainListAdapter(getActivity(), allSampleData, singleSectionItemsrecentlyplayed);

        my_recycler_view.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        my_recycler_view.setAdapter(adapter);
        shimmerFrameLayout = (ShimmerFrameLayout) view.findViewById(R.id.shimmerLayout);
        // The shimmer runs until the first page or an error hides it.
        shimmerFrameLayout.startShimmerAnimation();

        my_recycler_view.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (hasMore) {
                    // While a footer is at the end a page is pending, so no second request is
                    // made.
                    if (!hasFooter()) {
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                        // near the end: append a loading footer and request the next page
                        if (linearLayoutManager.findLastCompletelyVisibleItemPosition() == linearLayoutManager.getItemCount() - 3) {
                            ArrayList<MusicModelContainer> singleSectionItemsfooter = new ArrayList<MusicModelContainer>();
                            MusicModelContainer singleItem = new MusicModelContainer();
                            singleItem.setSection("skp");
                            singleSectionItemsfooter.add(singleItem);
                            allSampleData.add(singleSectionItemsfooter);
                            // The insert is announced on a later pass of the main looper rather
                            // than inside the scroll callback.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    my_recycler_view.getAdapter().notifyItemInserted(allSampleData.size() - 1);
                                }
                            });
                            // The start index counts server sections only: 10 sections plus marker
                            // plus footer is 12 rows, so 10 is requested; without the marker, 10
                            // sections plus footer gives 10 as well.
                            if (singleSectionItemsrecentlyplayed.size() > 0 && singleSectionItemsrecentlyplayed.get(0).size() > 4) {
                                requestPage(allSampleData.size() - 2);

                            } else {
                                requestPage(allSampleData.size() - 1);
                            }
                        }
                    }
                }
            }
        });

        return view;
    }

    private boolean hasFooter() {
        // Expects at least one row; an empty list makes get(-1) throw.
        return allSampleData.get(allSampleData.size() - 1).get(0).getSection().equalsIgnoreCase("skp");
    }

    public void requestPage(int startIndex) {
        new NetworkCall().makeJsonArrayRequest(getActivity(), startIndex);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop. A page or error posted while the fragment is stopped
        // is kept, sticky, and received here when it starts again.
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
    public void onError(MusicError errorMessageString) {
        // Removed so the same error is not delivered again on the next register.
        EventBus.getDefault().removeStickyEvent(errorMessageString);
        shimmerFrameLayout.setVisibility(View.GONE);
        errorview.setVisibility(View.VISIBLE);
        my_recycler_view.setVisibility(View.GONE);
        errorMessage.setText(errorMessageString.getError());
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onMessageEvent(ArrayList<ArrayList<MusicModelContainer>> songlist) {
        // Removed so the same page is not appended again on the next register.
        EventBus.getDefault().removeStickyEvent(songlist);
        try {
            int itemCount = allSampleData.size();

            // A first item with a section means the reply holds data; a null section means there
            // are no more pages. An empty reply throws here and is caught below.
            if (songlist.get(0).get(0).getSection() != null) {
                allSampleData.addAll(songlist);
                if (isFirstCall) {
                    if (singleSectionItemsrecentlyplayed.size() > 0 && singleSectionItemsrecentlyplayed.get(0).size() > 4) {
                        isFirstCall = false;
                        ArrayList<MusicModelContainer> singleSectionItemsrecentlyplayedmodel = new ArrayList<MusicModelContainer>();
                        MusicModelContainer recentlyPlayModel = new MusicModelContainer();
                        recentlyPlayModel.setSection("recentlyplayed");
                        singleSectionItemsrecentlyplayedmodel.add(recentlyPlayModel);
                        // The marker goes right after the first row.
                        allSampleData.add(1, singleSectionItemsrecentlyplayedmodel);
                    }
                }
                if (itemCount != 0) {
                    allSampleData.remove(itemCount - 1);
                    // The footer row now holds the first new section, and the others follow it.
                    my_recycler_view.getAdapter().notifyItemChanged(itemCount - 1);
                    // With 12 rows before (footer last) and 5 new sections: 17 rows, minus the
                    // footer is 16; row 11 changes and 4 rows are inserted from 12.
                    my_recycler_view.getAdapter().notifyItemRangeInserted(itemCount, allSampleData.size() - itemCount);

                } else {
                    // First page: the list replaces the shimmer and any error view.
                    my_recycler_view.setAdapter(adapter);
                    my_recycler_view.setVisibility(View.VISIBLE);
                    shimmerFrameLayout.setVisibility(View.GONE);
                    errorview.setVisibility(View.GONE);
                }
            } else {
                // The footer is the last row; an empty list makes this index -1, which throws and
                // is caught below.
                allSampleData.remove(itemCount - 1);
                my_recycler_view.getAdapter().notifyDataSetChanged();
                hasMore = false;
            }
        } catch (Exception e) {
            // The failure is only printed; rows changed before it stay as they are.
            e.printStackTrace();
        }
    }

    /**
     * Callback for list item interactions in this fragment.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(ArrayList<ArrayList<MusicModelContainer>> item);
    }
}
