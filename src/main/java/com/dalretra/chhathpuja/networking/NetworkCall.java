package com.dalretra.chhathpuja.networking;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.NoCache;
import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.models.MusicError;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.video.models.VideoContainer;
import com.dalretra.chhathpuja.video.models.VideoError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Asks the app's server (the server_url setting) for pages and sections. Results and errors are
 * posted on EventBus, where the screens that asked pick them up.
 */
public class NetworkCall {

    static final String ERROR_MESSAGE = "Could not load. Check your internet connection and retry.";
    private static RequestQueue requestQueue;

    private static synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Posts the music page of sections starting at startIndex, or a MusicError. A page past the
     * last section is posted as one row holding one item with no section, which ends paging.
     */
    public void makeJsonArrayRequest(Context context, int startIndex) {
        MusicError musicError = new MusicError();
        musicError.setError(ERROR_MESSAGE);
        requestPage(context, "music?start=" + startIndex, new TypeToken<ArrayList<ArrayList<MusicModelContainer>>>() {
        }.getType(), new MusicModelContainer(), musicError);
    }

    /**
     * The same for the video page starting at startIndex, or a VideoError.
     */
    public void makeJsonArrayRequestVideo(Context context, int startIndex) {
        VideoError videoError = new VideoError();
        videoError.setErrorMessage(ERROR_MESSAGE);
        requestPage(context, "video?start=" + startIndex, new TypeToken<ArrayList<ArrayList<VideoContainer>>>() {
        }.getType(), new VideoContainer(), videoError);
    }

    private <T> void requestPage(Context context, String path, final Type pageType, final T itemWithoutSection, Object error) {
        request(context, path, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<ArrayList<T>> page = new Gson().fromJson(response.toString(), pageType);
                if (page.isEmpty()) {
                    ArrayList<T> lastRow = new ArrayList<>();
                    lastRow.add(itemWithoutSection);
                    page.add(lastRow);
                }
                // Sticky, so a list that is stopped when it lands still gets it when it starts.
                EventBus.getDefault().postSticky(page);
            }
        }, error);
    }

    /**
     * Asks the server for path; a failure posts error, sticky.
     */
    private void request(Context context, String path, Response.Listener<JSONArray> listener, final Object error) {
        getRequestQueue().add(new JsonArrayRequest(context.getString(R.string.server_url) + path, listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                EventBus.getDefault().postSticky(error);
            }
        }));
    }

    /**
     * Posts the items of one section of music (type 0) or video (type 1) as a single row, or the
     * error message as a String.
     */
    public void moreMusicDetails(Context context, String section, int type) {
        request(context, "section?name=" + Uri.encode(section) + "&type=" + type, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                ArrayList<MusicModelContainer> items = new Gson().fromJson(response.toString(),
                        new TypeToken<ArrayList<MusicModelContainer>>() {
                        }.getType());
                ArrayList<ArrayList<MusicModelContainer>> sectionRows = new ArrayList<>();
                sectionRows.add(items);
                EventBus.getDefault().post(sectionRows);
            }
        }, ERROR_MESSAGE);
    }
}
