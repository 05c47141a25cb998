/*
 * Activity that shows one section of music or video items in a grid, and routes video taps through
 * an interstitial ad before the player opens. onCreate sets up the toolbar, banner and
 * interstitial, picks a column count from the stored screen width, and reads the "type" and
 * "section" extras. The two "Recently played" sections are filled from Paper storage, and any
 * other section asks NetworkCall for data. That data comes back on the main thread through the
 * EventBus subscribers, which only receive events between onStart and onStop. The adapter holds
 * the same musicModelContainers list, so appending to it and notifying the adapter updates the
 * grid.
 */
package com.dalretra.chhathpuja.morefragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.networking.NetworkCall;
import com.dalretra.chhathpuja.video.VideoPlayer;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.paperdb.Paper;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class GridListFragment extends AppCompatActivity implements MyGridListRecyclerViewAdapter.onVideoplayClickedMore{

    /**
     * Requested again in onResume whenever it is not loaded; once shown and dismissed, its
     * listener opens the player.
     */
    private InterstitialAd interstitialAd;
    /**
     * Holds the last tapped video URL, because onInterstitialDismissed has no other way to know
     * which video to open.
     */
    private String url="";
    private AdView adView;
    TextView errorMessage;
    LinearLayout errorview;
    ProgressBar moreloader;
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Starts above 1, so onCreate always takes the grid branch and replaces this value with a
     * width-based count.
     */
    private int mColumnCount = 3;
    private GridListFragment.OnListFragmentInteractionListener mListener;
    RecyclerView recyclerView;
    MyGridListRecyclerViewAdapter adapter;
    /**
     * 0 makes the adapter open MusicActivity on a tap and 1 sends taps through the video ad path;
     * no adapter is created for any other value.
     */
    int type=0;
    /**
     * Used as the screen title and as the NetworkCall argument, and replaced by the "section"
     * extra.
     */
    String section="More";

    /**
     * Passed to the adapter as its mListener.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(MusicModelContainer item);
        void onListFragmentInteraction(VideoContainer videoContainer, int position);
    }
    /**
     * The outer list wraps the items, and the adapter reads only index 0, so items must sit in the
     * first inner list.
     */
    ArrayList<ArrayList<MusicModelContainer>> musicModelContainers=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_gridlist_list);
        // Must run before any Paper.book() call below, including the screen width read and the
        // recent-list reads.
        Paper.init(this);
        // Set a Toolbar to replace the ActionBar.
        Toolbar toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // This will display an Up icon (<-)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Find the title view inside the activity layout
        TextView title= findViewById(R.id.title);

        // banner display
        adView = new AdView(this, getString(R.string.banneradidbottom), AdSize.BANNER_HEIGHT_50);
        LinearLayout adContainer = findViewById(R.id.banner_container);
        adContainer.addView(adView);
        // Registers a device ID with the ad SDK for test ads; the same call is repeated in
        // onResume.
        AdSettings.addTestDevice("8665e677-34aa-4481-a3f1-f5a80e884c46");
        adView.loadAd();
        //intlerstial ad
        interstitialAd = new InterstitialAd(this, getString(R.string.intelactualadid));
        // Set listeners for the Interstitial Ad
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                Intent intent=new Intent(GridListFragment.this,VideoPlayer.class);
                intent.putExtra("url",url);
                startActivity(intent);
            }

            @Override
            public void onError(Ad ad, AdError adError) {

            }

            @Override
            public void onAdLoaded(Ad ad) {

            }

            @Override
            public void onAdClicked(Ad ad) {

            }

            @Override
            public void onLoggingImpression(Ad ad) {

            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {

            }
        });

        recyclerView= findViewById(R.id.list);
        moreloader= findViewById(R.id.moreloader);
        errorview = findViewById(R.id.errorview);
        errorMessage= findViewById(R.id.errorMessage);
        // Shows the loader again and repeats the same request with the current section and type;
        // the result reaches the subscribers below.
        findViewById(R.id.buttonRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreloader.setVisibility(View.VISIBLE);
                errorview.setVisibility(View.GONE);
                NetworkCall networkCall=new NetworkCall();
                networkCall.moreMusicDetails(GridListFragment.this,section,type);
            }

        });
        // Set the layout manager
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            // Integer division by 360: a stored width of 1080 gives 1080 / 360 = 3 columns, and
            // 719 gives 1. A narrower or unknown width still gets one column.
            mColumnCount = Math.max(1, (Paper.book().read("screenwidth",0))/360);
            recyclerView.setLayoutManager(new GridLayoutManager(this, mColumnCount));
        }
        Intent intent=getIntent();
        if(intent!=null){
            // type falls back to 0 (music) when the extra is absent.
            type=intent.getIntExtra("type",0);
            section=intent.getStringExtra("section");
        }
        title.setText(section);

        // Both recently played sections read from local storage and make no network call; the
        // views switch to the list only when something was stored.
        if(section.equalsIgnoreCase("Recently played music")){
            musicModelContainers= Paper.book().read("recentlyPlayedMusic", new ArrayList<ArrayList<MusicModelContainer>>());
            musicModelContainers.addAll(musicModelContainers);
            if(musicModelContainers.size()>0) {
                moreloader.setVisibility(View.GONE);
                errorview.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        else if(section.equalsIgnoreCase("Recently played video")){
            // Gson serialises the stored video list and parses it back as nested music models, so
            // the adapter can show video entries with the same item type as music.
            ArrayList<VideoContainer>  videoContainers= Paper.book().read("recentlyPlayedVideo",new ArrayList<VideoContainer>());
            String jsonString = new Gson().toJson(videoContainers);
            Type listType = new TypeToken<ArrayList<ArrayList<MusicModelContainer>>>() {
            }.getType();
            musicModelContainers = new Gson().fromJson(jsonString, listType);
            musicModelContainers.addAll(musicModelContainers);
            if(musicModelContainers.size()>0) {
                moreloader.setVisibility(View.GONE);
                errorview.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }
        else {
            NetworkCall networkCall=new NetworkCall();
            networkCall.moreMusicDetails(GridListFragment.this,section,type);
        }
        // The two branches differ only in the type flag given to the adapter.
        if(type==0){
            adapter=new MyGridListRecyclerViewAdapter(this,musicModelContainers,mListener,0,GridListFragment.this);
            recyclerView.setAdapter(adapter);
            recyclerView.scheduleLayoutAnimation();
        }
        else if(type==1){
            adapter=new MyGridListRecyclerViewAdapter(this,musicModelContainers,mListener,1,GridListFragment.this);
            recyclerView.setAdapter(adapter);
            recyclerView.scheduleLayoutAnimation();
        }


    }

    /**
     * Appends to the list the adapter already holds, so notifyDataSetChanged is enough to show it.
     * The loader stays visible when the event is empty. EventBus matches on the erased ArrayList
     * class, so any ArrayList posted while this activity is registered arrives here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventAudio(ArrayList<ArrayList<MusicModelContainer>> event) {
        musicModelContainers.addAll(event);
        if(event.size()>0) {
            moreloader.setVisibility(View.GONE);
            errorview.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }
    /**
     * Any String posted on the bus is treated as an error message and shown in the error view next
     * to the retry button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnError(String event){
        moreloader.setVisibility(View.GONE);
        errorview.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        errorMessage.setText(event);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while the activity is stopped are not
        // delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);

    }
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onVideoplayClickedMore(String url) {
        this.url=url;
        showAdWithDelay(url);
    }



    /**
     * Show the ad when it's done loading.
     */
    private void showAdWithDelay(String url) {
        // Check if interstitialAd has been loaded successfully
        if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
            // With no loaded ad, or with an invalidated one below, the player opens at once, so
            // the tap still plays the video.
            Intent intent=new Intent(GridListFragment.this,VideoPlayer.class);
            intent.putExtra("url",url);
            startActivity(intent);
            return;
        }
        // Check if ad is already expired or invalidated, and do not show ad if that is the case.
        if (interstitialAd.isAdInvalidated()) {
            Intent intent=new Intent(GridListFragment.this,VideoPlayer.class);
            intent.putExtra("url",url);
            startActivity(intent);

            return;
        }
        // Show the ad
        interstitialAd.show();
    }



    @Override
    public void onResume() {
        super.onResume();
        try {
            AdSettings.addTestDevice("8665e677-34aa-4481-a3f1-f5a80e884c46");

            // Requests an ad each time the activity resumes without a loaded one; an exception
            // here is only logged and does not stop the activity.
            if (interstitialAd.isAdLoaded() == false) {
                interstitialAd.loadAd();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onDestroy() {
        // Both ad objects are destroyed before super.onDestroy to release what they hold.
        if (adView != null) {
            adView.destroy();
        }
        if (interstitialAd  != null) {
            interstitialAd .destroy();
        }

        super.onDestroy();
    }
}
