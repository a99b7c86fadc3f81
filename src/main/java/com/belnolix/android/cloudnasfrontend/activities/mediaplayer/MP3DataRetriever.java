package com.belnolix.android.cloudnasfrontend.activities.mediaplayer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

/**
 * Mp3 file Metadata retriever class
 */
public class MP3DataRetriever {
	/**
	 * Album size
	 */
	private static final int ALBUM_SIZE = 30;

	/**
	 * Artist size
	 */
	private static final int ARTIST_SIZE = 30;

	/**
	 * Comment size
	 */
	private static final int COMMENT_SIZE = 28;

	/**
	 * Genre byte location
	 */
	private static final int GENRE_LOCATION = 127;

	/**
	 * TAG size
	 */
	private static final int TAG_SIZE = 128;

	/**
	 * TAG start header
	 */
	private static final String TAG_START = "TAG";

	/**
	 * Tag text charset, one byte per char
	 */
	private static final Charset TAG_CHARSET = Charset.forName("ISO-8859-1");

	/**
	 * Title size
	 */
	private static final int TITLE_SIZE = 30;

	/**
	 * track byte location
	 */
	private static final int TRACK_LOCATION = 126;

	/**
	 * year size
	 */
	private static final int YEAR_SIZE = 4;

	/**
	 * Album
	 */
	private String album;

	/**
	 * Artist
	 */
	private String artist;

	/**
	 * Comment
	 */
	private String comment;

	/**
	 * Genre
	 */
	private int genre;

	/**
	 * Has tag
	 */
	private boolean headerExists;

	/**
	 * Mp3 file
	 */
	private File mp3;

	/**
	 * Title
	 */
	private String title;

	/**
	 * Track
	 */
	private int track;

	/**
	 * Year
	 */
	private String year;

	/**
	 * Constructor
	 * 
	 * @param audio
	 *            Mp3 file
	 * @throws IOException
	 */
	public MP3DataRetriever(File audio) throws IOException {
		// These defaults mean "no tag": null strings and -1 for genre and track are what the
		// getters report when the file has no trailing tag.
		headerExists = false;
		title = null;
		artist = null;
		album = null;
		year = null;
		comment = null;

		mp3 = audio;
		genre = -1;
		track = -1;

		RandomAccessFile raf = null;

		try {
			// The file is opened read-only, and the finally block closes it even when checkHeader
			// throws on a short read.
			raf = new RandomAccessFile(audio, "r");

			// First thing to do is analyze the file for the TAG
			headerExists = checkHeader(raf);

			// If the TAG header exists - then read it
			if (headerExists) {
				readTag(raf);
			}
		} finally {

			// Be sure to close the file
			if (raf != null) {
				raf.close();
			}
		}
	}

	/**
	 * Check for tag header
	 * 
	 * @param raf
	 *            RandomAccessFile
	 * @return true if tag header exists
	 * @throws IOException
	 */
	private boolean checkHeader(RandomAccessFile raf) throws IOException {
		boolean headerExists = false;

		// Only files strictly longer than the 128-byte tag are checked, so a file of exactly 128
		// bytes counts as untagged.
		if (raf.length() > TAG_SIZE) {
			// The tag, when present, is the last 128 bytes; a 1000-byte file is checked from
			// offset 872.
			raf.seek(raf.length() - TAG_SIZE);

			byte[] tagStart = new byte[TAG_START.length()];
			int bytesRead = raf.read(tagStart);

			// A short read is reported as an error rather than as "no tag".
			if (bytesRead != TAG_START.length()) {
				throw new IOException("Error encountered reading ID3 header");
			}

			String tagStartStr = new String(tagStart, 0, TAG_START.length());

			headerExists = tagStartStr.equals(TAG_START);
		}

		return headerExists;
	}

	/**
	 * Chop substring
	 * 
	 * @param tagText
	 *            tag text
	 * @param start
	 *            start index
	 * @param end
	 *            end index
	 * @return the substring, cut at the first null character
	 */
	private String chopSubstring(String tagText, int start, int end) {
		// end is exclusive. Fields are padded with zero characters, so the text is cut at the
		// first one.
		String subStr = tagText.substring(start, end);
		int strz = subStr.indexOf((char) 0);

		if (strz != -1) {
			subStr = subStr.substring(0, strz);
		}
		return subStr;
	}

	/**
	 * Append album tag to StringBuffer object
	 * 
	 * @param buf
	 *            StringBuffer object
	 */
	private void insertAlbum(StringBuffer buf) {
		if (album != null && album.trim().length() > 0) {
			if (buf.length() > 0) {
				buf.append(" / ");
			}
			buf.append(" Album : ");
			buf.append(album);
		}
	}

	/**
	 * Append artist tag to StringBuffer object
	 * 
	 * @param buf
	 *            StringBuffer object
	 */
	private void insertArtist(StringBuffer buf) {
		if (artist != null && artist.trim().length() > 0) {
			if (buf.length() > 0) {
				buf.append(" / ");
			}
			buf.append(" Artist : ");
			buf.append(artist);
		}
	}

	/**
	 * Append title tag to StringBuffer object
	 * 
	 * @param buf
	 *            StringBuffer object
	 */
	private void insertTitle(StringBuffer buf) {
		if (title != null && title.trim().length() > 0) {
			if (buf.length() > 0) {
				buf.append(" / ");
			}
			buf.append("Title : ");
			buf.append(title);
		}
	}

	/**
	 * Append track tag to StringBuffer object
	 * 
	 * @param buf
	 *            StringBuffer object
	 */
	private void insertTrack(StringBuffer buf) {
		// Note: only append track if we have an ID3v1.1 tag since track is part
		// of the
		// v1.1 spec
		if (track > 0) {
			// No separator comes before the track because getDescription calls this first, on an
			// empty buffer.
			buf.append(" Track : ");
			buf.append(track);
		}
	}

	/**
	 * Read tag bytes
	 * 
	 * @param raf
	 *            RandomAccessFile
	 * @throws IOException
	 */
	private void readTag(RandomAccessFile raf) throws IOException {
		// Read the last TAG_SIZE number of bytes from the file. The first 3
		// bytes
		// make up the
		// TAG_START string information. The other bytes contain the information
		// for
		// the ID3 info.
		raf.seek(raf.length() - TAG_SIZE);
		// Char ranges read below: header [0,3), title [3,33), artist [33,63), album [63,93), year
		// [93,97), comment from 97. Track is at 126 and genre at 127.
		byte[] idv3tag = new byte[TAG_SIZE];

		raf.read(idv3tag, 0, TAG_SIZE);

		// This decodes one char per byte, so the char offsets below match the byte offsets.
		String tagText = new String(idv3tag, 0, TAG_SIZE, TAG_CHARSET);

		// Header info...
		int start = 0;
		int end = TAG_START.length();
		// The 3 header chars are skipped. Each field then starts where the previous one ended.
		start = end;

		// Get the Title...
		end += TITLE_SIZE;
		title = chopSubstring(tagText, start, end);
		start = end;

		// Get the Artist...
		end += ARTIST_SIZE;
		artist = chopSubstring(tagText, start, end);
		start = end;

		// Get the Album...
		end += ALBUM_SIZE;
		album = chopSubstring(tagText, start, end);
		start = end;

		// Get the year...
		end += YEAR_SIZE;
		year = chopSubstring(tagText, start, end);
		start = end;

		// Get the Comment based on which type of tag we have...
		if (idv3tag[TRACK_LOCATION - 1] == 0) {
			// ID3v1.1
			// Get the Track...
			track = (idv3tag[TRACK_LOCATION] & 0x000000FF);

			// When byte 125 is zero the comment is two chars shorter, [97,123) instead of
			// [97,125). The track byte was masked with 0xFF so it reads 0-255, for example byte -1
			// gives 255.
			end += (COMMENT_SIZE - 2);
			comment = chopSubstring(tagText, start, end);
			start = end;
		} else {
			// ID3v1
			end += COMMENT_SIZE;
			// Here byte 125 is not zero, so the comment runs over [97,125) and track stays -1.
			comment = chopSubstring(tagText, start, end);
			start = end;
		}

		// Get the Genre...
		genre = (idv3tag[GENRE_LOCATION] & 0x000000FF);
	}

	/**
	 * Fields keep their trailing padding spaces; the getters trim them and pass null through when
	 * no tag was read.
	 */
	public String getAlbum() {
		return album != null ? album.trim() : null;
	}

	public String getArtist() {
		return artist != null ? artist.trim() : artist;
	}

	public byte[] getBytes() {
		// Rebuilds the 128-byte tag. Bytes not written stay zero, which is also the terminator
		// chopSubstring cuts at. Every string field must be non-null here, so on an untagged file
		// each setter has to be called first.
		byte[] ret = new byte[TAG_SIZE];

		int start = 0;
		int end = TAG_START.length();

		// Add the tag
		System.arraycopy(TAG_START.getBytes(), 0, ret, start, TAG_START.length());
		start = end;

		// Add the Title...
		end += TITLE_SIZE;
		System.arraycopy(title.getBytes(TAG_CHARSET), 0, ret, start, title.length());
		start = end;

		// Add the Artist...
		end += ARTIST_SIZE;
		System.arraycopy(artist.getBytes(TAG_CHARSET), 0, ret, start, artist.length());
		start = end;

		// Add the Album...
		end += ALBUM_SIZE;
		System.arraycopy(album.getBytes(TAG_CHARSET), 0, ret, start, album.length());
		start = end;

		// Add the year...
		end += YEAR_SIZE;
		System.arraycopy(year.getBytes(TAG_CHARSET), 0, ret, start, year.length());
		start = end;

		// Add the Comment...
		end += COMMENT_SIZE;
		System.arraycopy(comment.getBytes(TAG_CHARSET), 0, ret, start, comment.length());

		// Now add the track and genre...
		ret[TRACK_LOCATION] = (byte) (track < 0 ? 0 : track);
		// Track and genre keep only their low 8 bits; a track below zero is written as 0, and the
		// -1 genre default as byte 0xFF.
		ret[GENRE_LOCATION] = (byte) genre;

		return ret;
	}

	public String getComment() {
		return comment != null ? comment.trim() : null;
	}

	public String getDescription() {
		// Output looks like " Track : 3 / Title : X /  Album : Y /  Artist : Z . ". Blank parts
		// are left out, and so is a track of 0 or less.
		StringBuffer sb = new StringBuffer();

		insertTrack(sb);
		insertTitle(sb);
		insertAlbum(sb);
		insertArtist(sb);

		sb.append(" . ");

		return sb.toString();
	}

	public int getGenre() {
		return genre;
	}

	public String getGenreString() {
		return NullsoftID3GenreTable.getGenre(genre);
	}

	public int getSize() {
		// 128 once a tag was found or written, else 0.
		return headerExists ? TAG_SIZE : 0;
	}

	public String getTitle() {
		return title != null ? title.trim() : null;
	}

	public int getTrack() {
		return track;
	}

	public String getYear() {
		return year != null ? year.trim() : null;
	}

	public void setAlbum(String album) {
		// Values are cut to the field width in chars, so a 35-char album keeps its first 30. A
		// null argument throws.
		if (album.length() > ALBUM_SIZE) {
			this.album = album.substring(0, ALBUM_SIZE);
		} else {
			this.album = album;
		}
	}

	public void setArtist(String artist) {
		if (artist.length() > ARTIST_SIZE) {
			this.artist = artist.substring(0, ARTIST_SIZE);
		} else {
			this.artist = artist;
		}
	}

	public void setComment(String comment) {
		if (comment.length() > COMMENT_SIZE) {
			this.comment = comment.substring(0, COMMENT_SIZE);
		} else {
			this.comment = comment;
		}
	}

	public boolean setGenreString(String genre) {
		// -1 from the table means an unknown name: genre is left unchanged and false is returned.
		int genreIndex = NullsoftID3GenreTable.getGenre(genre);

		if (genreIndex != -1) {
			this.genre = genreIndex;

			return true;
		}

		return false;
	}

	public void setTitle(String title) {
		if (title.length() > TITLE_SIZE) {
			this.title = title.substring(0, TITLE_SIZE);
		} else {
			this.title = title;
		}
	}

	public void setYear(String year) {
		if (year.length() > YEAR_SIZE) {
			this.year = year.substring(0, YEAR_SIZE);
		} else {
			this.year = year;
		}
	}

	public boolean tagExists() {
		return headerExists;
	}

	@Override
	public String toString() {
		String ret = "Title:\t\t\t\t" + getTitle() + "\t\t\t\tArtist:\t\t\t\t" + getArtist() + "\n" + "Album:\t\t\t\t"
				+ getAlbum() + "\t\t\t\tYear:\t\t\t\t" + getYear() + "\n" + "Track:\t\t\t\t" + getTrack() + "\n"
				+ "Genre:\t\t\t\t" + getGenreString();

		return ret;
	}

	public String toString2() {
		String ret = "ID3v1.1" + "\n" + "TagSize:\t\t\t" + getSize() + " bytes" + "\n" + "Title:\t\t\t\t" + getTitle()
				+ "\n" + "Artist:\t\t\t\t" + getArtist() + "\n" + "Album:\t\t\t\t" + getAlbum() + "\n" + "Year:\t\t\t\t"
				+ getYear() + "\n" + "Comment:\t\t\t" + getComment() + "\n" + "Track:\t\t\t\t" + getTrack() + "\n"
				+ "Genre:\t\t\t\t" + getGenreString();

		return ret;
	}

	public void writeTag() throws IOException {
		RandomAccessFile raf = null;

		try {
			// Mode "rw" creates the file if it does not exist.
			raf = new RandomAccessFile(mp3, "rw");

			if (headerExists) {
				// Means we already have a tag written - so go to the beginning
				// of it and rewrite it.
				raf.seek(raf.length() - TAG_SIZE);
			} else {
				// Write the tag at the end of the file...
				raf.seek(raf.length());
			}

			raf.write(getBytes());
		} finally {
			// Be sure to close the file
			if (raf != null) {
				raf.close();
			}
		}

		// This is set only after the write returns, so a failed write leaves the next call
		// appending again rather than overwriting.
		headerExists = true;
	}
}
