/*
 * Holds one video record of sixteen string fields, each mapped by @SerializedName to a JSON key
 * with the same name, and lets the record pass between Android components as a Parcelable. The
 * Parcel constructor and writeToParcel must list the fields in the same order, because values are
 * read back by position, not by name. compareTo lets lists of these records be sorted by the
 * numeric value of sectionid.
 */
package com.dalretra.chhathpuja.video.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class VideoContainer implements Parcelable, Comparable<VideoContainer> {

    /**
     * Every field is a String, even flags, timestamps and sectionid, so any numeric meaning is
     * applied only where the code parses it, as compareTo does.
     */
    @SerializedName("id")
    @Expose
    private String id;
    @SerializedName("title")
    @Expose
    private String title;
    @SerializedName("album")
    @Expose
    private String album;
    @SerializedName("section")
    @Expose
    private String section;
    @SerializedName("imagename")
    @Expose
    private String imagename;
    @SerializedName("audioname")
    @Expose
    private String audioname;
    @SerializedName("imagehost")
    @Expose
    private String imagehost;
    @SerializedName("audiohost")
    @Expose
    private String audiohost;
    @SerializedName("idinalbum")
    @Expose
    private String idinalbum;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("appname")
    @Expose
    private String appname;
    @SerializedName("lyrics")
    @Expose
    private String lyrics;
    @SerializedName("isvisible")
    @Expose
    private String isvisible;
    @SerializedName("createdatetime")
    @Expose
    private String createdatetime;
    @SerializedName("sectionid")
    @Expose
    private String sectionid;
    @SerializedName("name")
    @Expose
    private String name;

    /**
     * Android calls this to rebuild instances from a Parcel, so it must be public, static and
     * named CREATOR.
     */
    public static final Creator<VideoContainer> CREATOR = new Creator<VideoContainer>() {
        @Override
        public VideoContainer createFromParcel(Parcel in) {
            return new VideoContainer(in);
        }

        @Override
        public VideoContainer[] newArray(int size) {
            return new VideoContainer[size];
        }
    };

    /**
     * A no-argument constructor lets Gson and other callers create an empty record before filling
     * its fields.
     */
    public VideoContainer()
    {

    }

    /**
     * Reads the sixteen values in exactly the order writeToParcel writes them; adding, removing or
     * reordering a field on only one side shifts every later value into the wrong field. readValue
     * returns null for a field that was written as null.
     */
    protected VideoContainer(Parcel in) {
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
        isvisible = (String) in.readValue(String.class.getClassLoader());
        createdatetime = (String) in.readValue(String.class.getClassLoader());
        sectionid = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
    }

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

    public String getIsvisible() {
        return isvisible;
    }

    public void setIsvisible(String isvisible) {
        this.isvisible = isvisible;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns 0 because the record holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue writes a type tag before each value, which lets null fields survive the round
     * trip that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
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
        dest.writeValue(isvisible);
        dest.writeValue(createdatetime);
        dest.writeValue(sectionid);
        dest.writeValue(name);
    }

    /**
     * Orders by sectionid as a number, since it holds a counter, so "9" sorts before "10". A null
     * sectionid on either side throws.
     */
    @Override
    public int compareTo(@NonNull VideoContainer vidInst) {
        // Identical strings, including non-numeric ones, return 0 here without being parsed.
        if(sectionid.equals(vidInst.sectionid))
        {
            return sectionid.compareTo(vidInst.sectionid);
        }
        else
        {
            // Different strings are compared as integers, so "9" against "10" gives
            // Integer.compare(9, 10), which is negative. "09" against "9" differ as strings but
            // both parse to 9 and return 0. A value that is not a plain int throws
            // NumberFormatException.
            return Integer.compare(Integer.parseInt(sectionid), Integer.parseInt(vidInst.sectionid));
        }
    }
}
