package com.dalretra.chhathpuja;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;

import com.dalretra.chhathpuja.music.MusicFragment;

import io.paperdb.Paper;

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
        if (savedInstanceState == null) {
            showList(MusicFragment.newInstance());
        }
    }

    private void showList(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mainActivityActive = false;
    }
}
