package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

/**
 * One track of the play list: its path (relative to the tracks folder), its tags and its length in
 * milliseconds.
 */
public class TrackListItem {

    private String path;
    private String title;
    private String album;
    private String artist;
    private int length;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }
}
