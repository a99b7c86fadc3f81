/*
 * Writes tag bytes to temporary files and reads them back through MP3DataRetriever, building tags
 * with MediaPlayerActivityTest.mp3, which puts a 128-byte ID3v1 tag after three frames.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The ID3v1 tag at the end of an MP3 file: v1.1 with a track number, v1 without, or none. */
public class MP3DataRetrieverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call makes a new file; the rule deletes them after the test.
     */
    private MP3DataRetriever read(byte[] data) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), data);
        return new MP3DataRetriever(file);
    }

    @Test
    public void readsTheFieldsUpToTheirFirstZeroTheTrackOfAV11TagAndTheGenreName() throws Exception {
        // The trailing space of "Title " is not kept; genre 17 reads as Rock and the reported size
        // is the 128 bytes of the tag.
        MP3DataRetriever v11 = read(MediaPlayerActivityTest.mp3("Title ", "Artist", "Album", 7, 17));
        assertEquals("Title", v11.getTitle());
        assertEquals("Artist", v11.getArtist());
        assertEquals("Album", v11.getAlbum());
        assertEquals("2024", v11.getYear());
        assertEquals(7, v11.getTrack());
        assertEquals("Rock", v11.getGenreString());
        assertEquals(128, v11.getSize());

        // a comment running into byte 125 makes it a v1 tag: no track, a 28-character comment
        byte[] v1 = MediaPlayerActivityTest.mp3("T", "A", "B", 7, 80);
        // The 29 bytes start at the comment field, tag offset 97, and reach offset 125, so the
        // byte before the track is no longer zero: the track becomes -1 and the comment keeps its
        // first 28 characters.
        System.arraycopy("abcdefghijklmnopqrstuvwxyz012".getBytes("US-ASCII"), 0, v1, v1.length - 31, 29);
        MP3DataRetriever tag = read(v1);
        assertEquals(-1, tag.getTrack());
        assertEquals("abcdefghijklmnopqrstuvwxyz01", tag.getComment());
        assertEquals("Folk", tag.getGenreString());

        // A genre number of 200 gives no name.
        assertNull(read(MediaPlayerActivityTest.mp3("T", "A", "B", 1, 200)).getGenreString());
    }

    @Test
    public void aFileWithoutTagOrOfTagSizeOnlyHasNoFields() throws Exception {
        MP3DataRetriever none = read(new byte[1000]);
        assertFalse(none.tagExists());
        assertNull(none.getTitle());
        assertEquals(-1, none.getGenre());
        // A file of exactly 128 bytes starting with TAG still counts as having no tag.
        byte[] tagOnly = new byte[128];
        System.arraycopy("TAGTitle".getBytes("US-ASCII"), 0, tagOnly, 0, 8);
        assertFalse(read(tagOnly).tagExists());
    }
}
