package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import adamb.b.a;
import adamb.b.b;
import adamb.b.d;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OggDataRetriever {


    private String    title;
    private String    album;
    private int       track;
    private String    artist;
    private b         ogg;

    
    public OggDataRetriever(File ogg) {
        try {
            this.ogg = d.a(ogg);
            if (this.ogg != null) {
                for (a comment : this.ogg.b_3) {
                    if ("TITLE".equalsIgnoreCase(comment.a)) {
                        title = comment.b;
                    } else if ("TRACKNUMBER".equalsIgnoreCase(comment.a)) {
                        try {
                            track = Integer.parseInt(comment.b.split("/")[0].trim());
                        } catch (NumberFormatException e) {
                            track = 0;
                        }
                    } else if ("ALBUM".equalsIgnoreCase(comment.a)) {
                        album = comment.b;
                    } else if ("ARTIST".equalsIgnoreCase(comment.a)) {
                        artist = comment.b;
                    }
                }
            }
        } catch (IOException e) {
            android.util.Log.e("Music", "OggDataRetriever error", e);
        }
    }

    private void insertAlbum(StringBuffer sb) {
        if (album != null && album.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(" Album : ");
            sb.append(album);
        }
    }

    private void insertArtist(StringBuffer sb) {
        if (artist != null && artist.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append(" Artist : ");
            sb.append(artist);
        }
    }

    private void insertTitle(StringBuffer sb) {
        if (title != null && title.trim().length() > 0) {
            if (sb.length() > 0) {
                sb.append(" / ");
            }
            sb.append("Title : ");
            sb.append(title);
        }
    }

    private void insertTrack(StringBuffer sb) {
        if (track > 0) {
            sb.append(" Track : ");
            sb.append(track);
        }
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getDescription() {
        StringBuffer sb = new StringBuffer();
        insertTrack(sb);
        insertTitle(sb);
        insertAlbum(sb);
        insertArtist(sb);
        sb.append(" . ");
        return sb.toString();
    }

    public String getTitle() {
        if (ogg != null) {
            return title;
        }
        return null;
    }
   
}
