/*
 * Holds one file or folder entry and turns its MIME string into a small internal type code, which
 * the icon lookup, the directory tests and the visibility filters all use. getMimeType first looks
 * up the full MIME string in mimeTypeMapping and then tries its first four characters, and
 * isContainer and getMimeTypeIcon go through it. mimeTypeIcons is static and shared by every
 * instance, and switchIcons rewrites it in place, so the icon an item gets depends on the last
 * call to switchIcons. Items cross components as a Parcel, and sort through compareTo according to
 * the static DisplayResources.triOrder.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.utils.DisplayResources;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Defines an Object (File or Folder).
 * 
 */
public class FileItem implements Parcelable, Comparable<FileItem> {

    // positions in the customMimeType array and basic types
    public static final int INTERNAL = -1,
            IMAGE = 1,
            PDF = 2,
            TEXT = 3,
            DIR = 4,
            MUSIC = 5,
            UNKNOWN = 6,
            VIDEO = 7,
            HTML = 8,
            ZIP = 9,
            CONTAINER = 10;

    /**
     * isDir compares mime against this exact string and OPENSTACK_DIR, so a directory MIME with
     * extra parameters would not match here.
     */
    public static final String UNIX_DIR = "httpd/unix-directory";
    public static final String OPENSTACK_DIR = "application/directory";

    /**
     * isDirVisible and isFileVisible hide any entry whose name starts with this prefix.
     */
    public static final String OVH_HIDDEN = ".ovh";

    // prefixes for custom types
    private static final String[] MIMETYPESTARTS = new String[] {
            "image", // 0
            "audio", // 1
            "video", // 2
            UNIX_DIR, // 3
            OPENSTACK_DIR, // 4
            "text/html", // 5
            "text", // 6
            "application/pdf", // 7
            "application/zip", // 8
            "application/container", // 9
            "solvelia/deleting", // 10
            "solvelia/moving", // 11
            "solvelia/uploading"// 12
    };

    // Prefixes results
    private static final int MIMETYPERESULTS[] = new int[] {
            IMAGE,
            MUSIC,
            VIDEO,
            DIR,
            DIR,
            HTML,
            TEXT,
            PDF,
            ZIP,
            CONTAINER,
            INTERNAL,
            INTERNAL,
            INTERNAL
    };

    /**
     * getMimeType tries full MIME strings as keys first and four-character prefixes second, so
     * both kinds of key live in this one map.
     */
    @SuppressWarnings("serial")
    private static Map<String, Integer> mimeTypeMapping = new HashMap<String, Integer>(20) {
        {
            put1(UNIX_DIR, DIR);
            put1(OPENSTACK_DIR, DIR);
            put1("text/html", HTML);
            put1("application/pdf", PDF);
            put1("application/zip", ZIP);
            put1("application/container", CONTAINER);
            put1("solvelia/deleting", INTERNAL);
            put1("solvelia/moving", INTERNAL);
            put1("solvelia/uploading", INTERNAL);
            // 4 letters mimetypes
            put1("imag", IMAGE);
            put1("audi", MUSIC);
            put1("vide", VIDEO);
            // "text/plain" misses the full-string lookup and falls back to "text", giving TEXT,
            // while "text/html" hits its own full entry first and gives HTML.
            put1("text", TEXT);
        }

        // put returns the previous value for the key, so a non-null result means the key was
        // already present; throwing inside this initializer makes the class fail to load.
        private void put1(String key, Integer value) {
            if (put(key, value) != null) {
                throw new IllegalArgumentException("Duplicated extension: " + key);
            }
        }
    };

    /**
     * Keys are internal type codes and values are drawable ids; switchIcons overwrites these
     * values for every FileItem at once.
     */
    @SuppressWarnings("serial")
    private static Map<Integer, Integer> mimeTypeIcons = new HashMap<Integer, Integer>(10) {
        {
            put(IMAGE, R.drawable.ic_file_image);
            put(PDF, R.drawable.ic_file_pdf);
            put(TEXT, R.drawable.ic_file_text);
            put(DIR, R.drawable.ic_file_folder);
            put(MUSIC, R.drawable.ic_file_audio);
            put(UNKNOWN, R.drawable.ic_file_binary);
            put(VIDEO, R.drawable.ic_file_video);
            put(HTML, R.drawable.ic_file_text);
            put(ZIP, R.drawable.ic_file_archive);
            put(CONTAINER, R.drawable.ic_file_excel);
        }
    };

    /**
     * Stored through setType only; isDir does not read it and decides from mime instead.
     */
    public static final int TYPE_FILE = 1,
            TYPE_FOLDER = 2;

    // Possible status for file
    public static final int STATUS_SYNCHRONIZED = 1,
            STATUS_PHONE = 2,
            STATUS_REMOTE = 3,
            STATUS_CANCELLED = 4,
            STATUS_COMPLETED = 5,
            STATUS_DELETED = 6,
            STATUS_MOVED = 7;

    public static final int SELECTED = 1;

    /**
     * equals compares this field ignoring case, and getPathWithoutLastSlash cuts it at its last
     * '/'.
     */
    private String fullPath;
    private String name;
    private String key;
    private String mime;
    private long size;
    private String details;
    /**
     * Kept as given; getSubFolder returns it passed through StringUtils.fileSplitEncode.
     */
    private String subFolder;
    /**
     * Not written to the Parcel, so a copy read back has position 0.
     */
    private int position;
    private int type;
    /**
     * Expected to hold one of the STATUS_ values; STATUS_DELETED hides the entry in isDirVisible
     * and isFileVisible.
     */
    private int status;

    /**
     * Not written to the Parcel, so a copy read back reports false.
     */
    private boolean isSegmented;
    private boolean isSelected;

    /**
     * Both dates go through the Parcel as date-only text, so a copy read back keeps the day but
     * not the time of day.
     */
    private Calendar creationDate;
    private Calendar lastModifiedDate;

    /**
     * Constructor for Parcelable.
     * 
     * @param in
     */
    public FileItem(Parcel in) {
        // Fields must be read in exactly the order writeToParcel writes them, since a Parcel has
        // no field names.
        this.fullPath = in.readString();
        this.name = in.readString();
        this.size = in.readLong();
        this.type = in.readInt();
        this.status = in.readInt();
        this.mime = in.readString();
        this.details = in.readString();
        this.subFolder = in.readString();
        this.key = in.readString();
        try {
            String parseCreateDate = in.readString();
            // writeToParcel writes an empty string for a null date, so an empty or null string
            // leaves the date null here.
            if (parseCreateDate != null && parseCreateDate.length() != 0) {
                this.creationDate = Calendar.getInstance();
                this.creationDate.setTime(DateFormat.getDateInstance().parse(parseCreateDate));
            }
        } catch (ParseException e) {
            // A string that DateFormat cannot parse gives the current time instead of a null date.
            Log.e("solveLia", "Error Parsing date in fileItem", e);
            this.creationDate = Calendar.getInstance();
        }
        try {
            String parseLastDate = in.readString();
            if (parseLastDate != null && parseLastDate.length() != 0) {
                this.lastModifiedDate = Calendar.getInstance();
                this.lastModifiedDate.setTime(DateFormat.getDateInstance().parse(parseLastDate));
            }
        } catch (ParseException e) {
            Log.e("solveLia", "Error Parsing date in fileItem", e);
            this.lastModifiedDate = Calendar.getInstance();
        }
        // writeToParcel stores the flag as 1 or 0, and any non-zero value reads back as true.
        this.isSelected = in.readInt() != 0;
    }

    /**
     * All fields start at their defaults: a null mime gives UNKNOWN from getMimeType, and the
     * dates are null.
     */
    public FileItem() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal when their full paths match ignoring case; for example "/A/b.txt"
        // equals "/a/B.TXT".
        return this.fullPath.equalsIgnoreCase(((FileItem) o).fullPath);
    }

    public Calendar getCreationDate() {
        return creationDate;
    }

    public String getDetails() {
        return this.details;
    }

    /**
     * Parcelable Creator. No specific handling. Can be treated as a classic Creator.
     */
    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(final Parcel in) {
            return new FileItem(in);
        }

        @Override
        public FileItem[] newArray(final int size) {
            return new FileItem[size];
        }
    };

    public String getFullPath() {

        return this.fullPath;
    }

    /**
     * Returns null after logging if StringUtils.fileSplitEncode throws either exception.
     */
    public String getFullPathEncoded() {
        String path = null;
        try {
            path = StringUtils.fileSplitEncode(getFullPath());
        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "Encoding Exception ", e);
        } catch (ParseException e) {
            Log.e("solveLia", "Encoding Exception", e);
        }
        return path;
    }

    public String getKey() {
        return this.key;
    }

    public Calendar getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * 
     * @return the internal type for the item.
     */
    public int getMimeType() {
        return getMimeType(mime);
    }

    /**
     * function to display mime types in a custom way
     * 
     * @param pRealMime
     *            Full mime type
     * @return the internal type matching the mime type, UNKNOWN if none matches
     */
    public static int getMimeType(String pRealMime) {
        // Example: "video/mp4" has no full-string entry, its prefix "vide" maps to VIDEO;
        // "application/octet-stream" misses both lookups and gives UNKNOWN.
        int result;
        // Requiring more than three characters guarantees that substring(0, 4) below has four
        // characters to take.
        if (pRealMime == null || pRealMime.length() <= 3) {
            result = UNKNOWN;
        } else {
            Integer res = mimeTypeMapping.get(pRealMime);
            if (res != null) {
                result = res;
            } else {
                String shortMime = pRealMime.substring(0, 4);
                res = mimeTypeMapping.get(shortMime);
                if (res != null) {
                    result = res;

                } else {
                    result = UNKNOWN;
                }
            }
        }
        return result;
    }

    public int getMimeTypeIcon() {
        // Reads the shared map, so the drawable returned depends on the last switchIcons call.
        return mimeTypeIcons.get(getMimeType(mime));
    }

    /**
     * Only radio_thumb_large selects the large drawables; every other id restores the default set.
     */
    public static void switchIcons(int pId) {
        if (pId == R.id.radio_thumb_large) {
            mimeTypeIcons.put(IMAGE, R.drawable.ic_file_image_large);
            mimeTypeIcons.put(PDF, R.drawable.ic_file_pdf_large);
            mimeTypeIcons.put(TEXT, R.drawable.ic_file_text_large);
            mimeTypeIcons.put(DIR, R.drawable.ic_file_folder_large);
            mimeTypeIcons.put(MUSIC, R.drawable.ic_file_audio_large);
            mimeTypeIcons.put(UNKNOWN, R.drawable.ic_file_binary_large);
            mimeTypeIcons.put(VIDEO, R.drawable.ic_file_video_large);
            mimeTypeIcons.put(HTML, R.drawable.ic_file_text_large);
            mimeTypeIcons.put(ZIP, R.drawable.ic_file_archive_large);
            mimeTypeIcons.put(CONTAINER, R.drawable.ic_file_excel_large);
        } else {
            mimeTypeIcons.put(IMAGE, R.drawable.ic_file_image);
            mimeTypeIcons.put(PDF, R.drawable.ic_file_pdf);
            mimeTypeIcons.put(TEXT, R.drawable.ic_file_text);
            mimeTypeIcons.put(DIR, R.drawable.ic_file_folder);
            mimeTypeIcons.put(MUSIC, R.drawable.ic_file_audio);
            mimeTypeIcons.put(UNKNOWN, R.drawable.ic_file_binary);
            mimeTypeIcons.put(VIDEO, R.drawable.ic_file_video);
            mimeTypeIcons.put(HTML, R.drawable.ic_file_text);
            mimeTypeIcons.put(ZIP, R.drawable.ic_file_archive);
            mimeTypeIcons.put(CONTAINER, R.drawable.ic_file_excel);

        }
    }

    public String getName() {
        return name;
    }

    public String getPathWithoutLastSlash() {        
        // Example: "/a/b/c.txt" gives "/a/b". fullPath must contain a '/', because lastIndexOf
        // returns -1 otherwise and substring then throws.
        return this.fullPath.substring(0, this.fullPath.lastIndexOf('/'));
    }

    public int getPosition() {
        return this.position;
    }

    public long getSize() {
        return size;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * Encodes the raw subFolder on each call and returns null after logging if encoding throws.
     */
    public String getSubFolder() {
        String path = null;
        try {
            path = StringUtils.fileSplitEncode(this.subFolder);
        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "Unsuppoorted encoding exception " + this.subFolder, e);
        } catch (ParseException e) {
            Log.e("solveLia", "ParseException " + this.subFolder, e);
        }
        return path;
    }

    public int getType() {
        return this.type;
    }

    public boolean isContainer() {
        return CONTAINER == getMimeType();
    }

    public boolean isDir() {
        // A null mime answers false before any lookup.
        if (mime == null) {
            return false;
        } else {
            // A container counts as a directory even though its MIME is neither directory string.
            return UNIX_DIR.equals(mime)
                    || OPENSTACK_DIR.equals(mime) 
                    || CONTAINER == getMimeType();
        }
    }

    /**
     * Also hides names starting with ".thumbnails.solvelia", a filter isFileVisible does not
     * apply.
     */
    public boolean isDirVisible() {
        return isDir() && !getName().startsWith(".thumbnails.solvelia") && !getName().startsWith(OVH_HIDDEN)
                && getStatus() != STATUS_DELETED;
    }

    public boolean isFileVisible() {
        return !isDir() && !getName().startsWith(OVH_HIDDEN) && getStatus() != STATUS_DELETED;
    }

    public boolean isSegmented() {
        return isSegmented;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public boolean isStreamable() {
        // Tests the raw MIME prefix and not the internal type, so "audio/mpeg" and "video/mp4"
        // both qualify.
        return this.mime != null && (mime.startsWith("video") || mime.startsWith("audio"));
    }

    public void setCreationDate(Calendar pCreationDate) {
        this.creationDate = pCreationDate;
    }

    public void setDetails(String details) {
        this.details = details;
    }

    public void setFullPath(String fullPath) {
        this.fullPath = fullPath;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setLastModifiedDate(Calendar pDate) {
        this.lastModifiedDate = pDate;
    }

    /**
     * Sets mime to the prefix whose result equals the given type. The loop does not stop at the
     * first match, so the last one wins: DIR gives OPENSTACK_DIR and INTERNAL gives
     * "solvelia/uploading". A type with no prefix, such as UNKNOWN, leaves mime unchanged.
     */
    public void setMime(int mime) {
        for (int i = 0, lengh = MIMETYPESTARTS.length; i < lengh; i++) {
            if (mime == MIMETYPERESULTS[i]) {
                this.mime = MIMETYPESTARTS[i];
            }
        }
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setSegmented(boolean pIsSegmented) {
        this.isSegmented = pIsSegmented;
    }

    public void setSelected(boolean pIsChecked) {
        this.isSelected = pIsChecked;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setSubFolder(String subFolder) {
        this.subFolder = subFolder;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must stay in step with the Parcel constructor.
        dest.writeString(this.fullPath);
        dest.writeString(this.name);
        dest.writeLong(this.size);
        dest.writeInt(this.type);
        dest.writeInt(this.status);
        dest.writeString(this.mime);
        dest.writeString(this.details);
        dest.writeString(this.subFolder);
        dest.writeString(this.key);
        // Dates are written as date-only strings in the default format and locale, with an empty
        // string standing for null.
        if (this.creationDate != null) {
            dest.writeString(DateFormat.getDateInstance().format(this.creationDate.getTime()));
        } else {
            dest.writeString("");
        }
        if (this.lastModifiedDate != null) {
            dest.writeString(DateFormat.getDateInstance().format(this.lastModifiedDate.getTime()));
        } else {
            dest.writeString("");
        }
        // The boolean is stored as an int because the Parcel constructor reads it back with
        // readInt.
        dest.writeInt(this.isSelected ? 1 : 0);
    }

    @Override
    public int compareTo(FileItem arg0) {
        int result;
        // Two directories under either size order compare by name ascending, ignoring case,
        // instead of by size.
        if (arg0.isDir() && this.isDir()
                && (DisplayResources.triOrder == R.id.radio_bysize_asc
                || DisplayResources.triOrder == R.id.radio_bysize_desc)) {
            result = this.name.compareToIgnoreCase(arg0.getName());
        } else {
            // All other pairs follow the current triOrder, and an unknown value falls back to name
            // ascending.
            switch (DisplayResources.triOrder) {
                case R.id.radio_byname_asc:
                    result = this.name.compareToIgnoreCase(arg0.name);
                    break;
                case R.id.radio_byname_desc:
                    result = arg0.getName().compareToIgnoreCase(this.name);
                    break;
                case R.id.radio_bydate_asc:
                    // Here this item sorts before arg0 when it is the more recent one.
                    result = arg0.lastModifiedDate.compareTo(this.lastModifiedDate);
                    break;
                case R.id.radio_bydate_desc:
                    result = this.lastModifiedDate.compareTo(arg0.lastModifiedDate);
                    break;
                case R.id.radio_bysize_asc:
                    // Long.compare returns the sign of the difference, so the order is right for
                    // any two sizes.
                    result = Long.compare(this.size, arg0.size);
                    break;
                case R.id.radio_bysize_desc:
                    result = Long.compare(arg0.size, this.size);
                    break;
                default:
                    result = this.name.compareToIgnoreCase(arg0.getName());
                    break;
            }
        }
        return result;
    }
}
