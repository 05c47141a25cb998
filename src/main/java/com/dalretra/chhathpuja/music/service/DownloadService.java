/*
 * Downloads one file per request from a URL into a DalretraPuja folder on external storage, on the
 * IntentService worker thread, and shows its progress in an ongoing notification. onHandleIntent
 * reads the request extras into fields, checks that the target stays inside that folder, streams
 * the bytes, then publishResults broadcasts the outcome with those same extras echoed back. The
 * notification's Cancel action and its content tap both start NotificationActionService, which
 * kills a named app process and removes the notification. onCreate registers
 * DownloadBroadcastReceiver for the broadcast action, and onDestroy unregisters it.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.dalretra.chhathpuja.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Requests arrive as Intents carrying the extra keys below and are handled one at a time, so the
 * per-request fields are never shared by two running downloads.
 */
public class DownloadService extends IntentService {
    /**
     * These keys are shared by the request Intent and the result broadcast; FILEPATH is only
     * written, in the broadcast, and carries the absolute path of the saved file.
     */
    public static final String FILEPATH = "filepath";
    public static final String FILENAME = "filename";
    public static final String FILENAME_SAVE = "filenamesave";
    public static final String ALBUM = "album";
    public static final String SECTION = "section";
    public static final String IMAGE_HOST = "imghost";
    public static final String IMAGE_NAME = "imgname";

    public static final String RESULT = "result";
    public static final String URL = "urlpath";
    /**
     * The result broadcast uses this action, and the receiver registered in onCreate filters on
     * the same string, so sender and listener must agree on it.
     */
    public static final String NOTIFICATION = "service receiver";
    public static final String ACTION_STOP = "Stop";
    /**
     * Every progress update and the cancel use this one ID, so consecutive downloads reuse and
     * replace a single notification.
     */
    public static int NOTIFICATION_ID = 45;
    private int result = Activity.RESULT_CANCELED;
    private DownloadBroadcastReceiver downloadBroadcastReceiver = null;
    /**
     * These are set from each request and read again by publishResults, which is why they are
     * fields rather than locals.
     */
    String fileName, fileNamesave, album, section, imageHost, imagename;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String urlPath = intent.getStringExtra(URL);
        fileName = intent.getStringExtra(FILENAME);
        fileNamesave = intent.getStringExtra(FILENAME_SAVE);
        album = intent.getStringExtra(ALBUM);
        section = intent.getStringExtra(SECTION);
        imageHost = intent.getStringExtra(IMAGE_HOST);
        imagename = intent.getStringExtra(IMAGE_NAME);
        // Each download starts cancelled, whatever the one before it gave.
        result = Activity.RESULT_CANCELED;
        File output;
        File output1 = null;
        output = new File(Environment.getExternalStorageDirectory() + File.separator + "DalretraPuja");
        if (!output.exists()) {
            output.mkdirs();
        }
        // The saved name is the requested name with the digit 1 appended, so "song" becomes
        // "song1".
        output1 = new File(output, fileName + 1);
        // A name that resolves outside the folder ends the request at once with a cancelled
        // broadcast, and nothing is written or deleted.
        if (!isInsideFolder(output, output1)) {
            publishResults(output1.getAbsolutePath(), Activity.RESULT_CANCELED);
            return;
        }
        // Any earlier copy is removed first, so a download that fails before the output stream
        // opens leaves no old file at the reported path.
        if (output1.exists()) {
            output1.delete();
        }
        FileOutputStream fos = null;
        InputStream in = null;


        try {

            URL url = new URL(urlPath);
            int fileLength;

            // The reported length is -1 when the server sends none; the loop below then writes
            // every byte but never posts progress.
            fileLength = url.openConnection().getContentLength();
            in = new BufferedInputStream(url.openStream());

            fos = new FileOutputStream(output1.getPath());
            byte data[] = new byte[1024];
            int count;
            // This is a double so the division below is fractional; with integer division the
            // progress would read 0 until the last chunk.
            double total = 0;
            NotificationCompat.Builder mBuilder;
            NotificationManager mNotifyManager;
            // Tapping the notification or its Cancel button starts NotificationActionService with
            // the Stop action.
            PendingIntent pendingIntent = PendingIntent.getService(
                    this,
                    88,
                    new Intent(this, NotificationActionService.class)
                            .setAction(ACTION_STOP),
                    0
            );
            // From Android O a notification must name a channel, so the channel is created once
            // and found by its ID afterwards; older versions use the builder without a channel.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                NotificationManager mNotificationManager=
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                NotificationChannel mChannel = mNotificationManager.getNotificationChannel("85");
                // check if the channel has already been created
                // create channel
                if (mChannel == null) {
                    mChannel = new NotificationChannel("85", "download", NotificationManager.IMPORTANCE_HIGH);

                    mChannel.setVibrationPattern(new long[]{0});
                    mChannel.enableVibration(true);


                    mNotificationManager.createNotificationChannel(mChannel);

                }
                mBuilder =  new NotificationCompat.Builder(this ,"85")
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.bg_default_album_art))
                        .setSmallIcon(R.drawable.player)
                        .setContentTitle(fileNamesave)
                        .setContentIntent(pendingIntent)
                        .setProgress(100, 0, false )
                        .setDefaults(0)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, "Cancel",
                                pendingIntent))
                        .setVibrate(new long[]{0l})
                        .setContentText("downloading...");

            }else {
                mBuilder = new NotificationCompat.Builder(this)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.bg_default_album_art))
                        .setSmallIcon(R.drawable.player)
                        .setVibrate(new long[]{0l})
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setDefaults(0)
                        .addAction(new NotificationCompat.Action(R.mipmap.ic_launcher, "Cancel", pendingIntent))
                        .setContentTitle(fileNamesave)
                        .setContentIntent(pendingIntent)
                        .setProgress(100, 0, false)
                        .setVibrate(null)
                        .setContentText("downloading...");
            }
            mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            // read may return fewer than 1024 bytes, so only count bytes are written and added to
            // total.
            while ((count = in.read(data, 0, 1024)) != -1) {

                fos.write(data, 0, count);
                total += count;
                if (fileLength > 0) {
                    // With fileLength 2048, after the first full chunk total is 1024 and progress
                    // is 50, shown as "50%". The notification first appears here, not when the
                    // builder is made.
                    Double progress = (total / fileLength) * 100;
                    mBuilder.setProgress(100, progress.intValue(), false);
                    mBuilder.setContentText("" + progress.intValue() + "%");
                    mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());


                }
            }
            // This is reached only if every chunk was read and written; any exception skips it and
            // leaves result as cancelled.
            result = Activity.RESULT_OK;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try, so a failure while closing the input still
            // lets the output close.
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This runs on success and on failure alike; after a failure the path may point to a
        // partial file or to none.
        publishResults(output1.getAbsolutePath(), result);
    }

    /**
     * It returns false instead of throwing when either canonical path can't be resolved, so such a
     * request counts as outside the folder.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Appending the separator makes a sibling such as "DalretraPuja2" fail the prefix test,
            // and makes the folder itself fail too. Canonical paths resolve ".." and links first,
            // so a name like "../x" is caught.
            return filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public NotificationCompat.Builder getSimpleBuilder(){
        return new NotificationCompat.Builder(this, "sagar")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Awesome Title!")
                .setContentText("Cool content!");


    }

    /**
     * The broadcast echoes the request's extras along with the path and the result code, so a
     * listener can match it to its request without keeping its own state.
     */
    private void publishResults(String outputPath, int result) {
        Intent intent = new Intent(NOTIFICATION);
        intent.putExtra(FILEPATH, outputPath);
        intent.putExtra(FILENAME, fileName);
        intent.putExtra(FILENAME_SAVE, fileNamesave);
        intent.putExtra(ALBUM, album);
        intent.putExtra(IMAGE_HOST, imageHost);
        intent.putExtra(IMAGE_NAME, imagename);
        intent.putExtra(SECTION, section);
        intent.putExtra(RESULT, result);
        sendBroadcast(intent);
    }

    /**
     * This runs as its own IntentService, acts only on the Stop action and ignores any other.
     */
    public static class NotificationActionService extends IntentService {

        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            String action = intent.getAction();
            if (ACTION_STOP.equals(action)) {
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // kill the separate process that runs the download
                for (ActivityManager.RunningAppProcessInfo process :  manager.getRunningAppProcesses() ) {
                    // The target is the process named by the package name plus this suffix; at
                    // most one match is killed before the loop stops.
                    String pName = getPackageName()+":servicesongsdownloadchhathpuja";
                    if(process.processName.equals(pName)) {
                        android.os.Process.killProcess(process.pid);
                        break;
                    }

                }
                // This runs even when no process matched, so the ongoing notification, which the
                // user can't swipe away, is still removed.
                NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The receiver is registered for the NOTIFICATION action, so it gets the broadcasts
        // publishResults sends while the service is alive.
        downloadBroadcastReceiver = new DownloadBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(NOTIFICATION);
        registerReceiver(downloadBroadcastReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so the receiver doesn't
        // outlive the service.
        if (downloadBroadcastReceiver != null) {
            unregisterReceiver(downloadBroadcastReceiver);
        }
    }
}
