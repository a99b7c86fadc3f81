/*
 * Builds a FileItem from a local java.io.File. It sets the absolute path, the last path element as
 * the name, a directory MIME or one derived from the path, and the size. Both dates come from the
 * last-modified time.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.util.Calendar;

public class FileMapper {

    protected FileMapper() {
    }


    /**
     * Returns the current time when pValue is null, and the given milliseconds otherwise.
     */
    private static Calendar getCalendarFromLong(Long pValue) {
        Calendar result = Calendar.getInstance();
        if (pValue != null) {
            result.setTimeInMillis(pValue);
        }
        return result;
    }

    public static FileItem map(File pFile) {
        FileItem f = new FileItem();
        String aPath = pFile.getAbsolutePath();
        f.setFullPath(aPath);
        f.setName(StringUtils.splitToLastElement(aPath));
        if (pFile.isDirectory()) {
            // UNIX_DIR makes isDir true for local folders.
            f.setMime(FileItem.UNIX_DIR);
        } else {
            f.setMime(InternalFileUtils.getMimeFromPath(aPath));
        }
        f.setCreationDate(getCalendarFromLong(pFile.lastModified()));

        f.setLastModifiedDate(getCalendarFromLong(pFile.lastModified()));
        f.setSize(pFile.length());
        return f;
    }
}
