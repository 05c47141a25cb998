/*
 * Feeds one horizontal row of MusicModelContainer cards. Items whose section is "header" get an
 * image-only card sized from the parent's height, and the rest get a titled card with a more
 * button. Tapping either kind of card records the item in a recently played history kept in Paper
 * storage, then opens MusicActivity with the whole list and the tapped position. The more button
 * reads the stored favourites and shows an add or a remove menu, and a click in that menu writes
 * the changed list back. Adapter fields carry what the open popup found until its menu item is
 * clicked.
 */
package com.dalretra.chhathpuja.music.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.dalretra.chhathpuja.music.MusicActivity;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;

public class MusicSectionListDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<MusicModelContainer> itemsList;
    private Context mContext;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_NORMAL = 0;
    /**
     * Set each time a more menu opens and read by that menu's click listener. They belong to the
     * adapter, not the row, so opening another row's menu replaces them.
     */
    ArrayList<MusicModelContainer> favrioteContainerArrayList;
    boolean addTofav;
    /**
     * Index of the matching favourite; meaningful only when addTofav is false.
     */
    int removposition;
    /**
     * Favourite counter read from "primarykey". An added favourite gets pkey + 1, which is then
     * stored as the new counter.
     */
    int pkey;

    /**
     * Paper must be initialised with a context before the click handlers call Paper.book().
     */
    public MusicSectionListDataAdapter(Context context, ArrayList<MusicModelContainer> itemsList) {
        Paper.init(context);
        this.itemsList = itemsList;
        this.mContext = context;

    }

    /**
     * The match is case-insensitive, so "Header" also selects the header card.
     */
    @Override
    public int getItemViewType(int position) {
        if (itemsList.get(position).getSection().equalsIgnoreCase("header")) {
            return TYPE_HEADER;
        } else {
            return TYPE_NORMAL;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent drops the layout's own root params; the header branch sets
        // explicit ones below.
        if (viewType == TYPE_NORMAL) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card, null);
            return new SingleItemRowHolder(v);
        } else if (viewType == TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card_header, null);
            int height = parent.getMeasuredHeight();
            // width scaled from the parent height
            double width = height / 0.454054;
            // With a parent height of 168 px the width is 168 / 0.454054 ≈ 370.00, cast to 370. A
            // parent not yet measured gives 0 by 0.
            v.setLayoutParams(new RecyclerView.LayoutParams((int) width, height));
            return new SingleItemRowHolderHeader(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_single_card, null);
            return new SingleItemRowHolder(v);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final MusicModelContainer singleItem = itemsList.get(position);
        if (holder instanceof SingleItemRowHolder) {
            SingleItemRowHolder singleItemRowHolder = (SingleItemRowHolder) holder;
            singleItemRowHolder.tvTitle.setText(singleItem.getName());
            // Overwrites the name set just before, so the card shows the title.
            singleItemRowHolder.tvTitle.setText(itemsList.get(position).getTitle());
            // The image address is the host and the file name joined as they are. The placeholder
            // shows until Glide loads the image.
            Glide.with(mContext)
                    .load(itemsList.get(position).getImagehost() + itemsList.get(position).getImagename())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape)).into(singleItemRowHolder.itemImage);
        } else if (holder instanceof SingleItemRowHolderHeader) {
            SingleItemRowHolderHeader singleItemRowHolderHeader = (SingleItemRowHolderHeader) holder;
            singleItemRowHolderHeader.tvTitle.setText(singleItem.getName());
            singleItemRowHolderHeader.tvTitle.setVisibility(View.GONE);
            Glide.with(mContext)
                    .load(itemsList.get(position).getImagehost() + itemsList.get(position).getImagename())
                    .apply(new RequestOptions().placeholder(R.drawable.rectangle_shape)).into(singleItemRowHolderHeader.itemImage);
        }
    }

    @Override
    public int getItemCount() {
        return (null != itemsList ? itemsList.size() : 0);
    }

    /**
     * Clicking a header card runs the same recently played update and launch as the card click in
     * SingleItemRowHolder.
     */
    public class SingleItemRowHolderHeader extends RecyclerView.ViewHolder {

        protected TextView tvTitle;

        protected ImageView itemImage;

        public SingleItemRowHolderHeader(View view) {
            super(view);
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ArrayList<MusicModelContainer>> sendlistofarraylist = new ArrayList<>();
                    ArrayList<MusicModelContainer> recentlyplayedList = new ArrayList<>();
                    // Play-order counter, 0 when nothing has been stored yet.
                    int pkeyRecently = Paper.book().read("pkeyRecently", 0);
                    try {
                        // History is stored as a list that holds one list. With nothing stored,
                        // the default empty outer list makes get(0) throw, and the catch leaves
                        // recentlyplayedList as the new empty list.
                        recentlyplayedList = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<MusicModelContainer>>()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MusicModelContainer musicModelContainer = itemsList.get(getAdapterPosition());
                    // An earlier entry with the same id, compared case-insensitively, is removed
                    // so a replay is not kept twice; only the first match is removed.
                    for (int i = 0; i < recentlyplayedList.size(); i++) {
                        if (recentlyplayedList.get(i).getId().equalsIgnoreCase(musicModelContainer.getId())) {
                            recentlyplayedList.remove(i);
                            break;
                        }
                    }
                    // This changes the item object inside itemsList too, so the list sent to
                    // MusicActivity carries the new value.
                    musicModelContainer.setSectionid("" + pkeyRecently);
                    recentlyplayedList.add(musicModelContainer);
                    // At most 20 entries are kept. The stored list is newest first and the new
                    // play was just appended, so the oldest, just before it, is dropped.
                    if (recentlyplayedList.size() > 20) {
                        // With 21 entries after the add, index 19 is removed and the new play at
                        // index 20 stays.
                        recentlyplayedList.remove(recentlyplayedList.size() - 2);
                    }
                    // Sorted in the reverse of MusicModelContainer's natural order before saving.
                    Collections.sort(recentlyplayedList, Collections.reverseOrder());
                    sendlistofarraylist.add(recentlyplayedList);
                    // Incremented after use, so the next play gets a higher value: a stored 7
                    // gives this item "7" and stores 8.
                    pkeyRecently++;
                    Paper.book().write("pkeyRecently", pkeyRecently);
                    // Wrapped in an outer list to match the shape read above.
                    Paper.book().write("recentlyPlayedMusic", sendlistofarraylist);
                    Intent l = new Intent(mContext, MusicActivity.class);
                    // MusicActivity receives the tapped position and the whole row under "data".
                    l.putExtra("position", getAdapterPosition());
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("data", itemsList);
                    l.putExtras(args);
                    mContext.startActivity(l);
                }
            });
        }
    }

    public class SingleItemRowHolder extends RecyclerView.ViewHolder {

        protected TextView tvTitle;

        protected ImageView itemImage, morebutton;

        public SingleItemRowHolder(View view) {
            super(view);
            this.tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            this.itemImage = (ImageView) view.findViewById(R.id.itemImage);
            morebutton = (ImageView) view.findViewById(R.id.moreButton);
            morebutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu menu = new PopupMenu(mContext, morebutton);
                    // The counter and the favourites are read again each time the menu opens, so
                    // the menu reflects the saved state.
                    pkey = Paper.book().read("primarykey", 0);
                    favrioteContainerArrayList = new ArrayList<>();
                    favrioteContainerArrayList = Paper.book().read("favList", favrioteContainerArrayList);
                    addTofav = true;
                    // A case-insensitive id match marks the item as already a favourite and
                    // records its index.
                    for (int i = 0; i < favrioteContainerArrayList.size(); i++) {
                        if (favrioteContainerArrayList.get(i).getId().equalsIgnoreCase(itemsList.get(getAdapterPosition()).getId())) {
                            addTofav = false;
                            removposition = i;
                            break;
                        }
                    }
                    // The menu is chosen by state. The listener below does not check which item
                    // was tapped, so any item performs the add or the remove.
                    if (!addTofav) {
                        menu.getMenuInflater().inflate(R.menu.moremenuremovefav, menu.getMenu());
                    } else {
                        menu.getMenuInflater().inflate(R.menu.moremenu, menu.getMenu());
                    }
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            if (addTofav) {
                                // With a stored primarykey of 4, the item gets "5" and 5 is stored
                                // as the new counter.
                                itemsList.get(getAdapterPosition()).setSectionid("" + (pkey + 1));
                                favrioteContainerArrayList.add(itemsList.get(getAdapterPosition()));
                                Collections.sort(favrioteContainerArrayList, Collections.reverseOrder());
                                Paper.book().write("favList", favrioteContainerArrayList);
                                Paper.book().write("primarykey", pkey + 1);
                            } else {
                                // Removes by the index found when the menu opened; the counter is
                                // left unchanged.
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
            // Same flow as the header card: update the recently played history, then open
            // MusicActivity at this position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<ArrayList<MusicModelContainer>> sendlistofarraylist = new ArrayList<>();
                    ArrayList<MusicModelContainer> recentlyplayedList = new ArrayList<>();
                    int pkeyRecently = Paper.book().read("pkeyRecently", 0);
                    try {
                        recentlyplayedList = Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<MusicModelContainer>>()).get(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MusicModelContainer musicModelContainer = itemsList.get(getAdapterPosition());
                    for (int i = 0; i < recentlyplayedList.size(); i++) {
                        if (recentlyplayedList.get(i).getId().equalsIgnoreCase(musicModelContainer.getId())) {
                            recentlyplayedList.remove(i);
                            break;
                        }
                    }
                    musicModelContainer.setSectionid("" + pkeyRecently);
                    recentlyplayedList.add(musicModelContainer);
                    if (recentlyplayedList.size() > 20) {
                        recentlyplayedList.remove(recentlyplayedList.size() - 2);
                    }
                    Collections.sort(recentlyplayedList, Collections.reverseOrder());
                    sendlistofarraylist.add(recentlyplayedList);
                    pkeyRecently++;
                    Paper.book().write("pkeyRecently", pkeyRecently);
                    Paper.book().write("recentlyPlayedMusic", sendlistofarraylist);
                    Intent l = new Intent(mContext, MusicActivity.class);
                    l.putExtra("position", getAdapterPosition());
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("data", itemsList);
                    l.putExtras(args);
                    mContext.startActivity(l);
                }
            });

        }

    }
}
