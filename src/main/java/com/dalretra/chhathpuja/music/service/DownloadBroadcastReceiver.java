/*
 * Handles the broadcast sent when a download ends. On RESULT_OK it replaces the progress
 * notification with a "Download Completed" one. It then reads the temporary file (the name plus
 * "1") from the DalretraPuja folder on external storage, encrypts it with a newly generated AES
 * key into the file named by "filename", deletes the temporary file and appends a
 * MusicModelContainer for it to the Paper-stored "downList". The instance fields are filled from
 * the intent extras in onReceive, so getAudioFile and saveFile only work after onReceive has set
 * them. Any failure cancels the notification and shows a toast.
 */
package com.dalretra.chhathpuja.music.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.widget.Toast;

import com.dalretra.chhathpuja.R;
import com.dalretra.chhathpuja.music.models.MusicModelContainer;

import io.paperdb.Paper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DownloadBroadcastReceiver extends BroadcastReceiver {
    private static final String SCREEN_TOGGLE_TAG = "SCREEN_TOGGLE_TAG";
    /**
     * Used both as the key algorithm and as the prefix of the cipher transformation in encodeFile.
     */
    private static String algorithm = "AES";

    String album;
    /**
     * Static, so it is shared by every instance and replaced by each saveFile call.
     */
    static SecretKey yourKey;
    String filename;
    String filenamesave;
    String section;
    String imagehost;
    String imagename;
    private String encryptedFileName = "encrypted_Audioskp.mp3";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Paper must be initialised before saveFile calls Paper.book().
        Paper.init(context);
        Bundle results = intent.getExtras();
        if (results != null) {
            results.getString("filepath");
            filename = results.getString("filename");
            filenamesave = results.getString("filenamesave");
            album = results.getString("album");
            section = results.getString("section");
            imagehost = results.getString("imghost");
            imagename = results.getString("imgname");
            // Bundle.getInt gives 0 when "result" is absent, and RESULT_OK is -1, so a missing
            // result takes the failure branch.
            int resultCode = results.getInt("result");
            if (resultCode == Activity.RESULT_OK) {

                // Uses the same id as DownloadService's notification, so cancelling it clears the
                // progress notification, and notifying again below puts the completion notice in
                // its place.
                int notificationId = DownloadService.NOTIFICATION_ID;
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                notificationManager.cancel(notificationId);

                NotificationCompat.Builder builder;

                // From Android O a notification needs a channel; channel "85" is created the first
                // time only, when the lookup returns null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    String NOTIFICATION_CHANNEL_ID = "85";
                    NotificationChannel mNotifyChannel = mNotifyManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID);
                    if (mNotifyChannel == null) {
                        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Text messages",
                                NotificationManager.IMPORTANCE_HIGH);

                        notificationChannel.setVibrationPattern(new long[]{0});
                        notificationChannel.enableVibration(true);
                        mNotifyManager.createNotificationChannel(notificationChannel);
                    }
                    builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

                    // setProgress(0,0,false) hides the progress bar, and setOnlyAlertOnce keeps
                    // later updates under this id from sounding again.
                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.bg_default_album_art))
                            .setSmallIcon(R.drawable.player)
                            .setContentTitle("Download Completed")
                            .setProgress(0,0,false)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setVibrate(new long[]{ 0 })
                            .setContentText(filenamesave);

                } else {
                    // Before O there are no channels, so the builder takes only the context; the
                    // settings match the other branch.
                    builder = new NotificationCompat.Builder(context);

                    builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.drawable.bg_default_album_art))
                            .setSmallIcon(R.drawable.player)
                            .setContentTitle("Download Completed")
                            .setProgress(0,0,false)
                            .setDefaults(Notification.DEFAULT_SOUND)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true)
                            .setVibrate(new long[]{ 0 })
                            .setContentText(filenamesave);
                }
                NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                mNotifyManager.notify(notificationId, builder.build());

                // The completion notice is already posted, so a failed save has to cancel it
                // again.
                try {
                    // A copy that could not be read, encrypted or written is not a completed
                    // download.
                    if (!saveFile(getAudioFile())) {
                        mNotifyManager.cancel(notificationId);
                        Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // Any result other than RESULT_OK, including a missing one, only shows a toast.
                Toast.makeText(context, "Download failed", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns a builder on channel "sagar" with fixed texts; this method does not create that
     * channel.
     */
    public NotificationCompat.Builder getSimpleBuilder(Context context) {
        return new NotificationCompat.Builder(context, "sagar")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Awesome Title!")
                .setContentText("Cool content!");
    }

    // Reads the temporary downloaded file (name with suffix "1") into memory.
    public byte[] getAudioFile() throws FileNotFoundException {

        try {
            // fileInAppFolder throws IOException for names that resolve outside the folder; that
            // exception, like a missing file, is caught below and ends in null.
            FileInputStream fis = new FileInputStream(fileInAppFolder(filename+"1"));
            InputStream inputStream = new BufferedInputStream(fis);
            // A fixed buffer: one sized by available() is empty for an empty file, and read
            // would then return 0 for ever.
            byte[] data = new byte[8192];
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            // Each pass appends exactly the ret bytes read. For a 20000-byte file the reads return
            // 8192, 8192 and 3616, then -1 stops the loop.
            while (true) {
                int ret = inputStream.read(data);

                if (ret == -1) {
                    break;
                } else {
                    buffer.write(data, 0, ret);
                }
            }
            inputStream.close();
            return buffer.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers get null on any IOException.
        return null;
    }
    // True once the encrypted copy is written and recorded.
    boolean saveFile( byte[] soundBytes) {
        try {
            // file is the encrypted target; file1 is the temporary plain download it replaces.
            File file = fileInAppFolder(filename);
            File file1 = fileInAppFolder(filename+"1");
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            // A new key for every download, so each file is decrypted with its own key.
            yourKey = keyGen.generateKey();

            // android.util.Base64 with DEFAULT wraps lines and ends the text with a newline, while
            // java.util's basic encoder adds none, so the stored text depends on the platform
            // level.
            String base = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                base = Base64.getEncoder().encodeToString(yourKey.getEncoded());
            } else {
                base = android.util.Base64.encodeToString(yourKey.getEncoded(), android.util.Base64.DEFAULT);
            }
            // The whole file is held in memory twice, once plain and once encrypted.
            byte[] mp3SoundByteArr = encodeFile(yourKey, soundBytes);
            // Opened only once the copy is encrypted, so a failure leaves the file as it was.
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(mp3SoundByteArr);
            bos.flush();
            bos.close();

            // The temporary copy is removed only after the encrypted file is written.
            if (file1.exists()) {
                file1.delete();
            }
            // The counter defaults to 0, so the first download gets sectionid "1".
            int dwn_id =   Paper.book().read("primarykeydownload",
                    0);
             List<MusicModelContainer> downList  = new ArrayList<MusicModelContainer>();

            // The stored list is read back, or the empty list is kept when none is stored yet.
            downList = Paper.book().read("downList", downList);

            MusicModelContainer musicModelContainer = new MusicModelContainer();
            musicModelContainer.setTitle(filenamesave);
            musicModelContainer.setAlbum(album);
            musicModelContainer.setSection(section);
            // the encoded key is kept as the item's id
            musicModelContainer.setId(base);
            musicModelContainer.setAudioname(filename);
            musicModelContainer.setImagehost(imagehost);
            musicModelContainer.setImagename(imagename);

            musicModelContainer.setAudiohost(Environment.getExternalStorageDirectory() + File.separator +
                    "DalretraPuja" + File.separator);
            // Example: a stored counter of 4 gives this item "5", and 5 is then written back as
            // the new counter.
            musicModelContainer.setSectionid(""+(dwn_id+1));
            downList.add(musicModelContainer);
            // Reverse natural order puts the highest sectionid first; for ids "4", "12" and "5"
            // the list becomes 12, 5, 4, which is newest first.
            Collections.sort(downList, Collections.reverseOrder());

            Paper.book().write("downList", downList);
            Paper.book().write("primarykeydownload",
                    (dwn_id+1));
            // True only after both Paper writes succeed; any exception above returns false.
            return true;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * Builds the path under the DalretraPuja folder and compares canonical paths, which resolve
     * ".." and links. A name like "../x.mp3" resolves outside the folder and is rejected with
     * IOException.
     */
    private static File fileInAppFolder(String name) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory() + File.separator + "DalretraPuja");
        File file = new File(base.getPath() + File.separator + name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    // CBC with a zero IV of one block, the parameters BackgroundSoundServiceOffline decrypts with.
    public static byte[] encodeFile( SecretKey yourKey, byte[] fileData)
            throws Exception {
        // The key spec is rebuilt from the key's raw bytes, so its length matches whatever size
        // the generator chose.
        byte[] data = yourKey.getEncoded();
        SecretKeySpec skeySpec = new SecretKeySpec(data, 0, data.length,
                algorithm);
        Cipher cipher = Cipher.getInstance(algorithm + "/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
                new byte[cipher.getBlockSize()]));
        // PKCS5 padding always adds 1 to 16 bytes to reach a multiple of 16: a 20000-byte file
        // becomes 20016 bytes, and an empty input becomes 16.
        return cipher.doFinal(fileData);
    }
}
