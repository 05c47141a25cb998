/*
 * Builds the video home screen as a vertical list in which each entry of dataList is one section's
 * item list. Position 0 is always an auto-scrolling header carousel. Other positions take their
 * view type from the first item's section: "adds" gives a banner ad, "recentlyplayed" a row built
 * from the separate recently-played list, "skp" a progress footer, and anything else a titled row.
 * Every row binds a new SectionListDataAdapterVideo with the shared play callback. The carousel is
 * advanced by a Timer that posts to a main-thread Handler, and it stops on touch or when the
 * adapter is detached.
 */
package com.dalretra.chhathpuja.video.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.morefragment.GridListFragment;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class VideoMainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<ArrayList<VideoContainer>> dataList;
    private SectionListDataAdapterVideo.onVideoplayCliecked onVideoplayCliecked;
    private AdView adView;
    /**
     * One timer serves the whole adapter. It is created only while null, and only
     * onDetachedFromRecyclerView clears it again.
     */
    Timer timer;
    /**
     * Next carousel index to scroll to. Starting at 1 makes the first tick move away from the item
     * shown initially.
     */
    int currentPage = 1;
    final long DELAY_MS = 500;//delay in milliseconds before task is to be executed
    /**
     * The first tick comes 500 ms after scheduling, then one every 3000 ms.
     */
    final long PERIOD_MS = 3000;
    private static final int TYPE_DATA = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_RECENTLY_PLAYED = 3;
    private static final int ADS = 4;
    public VideoMainListAdapter(Context context, ArrayList<ArrayList<VideoContainer>> dataList, SectionListDataAdapterVideo.onVideoplayCliecked onVideoplayCliecked, ArrayList<ArrayList<VideoContainer>> singleSectionItemsrecentlyplayed) {
        this.dataList = dataList;
        this.mContext = context;
        this.onVideoplayCliecked = onVideoplayCliecked;
        this.singleSectionItemsrecentlyplayed = singleSectionItemsrecentlyplayed;
    }
    /**
     * Separate recently-played data. Only its first list is shown, so it must hold at least one
     * list once a "recentlyplayed" section is present.
     */
    ArrayList<ArrayList<VideoContainer>>singleSectionItemsrecentlyplayed;
    @Override
    public int getItemViewType(int position)
    {
       // Position 0 is the header whatever dataList holds there. Every other section list needs at
       // least one item, because its type is read from element 0.
       if(position == 0)
        {
            return TYPE_HEADER;
        }
        else if(dataList.get(position).get(0).getSection().equalsIgnoreCase("adds")){

           return ADS;
        }else if(dataList.get(position).get(0).getSection().equalsIgnoreCase("recentlyplayed")){

           return TYPE_RECENTLY_PLAYED;
        }
        else if(!dataList.get(position).get(0).getSection().equalsIgnoreCase("skp")){
            return TYPE_DATA;
        } else if (dataList.get(position).get(0).getSection().equalsIgnoreCase("skp")     ){

           if(dataList.get(position).get(0).getSection().equalsIgnoreCase("skp")) {
               return TYPE_FOOTER;
           }
        }

        throw new RuntimeException("ItemViewType unknown");

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == ADS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_banner_ads, parent, false);
            return new AddViewHolder(view);
        }
       else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
            return new ItemRowHolderHeader(view);
        }
        else if (viewType == TYPE_DATA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);

            return new ItemRowHolder(view);
        }

      else if (viewType == TYPE_RECENTLY_PLAYED) {
            View   view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new RecentlyPlayedRowHolder(view);
        }
         else {
            // Any type not matched above, which here means TYPE_FOOTER, gets the progress footer.
            View  view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if(holder instanceof AddViewHolder) {

            // A banner AdView is created and loaded only for a holder whose container is still
            // empty. A recycled holder keeps the banner it already contains.
            if (((AddViewHolder) holder).llAds.getChildCount() == 0) {

                // The field keeps only the most recently created banner.
                adView = new AdView(mContext, mContext.getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
                ((AddViewHolder) holder).llAds.addView(adView);

                // Registers an ad test device before the banner requests its ad.
                AdSettings.addTestDevice("TEST_DEVICE_HASH_PLACEHOLDER");
                adView.loadAd();
            }

        }
        else if (holder instanceof ItemRowHolder) {
            ItemRowHolder itemRowHolder = (ItemRowHolder) holder;

            // The row title is the section of the row's first item, and the more button also
            // passes it to the grid screen.
            final String sectionName = dataList.get(position).get(0).getSection();
            ArrayList<VideoContainer> singleSectionItems = dataList.get(position);
            itemRowHolder.itemTitle.setText(sectionName);

            // A new inner adapter is built on every bind, so a recycled row always shows the
            // section at its current position.
            SectionListDataAdapterVideo itemListDataAdapter = new SectionListDataAdapterVideo(mContext, singleSectionItems, onVideoplayCliecked);

            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false));

            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

            itemRowHolder. recycler_view_list.setNestedScrollingEnabled(false);
            itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Starts GridListFragment with startActivity, passing type 1 and the section
                    // name as extras.
                    Intent intent = new Intent(mContext, GridListFragment.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("section", sectionName);
                    mContext.startActivity(intent);
                }
            });
        }else if (holder instanceof ItemRowHolderHeader) {
            ItemRowHolderHeader itemRowHolder = (ItemRowHolderHeader) holder;

            ArrayList<VideoContainer> singleSectionItems = dataList.get(position);

            SectionListDataAdapterVideo itemListDataAdapter = new SectionListDataAdapterVideo(mContext, singleSectionItems, onVideoplayCliecked);

            itemRowHolder.recycler_view_list_header.setHasFixedSize(true);

            // Always true here, since only position 0 is bound as a header.
            if(position == 0){
                // attachToRecyclerView throws IllegalStateException when the list already has a
                // fling listener. That happens when a recycled header is bound again with a fresh
                // helper, and the catch absorbs it.
                try{
                    SnapHelper snapHelper= new PagerSnapHelper();
                    snapHelper.attachToRecyclerView(itemRowHolder.recycler_view_list_header);
                }catch (Exception e){
                    e.printStackTrace();

                }
            }
            itemRowHolder.recycler_view_list_header.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false));

            itemRowHolder.recycler_view_list_header.setAdapter(itemListDataAdapter);

            itemRowHolder. recycler_view_list_header.setNestedScrollingEnabled(false);



            //RECYCLER VIEW AUTOSCROLL EVERY PERIOD_MS
            final Handler handler = new Handler();
            // Wraps back to 0 after the last index. With 5 banners the timer targets 1, 2, 3, 4,
            // 0, 1, ...
            final Runnable Update = new Runnable() {
                // Runs on the thread that created the Handler, the main thread where binding
                // happens, not on the timer's own thread.
                public void run() {
                    // Uses the section list and holder captured by the bind that created the
                    // timer, even after later binds.
                    if (currentPage >= singleSectionItems.size()) {
                        currentPage = 0;
                    }
                    itemRowHolder. recycler_view_list_header.smoothScrollToPosition(currentPage++);
                }
            };


            // Only the first header bind after creation or detach schedules the timer. Later binds
            // reuse it, so it keeps driving the first captured Update.
            if (timer == null) {
                timer = new Timer(); // At this line a new Thread will be created
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(Update);
                    }
                }, DELAY_MS, PERIOD_MS);
            }
            itemRowHolder. recycler_view_list_header.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Touching the carousel stops auto-scroll. The field stays non-null,
                            // so rebinding does not schedule a new timer until the adapter is
                            // detached.
                            timer.cancel();
                            // Disallow the touch request for parent scroll on touch of child view
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Allow
                            view.getParent().requestDisallowInterceptTouchEvent(false);
                            timer.cancel();
                            break;
                    }

                    // Forwards the event to the carousel itself and then consumes it, so the
                    // carousel can still be scrolled by hand.
                    view.onTouchEvent(event);
                    return true;
                }
            });


        }
        else if (holder instanceof RecentlyPlayedRowHolder) {

            RecentlyPlayedRowHolder itemRowHolder = (RecentlyPlayedRowHolder) holder;

            // The title is fixed, and the row ignores dataList's contents at this position beyond
            // the type check.
            itemRowHolder.itemTitle.setText("Recently played video");

            // Always shows the first list of the recently-played data.
            SectionListDataAdapterVideo itemListDataAdapter = new SectionListDataAdapterVideo(mContext, singleSectionItemsrecentlyplayed.get(0), onVideoplayCliecked);

            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext,LinearLayoutManager.HORIZONTAL, false));

            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);

            itemRowHolder. recycler_view_list.setNestedScrollingEnabled(false);

            itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(mContext, GridListFragment.class);
                    intent.putExtra("type", 1);
                    // Passes the fixed title as the section name.
                    intent.putExtra("section", "Recently played video");
                    mContext.startActivity(intent);

                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // A null dataList counts as empty.
        return (null != dataList ? dataList.size() : 0);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // The header carousel stops. A later bind of the header starts it again.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Holds the container the banner AdView is added to. The container stays empty until it is
     * first bound.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {

        protected NativeAdLayout llAds;

        public AddViewHolder(View view) {
            super(view);
            this.llAds = (NativeAdLayout) view.findViewById(R.id.banner_container);
        }
    }
    public class ItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected TextView btnMore;


        public ItemRowHolder(View view) {
            super(view);

            this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.btnMore= (TextView) view.findViewById(R.id.btnMore);

        }

    }


    public class ItemRowHolderHeader extends RecyclerView.ViewHolder {

        protected TextView itemTitle;
        protected RecyclerView recycler_view_list_header;
        protected TextView btnMore;


        public ItemRowHolderHeader(View view) {
            super(view);

            // Only the carousel list is looked up, so itemTitle and btnMore stay null in this
            // holder.
            this.recycler_view_list_header = (RecyclerView) view.findViewById(R.id.recycler_view_list_header);

        }

    }

    public class RecentlyPlayedRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;
        protected RecyclerView recycler_view_list;
        protected TextView btnMore;


        public RecentlyPlayedRowHolder(View view) {
            super(view);

            this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.btnMore= (TextView) view.findViewById(R.id.btnMore);

        }

    }


    /**
     * Footer row with a progress bar, used for "skp" sections. Binding leaves it unchanged.
     */
    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressBar getProgressBar() {
            return progressBar;
        }
        public FooterViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.footer);
        }
    }
}
