/*
 * Feeds a vertical RecyclerView in which each row shows one inner list of MusicModelContainer
 * items. getItemViewType picks a row kind from the position and the first item's section text,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it. Data, header and
 * recently played rows each get a horizontal MusicSectionListDataAdapter. The header row runs an
 * auto-scrolling carousel: one Timer thread posts through a Handler to the UI thread and advances
 * the shared currentPage, and a touch on the carousel cancels it. Banner rows create AdViews that
 * are kept in adViews, and onDetachedFromRecyclerView destroys them and stops the timer.
 */
package com.dalretra.chhathpuja.music.adapter;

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
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.NativeAdLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MusicMainListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * One inner list per row, in display order. For every position above 0 the row kind is read
     * from element 0, so those inner lists must not be empty. The list at position 0 supplies the
     * header carousel's items.
     */
    private ArrayList<ArrayList<MusicModelContainer>> dataList;
    private Context mContext;
    /**
     * The banner created most recently in onBindViewHolder; adViews keeps all of them so each can
     * be destroyed on detach.
     */
    private AdView adView;
    private ArrayList<AdView> adViews = new ArrayList<>();

    /**
     * These view-type codes come from getItemViewType. In onCreateViewHolder, any code other than
     * ADS, TYPE_HEADER, TYPE_DATA or TYPE_RECENTLY_PLAYED gets the progress footer layout.
     */
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_DATA = 0;
    private static final int TYPE_RECENTLY_PLAYED = 3;
    private static final int ADS = 4;
    /**
     * Source of the recently played row. Only element 0 is shown, and the matching dataList row
     * only decides where that row appears.
     */
    ArrayList<ArrayList<MusicModelContainer>> singleSectionItemsrecentlyplayed;
    /**
     * Shared by all header binds. It is created only while null and set back to null only on
     * detach. A touch cancels it but leaves the field set, so later binds do not restart the
     * carousel until a detach clears it.
     */
    Timer timer;
    /**
     * Next carousel position to scroll to. It starts at 1 because the carousel first shows item 0,
     * and it is not reset when the header is bound again.
     */
    int currentPage = 1;
    final long DELAY_MS = 500;//delay in milliseconds before task is to be executed
    final long PERIOD_MS = 3000;// time in milliseconds between successive task executions.


    /**
     * Keeps the given lists as they are and reads them on every getItemViewType and bind, so later
     * changes show once RecyclerView is notified.
     */
    public MusicMainListAdapter(Context context, ArrayList<ArrayList<MusicModelContainer>> dataList
            , ArrayList<ArrayList<MusicModelContainer>> mrecentlyplayedList) {
        this.dataList = dataList;
        this.mContext = context;
        this.singleSectionItemsrecentlyplayed = mrecentlyplayedList;
    }

    /**
     * Position 0 is the header whatever it contains. Other rows are matched case-insensitively on
     * the first item's section, so "AdDs" gives ADS and "RecentlyPlayed" gives
     * TYPE_RECENTLY_PLAYED; unmatched text such as "Bhajan" becomes a data row.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return TYPE_HEADER;
        } else if (dataList.get(position).get(0).getSection().equalsIgnoreCase("adds")) {
            return ADS;
        } else if (dataList.get(position).get(0).getSection().equalsIgnoreCase("recentlyplayed")) {
            return TYPE_RECENTLY_PLAYED;
        } else if (dataList.get(position).get(0).getSection().equalsIgnoreCase("skp")) {
            return TYPE_FOOTER;
        } else {
            return TYPE_DATA;
        }
    }

    /**
     * Data and recently played rows share the list_item layout but get different holder classes,
     * which is how onBindViewHolder tells them apart.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ADS) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_banner_ads, parent, false);
            return new AddViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_header, parent, false);
            return new ItemRowHolderHeader(view);
        } else if (viewType == TYPE_DATA) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new ItemRowHolder(view);
        }else if(viewType == TYPE_RECENTLY_PLAYED){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
            return new RecentlyPlayedRowHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.progress_footer, parent, false);
            return new FooterViewHolder(view);
        }
    }

    /**
     * Dispatches on the holder's class. A FooterViewHolder matches no branch, so its footer stays
     * as it was inflated.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof AddViewHolder) {
            // A banner is created only for a holder whose container is still empty, so a recycled
            // holder does not get a second AdView, and a new one for a row seen before gets one.
            if (((AddViewHolder) holder).llAds.getChildCount() == 0) {
                adView = new AdView(mContext, mContext.getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
                adViews.add(adView);
                ((AddViewHolder) holder).llAds.addView(adView);
                AdSettings.addTestDevice("YOUR_TEST_DEVICE_HASH");
                adView.loadAd();
            }
        } else if (holder instanceof ItemRowHolder) {
            final ItemRowHolder itemRowHolder = (ItemRowHolder) holder;
            // The section text serves as the row title and as the "section" extra sent by the more
            // button.
            final String sectionName = dataList.get(position).get(0).getSection();
            ArrayList<MusicModelContainer> singleSectionItems = dataList.get(position);
            itemRowHolder.itemTitle.setText(sectionName);
            // A new inner adapter and layout manager are set on each bind, so a recycled row shows
            // the items of the position it is now bound to.
            MusicSectionListDataAdapter itemListDataAdapter = new MusicSectionListDataAdapter(mContext, singleSectionItems);
            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
            itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
            itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries type 0 and the section name for the screen it opens.
                    Intent l = new Intent(mContext,GridListFragment.class);
                    l.putExtra("type",0);
                    l.putExtra("section",sectionName);
                    mContext.startActivity(l);
                }
            });
        }
        else if (holder instanceof ItemRowHolderHeader) {
            final ItemRowHolderHeader viewHolder = (ItemRowHolderHeader) holder;
            final ArrayList<MusicModelContainer> singleSectionItems = dataList.get(position);
            final MusicSectionListDataAdapter itemListDataAdapter = new MusicSectionListDataAdapter(mContext, singleSectionItems);
            viewHolder.recycler_view_list_header.setHasFixedSize(true);
            ///  snap helper attach to recycler view
            if (position == 0) {
                try {
                    SnapHelper snapHelper = new PagerSnapHelper();
                    snapHelper.attachToRecyclerView(viewHolder.recycler_view_list_header);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            viewHolder.recycler_view_list_header.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            viewHolder.recycler_view_list_header.setAdapter(itemListDataAdapter);
            viewHolder.recycler_view_list_header.setNestedScrollingEnabled(false);
            // Created on the thread running onBindViewHolder, the UI thread, so Update runs there
            // even though the Timer fires on its own thread.
            final Handler handler = new Handler();


            // Reads and advances the shared currentPage, wrapping to 0 once it reaches the list
            // size.
            final Runnable Update = new Runnable() {
                public void run() {
                    // With 5 items the scroll targets go 1, 2, 3, 4, then back to 0.
                    if (currentPage >= singleSectionItems.size()) {
                        currentPage = 0;
                    }
                    viewHolder.recycler_view_list_header.smoothScrollToPosition(currentPage++);
                }
            };


            // Only the first header bind schedules work, so the timer keeps driving the handler,
            // Update and list captured in that bind.
            if(timer == null){
                timer = new Timer(); // This will create a new Thread
                // The first scroll comes 500 ms after scheduling, then one every 3000 ms.
                timer.schedule(new TimerTask() { // task to be scheduled

                    @Override
                    public void run() {
                        handler.post(Update);
                    }
                }, DELAY_MS, PERIOD_MS);
            }


            // On press the carousel stops and the parent is told not to intercept, so horizontal
            // drags stay with this list. On release the parent may intercept again.
            viewHolder.recycler_view_list_header.setOnTouchListener(new RecyclerView.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_UP:
                            // touch released on the header list
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            timer.cancel();
                            break;
                        case MotionEvent.ACTION_DOWN:
                            // touch started on the header list
                            timer.cancel();
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                    }
                    // The event still reaches the list's own handler so it scrolls and flings, and
                    // returning true marks it consumed.
                    v.onTouchEvent(event);
                    return true;
                }
            });

        }else if(holder instanceof RecentlyPlayedRowHolder){
            // Title and items are fixed here: the items come from element 0 of the recently played
            // list, not from dataList.
            final RecentlyPlayedRowHolder itemRowHolder = (RecentlyPlayedRowHolder) holder;
            String sectionName = "Recently played music";
            ArrayList<MusicModelContainer> singleSectionItems = singleSectionItemsrecentlyplayed.get(0);
            itemRowHolder.itemTitle.setText(sectionName);
            MusicSectionListDataAdapter itemListDataAdapter = new MusicSectionListDataAdapter(mContext, singleSectionItems);
            itemRowHolder.recycler_view_list.setHasFixedSize(true);
            itemRowHolder.recycler_view_list.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
            itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
            itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent l = new Intent(mContext,GridListFragment.class);
                    l.putExtra("type",0);
                    l.putExtra("section","Recently played music");
                    mContext.startActivity(l);
                }
            });
        }
    }

    /**
     * A null list gives an empty adapter instead of an exception.
     */
    @Override
    public int getItemCount() {
        return (null != dataList ? dataList.size() : 0);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Every banner created in onBindViewHolder is destroyed, and the header carousel stops. A
        // later bind of the header starts it again.
        for (AdView banner : adViews) {
            banner.destroy();
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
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
            this.btnMore = (TextView) view.findViewById(R.id.btnMore);
        }
    }

    /**
     * Same views as ItemRowHolder; a separate class lets onBindViewHolder fill it from the
     * recently played list.
     */
    public class RecentlyPlayedRowHolder extends RecyclerView.ViewHolder {

        protected TextView itemTitle;

        protected RecyclerView recycler_view_list;

        protected TextView btnMore;

        public RecentlyPlayedRowHolder(View view) {
            super(view);
            this.itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            this.recycler_view_list = (RecyclerView) view.findViewById(R.id.recycler_view_list);
            this.btnMore = (TextView) view.findViewById(R.id.btnMore);
        }
    }

    /**
     * Only recycler_view_list_header is looked up. itemTitle and btnMore stay null and are not
     * used when binding.
     */
    public class ItemRowHolderHeader extends RecyclerView.ViewHolder {

        protected TextView itemTitle;

        protected RecyclerView recycler_view_list_header;
        protected TextView btnMore;


        public ItemRowHolderHeader(View view) {
            super(view);
            this.recycler_view_list_header = (RecyclerView) view.findViewById(R.id.recycler_view_list_header);
        }

    }


    private static class FooterViewHolder extends RecyclerView.ViewHolder {
        private ProgressBar progressBar;

        public ProgressBar getProgressBar() {
            return progressBar;
        }

        public FooterViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.footer);
        }
    }

    /**
     * Banners are added as children of banner_container, and its child count tells
     * onBindViewHolder whether a banner is already there.
     */
    public class AddViewHolder extends RecyclerView.ViewHolder {
        protected NativeAdLayout llAds;

        public AddViewHolder(View view) {
            super(view);
            this.llAds = (NativeAdLayout) view.findViewById(R.id.banner_container);
        }

    }
}
