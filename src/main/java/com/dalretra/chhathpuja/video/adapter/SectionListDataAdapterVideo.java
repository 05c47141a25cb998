/*
 * Supplies one horizontal row of video items. Items whose section is "header" get a wide banner
 * layout and all others get a card layout. Tapping any item records it in a recently-played list
 * persisted with Paper under "recentlyPlayedVideo", then passes its position and audio name to the
 * onVideoplayCliecked callback. A card's more button opens a popup that adds the item to, or
 * removes it from, a favourites list persisted under "favList". Opening the popup fills the
 * adapter fields addTofav, pkey, removposition and favrioteContainerArrayList, and the menu click
 * reads them, so the popup must be opened before the click.
 */
package com.dalretra.chhathpuja.video.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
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
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.video.models.VideoContainer;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

public class SectionListDataAdapterVideo extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private Context mContext;
    private ArrayList<VideoContainer> itemsList;
    private onVideoplayCliecked onVideoplayCliecked;
    private static final int TYPE_NORMAL = 0;
    private static final int TYPE_HEADER = 1;
    /**
     * Set each time a popup opens. It is true when the item is not yet a favourite, and it decides
     * both which menu is shown and whether a menu click adds or removes.
     */
    boolean addTofav;
    /**
     * Favourites as last read from Paper when a popup opened. A menu click edits this list and
     * writes it back whole.
     */
    ArrayList<MusicModelContainer> favrioteContainerArrayList;
    /**
     * pkey is the favourites counter read when a popup opens. removposition is the index of the
     * matching favourite and matters only when addTofav is false. These fields sit on the adapter,
     * so every card's popup shares them.
     */
    int pkey,removposition;


    /**
     * Receives the adapter position and the item's audio name whenever a card or header item is
     * tapped.
     */
    public interface onVideoplayCliecked {
        public void onVideoplayClicked(int position, String url);
    }


    public SectionListDataAdapterVideo(Context context, ArrayList<VideoContainer> dataList, onVideoplayCliecked onVideoplayCliecked) {
        this.itemsList = dataList;
        this.mContext = context;
        this.onVideoplayCliecked = onVideoplayCliecked;

    }

    @Override
    public int getItemViewType(int position)
    {
        // Section text is compared case-insensitively, so "Header" or "HEADER" also select the
        // header layout.
        if (!itemsList.get(position).getSection().equalsIgnoreCase("header")) {
            return TYPE_NORMAL;
        } else if (itemsList.get(position).getSection().equalsIgnoreCase("header")) {
            return TYPE_HEADER;
        }

        throw new RuntimeException("ItemViewType unknown");

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;

        switch (viewType) {
            case TYPE_NORMAL: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_card, null);
                holder = new SingleItemRowHolder(view);
                break;
            }
            case TYPE_HEADER:
            default: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_single_card_header, null);

                // The header is sized from the parent's measured height, with width = height /
                // 0.454054. A parent 200 px tall gives 200 / 0.454054 ≈ 440.47, which is truncated
                // to a width of 440.
                int height = parent.getMeasuredHeight();
                int width = (int) (height / .454054);
                view.setLayoutParams(new RecyclerView.LayoutParams(width, height));

                holder = new SingleItemRowHolderHeader(view);

                break;
            }
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holders, final int i) {

        final VideoContainer singleItem = itemsList.get(i);

        if (holders instanceof SingleItemRowHolder) {

            SingleItemRowHolder holder = (SingleItemRowHolder) holders;
            holder.tvTitle.setText(singleItem.getName());
            holder.tvTitle.setText(itemsList.get(i).getTitle());
            // The image address is the item's image host joined directly to its image name, and
            // the rectangle placeholder shows until Glide delivers the image.
            Glide.with(mContext).load(itemsList.get(i).getImagehost() + itemsList.get(i).getImagename())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(holder.itemImage);

        } else {
            SingleItemRowHolderHeader holder = (SingleItemRowHolderHeader) holders;
            // The header binds the title like a card does but then hides it, leaving only the
            // image.
            holder.tvTitle.setText(singleItem.getName());
            holder.tvTitle.setVisibility(View.GONE);
            Glide.with(mContext).load(itemsList.get(i).getImagehost() + itemsList.get(i).getImagename())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape))
                    .into(holder.itemImage);

        }


    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty, so the row shows nothing rather than failing.
        return (null != itemsList ? itemsList.size() : 0);
    }


    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView tvTitle;
        protected ImageView itemImage;
        protected ImageView morebutton;

        public SingleItemRowHolder(View view) {
            super(view);
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);

            this.morebutton = (ImageView) view.findViewById(R.id.moreButton);

            morebutton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    final PopupMenu menu = new PopupMenu(mContext, morebutton);

                     // Favourites are reloaded from Paper each time a popup opens, so changes
                     // saved from other rows are seen. When nothing is stored, the counter
                     // defaults to 0 and the list to empty.
                     pkey = Paper.book().read("primarykey", 0);

                     favrioteContainerArrayList = new ArrayList<>();
                    favrioteContainerArrayList = Paper.book().read("favList", favrioteContainerArrayList);

                    addTofav = true;
                    // Matches by id, ignoring case. The first match selects the remove menu and
                    // records its index, and no match leaves addTofav true.
                    for(int i=0;i<favrioteContainerArrayList.size();i++){


                        if(favrioteContainerArrayList.get(i).getId().equalsIgnoreCase(itemsList.get(getAdapterPosition()).getId())){

                          addTofav = false;

                            removposition = i;

                            menu.getMenuInflater().inflate(R.menu.moremenuremovefav, menu.getMenu());
                            break;
                        }

                    }
                    if(addTofav){
                        menu.getMenuInflater().inflate(R.menu.moremenu, menu.getMenu());
                    }


                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {

                            // Reads addTofav as set by the most recently opened popup. Every item
                            // of either menu runs the same add or remove branch.
                            if(addTofav){

                                VideoContainer container = itemsList.get(getAdapterPosition());

                                // The video is copied field by field into a MusicModelContainer,
                                // so video favourites are kept in the same list type as music
                                // ones.
                                MusicModelContainer item1 = new MusicModelContainer();
                                item1.setId(container.getId());
                                item1.setTitle(container.getTitle());
                                item1.setSection(container.getSection());
                                item1.setImagehost(container.getImagehost());
                                item1.setImagename(container.getImagename());
                                item1.setAudiohost(container.getAudiohost());
                                item1.setAudioname(container.getAudioname());
                                item1.setAlbum(container.getAlbum());
                                item1.setType(container.getType());
                                item1.setLyrics(container.getLyrics());

                                // Each new favourite takes the next counter value as its section
                                // id. With primarykey stored as 7, the favourite gets "8" and
                                // primarykey becomes 8.
                                item1.setSectionid(pkey+1+"");

                                favrioteContainerArrayList.add(item1);
                                // The list is put into descending natural order of its elements
                                // before being written back.
                                Collections.sort(favrioteContainerArrayList, Collections.reverseOrder());
                                Paper.book().write("favList", favrioteContainerArrayList);
                                Paper.book().write("primarykey",pkey + 1);

                            }else{

                                // Removes by the index found when the popup opened, then re-sorts
                                // and saves. The counter is left unchanged.
                                favrioteContainerArrayList.remove(removposition);
                                Collections.sort(favrioteContainerArrayList, Collections.reverseOrder());
                                Paper.book().write("favList", favrioteContainerArrayList);
                            }

                            return true;
                        }
                    });

                    menu.show();

                }
            });


            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    ArrayList<ArrayList<VideoContainer>>superlist = new ArrayList<>();
                    ArrayList<VideoContainer>singlelist = new ArrayList<>();

                    // Counter that stamps each play. It reads as 0 when absent and is stored
                    // incremented after every play.
                    int pkey = Paper.book().read("pkeyRecentlyv", 0);
                    try{

                        // History is stored as a list holding one list. With nothing stored, the
                        // empty default makes get(0) throw; the catch leaves singlelist empty.
                        singlelist = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoContainer>>()).get(0);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    VideoContainer item = itemsList.get(getAdapterPosition());

                    for(int i=0;i<singlelist.size();i++){


                        // An earlier entry with the same id is dropped first, so replaying a video
                        // moves it rather than duplicating it.
                        if(singlelist.get(i).getId().equalsIgnoreCase(item.getId())){

                            singlelist.remove(i);
                            break;
                        }

                    }





                    // Stamps the tapped item itself, the same object held in itemsList, with the
                    // current counter. A counter of 12 gives section id "12" and stores 13.
                    item.setSectionid(pkey+"");

                    singlelist.add(item);
                    // Caps the history at 20 entries. The stored list is newest first and this
                    // play was just appended, so a 21st drops the oldest, just before it.
                    if(singlelist.size() >20){

                        singlelist.remove(singlelist.size() - 2);
                    }
                    Collections.sort(singlelist, Collections.reverseOrder());

                    // Wraps the history back into the one-element outer list that the read above
                    // expects.
                    superlist.add(singlelist);

                    Paper.book().write("pkeyRecentlyv",pkey+1);
                    Paper.book().write("recentlyPlayedVideo", superlist);

                    // The callback's url argument receives the item's audio name.
                    onVideoplayCliecked.onVideoplayClicked(getAdapterPosition(), itemsList.get(getAdapterPosition()).getAudioname());
                }
            });

        }

    }



    /**
     * Has no more button, so header items can be played but not favourited from here.
     */
    public class SingleItemRowHolderHeader extends RecyclerView.ViewHolder {

        protected TextView tvTitle;
        protected ImageView itemImage;




        public SingleItemRowHolderHeader(View view) {
            super(view);
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);




            // Runs the same recently-played update, 20-entry cap and callback as a card tap.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArrayList<ArrayList<VideoContainer>>superlist = new ArrayList<>();
                    ArrayList<VideoContainer>singlelist = new ArrayList<>();

                    int pkey = Paper.book().read("pkeyRecentlyv", 0);
                    try{

                        singlelist = Paper.book().read("recentlyPlayedVideo", new ArrayList<ArrayList<VideoContainer>>()).get(0);
                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    VideoContainer item = itemsList.get(getAdapterPosition());

                    for(int i=0;i<singlelist.size();i++){


                        if(singlelist.get(i).getId().equalsIgnoreCase(item.getId())){

                            singlelist.remove(i);
                            break;
                        }

                    }





                    item.setSectionid(pkey+"");

                    singlelist.add(item);
                    if(singlelist.size() >20){

                        singlelist.remove(singlelist.size() - 2);
                    }
                    Collections.sort(singlelist, Collections.reverseOrder());

                    superlist.add(singlelist);

                    Paper.book().write("pkeyRecentlyv",pkey+1);
                    Paper.book().write("recentlyPlayedVideo", superlist);


                    onVideoplayCliecked.onVideoplayClicked(getAdapterPosition(), itemsList.get(getAdapterPosition()).getAudioname());
                }
            });
        }


    }



}
