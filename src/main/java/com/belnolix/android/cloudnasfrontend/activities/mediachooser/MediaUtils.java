/*
 * Thin static wrappers for the disk cache code: whether external storage is removable, the app's
 * external cache directory, and the usable bytes on a path.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediachooser;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Storage helpers of the disk caches.
 */
public final class MediaUtils {

    private MediaUtils() {
    }

    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }
}
