/*
 * RecyclerView adapter that shows the first inner list of a nested MusicModelContainer list as
 * cards with a title and an image, and handles card taps and the per-card menu. A tap first
 * records the item in a recently played list kept in Paper storage. For type 0 it then opens
 * MusicActivity; for type 1 it passes the item's audio name to the onVideoplayClickedMore
 * callback. Recent lists are capped at 20 entries and sorted in reverse natural order, and each
 * entry gets its sectionid from a counter stored beside the list. The menu button adds the item
 * to, or removes it from, a favourites list in storage that has its own counter.
 */
package com.dalretra.chhathpuja.morefragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * {@link RecyclerView.Adapter} that can display a {@link MusicModelContainer}.
 */
public class MyGridListRecyclerViewAdapter extends RecyclerView.Adapter<MyGridListRecyclerViewAdapter.ViewHolder> {

    Context context;
    /**
     * Shared with the activity, which appends to it and then notifies; only index 0 is displayed.
     */
    ArrayList<ArrayList<MusicModelContainer>> musicModelContainers;
    private final GridListFragment.OnListFragmentInteractionListener mListener;
    int type=0;
    /**
     * Receives the URL of a tapped type 1 item.
     */
    private onVideoplayClickedMore onVideoplayClickedMore;
    /**
     * These fields are set each time a menu opens and read by its click listener: the favourites
     * list as read, the counter, whether the item is absent, and where it sits if present.
     */
    ArrayList<MusicModelContainer> favrioteContainerArrayList;
    int pkey,removposition;
    boolean addTofav;
    public MyGridListRecyclerViewAdapter(Context context, ArrayList<ArrayList<MusicModelContainer>> musicModelContainers,GridListFragment.OnListFragmentInteractionListener listener,int type,onVideoplayClickedMore onVideoplayClickedMore) {
        this.musicModelContainers = musicModelContainers;
        this.mListener = listener;
        this.context=context;
        this.type=type;
        this.onVideoplayClickedMore=onVideoplayClickedMore;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_single_card_more, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // getItemCount reports the size of the first inner list, so any bound position is valid
        // for index 0.
        holder.musicModelContainer = musicModelContainers.get(0).get(position);
        holder.tvTitle.setText(holder.musicModelContainer.getTitle());
        // The image URL is the host and the file name joined together.
        Glide.with(context).load(holder.musicModelContainer.getImagehost()+holder.musicModelContainer.getImagename()).apply(new RequestOptions().placeholder(R.drawable.rectangle_shape)).into(holder.itemImage);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type==0) {
                    try {
                        ArrayList<ArrayList<MusicModelContainer>> fav = new ArrayList<>();
                        ArrayList<MusicModelContainer> data = new ArrayList<>();
                        // Counter used for the next sectionid; it goes up by one on each play and
                        // is saved together with the list.
                        int pkeyRecentlyPlayed = Paper.book().read("pkeyRecently", 0);
                        try {
                            // With nothing stored, the default is empty and get(0) throws; the
                            // catch leaves data empty, so the play starts a new list.
                            ArrayList<ArrayList<MusicModelContainer>> rList = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<MusicModelContainer>>());
                            data = rList.get(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        MusicModelContainer musicModelContainer = musicModelContainers.get(0).get(position);
                        // Drop an earlier entry of the same item so it moves to the top
                        for (int f = 0; f < data.size(); f++) {
                            if (data.get(f).getId().equalsIgnoreCase(musicModelContainer.getId())) {
                                data.remove(f);
                                break;
                            }

                        }
                        // Example: with pkeyRecently at 7, this item gets sectionid "7" and 8 is
                        // saved as the new counter.
                        musicModelContainer.setSectionid("" + pkeyRecentlyPlayed);
                        data.add(musicModelContainer);
                        // Keeps at most 20 entries. The stored list is newest first and this
                        // play was just appended, so the oldest, just before it, is dropped.
                        if (data.size() > 20)
                            data.remove(data.size() - 2);
                        // Ordered by the reverse of MusicModelContainer's natural order, so the
                        // stored order depends on its compareTo.
                        Collections.sort(data, Collections.reverseOrder());
                        // Wrapped in an outer list because readers of the stored value take index
                        // 0.
                        fav.add(data);
                        pkeyRecentlyPlayed++;
                        Paper.book().write("pkeyRecently", pkeyRecentlyPlayed);
                        Paper.book().write("recentlyPlayedMusic", fav);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // MusicActivity gets the whole visible list and the tapped position, and it
                    // starts even when saving the recent list failed.
                    Intent intent= new Intent(context, MusicActivity.class);
                    intent.putExtra("position", position);
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("data",musicModelContainers.get(0));
                    intent.putExtras(args);
                    context.startActivity(intent);
                }
                else if (type==1){
                    // Video recents use their own keys and are stored as VideoContainer, so they
                    // are converted to MusicModelContainer through Gson to share the music logic,
                    // then converted back before writing.
                    try {
                        ArrayList<ArrayList<MusicModelContainer>> fav = new ArrayList<>();
                        ArrayList<MusicModelContainer> data = new ArrayList<>();
                        ArrayList<VideoContainer> storedVideos = new ArrayList<>();
                        int pkeyRecentlyPlayed = Paper.book().read("pkeyRecentlyv", 0);
                        MusicModelContainer videoContainer;
                        try {
                            ArrayList<ArrayList<VideoContainer>> rList = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoContainer>>());
                            storedVideos = rList.get(0);
                            // Convert the stored video entries into music model entries
                            String jsonString = new Gson().toJson(storedVideos);
                            Type listType = new TypeToken<ArrayList<MusicModelContainer>>() {
                            }.getType();
                            data = new Gson().fromJson(jsonString, listType);

                             videoContainer = holder.musicModelContainer;
                            for (int f = 0; f < data.size(); f++) {
                                if (data.get(f).getId().equalsIgnoreCase(videoContainer.getId())) {
                                    data.remove(f);
                                    break;
                                }

                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                             videoContainer = holder.musicModelContainer;

                        }
                        videoContainer.setSectionid(""+pkeyRecentlyPlayed);
                        data.add(videoContainer);
                        // Same 20-entry cap and ordering as the music branch.
                        if (data.size() > 20)
                            data.remove(data.size() - 2);
                        Collections.sort(data, Collections.reverseOrder());
                        fav.add(data);
                        pkeyRecentlyPlayed++;
                        Paper.book().write("pkeyRecentlyv", pkeyRecentlyPlayed);
                        // A JSON round trip turns the nested music list back into nested
                        // VideoContainer lists, the shape this branch reads from the same key.
                        String jsonString2 = new Gson().toJson(fav);
                        Type listType2 = new TypeToken<ArrayList<ArrayList<VideoContainer>>>() {
                        }.getType();
                        ArrayList<ArrayList<VideoContainer>> recentlyPlayedVideo = new Gson().fromJson(jsonString2, listType2);
                        Paper.book().write("recentlyPlayedVideo", recentlyPlayedVideo);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    // The audio name is handed over as the video URL, and the activity may show an
                    // interstitial before playing it.
                    onVideoplayClickedMore.onVideoplayClickedMore(holder.musicModelContainer.getAudioname());
                }
            }
        });

        holder.morebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, holder.morebutton);
                //Inflating the Popup using xml file
                pkey = Paper.book().read("primarykey",0);
                favrioteContainerArrayList = new ArrayList<>();
                favrioteContainerArrayList = Paper.book().read("favList", favrioteContainerArrayList);
                addTofav=true;
                // Looks the item up by id, ignoring case; if it is found, the remove menu is shown
                // and its index is kept, otherwise the add menu is shown.
                for (int i=0;i<favrioteContainerArrayList.size();i++){
                    if(favrioteContainerArrayList.get(i).getId().equalsIgnoreCase(musicModelContainers.get(0).get(position).getId())){
                        addTofav=false;
                        removposition=i;
                        popup.getMenuInflater().inflate(R.menu.moremenuremovefav, popup.getMenu());
                        break;
                    }
                }
                if(addTofav)
                    popup.getMenuInflater().inflate(R.menu.moremenu, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Any menu item acts on addTofav, so the menu's items are not told apart.
                        if(addTofav) {
                            // Example: with primarykey at 4, the item gets sectionid "5", and 5 is
                            // saved as the new counter.
                            musicModelContainers.get(0).get(position).setSectionid("" + (pkey + 1));
                            favrioteContainerArrayList.add(musicModelContainers.get(0).get(position));
                            Collections.sort(favrioteContainerArrayList, Collections.reverseOrder());
                            Paper.book().write("favList", favrioteContainerArrayList);
                            Paper.book().write("primarykey", pkey + 1);
                        }
                        else{
                            // Removes by the index found when the menu opened, in the list read at
                            // that time.
                            favrioteContainerArrayList.remove(removposition);
                            Collections.sort(favrioteContainerArrayList, Collections.reverseOrder());
                            Paper.book().write("favList", favrioteContainerArrayList);
                        }
                        return true;
                    }
                });
                popup.show();//showing popup menu
            }
        });

    }

    /**
     * An empty outer list means nothing has loaded yet, so no cards are shown.
     */
    @Override
    public int getItemCount() {
        if(musicModelContainers.size()>0)
            return musicModelContainers.get(0).size();
        else
            return 0;
    }

    /**
     * Implemented by the hosting activity to receive the tapped video's URL.
     */
    interface onVideoplayClickedMore{
        void onVideoplayClickedMore(String url);
    }
    /**
     * Caches the card views; musicModelContainer is reset on each bind so the tap listener acts on
     * the item currently shown.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final ImageView morebutton;
        public final TextView tvTitle;
        public final ImageView itemImage;

        MusicModelContainer musicModelContainer;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            tvTitle = view.findViewById(R.id.tvTitle);
            itemImage = view.findViewById(R.id.itemImage);
            morebutton = view.findViewById(R.id.moreButton);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + tvTitle.getText() + "'";
        }
    }
}
