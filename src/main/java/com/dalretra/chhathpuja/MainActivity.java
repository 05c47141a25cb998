package com.dalretra.chhathpuja;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Toast;

import com.dalretra.chhathpuja.music.MusicActivityOffline;
import com.dalretra.chhathpuja.music.MusicFragment;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;
import com.dalretra.chhathpuja.video.VideoFragment;

import io.paperdb.Paper;

import java.util.ArrayList;

/**
 * Home screen: shows one list at a time in its container.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True while this screen is alive. The players' Back opens it when it is not.
     */
    public static boolean mainActivityActive = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mainActivityActive = true;
        Paper.init(this);
        // The grid's column count and the notification's art size are worked out from these.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        Paper.book().write("screenwidth", displayMetrics.widthPixels);
        Paper.book().write("screenheight", displayMetrics.heightPixels);

        findViewById(R.id.buttonMusic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(MusicFragment.newInstance());
            }
        });
        findViewById(R.id.buttonVideo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(VideoFragment.newInstance());
            }
        });
        // Downloads plays the stored downloads offline, from the first.
        findViewById(R.id.buttonDownloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<MusicModelContainer> downList = Paper.book().read("downList", new ArrayList<MusicModelContainer>());
                if (downList.isEmpty()) {
                    Toast.makeText(MainActivity.this, R.string.no_downloads, Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(MainActivity.this, MusicActivityOffline.class);
                intent.putExtra("position", 0);
                Bundle args = new Bundle();
                args.putParcelableArrayList("data", downList);
                intent.putExtras(args);
                startActivity(intent);
            }
        });
        if (savedInstanceState == null) {
            showList(MusicFragment.newInstance());
        }
    }

    /**
     * The music and video lists both take their pages as ArrayList events, so only one is shown,
     * and subscribed, at a time.
     */
    private void showList(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainActivityActive = false;
    }
}
