/*
 * Carries one audio item's metadata as strings, filled either by Gson from JSON through the
 * @SerializedName keys or by DownloadBroadcastReceiver's setters when it records a download. As a
 * Parcelable it can be passed between Android components: writeToParcel and the Parcel constructor
 * move all fifteen fields in one fixed order, and CREATOR is the entry point Android uses to
 * rebuild instances. Its natural ordering compares sectionid as a number, and the receiver relies
 * on that when it sorts the stored download list newest first.
 */
package com.dalretra.chhathpuja.music.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MusicModelContainer implements Parcelable,Comparable<MusicModelContainer> {

    /**
     * Besides any id from JSON, DownloadBroadcastReceiver stores the Base64 text of the item's
     * encryption key here.
     */
    @Expose
    @SerializedName("id")
    private String id;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("album")
    private String album;
    @Expose
    @SerializedName("section")
    private String section;
    @Expose
    @SerializedName("imagename")
    private String imagename;
    @Expose
    @SerializedName("audioname")
    private String audioname;
    @Expose
    @SerializedName("imagehost")
    private String imagehost;
    /**
     * For recorded downloads this is the folder path ending in a separator, so audiohost followed
     * by audioname gives the encrypted file's path.
     */
    @Expose
    @SerializedName("audiohost")
    private String audiohost;
    @Expose
    @SerializedName("idinalbum")
    private String idinalbum;
    @Expose
    @SerializedName("type")
    private String type;
    @Expose
    @SerializedName("appname")
    private String appname;
    @Expose
    @SerializedName("lyrics")
    private String lyrics;
    @Expose
    @SerializedName("createdatetime")
    private String createdatetime;
    /**
     * Must hold a decimal integer whenever compareTo meets two different values; for downloads it
     * is the counter value, for example "5".
     */
    @Expose
    @SerializedName("sectionid")
    private String sectionid;

    /**
     * Read and written last in parcel order, after sectionid.
     */
    @Expose
    @SerializedName("name")
    private String name;

    /**
     * Android looks this field up by name to rebuild instances and arrays from a Parcel; it
     * delegates to the protected constructor.
     */
    public static final Creator<MusicModelContainer> CREATOR = new Creator<MusicModelContainer>() {
        @Override
        public MusicModelContainer createFromParcel(Parcel in) {
            return new MusicModelContainer(in);
        }

        @Override
        public MusicModelContainer[] newArray(int size) {
            return new MusicModelContainer[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getImagename() {
        return imagename;
    }

    public void setImagename(String imagename) {
        this.imagename = imagename;
    }

    public String getAudioname() {
        return audioname;
    }

    public void setAudioname(String audioname) {
        this.audioname = audioname;
    }

    public String getImagehost() {
        return imagehost;
    }

    public void setImagehost(String imagehost) {
        this.imagehost = imagehost;
    }

    public String getAudiohost() {
        return audiohost;
    }

    public void setAudiohost(String audiohost) {
        this.audiohost = audiohost;
    }

    public String getIdinalbum() {
        return idinalbum;
    }

    public void setIdinalbum(String idinalbum) {
        this.idinalbum = idinalbum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppname() {
        return appname;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getCreatedatetime() {
        return createdatetime;
    }

    public void setCreatedatetime(String createdatetime) {
        this.createdatetime = createdatetime;
    }

    public String getSectionid() {
        return sectionid;
    }

    public void setSectionid(String sectionid) {
        this.sectionid = sectionid;
    }

    /**
     * Reads the fields back in exactly the order writeToParcel writes them; a field added to one
     * method at a different position would shift every value after it. A null written by
     * writeValue comes back as null.
     */
    protected MusicModelContainer(Parcel in) {
        id = (String) in.readValue(String.class.getClassLoader());
        title = (String) in.readValue(String.class.getClassLoader());
        album = (String) in.readValue(String.class.getClassLoader());
        section = (String) in.readValue(String.class.getClassLoader());
        imagename = (String) in.readValue(String.class.getClassLoader());
        audioname = (String) in.readValue(String.class.getClassLoader());
        imagehost = (String) in.readValue(String.class.getClassLoader());
        audiohost = (String) in.readValue(String.class.getClassLoader());
        idinalbum = (String) in.readValue(String.class.getClassLoader());
        type = (String) in.readValue(String.class.getClassLoader());
        appname = (String) in.readValue(String.class.getClassLoader());
        lyrics = (String) in.readValue(String.class.getClassLoader());
        createdatetime = (String) in.readValue(String.class.getClassLoader());
        sectionid = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
    }

    /**
     * Used by Gson and by code that fills an item through setters; every field starts null.
     */
    public MusicModelContainer() {
    }




    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(@NonNull MusicModelContainer musicModelContainer) {

        // Equal ids return 0 without parsing, so two equal non-numeric ids still compare.
        // Different ids must both parse as int, otherwise parseInt throws NumberFormatException,
        // and a null on either side also throws. Example: "12" against "3" compares 12 with 3 and
        // gives a positive result, where string order would put "12" first.
        if (this.sectionid.equals(musicModelContainer.sectionid)) {
            return this.sectionid.compareTo(musicModelContainer.sectionid);
        }  else {
            // The ids are counters, so they compare as numbers: "9" before "10".
            return Integer.compare(Integer.parseInt(this.sectionid), Integer.parseInt(musicModelContainer.sectionid));
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the format the Parcel constructor reads back; writeValue tags each value
        // with its type, so null fields round-trip as null.
        dest.writeValue(id);
        dest.writeValue(title);
        dest.writeValue(album);
        dest.writeValue(section);
        dest.writeValue(imagename);
        dest.writeValue(audioname);
        dest.writeValue(imagehost);
        dest.writeValue(audiohost);
        dest.writeValue(idinalbum);
        dest.writeValue(type);
        dest.writeValue(appname);
        dest.writeValue(lyrics);
        dest.writeValue(createdatetime);
        dest.writeValue(sectionid);
        dest.writeValue(name);
    }
}
