/*
 * Reads the Vorbis comment header of an Ogg file once, in the constructor. It keeps the TITLE,
 * TRACKNUMBER, ALBUM and ARTIST values, matching field names without regard to case. A read error
 * is only logged, which leaves every field unset. getDescription joins the non-blank values into
 * one line, in the order track, title, album, artist.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import adamb.vorbis.CommentField;
import adamb.vorbis.VorbisCommentHeader;
import adamb.vorbis.VorbisIO;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class OggDataRetriever {


    private String    title;
    private String    album;
    private int       track;
    private String    artist;
    private VorbisCommentHeader comments;

    
    public OggDataRetriever(File oggFile) {
        try {
            this.comments = VorbisIO.readComments(oggFile);
            if (this.comments != null) {
                // When a field name repeats, the value of the last matching field wins.
                for (CommentField comment : this.comments.fields) {
                    if ("TITLE".equalsIgnoreCase(comment.name)) {
                        title = comment.value;
                    } else if ("TRACKNUMBER".equalsIgnoreCase(comment.name)) {
                        try {
                            // Keeps only the part before a slash, so "3/12" gives 3. A non-numeric
                            // value gives 0, which later hides the track in the description.
                            track = Integer.parseInt(comment.value.split("/")[0].trim());
                        } catch (NumberFormatException e) {
                            track = 0;
                        }
                    } else if ("ALBUM".equalsIgnoreCase(comment.name)) {
                        album = comment.value;
                    } else if ("ARTIST".equalsIgnoreCase(comment.name)) {
                        artist = comment.value;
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
        // No separator check is needed because the track is always appended first; 0 or a negative
        // number is skipped.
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
        // For example, track 3, title X, no album and artist Y yield " Track : 3 / Title : X /
        // Artist : Y . ". With nothing set, the result is just " . ".
        StringBuffer sb = new StringBuffer();
        insertTrack(sb);
        insertTitle(sb);
        insertAlbum(sb);
        insertArtist(sb);
        sb.append(" . ");
        return sb.toString();
    }

    public String getTitle() {
        // Returns the title only when a comment header was read; otherwise it returns null.
        if (comments != null) {
            return title;
        }
        return null;
    }
   
}
