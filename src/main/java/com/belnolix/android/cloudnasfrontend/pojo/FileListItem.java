package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnolix.android.androlog.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * A list of file objects and a timestamp.
 * 
 * @see <code>FileItem</code>
 */
public class FileListItem implements Parcelable, Cloneable {

    /**
     * Final and returned as-is by getFileItem(), so callers change this list directly.
     */
    private final List<FileItem> mFileItem = new ArrayList<FileItem>();
    private long mTimeStamp;

    /**
     * Constructor for Parcelable.
     * 
     * @param in
     *            the <code>Parcel</code>
     */
    private FileListItem(Parcel in) {
        // Only the items travel through the Parcel. mTimeStamp is not written, so it reads back as
        // 0.
        in.readTypedList(mFileItem, FileItem.CREATOR);
    }

    public FileListItem() {
    }

    /**
     * Parse a JSON String.
     * 
     * @param json
     *            a JSON response from the service
     * @return a <code>FileListItem</code> corresponding to the message, or null on error.
     */
    public static FileListItem parse(String json) {
        // Returns null on any parse or mapping error, and the cause is only logged.
        ObjectMapper mapper = new ObjectMapper();
        FileListItem obj = null;
        try {
            obj = mapper.readValue(json, FileListItem.class);
        } catch (JsonGenerationException e) {
            // Not expected Exception if JSON is well formed
            Log.e("TAG", "DisplayObject", e);
        } catch (JsonMappingException e) {
            // Not expected Exception if JSON is well formed
            Log.e("TAG", "DisplayObject", e);
        } catch (IOException e) {
            // Not expected Exception if JSON is well formed
            Log.e("TAG", "DisplayObject", e);
        }

        return obj;
    }
    
    /**
     * Matches through FileItem.equals(), so by full path ignoring case.
     */
    public boolean contains(FileItem f) {
        return mFileItem.contains(f);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable Creator. No specific handling. Can be treated as a classic Creator.
     */
    public static final Creator<FileListItem> CREATOR = new Creator<FileListItem>() {
        @Override
        public FileListItem createFromParcel(Parcel source) {
            return new FileListItem(source);
        }

        @Override
        public FileListItem[] newArray(int size) {
            return new FileListItem[size];
        }
    };

    /**
     * Clears selection on every non-null item, folders included.
     */
    public int deselectAll() {
        final int res = 0;
        for (int i = 0; i < mFileItem.size(); i++) {
            FileItem item = mFileItem.get(i);
            if (item != null) {
                item.setSelected(false);
            }
        }
        return res;
    }

    /**
     * Get results to display.
     * 
     * @return a list containing results
     */
    public List<FileItem> getFileItem() {
        return mFileItem;
    }

    /**
     * 
     * @return the timestamp for this object.
     */
    public long getTimestamp() {
        return mTimeStamp;
    }

    /**
     * Folders are skipped. Items that were selected are cleared, and only newly selected ones are
     * counted. For example, with three files of which one was selected, it returns 2.
     */
    public int invertSelection() {
        int res = 0;
        for (int i = 0; i < mFileItem.size(); i++) {
            FileItem item = mFileItem.get(i);
            if (item != null && !item.isDir()) {
                if (item.isSelected()) {
                    item.setSelected(false);
                } else {
                    item.setSelected(true);
                    res++;
                }
            }
        }
        return res;
    }

    /**
     * Selects only files, not folders, and returns how many it selected.
     */
    public int selectAll() {
        int res = 0;
        for (int i = 0; i < mFileItem.size(); i++) {
            FileItem item = mFileItem.get(i);
            if (item != null && !item.isDir()) {
                item.setSelected(true);
                res++;
            }
        }
        return res;
    }

    /**
     * 
     * @param pTimestamp
     *            the timestamp to set for this list.
     */
    public void setTimestamp(long pTimestamp) {
        mTimeStamp = pTimestamp;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mFileItem);
    }
}
