package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.graphics.Bitmap;

/**
 * Bitmap helpers of the media explorer's memory cache.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    /**
     * Size of the bitmap in bytes.
     */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getRowBytes() * bitmap.getHeight();
    }
}
