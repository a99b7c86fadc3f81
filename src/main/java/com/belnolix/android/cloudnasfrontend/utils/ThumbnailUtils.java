package com.belnolix.android.cloudnasfrontend.utils;

public class ThumbnailUtils {
    /**
     * Parallel to SIZESWIDTHHEIGHT by index: ".small" -> 48, ".medium" -> 96, ".large" -> 130.
     */
    public static final String[] SIZESNAME = new String[]{
            ".small", ".medium", ".large"};
    /**
     * size of thumbnail corresponding to SIZESNAME array
     */
    public static final int[] SIZESWIDTHHEIGHT = new int[]{48, 96, 130};
    /**
     * thumbnail are stored as .jpg if needed
     */
    public static final String THUMBNAIL_EXT = ".jpg";
    /**
     * Same folder as THUMBNAIL_FOLDER_NAME, with the trailing slash for joining paths.
     */
    public static final String THUMBNAIL_FOLDER = ".thumbnails.solvelia/";
    public static final String THUMBNAIL_FOLDER_NAME = ".thumbnails.solvelia";
    public static final String THUMBNAIL_MEDIUM = ".medium";
    public static final String THUMBNAIL_LARGE = ".large";
    public static final String THUMBNAIL_SMALL = ".small";
    public static final String RESIZED = "resized_";
    /**
     * ByteArrayOutputStream initial buffer size
     */
    public static final int BYTEARRAYOUTPUTSTREAM_BUFFER = 16384;

    protected ThumbnailUtils() {
    }

    /**
     * Return resized file name built like this
     * <p/>
     * /Documents/pictures/photo.jpeg -> /Documents/pictures/resized_photo.jpeg
     *
     * @param fileName
     * @return
     */
    public static String getFileNameResizedForDevice(String fileName) {
        // With no slash this is -1, so the prefix goes in front: "photo.jpg" ->
        // "resized_photo.jpg". A trailing slash gives "dir/resized_".
        int positionOfLastSlash = fileName.lastIndexOf('/');
        return (fileName.substring(0, positionOfLastSlash + 1) + RESIZED + (fileName.substring(positionOfLastSlash + 1)));
    }
}
